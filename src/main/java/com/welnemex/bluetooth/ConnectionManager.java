/*
 * A bound service that gives clients one place to scan for, pick and connect to Bluetooth LE color
 * instruments, using BluetoothLeService as its transport. On creation it binds BluetoothLeService
 * and registers on the EventBus. At most one DirectConnectIMPL attempt is tracked in
 * connectionAttempt; while one exists, bus connection events are left to it, and otherwise a
 * DEVICE_READY event rebuilds or reuses mPeripheral. The companion-device flow stores its
 * listeners, launches a picker activity and consumes those listeners on the first selection or
 * error callback. mService stays null until the binding completes, so scanning and connecting need
 * that first.
 */
package com.welnemex.bluetooth;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.companion.AssociationRequest;
import android.companion.BluetoothLeDeviceFilter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.welnemex.error.BluetoothDiscoveryException;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.util.CancelableTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Every client must bind with an Intent carrying EXTRA_API_KEY; onBind throws otherwise.
 */
public class ConnectionManager extends Service {
    public static final String EXTRA_API_KEY = "com.welnemex.intent.extras.api_key";

    /**
     * The same binder instance is handed to every client that binds.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Set by useCompanionDeviceAPI and cleared after the first selection or error, so a later
     * callback is only logged and dropped.
     */
    private Pair<DeviceConnectionListener, OnErrorListener> companionDeviceListeners;
    /**
     * The single in-flight connection attempt; while non-null, onEvent ignores connection state
     * events.
     */
    private CancelableTask connectionAttempt;
    /**
     * Null until onServiceConnected runs; package-visible so DirectConnectIMPL can reach the
     * service directly.
     */
    BluetoothLeService mService;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to BluetoothLeService, cast the IBinder and get the BluetoothLeService instance
            mService = ((BluetoothLeService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };
    /**
     * Last instrument that reached the ready state, written by DirectConnectIMPL.onDeviceReady and
     * by onEvent.
     */
    ColorInstrument mPeripheral;

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this);
        // Binding is asynchronous, so mService is only set later, when onServiceConnected is
        // called on the main thread.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (!intent.hasExtra(EXTRA_API_KEY)) {
            throw new RuntimeException("Service must be bound with the EXTRA_API_KEY in the calling intent");
        }
        // The key is kept in a static field, so each new bind overwrites the value left by the
        // previous one.
        ChromaMinerService.Session.API_KEY = intent.getStringExtra(EXTRA_API_KEY);
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes onCreate's binding and bus registration.
        unbindService(mServiceConnection);
        EventBus.getDefault().unregister(this);
    }

    public class LocalBinder extends Binder {
        public ConnectionManager getService() {
            // Return this instance of ConnectionManager so clients can call public methods
            return ConnectionManager.this;
        }

        public BluetoothLeService getBluetoothLeService() {
            return mService;
        }
    }

    /**
     * provides a way to access the bluetooth le service used by this ConnectionManager.
     *
     * @return the BluetoothLEService object for this ConnectionManager instance
     */
    public BluetoothLeService getBluetoothLEService() {
        return mService;
    }

    /**
     * A cached instrument that reports not connected is dropped, so later calls return null
     * without asking it again.
     */
    public ColorInstrument getConnectedPeripheral() {
        if (mPeripheral != null && !mPeripheral.isConnected()) {
            mPeripheral = null;
            return null;
        }

        return mPeripheral;
    }

    public boolean doesSupportCompanionDeviceAPI() {
        return BluetoothLeService.useCompanionDeviceAPI(this);
    }

    /**
     * Starting a new attempt cancels the previous one, which disconnects that device unless it had
     * already completed.
     */
    public void connect(BluetoothDevice device, DeviceConnectionListener callback, OnErrorListener errorListener) {
        if (connectionAttempt != null)
            connectionAttempt.cancel();
        this.connectionAttempt = new DirectConnectIMPL(new DeviceConnectionListener() {
            @Override
            public void onStateChange(int oldState, int newState, Object data) {
                callback.onStateChange(oldState, newState, data);
            }

            @Override
            public void onDeviceReady(ColorInstrument instrument) {
                // Cleared before the callback runs, so the callback can start another connect
                // without cancelling a finished attempt.
                connectionAttempt = null;
                callback.onDeviceReady(instrument);
            }
        }, e -> {
            // On failure the device is disconnected and the attempt forgotten before the caller's
            // error listener is told.
            mService.disconnectDevice(device);
            this.connectionAttempt = null;
            errorListener.onError(e);
        }, this, device).start();
    }

    /**
     * Cancels without calling either listener, so the caller gets no ready or error callback for
     * that attempt.
     */
    public void multiConnectStop() {
        if (connectionAttempt != null) {
            connectionAttempt.cancel();
            connectionAttempt = null;
        }
    }

    public ScanCallback discoverBluetoothDevices(OnDiscoveryListener listener, OnErrorListener errorListener) {
        // Default scan window of 4000 ms.
        return discoverBluetoothDevices(listener, errorListener, TimeUnit.SECONDS.toMillis(4));
    }
    public void useCompanionDeviceAPI(Activity activity, List<ScanFilter> filters, DeviceConnectionListener listener, OnErrorListener errorListener) {
        companionDeviceListeners = new Pair<>(listener, errorListener);
        // setSingleDevice(false) allows more than one match to be offered, and each ScanFilter
        // becomes its own BLE device filter.
        AssociationRequest.Builder request = new AssociationRequest.Builder().setSingleDevice(false);
        for (ScanFilter filter : filters) {
            request.addDeviceFilter(new BluetoothLeDeviceFilter.Builder().setScanFilter(filter)
                    .build());
        }
        Intent intent = new Intent(this, CompanionDeviceViewlessActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The built request travels to the picker activity as an extra; its outcome returns
        // through onDeviceSelection or onDeviceSelectionError.
        intent.putExtra(CompanionDeviceViewlessActivity.EXTRA_ASSOCIATION_REQUEST, request.build());
        activity.startActivity(intent);
    }

    void onDeviceSelectionError(VariableException e) {
        if (companionDeviceListeners == null) {
            Log.d("Variable-SDK", "onDeviceSelectionError invoked, but no listeners to dispatch to");
            return;
        }
        companionDeviceListeners.second.onError(e);
        companionDeviceListeners = null;
    }
    /**
     * Passes the picked device to connect with the stored listeners, then clears them so only one
     * selection is served.
     */
    void onDeviceSelection(BluetoothDevice device) {
        if (companionDeviceListeners == null) {
            Log.d("Variable-SDK", "onDeviceSelection invoked, but their are no listeners");
            return;
        }
        connect(device, companionDeviceListeners.first, companionDeviceListeners.second);
        companionDeviceListeners = null;
    }

    /**
     * Collects distinct devices that mService.newBluetoothDevice accepts, then after durationMS
     * stops the scan, sorts them by signal strength and reports them; the returned callback lets a
     * caller stop the scan earlier.
     */
    public ScanCallback discoverBluetoothDevices(
            OnDiscoveryListener listener, OnErrorListener errorListener, long durationMS) {

        final List<BluetoothDevice> devices = new ArrayList<>();
        // The completion task is posted on the main looper, so onDiscoveryComplete runs on the
        // main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        final ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                if (mService.newBluetoothDevice(result)) {
                    if (!devices.contains(result.getDevice()))
                        devices.add(result.getDevice());
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                // Removes the pending completion task, so a failed scan reports only the error and
                // never onDiscoveryComplete.
                handler.removeCallbacksAndMessages(null);
                errorListener.onError(new BluetoothDiscoveryException(errorCode));
            }
        };
        mService.startLeScan(null, callback);

        handler.postDelayed(() -> {
            Log.d("Variable-SDK", "scan finished");
            mService.stopLeScan(callback);
            mService.sortBySignalStrength(devices);
            listener.onDiscoveryComplete(devices);
        }, durationMS);

        return callback;
    }

    /**
     * Handles reconnections that arrive without a connect call: only DEVICE_READY is acted on, and
     * only when no attempt is running.
     */
    @Subscribe
    public void onEvent(ConnectionStateChangedEvent e) {
        if (connectionAttempt != null) {
            Log.d("Variable-SDK", "got connection state change, but ignored.... connectionAttempt already present");
            return;
        }
        BluetoothDevice device = e.getBluetoothDevice();
        switch (e.getConnectionState()) {
            case DeviceConnectionListener.States.DEVICE_READY: {
                // Reuses the cached instrument when its serial matches, re-registering it on the
                // bus, and otherwise builds a fresh one; Objects.equals tolerates null serials.
                if (mPeripheral != null && Objects.equals(mPeripheral.getSerial(), e.getSerial())) {
                    if (!EventBus.getDefault().isRegistered(mPeripheral))
                        EventBus.getDefault().register(mPeripheral);

                } else
                    mPeripheral = AbstractColorInstrument.create(device, mService, e.getDeviceType());
                ((AbstractColorInstrument) mPeripheral).init(e.getSerial(), new DeviceConnectionListener() {
                    // Listener methods are empty here; the outcome is seen only through
                    // mPeripheral or the logged failure.
                    @Override
                    public void onStateChange(int oldState, int newState, Object data) {

                    }

                    @Override
                    public void onDeviceReady(ColorInstrument instrument) {

                    }
                }, exception -> {
                    // A failed re-initialisation disconnects the device and drops the cached
                    // instrument.
                    mService.disconnectDevice(e.getBluetoothDevice());
                    mPeripheral = null;
                    Log.w("Variable-SDK", "failed to auto connect: ", exception);
                });

                break;
            }
        }

    }

}
