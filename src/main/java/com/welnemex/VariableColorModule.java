/*
 * Exposes the SDK to JavaScript as the native module VariableColor. Each bridge call becomes an
 * SDK call whose async result settles the given promise, and download progress is sent as events.
 * start must succeed first, because it stores the initialized SDK in a static field that download
 * and isDownloadRequired read. The filter calls share one pattern: they convert the resulting
 * filter set to JSON on success and reject with the exception on failure.
 */
package com.welnemex;

import android.provider.Settings;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.welnemex.color.ColorScan;
import com.welnemex.json.ProductSerializer;
import com.welnemex.search.ProductManager;
import com.welnemex.search.ProductSearch;
import com.welnemex.util.CancelableTask;

public class VariableColorModule extends ReactContextBaseJavaModule {
    private static final String TAG = "Variable-SDK";
    private static final boolean D = false;

    /**
     * Read once from Settings.Secure.ANDROID_ID at construction and returned unchanged by
     * getDeviceUUID.
     */
    private final String deviceUUID;

    public VariableColorModule(ReactApplicationContext context) {
        super(context);

        deviceUUID = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name.
        return "VariableColor";
    }

    @ReactMethod
    public void getDeviceUUID(Promise promise) {
        WritableMap uuidObj = Arguments.createMap();
        uuidObj.putString("uuid", deviceUUID);
        promise.resolve(uuidObj);
    }

    /**
     * Static, so every module instance sees the SDK set by start; it is null until then, and
     * download and isDownloadRequired throw NullPointerException if called earlier.
     */
    static Variable variable;

    @ReactMethod
    public void start(ReadableMap config, Promise promise) {
        // Each configuration key is optional, and absent keys leave the builder's defaults;
        // subscription_id and package_id are read as integers, the rest as strings.
        Configuration.Builder builder = new Configuration.Builder(getReactApplicationContext());
        if (config.hasKey("developer_key")) {
            builder.setDeveloperToken(config.getString("developer_key"));
        }
        if (config.hasKey("device_api_key")) {
            builder.setDeviceApiKey(config.getString("device_api_key"));
        }
        if (config.hasKey("session_token")) {
            builder.setSessionToken(config.getString("session_token"));
        }
        if (config.hasKey("subscription_id")) {
            builder.setSubscriptionID(config.getInt("subscription_id"));
        }
        if (config.hasKey("platform_id")) {
            builder.setPlatformKey(config.getString("platform_id"));
        }
        if (config.hasKey("package_id")) {
            builder.setPackageID(config.getInt("package_id"));
        }

        // Initialization failures reject the promise directly through the error listener.
        Variable.initialize(builder.create(), v -> {
            // Stored before the filter fetch, so other methods can use the SDK even if that fetch
            // later fails.
            variable = v;
            // The start promise resolves only after the inspirations filter set loads; a failure
            // there rejects it.
            FilterManager.instance()
                    .fetchFilterSet(true, true)
                    .thenAccept(f -> {
                        // True when the set offers at least one key: 3 keys gives true and 0 gives
                        // false.
                        boolean hasInspirations = f.getAvailableKeys().size() > 0;
                        WritableMap opts = Arguments.createMap();
                        opts.putBoolean("has_inspirations", hasInspirations);
                        promise.resolve(opts);
                    })
                    .exceptionally(e -> {
                        promise.reject(e);
                        return null;
                    });
        }, promise::reject);
    }

    /**
     * Held so cancelDownload can stop the running download; cleared on completion or cancellation.
     */
    private CancelableTask downloadTask;

    @ReactMethod
    public void download(Promise promise) {
        // Calling download again replaces the stored task, so cancelDownload then reaches only the
        // newest one.
        downloadTask = variable.getProductManager().download(
                new ProductManager.DownloadListener() {
                    @Override
                    public void onProgress(int progress) {
                        WritableMap map = Arguments.createMap();
                        map.putInt("progress", progress);
                        // Progress is pushed as productDownloadDidUpdate events with a progress
                        // field, separately from the promise.
                        Utility.sendEvent(getReactApplicationContext(), Utility.EventNames.PRODUCT_DOWNLOAD_PROGESS, map);
                    }

                    @Override
                    public void onComplete(boolean newData) {
                        downloadTask = null;
                        // A download that stored nothing new was cancelled.
                        if (newData) {
                            promise.resolve(null);
                        } else {
                            promise.reject("cancelled", "the download was cancelled");
                        }
                    }
                },
                promise::reject
        );
    }

    @ReactMethod
    public void cancelDownload() {
        // No-op when no download task is stored.
        if (downloadTask != null) {
            downloadTask.cancel();
            downloadTask = null;
        }
    }

    @ReactMethod
    public void isDownloadRequired(Promise promise) {
        boolean result = variable
                .getProductManager()
                .isDownloadRequired();
        WritableMap resultMap = Arguments.createMap();
        // JavaScript receives {should_update: true} when the product data must be downloaded.
        resultMap.putBoolean("should_update", result);
        promise.resolve(resultMap);
    }

    //region Filters

    @ReactMethod
    public void fetchProductsFilterSet(ReadableMap opts, Promise promise) {
        // Offline unless online_mode is exactly "online"; any other value or a missing key keeps
        // it offline.
        boolean online = false;
        if (opts.hasKey("online_mode")) {
            online = "online".equals(opts.getString("online_mode"));
        }
        FilterManager.instance()
                .fetchFilterSet(false, online)
                .thenAccept(f -> promise.resolve(JSONUtility.convert(f)))
                .exceptionally(e -> {
                    promise.reject(e);
                    return null;
                });
    }

    @ReactMethod
    public void fetchInspirationsFilterSet(Promise promise) {
        FilterManager.instance()
                .fetchFilterSet(true, true)
                .thenAccept(f -> promise.resolve(JSONUtility.convert(f)))
                .exceptionally(e -> {
                    promise.reject(e);
                    return null;
                });
    }

    @ReactMethod
    public void selectFilter(ReadableMap key, ReadableMap value, Promise promise) {
        // The third argument true selects the filter; deselectFilter passes false.
        FilterManager.instance()
                .performFilterOperation(key, value, true)
                .thenAccept(f -> promise.resolve(JSONUtility.convert(f)))
                .exceptionally(e -> {
                    promise.reject(e);
                    return null;
                });
    }

    @ReactMethod
    public void deselectFilter(ReadableMap key, ReadableMap value, Promise promise) {
        FilterManager.instance()
                .performFilterOperation(key, value, false)
                .thenAccept(f -> {
                    // Clearing the last selection of an inspirations set reloads the full
                    // inspirations set, and that call settles the promise; value must contain
                    // isInspirationsFilterSet.
                    if (value.getBoolean("isInspirationsFilterSet") &&
                            f.getSelectedFilters().isEmpty()) {
                        fetchInspirationsFilterSet(promise);
                    } else {
                        promise.resolve(JSONUtility.convert(f));
                    }
                })
                .exceptionally(e -> {
                    promise.reject(e);
                    return null;
                });
    }
    //endregion

    @ReactMethod
    public void search(ReadableMap queryMap, Promise promise) {
        // A failing stage rejects the promise.
        JSONUtility.parseSearchParams(queryMap)
                                 .thenApply(searchable -> searchable.execute())
                                 .thenApply(cursor -> ProductSerializer.serialize(cursor))
                                 .thenAccept(promise::resolve)
                                 .exceptionally(e -> {
                                     promise.reject(e);
                                     return null;
                                 });
    }

    @ReactMethod
    public void recompute(ReadableMap reading, Promise promise) {

        // serial, model and raw_colors are required; raw_colors is copied in order into a double
        // array, so [0.1, 0.2] gives {0.1, 0.2}.
        String serial = reading.getString("serial");
        String model = reading.getString("model");
        ReadableArray rawColorsArray = reading.getArray("raw_colors");
        double[] rawColors = new double[rawColorsArray.size()];
        for (int i = 0; i < rawColorsArray.size(); i++) {
            rawColors[i] = rawColorsArray.getDouble(i);
        }
        ColorScan.calculate(serial, model, rawColors, color -> {
            ReadableMap colorJson = JSONUtility.convert(color.toMap());
            promise.resolve(colorJson);
        }, error -> {
            // The numeric error code is turned into a string because promise.reject takes string
            // codes.
            promise.reject(String.valueOf(error.getCode()), error.getMessage());
        });
    }

}
