/*
 * Bridges a React Native JavaScript layer to Bluetooth colour instruments. It scans for devices,
 * connects to them and runs commands on the connected instrument. Replies reach JavaScript either
 * through promises or through named events sent with sendEvent and sendErrorEvent. Two fields hold
 * state shared across calls: discoveryCallback marks a running scan, and lowPowerSearchTask marks
 * a background search for one address. Every connection path ends in onDeviceReady, which attaches
 * this module as button and disconnect listener and emits didPeripheralConnect. Instrument
 * commands look up the connected instrument on each call and reject with "9900" when there is
 * none.
 */
package com.welnemex;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WindowFocusChangeListener;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;
import com.welnemex.bluetooth.BatchableInstrument;
import com.welnemex.bluetooth.ColorInstrument;
import com.welnemex.bluetooth.ConnectionManager;
import com.welnemex.bluetooth.DeviceConnectionListener;
import com.welnemex.bluetooth.OnButtonPressListener;
import com.welnemex.bluetooth.OnColorCaptureListener;
import com.welnemex.bluetooth.OnDisconnectListener;
import com.welnemex.bluetooth.ScanCount;
import com.welnemex.bluetooth.SpectroInfo;
import com.welnemex.color.ColorScan;
import com.welnemex.error.BluetoothDiscoveryException;
import com.welnemex.error.VariableException;
import com.welnemex.util.Version;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import static com.welnemex.JSONUtility.convert;
import static com.welnemex.Utility.getDeviceTypes;
import static com.welnemex.Utility.sendErrorEvent;
import static com.welnemex.Utility.sendEvent;
import static com.welnemex.therma.controllers.BluetoothLeService.useCompanionDeviceAPI;
import static com.welnemex.util.VariableUtil.parseSerial;

/**
 * Receives button presses and disconnects from the connected instrument directly, because
 * onDeviceReady registers this module as both listeners.
 */
public class ColorInstrumentModule extends ReactContextBaseJavaModule implements OnButtonPressListener, OnDisconnectListener {
    /**
     * Log tag used by every log call in this module; it is package-private so other classes in the
     * package can share it.
     */
    static final String SDK_TAG = "Variable-SDK";

    /**
     * Non-null while a scan started by discoverPeripherals or connectTo is treated as running.
     * discoverPeripherals refuses to start while it is set, and stopDiscovery stops the scan with
     * it and clears it.
     */
    private ScanCallback discoveryCallback;
    /**
     * Set only by the low_power_scan path of discoverPeripherals. It is cleared by onDeviceReady,
     * by haltConnect, and by connectTo when connectTo is given a different address. Its address
     * lets repeated requests for the same device be ignored.
     */
    private LowPowerSearchAndConnect lowPowerSearchTask;

    /**
     * Returns null when the system has no BluetoothManager; callers treat a null adapter as
     * missing Bluetooth hardware.
     */
    private BluetoothAdapter getBluetoothAdapter() {
        BluetoothManager bluetoothManager = (BluetoothManager) getReactApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager != null ? bluetoothManager.getAdapter() : null;
    }

    private BluetoothManager getBluetoothManager() {
        return (BluetoothManager) getReactApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * Request code used both for the location settings screen and for the Bluetooth enable
     * request; the enableBluetooth listener matches results on it.
     */
    private static final int ENABLE_REQUEST = 1000;

    public ColorInstrumentModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        return "Colorimeter";
    }


    /**
     * Asks the SDK singleton's connection manager for the current instrument. A
     * NullPointerException, which is raised when the SDK is not initialised, is logged and turned
     * into null, so every caller reads null as "not connected".
     */
    @Nullable
    private ColorInstrument getConnectedColorimeter() {
        ColorInstrument localColorImeter = null;
        try {
             localColorImeter = Variable.instance().getConnectionManager().getConnectedPeripheral();
        } catch (NullPointerException e) {
            Log.wtf(SDK_TAG, "do not ignore this error. caught null pointer. sdk is not initialized");
        }
        return localColorImeter;
    }



    /**
     * Opens the system location settings and resolves with whether GPS or network location is on
     * once the user returns to the app. When there is no current activity, it resolves true at
     * once without checking anything.
     */
    @ReactMethod
    public void requestLocationON(final Promise locationServicesPromise) {
        Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) {
            locationServicesPromise.resolve(true);
            return;
        }
        currentActivity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), ENABLE_REQUEST);
        getReactApplicationContext().addWindowFocusChangeListener(new WindowFocusChangeListener() {
            // Stays null until the first focus event, so the focus loss caused by opening settings
            // is only recorded. For example, the settings screen opens and the listener gets false
            // with null, which is only stored; the user comes back and it gets true with false
            // stored, which resolves the promise.
            private Boolean previousFocusState = null;

            @Override
            public void onWindowFocusChange(boolean hasFocus) {
                final ReactApplicationContext ctx = getReactApplicationContext();
                Log.d(SDK_TAG, " window changed focus " + hasFocus);
                if (previousFocusState != null && hasFocus) {
                    LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
                    // Location counts as on if either provider is enabled.
                    boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    locationServicesPromise.resolve(gps_enabled);
                    // Removing the listener after resolving stops later focus changes from
                    // resolving the same promise again.
                    ctx.removeWindowFocusChangeListener(this);
                }
                previousFocusState = hasFocus;
            }
        });
    }

    /**
     * Resolves "enabled" at once when Bluetooth is already on. Otherwise it launches the system
     * enable request and settles the promise from the activity result: "enabled" on RESULT_OK,
     * rejection "8001" on any other result.
     */
    @ReactMethod
    public void enableBluetooth(final Promise callback) {
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();

        if (bluetoothAdapter == null) {
            Log.d(SDK_TAG, "No bluetooth support");
            rejectPromise(callback, VariableException.BLUETOOTH_ADAPTER_MISSING);
            return;
        }
        if (getBluetoothAdapter().isEnabled()) {
            callback.resolve("enabled");
        } else {
            if (getCurrentActivity() == null) {
                callback.reject("8000", "Current activity not available");
                return;
            }

            // The listener is registered before the request activity starts, so it is in place
            // when the result comes back.
            getReactApplicationContext().addActivityEventListener(new ActivityEventListener() {
                @Override
                public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                    // Results for other request codes are ignored, and the listener stays
                    // registered until a matching result arrives.
                    if (requestCode != ENABLE_REQUEST) return;
                    if (resultCode == Activity.RESULT_OK) {
                        callback.resolve("enabled");
                    } else {
                        callback.reject("8001", "User refused to enable");
                    }
                    // The listener removes itself, so each call settles its promise once.
                    getReactApplicationContext().removeActivityEventListener(this);
                }

                @Override
                public void onNewIntent(Intent intent) {

                }
            });
            getCurrentActivity().startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), ENABLE_REQUEST);
        }
    }
    /**
     * Takes one of three paths: a low-power search for a single address, the companion device API,
     * or a plain BLE scan. The plain scan emits the whole list of devices found so far as
     * didDiscoverPeripheral events. Failures are sent as error events, because this method has no
     * promise.
     */
    @ReactMethod
    public void discoverPeripherals(final ReadableMap options) {
        if (options.hasKey("low_power_scan")) {
            if (VariableColorModule.variable == null) {
                sendErrorEvent(getReactApplicationContext(), new VariableException(10, "sdk-not-initialized"));
                return;
            }

            // Expects options.low_power_scan to be a map that carries the target peripheral_id.
            String bluetoothAddress = options.getMap("low_power_scan").getString("peripheral_id");

            // A new request for the address already being searched is dropped. A request for a
            // different address cancels the old task and replaces it.
            if (lowPowerSearchTask != null) {
                if (lowPowerSearchTask.getBluetoothAddress().equals(bluetoothAddress)) {
                    Log.d(SDK_TAG, "ignoring new lower power search requests as it is for a device already being searched for");
                    return;
                }
                lowPowerSearchTask.cancel();
            }

            Objects.requireNonNull(bluetoothAddress);
            lowPowerSearchTask = LowPowerSearchAndConnect.start(ColorInstrumentModule.this, bluetoothAddress);
            return;
        }

        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();


        if (bluetoothAdapter == null) {
            sendErrorEvent(getReactApplicationContext(), VariableException.BLUETOOTH_ADAPTER_MISSING);
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            sendErrorEvent(getReactApplicationContext(), VariableException.BLUETOOTH_DISABLED);
            return;
        }

        // Only one scan runs at a time here, so JavaScript must call stopDiscovery before starting
        // another. connectTo instead stops the running scan itself.
        if (this.discoveryCallback != null) {
            sendErrorEvent(getReactApplicationContext(), new VariableException(8996, "discovery-already-in-progress"));
            return;
        }

         ReadableArray deviceTypes = options.getArray("devices");
        // Without a devices array the call ends without emitting any event.
        if (deviceTypes == null) {
            return;
        }

        // The companion device path is used only when the override flag is true and
        // useCompanionDeviceAPI also agrees for this context. The scan filters are built from the
        // requested device types. Ready devices go to onDeviceReady with a null promise, so they
        // surface as a didPeripheralConnect event.
        if (options.getBoolean("override_companion_device_api") && useCompanionDeviceAPI(ColorInstrumentModule.this.getReactApplicationContext())) {
            if (VariableColorModule.variable == null) {
                sendErrorEvent(getReactApplicationContext(), new VariableException(10, "sdk-not-initialized"));
                return;
            }
            // Without a current activity the companion path ends silently.
            if (getCurrentActivity() == null) return;
            VariableColorModule.variable.getConnectionManager().useCompanionDeviceAPI(getCurrentActivity(), Utility.buildScanFilters(deviceTypes, false),
                new DeviceConnectionListener() {
                    @Override
                    public void onStateChange(int previousState, int currentState, Object value) {
                        ColorInstrumentModule.this.onStateChange(previousState, currentState, value);
                    }

                    @Override
                    public void onDeviceReady(ColorInstrument colorimeter) {
                        ColorInstrumentModule.this.onDeviceReady(colorimeter, null);
                    }
                }, error -> {
                sendErrorEvent(getReactApplicationContext(), error);
                });
            return;
        }

        // The set of allowed device types from JavaScript, used by JSONUtility.convert to drop
        // devices of other types from each event.
        final Set allowedDeviceTypes = getDeviceTypes(deviceTypes);

        this.discoveryCallback = new ScanCallback() {
            // Lives as long as this callback, so the list keeps growing across results until
            // discovery is stopped and a new scan creates a fresh callback.
            List<BluetoothDevice> devices = new ArrayList<>();

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);

                Variable instance = VariableColorModule.variable;
                if (instance == null) {
                    Log.d(SDK_TAG, "ignoring onScan sdk not initialized");
                    return;
                }
                ConnectionManager connectionManager = instance.getConnectionManager();

                // Results that the SDK's BLE service rejects in newBluetoothDevice are dropped
                // before any list handling.
                if (!connectionManager.getBluetoothLEService().newBluetoothDevice(result)) return;

                // Only a device not yet in the list triggers an event, so repeat advertisements
                // from a known device stay silent. Each event carries the whole list sorted by
                // signal strength. For example, if A is found and then a stronger B, the events
                // are [A] and then [B, A].
                if (!devices.contains(result.getDevice())) {
                    devices.add(result.getDevice());
                    connectionManager.getBluetoothLEService().sortBySignalStrength(devices);

                    WritableArray deviceArray = Arguments.createArray();

                    for (BluetoothDevice device : devices) {
                        WritableMap deviceInfo = JSONUtility.convert(connectionManager, device, allowedDeviceTypes);
                        // convert returns null for devices outside the allowed types. Such devices
                        // are left out of the event but stay in the list, so they are not reported
                        // as new again.
                        if (deviceInfo == null) {
                            Log.d(SDK_TAG, "discovery ignored" + result.getDevice().getAddress());
                            continue;
                        }
                        deviceArray.pushMap(deviceInfo);

                    }
                    WritableMap map = Arguments.createMap();
                    map.putArray("devices", deviceArray);
                    sendEvent(ColorInstrumentModule.this.getReactApplicationContext(), "didDiscoverPeripheral", map);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                // Scan failures go to JavaScript as an error event carrying the platform error
                // code; discoveryCallback stays set.
                sendErrorEvent(ColorInstrumentModule.this.getReactApplicationContext(), new BluetoothDiscoveryException(errorCode));
            }
        };

        // Uses balanced scan mode. On API 23 and above it also asks for few-advertisement matching
        // in aggressive mode, and those setters exist only from that level.
        ScanSettings.Builder builder = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder
                    .setNumOfMatches(ScanSettings.MATCH_NUM_FEW_ADVERTISEMENT)
                    .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
        }

        // With no scan filters every advertisement reaches the callback, which does all the
        // filtering itself.
        bluetoothAdapter.getBluetoothLeScanner().startScan(
                null,
                builder.build(),
                discoveryCallback
        );
    }

    /**
     * Does nothing when no scan is recorded. Clearing the field afterwards is what allows
     * discoverPeripherals to start a new scan.
     */
    @ReactMethod
    public void stopDiscovery() {
        if (this.discoveryCallback == null) return;

        // Stops the scan through the SDK's BLE service rather than through the adapter's scanner;
        // a scan started before the SDK was initialized stops through the adapter's scanner.
        if (VariableColorModule.variable != null) {
            VariableColorModule.variable.getConnectionManager().getBluetoothLEService().stopLeScan(discoveryCallback);
        } else if (getBluetoothAdapter().getBluetoothLeScanner() != null) {
            getBluetoothAdapter().getBluetoothLeScanner().stopScan(discoveryCallback);
        }
        // The field is cleared even when neither branch ran because the adapter had no LE scanner.
        this.discoveryCallback = null;
    }

    /**
     * Scans until an advertisement comes from exactly peripheralID, stops the scan and connects
     * through the SDK's connection manager. Progress arrives as connectionDidChangeState events
     * and completion as didPeripheralConnect.
     */
    @ReactMethod
    public void connectTo(final String peripheralID, boolean autoConfirm) {

        // A pending low-power search for the same address already owns this connection, so the
        // direct request is dropped. A search for any other address is cancelled.
        if (lowPowerSearchTask != null) {
            if (peripheralID.equals(lowPowerSearchTask.getBluetoothAddress())) {
                Log.d(SDK_TAG, "ignoring direct connect request. [reason: bluetooth address provided is already being connected to from low_power_search_and_connect call]");
                return;
            }

            lowPowerSearchTask.cancel();
            lowPowerSearchTask = null;
        }


        if (VariableColorModule.variable == null) {
            sendErrorEvent(getReactApplicationContext(), new VariableException(10, "sdk-not-initialized"));
            return;
        }

        final BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter == null) {
            sendErrorEvent(getReactApplicationContext(), VariableException.BLUETOOTH_ADAPTER_MISSING);
            return;
        }

        if (!adapter.isEnabled()) {
            sendErrorEvent(getReactApplicationContext(), VariableException.BLUETOOTH_DISABLED);
            return;
        }

        // Stops any running scan, including one started by discoverPeripherals, before its
        // callback field is replaced.
        if (this.discoveryCallback != null) {
            stopDiscovery();
        }

        this.discoveryCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);

                if (VariableColorModule.variable == null) {
                    Log.d(SDK_TAG, "ignoring onScan sdk not initialized");
                    return;
                }

                // This is an exact, case-sensitive string match against the platform's address
                // text, so peripheralID must use the same format.
                if (!result.getDevice().getAddress().equals(peripheralID)) {
                    Log.d(SDK_TAG,"com.welnemex.therma [ColorInstrumentModule.onScanResult] found peripheral, but did not match expected address" + result.getDevice().getAddress() + " but expected" + peripheralID);
                    return;
                }

                Log.d(SDK_TAG, "onScanResult now connecting to device " + peripheralID);

                // The scan is stopped before connecting, so later advertisements from the same
                // device do not start a second connection.
                adapter.getBluetoothLeScanner().stopScan(this);
                // Connection state changes go to onStateChange and the ready instrument goes to
                // onDeviceReady with a null promise. Connection errors are sent as error events.
                Variable.instance().getConnectionManager().connect(result.getDevice(), new DeviceConnectionListener() {
                    @Override
                    public void onStateChange(int previousState, int state, Object value) {
                        ColorInstrumentModule.this.onStateChange(previousState, state, value);
                    }

                    @Override
                    public void onDeviceReady(ColorInstrument colorimeter) {
                        ColorInstrumentModule.this.onDeviceReady(colorimeter, null);
                    }
                }, error -> {
                        sendErrorEvent(ColorInstrumentModule.this.getReactApplicationContext(), error);
                });

            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                sendErrorEvent(ColorInstrumentModule.this.getReactApplicationContext(), new BluetoothDiscoveryException(errorCode));
            }
        };

        ScanSettings.Builder builder = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder
                    .setNumOfMatches(ScanSettings.MATCH_NUM_FEW_ADVERTISEMENT)
                    .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
        }
        Log.d(SDK_TAG, "com.welnemex.therma [startScan] ");
        adapter.getBluetoothLeScanner().startScan(
                null,
                builder.build(),
                discoveryCallback
        );

    }

    /**
     * Stops a scan, a low-power search and the SDK's multi-connect attempts. Each step is skipped
     * when nothing of that kind is active or the SDK is not initialised.
     */
    @ReactMethod
    public void haltConnect() {
        stopDiscovery();
        if (this.lowPowerSearchTask != null) {
            this.lowPowerSearchTask.cancel();
            lowPowerSearchTask = null;
        }

        if (VariableColorModule.variable != null) {
            VariableColorModule.variable.getConnectionManager().multiConnectStop();
        }
    }

    /**
     * Rejects "9900" when no instrument is connected. The disconnect listener set here replaces
     * this module's own listener, so this disconnect resolves the promise instead of emitting
     * didPeripheralDisconnect.
     */
    @ReactMethod
    public void disconnect(final Promise callback) {
        ColorInstrument instrument = getConnectedColorimeter();

        if (instrument == null) {
            callback.reject("9900", "not connected");
            return;
        }
        // The one-shot listener is set before disconnect() is called. When it fires it removes
        // itself and the button listener, then resolves with null.
        instrument.setDisconnectListener(device -> {
            instrument.setDisconnectListener(null);
            instrument.setButtonPressListener(null);
            callback.resolve(null);
        });
        instrument.disconnect();
    }

    /**
     * Uses a plain callback rather than a promise. It passes true only when the SDK returns a
     * connected instrument, and false when the SDK is missing as well.
     */
    @ReactMethod
    public void isConnected(final Callback callback) {
        callback.invoke(getConnectedColorimeter() != null);
    }

    @ReactMethod
    public void getDeviceInfo(final Promise callback) {
        ColorInstrument instrument = getConnectedColorimeter();

        if (instrument == null) {
            callback.reject("9900", "not connected");
            return;
        }

        getDeviceInfo(callback, instrument);
    }

    /**
     * Builds the device-info map, then chains a battery request and a charging request, and
     * finishes only inside the second reply. With a promise the map resolves it; with null, as
     * from onDeviceReady, it is sent as the didPeripheralConnect event.
     */
    private void getDeviceInfo(@Nullable final Promise deviceInfoPromise, @NonNull final ColorInstrument instrument) {
        WritableMap map = Arguments.createMap();
        map.putString("serial", instrument.getSerial());
        map.putString("peripheral_id", instrument.getPeripheral().getAddress());
        // replace removes every "v" in the firmware text, so for example "v1.2.3" becomes "1.2.3".
        map.putString("firmware_version", instrument.getFirmwareText(getReactApplicationContext()).replace("v", ""));
        map.putString("model", instrument.getModel());

        // Spectral module details are parsed from the serial number, and only for instruments that
        // one of the two ColorInstrument type checks accepts.
        if (ColorInstrument.isSpectro(instrument) || ColorInstrument.isColorMusePro(instrument)) {
            Version annVersion = SpectroInfo.parseAnnVersion(instrument.getSerial());
            WritableMap spectralModuleInfo = Arguments.createMap();
            spectralModuleInfo.putString("descr", annVersion.getDescription());
            spectralModuleInfo.putString("version", annVersion.getVersion());
            spectralModuleInfo.putString("name", annVersion.getName());
            map.putMap("device_info", spectralModuleInfo);
        }

        if (instrument instanceof BatchableInstrument) {
            map.putString("batch", ((BatchableInstrument) instrument).getBatch());
        }
        // Scan counts are left out when the instrument reports none.
        if (instrument.getScanCounts() != null) {
            ScanCount scanCounts = instrument.getScanCounts();
            map.putDouble("scan_count", scanCounts.getLifetimeScanCount());
            map.putDouble("last_cal_scan_count", scanCounts.getLastCalibrationScanCount());
        }

        // If either reply never arrives, neither the promise nor the event fires. The same map is
        // filled in across both callbacks.
        instrument.requestBattery((colorInstrument, level, voltage) -> {
            map.putInt("battery_level", level);
            map.putDouble("battery_voltage", voltage);
            instrument.requestChargingIndication((colorInstrument1, isChargeCompleted, isBatteryCharging) -> {
                map.putBoolean("is_charged", isChargeCompleted);
                map.putBoolean("is_charging", isBatteryCharging);

                if (deviceInfoPromise != null) {
                    deviceInfoPromise.resolve(map);
                } else {
                    sendEvent(getReactApplicationContext(), "didPeripheralConnect", map);
                }
            });
        });
    }


    /**
     * Does nothing when no instrument is connected.
     */
    @ReactMethod
    public void setKeepAlive(boolean keepAlive) {
        if (getConnectedColorimeter() != null) {
            getConnectedColorimeter().setKeepAlive(keepAlive);
        }
    }

    /**
     * Converts each JavaScript map into nested Java maps, serialises them to JSON with Gson and
     * parses the JSON with ColorScan.create, keeping the input order. All scans go to the
     * instrument in one call. If the instrument reports them as invalid, the promise is rejected
     * with CALIBRATION_FAILURE; transport errors reject with their own code.
     */
    @ReactMethod
    public void setCalibration(ReadableArray calibrationData, final Promise promise) {
        if (getConnectedColorimeter() == null) {
            promise.reject("9900", "not_connected");
            return;
        }

        List<ColorScan> colorScanList = new ArrayList<>();
        Gson gson = new Gson();
        for (int i = 0; i < calibrationData.size(); i++) {
            ReadableMap itemMap = calibrationData.getMap(i);
            Map<String, Object> data = JSONUtility.recursivelyDeconstructReadableMap(itemMap);
            String json = gson.toJson(data);
            ColorScan cal = ColorScan.create(json);
            colorScanList.add(cal);
        }

        getConnectedColorimeter().setCalibrationScans(colorScanList, (instrument, isValid) -> {

            if (isValid) {
                promise.resolve(null);
            } else {
                rejectPromise(promise, new VariableException(VariableException.CALIBRATION_FAILURE, "failed calibration"));
            }
        }, error -> {
            rejectPromise(promise, error);
        });
    }


    /**
     * Colour and spectral captures resolve the promise with the same converted map. Without
     * measurement_mode the instrument's default scan is used.
     */
    @ReactMethod
    public void requestColorScan(ReadableMap payload, final Promise promise) {
        if (getConnectedColorimeter() == null) {
            promise.reject("9900", "not_connected");
            return;
        }

        OnColorCaptureListener listener = new OnColorCaptureListener() {
            @Override
            public void onColorCapture(ColorInstrument colorInstrument, ColorScan colorScan) {
                promise.resolve(convert(colorScan.toMap()));
            }

            @Override
            public void onSpectrumCapture(ColorInstrument colorInstrument, ColorScan colorScan) {
                promise.resolve(convert(colorScan.toMap()));
            }
        };

        if (!payload.hasKey("measurement_mode")) {
            getConnectedColorimeter().requestColorScan(listener, error -> {
                rejectPromise(promise, error);
            });
        } else {
            // measurement_mode must exactly match the name of a MeasurementModes constant;
            // otherwise Enum.valueOf throws IllegalArgumentException.
            getConnectedColorimeter().requestColorScan(ColorInstrument.MeasurementModes.valueOf(payload.getString("measurement_mode")), listener, error -> {
                rejectPromise(promise, error);
            });
        }
    }

    /**
     * Resolves with the captured calibration scan. Errors are rejected here with their code as a
     * string and their message as it is, without the null-message fallback used by rejectPromise.
     */
    @ReactMethod
    public void requestCalibrationScan(final Promise promise) {
        if (getConnectedColorimeter() == null) {
            promise.reject("9900", "not_connected");
            return;
        }

        getConnectedColorimeter().requestCalibration(
                new OnColorCaptureListener() {
                    @Override
                    public void onColorCapture(ColorInstrument colorInstrument, ColorScan colorScan) {
                        promise.resolve(convert(colorScan.toMap()));
                    }

                    @Override
                    public void onSpectrumCapture(ColorInstrument colorInstrument, ColorScan colorScan) {
                        promise.resolve(convert(colorScan.toMap()));
                    }
                },
                error -> promise.reject(String.valueOf(error.getCode()),  error.getMessage())
        );
    }

    /**
     * Resolves with the connected instrument's own calibrated flag.
     */
    @ReactMethod
    public void checkIsCalibrated(Promise promise) {
        if (getConnectedColorimeter() == null) {
            promise.reject("9900", "not_connected");
            return;
        }

        Log.d(SDK_TAG, "isCalibrated " + getConnectedColorimeter().isCalibrated());
        promise.resolve(getConnectedColorimeter().isCalibrated());
    }


    /**
     * Runs when any connection path finishes, so the low-power search is no longer pending. The
     * callers in this module pass null, which makes getDeviceInfo emit didPeripheralConnect
     * instead of resolving a promise.
     */
    void onDeviceReady(final ColorInstrument colorimeter, final Promise callback) {
        this.lowPowerSearchTask = null;

        // replaces any listeners set for previously connected devices
        colorimeter.setButtonPressListener(ColorInstrumentModule.this);
        colorimeter.setDisconnectListener(ColorInstrumentModule.this);


        getDeviceInfo(callback, colorimeter);
    }
    /**
     * Turns SDK state changes into connectionDidChangeState events carrying the previous and
     * current states. A repeated DEVICE_DISCOVERY state adds discoveredCount, and a repeated
     * FETCHING_CALIBRATION state adds calibrationFetchProgress.
     */
    void onStateChange(int previousState, int state, Object value) {
        // calibration fetch progress is only reported in steps of 10%
        if (previousState == state && state == DeviceConnectionListener.States.FETCHING_CALIBRATION && (int) value % 10 != 0) {
            // For example, a progress value of 37 is skipped here while 40 is sent on.
            Log.d(SDK_TAG, "skipping " + value + "% ");
            return;
        }
        WritableMap localMap = Arguments.createMap();

        localMap.putInt("previous_state", previousState);
        localMap.putInt("current_state", state);

        if (previousState == DeviceConnectionListener.States.DEVICE_DISCOVERY && state == DeviceConnectionListener.States.DEVICE_DISCOVERY) {
            // In these repeated states the value is cast to Integer, so the SDK must pass a whole
            // number there.
            localMap.putInt("discoveredCount", (Integer) value);
        }

        if (previousState == state && state == DeviceConnectionListener.States.FETCHING_CALIBRATION) {
            localMap.putInt("calibrationFetchProgress", (Integer) value);
        }

        sendEvent(getReactApplicationContext(), "connectionDidChangeState", localMap);
    }

    /**
     * Emits didPressButton with the serial and the raw firmware text, which, unlike in
     * getDeviceInfo, keeps any "v".
     */
    @Override
    public void onButtonPress(ColorInstrument colorimeter) {
        Log.d(SDK_TAG, "onButtonPress inside java");
        WritableMap map = Arguments.createMap();
        map.putString("serial", colorimeter.getSerial());
        map.putString("firmware_version", colorimeter.getFirmwareText(getReactApplicationContext()));
        sendEvent(getReactApplicationContext(), "didPressButton", map);
    }

    /**
     * Emits didPeripheralDisconnect with the address and a serial parsed from the Bluetooth
     * device, because the instrument object is not passed in here.
     */
    @Override
    public void onDisconnect(BluetoothDevice device) {
        WritableMap map = Arguments.createMap();
        map.putString("peripheral_id", device.getAddress());
        map.putString("serial", parseSerial(device));
        sendEvent(getReactApplicationContext(), "didPeripheralDisconnect", map);
    }

    /**
     * Uses the exception's numeric code, as a string, as the rejection code. A null message
     * becomes "no error message".
     */
    private static void rejectPromise(Promise promise, VariableException error) {
        String errorMessage = (error.getMessage() != null) ? error.getMessage() : "no error message";
        promise.reject(String.valueOf(error.getCode()), errorMessage);
    }

}
