/*
 * Exposes app facts and stored account data to the React Native side under the module name
 * "AppInfo". Constants such as the version, build number, brand strings and a China-target flag
 * are handed over once through getConstants. Two promise-based methods read the default shared
 * preferences: a per-user inspection list, and the saved login record parsed with Gson.
 */
package com.welnemex.spectro.info;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welnemex.JSONUtility;
import com.welnemex.spectro.BuildConfig;
import com.welnemex.spectro.R;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class AppInfoModule extends ReactContextBaseJavaModule {
    public AppInfoModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "AppInfo";
    }

    @Nullable
    private static JsonObject getLegacyUser(Context context) {
        String json = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("com.welnemex.accounts.prefs.current_user", null);
        if (json == null) return null;
        return new Gson().fromJson(json, JsonObject.class);
    }

    @ReactMethod
    public void fetchInspectionHistory(ReadableMap otherUser, Promise promise) {
        if (getReactApplicationContext() == null) {
            promise.resolve(Arguments.createArray());
            return;
        }

        // The email selects which stored list is read. For example, an email value "u" reads the
        // key "inspections_u".
        String userEmail = otherUser.getString("email");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getReactApplicationContext());
        // Because the default is "[]", a user with nothing stored gets an empty array instead of
        // an error.
        String packedString = sp.getString("inspections_" + userEmail, "[]");
        JsonArray src = new Gson().fromJson(packedString, JsonArray.class);
        promise.resolve(JSONUtility.convertJsonToArray(src));
    }

    @ReactMethod
    public void fetchLegacyToken(Promise promise) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getReactApplicationContext());
        WritableMap map = Arguments.createMap();
        // The promise always resolves. An empty map means there is no usable login: no stored
        // record, a record without a "u" field, or the "Anonymous" user.
        JsonObject obj = getLegacyUser(getReactApplicationContext());
        if (obj == null) {
            promise.resolve(map);
            return;
        }
        if (!obj.has("u")) {
            promise.resolve(map);
            return;
        }
        String username = obj.get("u").getAsString();
        if (username.equals("Anonymous")) {
            promise.resolve(map);
            return;
        }
        // The email is returned whenever a named user exists, but cctoken is added only if a
        // session key was also saved, so callers must check for it separately.
        String sessionKey = sp.getString("com.welnemex.accounts.prefs.web_service_session_key", null);
        if (sessionKey != null) {
            map.putString("cctoken", sessionKey);
        }
        map.putString("email", username);
        promise.resolve(map);
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        final ReactApplicationContext reactContext = getReactApplicationContext();
        Map<String, Object> info = new HashMap<>();
        // A build can be marked China-targeted through the resource. Otherwise the flag is still
        // set when the app was installed by one particular installer package.
        boolean isChinaTarget = reactContext.getResources().getBoolean(R.bool.is_china_target);
        if (!isChinaTarget) {
            // getInstallerPackageName returns null when no installer is recorded. Calling equals
            // on the literal keeps that case from throwing and yields false.
            String installer = reactContext.getPackageManager().getInstallerPackageName(reactContext.getPackageName());
            isChinaTarget = "com.tencent.mtt".equals(installer);
        }
        info.put("isChinaTarget", isChinaTarget);
        info.put("appName", getReactApplicationContext().getString(R.string.app_name));
        info.put("theme", getReactApplicationContext().getString(R.string.THEME));
        info.put("casPlatformID", getReactApplicationContext().getString(R.string.CAS_PLATFORM_ID));
        info.put("appVersion", BuildConfig.VERSION_NAME);
        info.put("appBuild", BuildConfig.VERSION_CODE);
        info.put("prefer_companion_device_api", BuildConfig.PREFER_COMPANION_DEVICE_API);
        // The lookup is repeated inside a catch-all so that a failing package-manager call still
        // leaves the key present, set to null.
        try {
            String installer = reactContext.getPackageManager().getInstallerPackageName(reactContext.getPackageName());
            info.put("installer_package_name", installer);
        } catch (Throwable t) {
            t.printStackTrace();
            info.put("installer_package_name", null);
        }
        // JavaScript sees two top-level constants: "info", a nested object, and "package_name",
        // the application id.
        Map<String, Object> constants = new HashMap<>();
        constants.put("info", info);
        constants.put("package_name", BuildConfig.APPLICATION_ID);

        return constants;
    }

    @Override
    public boolean hasConstants() {
        return true;
    }

}
