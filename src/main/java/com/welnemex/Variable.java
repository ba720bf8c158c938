/*
 * Holds the SDK singleton and runs its asynchronous start-up. A worker loads and refreshes the
 * configuration and binds the connection service. The instance then gets a one-time preference
 * cleanup and database setup before it is published and handed to the listener through
 * ThreadMarshaller. Results reach the caller only through listeners, never through a return value.
 * instance(), getConnectionManager and getProductManager are meaningful only after a successful
 * initialize, because the static reference and both managers are filled in during that sequence.
 */
package com.welnemex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.JsonObject;
import com.welnemex.bluetooth.ConnectionManager;
import com.welnemex.error.NetworkException;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.search.ProductManager;
import com.welnemex.util.ThreadMarshaller;
import com.welnemex.util.VariableUtil;
import com.welnemex.util.Version;

import io.realm.Realm;

import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import java8.util.concurrent.CompletableFuture;
import java8.util.function.Supplier;

/**
 * Used to maintain a reference to libraries contexts and provide access to variable controls and
 * managers. This class is the main entrypoint to communicating with all color and iot devices.
 * May only be used once initialize has been called on a Variable object.
 */
public class Variable {

    /**
     * Published only after a fully successful initialize; instance() turns a missing value into a
     * NullPointerException carrying the message below.
     */
    private static Variable INSTANCE;

    public static Variable instance() {
        return Objects.requireNonNull(
                INSTANCE,
                "Variable SDK instance was requested before initialized."
        );
    }

    /**
     * Called to get the version of the current framework.
     *
     * @return current framework version and build type
     */
    public static Version getVersion() {
        return new Version("", "2.3.7", "Variable-Color-Framework");
    }

    /**
     * Called to handle that initializtion of the {@link Variable} Color Framework.
     *
     * @param configuration framework configuration parameterws
     * @param initializeListener initialization result consumer
     * @param errorListener initialization failure consumer
     */
    public static void initialize(
                                  final Configuration configuration,
                                  final OnVariableColorInitializeListener initializeListener,
                                  final OnErrorListener<VariableException> errorListener

    ) {

        // A repeat call is skipped when a previous instance exists and either both configurations
        // carry the same non-null developer token or both carry the same positive subscription ID.
        // For example, old and new subscription ID 0 does not count, so a different token with ID
        // 0 re-runs initialization.
        Configuration oldConfig = INSTANCE != null ? INSTANCE.getConfiguration() : null;
        boolean isNotNull = oldConfig != null;
        boolean isAuthed = isNotNull && oldConfig.developerToken != null && oldConfig.developerToken.equals(configuration.developerToken);
        boolean isRenewed = isNotNull && oldConfig.getSubscriptionID() > 0 && oldConfig.getSubscriptionID() == configuration.getSubscriptionID();
        if (isNotNull && (isAuthed || isRenewed)) {
            Log.d("Variable-SDK", "Skipping Initialization...already init'd");
            // Even the skip path reports asynchronously through ThreadMarshaller, matching the
            // normal path.
            ThreadMarshaller.dispatch(() -> initializeListener.onInitialize(INSTANCE));
            return;
        }

        // The supplier is built here on the caller's thread, so the Variable constructor (key
        // setup and Realm.init) runs before any background work; its get() then runs on the async
        // executor.
        CompletableFuture.supplyAsync(new ConfigurationAuthentication(configuration))
                                .thenApply(sdk -> {
                                    if (sdk == null) {
                                        return null;
                                    }
                                    sdk.applyFilterDatabaseNameChangeBugFix();
                                    // Relies on productManager, which bindServices created inside
                                    // the supplier; the database counts as previously set up when
                                    // no download is required.
                                    boolean previouslySetup = !sdk.productManager.isDownloadRequired();
                                    RealmManager.initialize(configuration, previouslySetup);
                                    return sdk;
                                })
                                .thenAccept(sdk -> {
                                    // null means initialization could not proceed without
                                    // throwing, and it is reported as error 9002 with no cause.
                                    if (sdk == null) {
                                        if (errorListener != null) {
                                            ThreadMarshaller.dispatch(() -> {
                                                errorListener.onError(
                                                        new VariableException(
                                                                9002,
                                                                "Failed to initialize Variable SDK"
                                                        )
                                                );
                                            });
                                        }
                                        return;
                                    }
                                    // INSTANCE is replaced only here, so a failed
                                    // re-initialization leaves any earlier instance in place.
                                    INSTANCE = sdk;
                                    ThreadMarshaller.dispatch(() -> initializeListener.onInitialize(sdk));
                                })
                                .exceptionally(error -> {
                                    Log.e("Variable-SDK", "initialization error", error);
                                    if (errorListener != null) {
                                        ThreadMarshaller.dispatch(
                                                () -> {
                                                    errorListener.onError(
                                                            new VariableException(
                                                                    9002,
                                                                    "Failed to initialize Variable SDK",
                                                                    error
                                                            )
                                                    );
                                                });
                                    }
                                    return null;
                                });

    }

    private final Configuration mConfig;
    /**
     * Filled by the service connection callback; stays null if the delivered binder is not a
     * ConnectionManager.LocalBinder.
     */
    private ConnectionManager connectionManager = null;
    private ProductManager productManager;

    /**
     * Initializes the Variable object with a configuration from the builder
     *
     * @param configuration the configuration of the initialization
     */
    private Variable(Configuration configuration) {
        mConfig = configuration;
        VariableUtil.setupKeys(configuration.getApplicationContext());
        Realm.init(configuration.getApplicationContext());
    }

    /**
     * Returns the configuration passed through in the constructor
     *
     * @return the configuration for the init
     */
    public Configuration getConfiguration() {
        return mConfig;
    }

    /**
     * Returns the ConnectionManager object for the init
     *
     * @return the ConnectionManager object
     */
    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    public ProductManager getProductManager() {
        return productManager;
    }

    /**
     * Done at most once per preferences store, because the marker key is written in the same edit
     * that deletes the package-scoped last download time, so later starts skip it. With package ID
     * 12 the removed key is 12last_product_download.
     */
    private void applyFilterDatabaseNameChangeBugFix() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mConfig.getApplicationContext());
        if (!prefs.contains("filter_database_bug_fix_applied")) {
            prefs.edit()
                 .putBoolean("filter_database_bug_fix_applied", true)
                 .remove(String.format("%slast_product_download", mConfig.getPackageId()))
                 .apply();
        }
    }

    /**
     * Called to receive the initialized {@link Variable} object and perform any actions
     * after successful initialization.
     */
    public interface OnVariableColorInitializeListener {
        void onInitialize(Variable variable);
    }

    /**
     * Supplier run by CompletableFuture.supplyAsync; it returns the Variable to publish, or null
     * when initialization cannot proceed.
     */
    private static final class ConfigurationAuthentication implements Supplier<Variable> {
        private final Configuration config;
        private final Variable sdk;

        private ConfigurationAuthentication(Configuration config) {
            this.config = config;
            this.sdk = new Variable(config);
        }

        private void bindServices() {
            // Created before binding, so it exists even if the service never delivers a
            // LocalBinder.
            sdk.productManager = new ProductManager(config);

            final CountDownLatch latch = new CountDownLatch(1);
            ServiceConnection serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(
                        ComponentName componentName, IBinder iBinder
                ) {
                    if (iBinder instanceof ConnectionManager.LocalBinder) {
                        sdk.connectionManager = ((ConnectionManager.LocalBinder) iBinder).getService();
                    }
                    // Counted down for any binder, so the waiting worker resumes even when no
                    // ConnectionManager was obtained.
                    latch.countDown();
                }

                // Does nothing, so connectionManager keeps the reference from the last connection.
                @Override
                public void onServiceDisconnected(ComponentName componentName) {

                }
            };
            Intent intent = new Intent(config.getApplicationContext(), ConnectionManager.class);
            // The service receives the device API key through this intent extra.
            intent.putExtra("com.welnemex.intent.extras.api_key", config.deviceApiKey);
            config.getApplicationContext()
                  .bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

            // blocks until the connection manager service is bound
            try {
                // Blocks the async worker thread, not the caller, until onServiceConnected runs;
                // an interrupt just ends the wait and initialization continues.
                latch.await();
            } catch (InterruptedException e) {
            }
        }

        @Override
        public Variable get() {
            boolean local = false;
            try {
                // The result of load() is kept so that a later network failure can fall back to
                // the stored configuration.
                local = config.load();
                JsonObject remoteConfig = TokenAuthorizer.authSdk(
                        "YOUR_SDK_AUTH_KEY", config.developerToken);
                config.save(remoteConfig);
                bindServices();
                return sdk;
            } catch (NetworkException e) {
                // Without network, initialization still succeeds when load() returned true;
                // otherwise it yields null and the caller reports 9002.
                e.printStackTrace();
                if (!local) {
                    return null;
                } else {
                    bindServices();
                    return sdk;
                }
            } catch (Exception e) {
                // Any other exception also yields null instead of propagating to the exceptionally
                // stage.
                e.printStackTrace();
                return null;
            }
        }
    }
}
