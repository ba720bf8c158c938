/*
 * Holds the SDK's credentials and application context, assembled through Builder and then saved or
 * restored with Realm. save copies a server response into both the fields and a stored
 * ConfigurationInfo record. load either restores the fields from the record matching the developer
 * token or, with no token, stores the keys given to the builder. Builder.create only checks that
 * some key was supplied, so load's return value is what tells whether the configuration is
 * actually usable.
 */
package com.welnemex;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.Objects;

public class Configuration {

    /**
     * Package-visible, so other classes in the package can read or set these directly.
     */
    String developerToken, deviceApiKey;
    private String sessionToken;
    private String platformKey;
    private Context appContext;
    private long subscriptionID;
    private long packageId;

    public Context getApplicationContext() {
        // Throws NullPointerException when no context was set.
        return Objects.requireNonNull(appContext);
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getPlatformKey() {
        return platformKey;
    }

    public long getSubscriptionID() {
        return subscriptionID;
    }

    void save(JsonObject response) {
        ConfigurationInfo info = new ConfigurationInfo();
        info.realmSet$api_key(developerToken);

        // All five response members must be present; Gson returns null for a missing member, and
        // the following getAsString or getAsLong call then throws before anything is written.
        String deviceApiKey = response.get("b2_access_key").getAsString();
        info.realmSet$a(deviceApiKey);
        this.deviceApiKey = deviceApiKey;

        String platformKey = response.get("platform_id").getAsString();
        info.realmSet$b(platformKey);
        this.platformKey = platformKey;

        String sessionToken = response.get("session_token").getAsString();
        info.realmSet$c(sessionToken);
        this.sessionToken = sessionToken;

        long packageId = response.get("package_id").getAsLong();
        info.realmSet$e(packageId);
        this.packageId = packageId;

        long subscriptionId = response.get("subscription_id").getAsLong();
        info.realmSet$d(subscriptionId);
        this.subscriptionID = subscriptionId;

        // The in-memory fields are already updated at this point, so a failing Realm write leaves
        // them changed while the stored record is not.
        try (Realm realm = Realm.getInstance(RealmManager.newSdkConfiguration())) {
            realm.executeTransaction(r -> r.insertOrUpdate(info));
        }
    }

    /*package*/ boolean load() {
        RealmConfiguration configuration = RealmManager.newSdkConfiguration();
        try (Realm realm = Realm.getInstance(configuration)) {
            // With a developer token, the stored values replace the in-memory ones.
            if (!TextUtils.isEmpty(developerToken)) {
                ConfigurationInfo configurationInfo =
                        realm.where(ConfigurationInfo.class).equalTo("api_key", developerToken)
                                .findFirst();
                if (configurationInfo != null) {
                    deviceApiKey = configurationInfo.realmGet$a();
                    platformKey = configurationInfo.realmGet$b();
                    sessionToken = configurationInfo.realmGet$c();
                    // The stored package id is taken when the builder set none.
                    if (packageId == 0) packageId = configurationInfo.realmGet$e();
                    subscriptionID = configurationInfo.realmGet$d();
                } else {
                    // developer token is not recognized, does not contain info.
                    return false;
                }
            } else if (subscriptionID > 0 &&
                    !TextUtils.isEmpty(sessionToken) &&
                    !TextUtils.isEmpty(deviceApiKey) &&
                    !TextUtils.isEmpty(platformKey)) {

                // This record carries no developer token and no package id.
                ConfigurationInfo info = new ConfigurationInfo();
                info.realmSet$a(deviceApiKey);
                info.realmSet$b(platformKey);
                info.realmSet$c(sessionToken);
                info.realmSet$d(subscriptionID);

                realm.executeTransaction(r -> r.insertOrUpdate(info));
            } else {
                return false;
            }

        } catch (Throwable throwable) {
            // Any failure, including Realm errors, is printed and reported as false rather than
            // thrown.
            throwable.printStackTrace();
            return false;
        }

        return true;
    }

    public long getPackageId() {
        return packageId;
    }

    public static final class Builder {

        /**
         * create returns this same instance, so setters called after create still change it.
         */
        private final Configuration config = new Configuration();

        public Builder(Context context) {
            config.appContext = context.getApplicationContext();
        }

        public Builder setDeveloperToken(String authenticationToken) {
            config.developerToken = authenticationToken;
            return this;
        }

        public Builder setPackageID(long packageId) {
            config.packageId = packageId;
            return this;
        }

        public Builder setPlatformKey(String platformKey) {
            config.platformKey = platformKey;
            return this;
        }

        public Builder setDeviceApiKey(String deviceApiKey) {
            config.deviceApiKey = deviceApiKey;
            return this;
        }

        public Builder setSessionToken(String sessionToken) {
            config.sessionToken = sessionToken;
            return this;
        }

        public Builder setSubscriptionID(long subscriptionID) {
            config.subscriptionID = subscriptionID;
            return this;
        }

        public Configuration create() {
            // Passes when any one of the four keys is set, for example a device API key alone.
            if (TextUtils.isEmpty(config.developerToken) &&
                    (TextUtils.isEmpty(config.deviceApiKey) && TextUtils.isEmpty(config.platformKey) &&
                            TextUtils.isEmpty(config.sessionToken)))
                throw new IllegalArgumentException("Invalid Configuration please specify a key");

            return config;
        }
    }
}
