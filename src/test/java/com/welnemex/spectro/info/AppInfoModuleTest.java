/*
 * Drives the AppInfo module through ReactHost. A call is a module-and-method string followed by
 * JSON arguments, and the host returns a JSON object holding constants or the resolved value.
 * Tests seed default shared preferences with stored inspections, a current user or a session key,
 * then check what the module reads back. setUp builds a fresh host for each test.
 */
package com.welnemex.spectro.info;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.welnemex.host.ReactHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class AppInfoModuleTest {
    private ReactHost host;

    @Before
    public void setUp() {
        // The host's printed output goes to a stream that discards it.
        host = new ReactHost(new PrintStream(OutputStream.nullOutputStream()));
    }

    @Test
    public void getConstantsDescribesTheApp() {
        JsonObject constants = host.call("AppInfo.getConstants").getAsJsonObject("constants");
        assertEquals("com.welnemex.inspire.ncs", constants.get("package_name").getAsString());
        JsonObject info = constants.getAsJsonObject("info");
        assertEquals("Spectro", info.get("appName").getAsString());
        assertEquals("10.0.24-min-api-21-null", info.get("appVersion").getAsString());
        assertEquals(1000240210, info.get("appBuild").getAsInt());
        assertEquals(false, info.get("isChinaTarget").getAsBoolean());
    }

    @Test
    public void getConstantsTakesTheChinaStoreAsAChinaTarget() {
        // Setting this installer package name is what makes isChinaTarget true. The same name
        // comes back as installer_package_name.
        host.context.getPackageManager().setInstallerPackageName(host.context.getPackageName(), "com.tencent.mtt");
        JsonObject info = host.call("AppInfo.getConstants").getAsJsonObject("constants").getAsJsonObject("info");
        assertEquals(true, info.get("isChinaTarget").getAsBoolean());
        assertEquals("com.tencent.mtt", info.get("installer_package_name").getAsString());
    }

    @Test
    public void fetchInspectionHistoryGivesTheUsersStoredInspections() {
        // History is stored under "inspections_" plus the user's email. The value is
        // re-serialised, so the spaces in the stored JSON are gone from the result. An email with
        // no key resolves to an empty array.
        PreferenceManager.getDefaultSharedPreferences(host.context).edit()
                .putString("inspections_a@b.c", "[{\"name\": \"hall\", \"delta_e\": 1.5}]").commit();
        assertEquals("[{\"name\":\"hall\",\"delta_e\":1.5}]",
                host.call("AppInfo.fetchInspectionHistory [{\"email\": \"a@b.c\"}]").get("resolve").toString());
        assertEquals("[]", host.call("AppInfo.fetchInspectionHistory [{\"email\": \"x@y.z\"}]").get("resolve").toString());
    }

    @Test
    public void fetchLegacyTokenGivesTheStoredUser() {
        // With no stored user, or with the user "Anonymous", the token is an empty object. A real
        // user adds email, and a stored session key adds cctoken.
        assertEquals("{}", legacyToken());
        storeUser("{\"u\": \"Anonymous\"}");
        assertEquals("{}", legacyToken());
        storeUser("{\"u\": \"a@b.c\"}");
        assertEquals("{\"email\":\"a@b.c\"}", legacyToken());
        PreferenceManager.getDefaultSharedPreferences(host.activity).edit()
                .putString("com.welnemex.accounts.prefs.web_service_session_key", "k-1").commit();
        assertEquals("{\"cctoken\":\"k-1\",\"email\":\"a@b.c\"}", legacyToken());
        // Also with no activity in the foreground.
        host.context.onHostResume(null);
        // After onHostResume(null) clears the foreground activity, the token is still read, so the
        // lookup does not need an activity.
        assertEquals("{\"cctoken\":\"k-1\",\"email\":\"a@b.c\"}", legacyToken());
    }

    /**
     * Writes through the activity's default preferences, the same file host.context reads, since
     * both belong to one package.
     */
    private void storeUser(String user) {
        PreferenceManager.getDefaultSharedPreferences(host.activity).edit()
                .putString("com.welnemex.accounts.prefs.current_user", user).commit();
    }

    private String legacyToken() {
        return host.call("AppInfo.fetchLegacyToken").get("resolve").toString();
    }
}
