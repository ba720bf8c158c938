/*
 * Checks the VariableColor bridge calls through a ReactHost: the device id, the ways the SDK can
 * be started (keys given directly, a developer key stored in Realm, or nothing it knows), search
 * and filter-set calls, and whether a download is needed. directKeys is also used by the spectral
 * tests to start the SDK before they connect.
 */
package com.welnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.google.gson.JsonObject;
import com.welnemex.host.ReactHost;
import com.welnemex.util.VariableUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class VariableColorModuleTest {
    /**
     * This counter is static, so it keeps rising across tests and classes in the same JVM. Each
     * start then uses a subscription id no earlier start has used, from 101 upward.
     */
    private static int subscription = 100;
    private ReactHost host;

    @Before
    public void setUp() {
        host = new ReactHost(new PrintStream(OutputStream.nullOutputStream()));
    }

    /** Keys given directly, with a subscription no earlier start used, so the SDK starts afresh. */
    static String directKeys() {
        return "{\"session_token\": \"s-1\", \"device_api_key\": \"d-1\", \"platform_id\": \"p-1\", \"subscription_id\": "
                + (++subscription) + ", \"package_id\": 3}";
    }

    @Test
    public void getDeviceUUIDGivesTheAndroidId() {
        String id = Settings.Secure.getString(host.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        assertNotNull(id);
        // The id is read from the Robolectric context's secure settings, so the bridge must return
        // exactly that value.
        assertEquals(id, host.call("VariableColor.getDeviceUUID").getAsJsonObject("resolve").get("uuid").getAsString());
    }

    @Test
    public void startWithDirectKeysGoesOnOfflineAndBindsTheServices() {
        JsonObject started = host.call("VariableColor.start [" + directKeys() + "]");
        // Direct keys resolve without a network. has_inspirations is true and the package id 3
        // given in the keys is applied.
        assertEquals("{\"has_inspirations\":true}", started.get("resolve").toString());
        assertNotNull(Variable.instance().getConnectionManager().getBluetoothLEService());
        assertEquals(3, Variable.instance().getConfiguration().getPackageId());
    }

    @Test
    public void startWithAStoredDeveloperKeyGoesOnOffline() {
        // Realm and the keys must be set up before the record is written, using the same SDK
        // configuration that start reads.
        Realm.init(host.context);
        VariableUtil.setupKeys(host.context);
        ConfigurationInfo stored = new ConfigurationInfo();
        stored.realmSet$api_key("dev-stored");
        stored.realmSet$a("d-2");
        stored.realmSet$b("p-2");
        stored.realmSet$c("s-2");
        // Uses the shared counter as well, so this record does not collide with a subscription
        // from directKeys.
        stored.realmSet$d(++subscription);
        stored.realmSet$e(5);
        try (Realm realm = Realm.getInstance(RealmManager.newSdkConfiguration())) {
            realm.executeTransaction(r -> r.insertOrUpdate(stored));
        }
        // start finds the stored record by its developer key, and the assertions read back the
        // values written through realmSet$c and realmSet$e.
        assertTrue(host.call("VariableColor.start [{\"developer_key\": \"dev-stored\"}]").has("resolve"));
        assertEquals("s-2", Variable.instance().getConfiguration().getSessionToken());
        assertEquals(5, Variable.instance().getConfiguration().getPackageId());
    }

    @Test
    public void startRefusesWhatTheSignInDoesNotKnow() {
        // An unknown developer key is rejected with a message, while empty options throw
        // IllegalArgumentException, which the host reports under threw.
        JsonObject refused = host.call("VariableColor.start [{\"developer_key\": \"never-stored\"}]");
        assertEquals("Failed to initialize Variable SDK", refused.getAsJsonObject("reject").get("message").getAsString());
        assertEquals("java.lang.IllegalArgumentException: Invalid Configuration please specify a key",
                host.call("VariableColor.start [{}]").get("threw").getAsString());
    }

    @Test
    public void searchAndFilterSetsRejectWhatFails() throws ReflectiveOperationException {
        host.call("VariableColor.start [" + directKeys() + "]");
        // Even after a start, a product search is expected to reject rather than resolve.
        assertTrue(host.call("VariableColor.search [{\"search_type\": \"products\", \"text_term\": \"*blue*\"}]").has("reject"));
        // Filter sets asked for before the SDK has started.
        Field instance = Variable.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        // Clearing the singleton makes the later calls behave as if start had never run.
        instance.set(null, null);
        assertTrue(host.call("VariableColor.fetchProductsFilterSet [{}]").has("reject"));
        assertTrue(host.call("VariableColor.fetchInspirationsFilterSet").has("reject"));
    }

    @Test
    public void isDownloadRequiredBeforeAnyDownload() {
        host.call("VariableColor.start [" + directKeys() + "]");
        // A fresh start has never downloaded anything, so an update is always reported as needed.
        assertEquals("{\"should_update\":true}", host.call("VariableColor.isDownloadRequired").get("resolve").toString());
    }
}
