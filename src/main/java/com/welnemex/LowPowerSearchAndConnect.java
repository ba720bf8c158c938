package com.welnemex;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.util.Log;

import com.welnemex.bluetooth.ColorInstrument;
import com.welnemex.bluetooth.ConnectionManager;
import com.welnemex.bluetooth.DeviceConnectionListener;

import java.util.Collections;

/**
 * Searches for one instrument by its Bluetooth address with a low power scan, then connects to it
 * as connectTo does; the module hears of each step through onStateChange and onDeviceReady.
 * A failure is only logged, as the module's context is not this class's to emit on.
 */
class LowPowerSearchAndConnect {
    private final ColorInstrumentModule module;
    private final String bluetoothAddress;
    private final ConnectionManager connectionManager;
    /**
     * Once set by cancel(), later scan results start nothing.
     */
    private boolean canceled = false;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // The scan filter already selects this address. The test also drops any result that
            // arrives after cancel().
            if (canceled || !result.getDevice().getAddress().equals(bluetoothAddress)) return;

            // Found: the scan ends, and the device is registered with the service before the
            // connect, as a discovery scan would have done.
            connectionManager.getBluetoothLEService().stopLeScan(this);
            connectionManager.getBluetoothLEService().newBluetoothDevice(result);
            connectionManager.connect(result.getDevice(), new DeviceConnectionListener() {
                @Override
                public void onStateChange(int previousState, int state, Object value) {
                    module.onStateChange(previousState, state, value);
                }

                @Override
                public void onDeviceReady(ColorInstrument colorimeter) {
                    module.onDeviceReady(colorimeter, null);
                }
            }, error -> Log.e("Variable-SDK", "low power connect to " + bluetoothAddress + " failed", error));
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.e("Variable-SDK", "low power search failed: " + errorCode);
        }
    };

    private LowPowerSearchAndConnect(ColorInstrumentModule module, String bluetoothAddress) {
        this.module = module;
        this.bluetoothAddress = bluetoothAddress;
        this.connectionManager = Variable.instance().getConnectionManager();
    }

    static LowPowerSearchAndConnect start(ColorInstrumentModule module, String bluetoothAddress) {
        LowPowerSearchAndConnect search = new LowPowerSearchAndConnect(module, bluetoothAddress);
        BluetoothManager manager = (BluetoothManager) search.connectionManager
                .getSystemService(Context.BLUETOOTH_SERVICE);
        // getBluetoothLeScanner() returns null while Bluetooth is off, and the filter builder
        // rejects an address not in upper-case "AA:BB:CC:DD:EE:FF" form. Low power mode can take
        // longer to find the device.
        manager.getAdapter().getBluetoothLeScanner().startScan(
                Collections.singletonList(new ScanFilter.Builder().setDeviceAddress(bluetoothAddress).build()),
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build(),
                search.scanCallback);
        // The search is returned so its owner can cancel() it.
        return search;
    }

    String getBluetoothAddress() {
        return bluetoothAddress;
    }

    /**
     * Stops the search and any connect it has begun.
     */
    void cancel() {
        // The flag is set before the scan stops, so a result already on its way starts no connect.
        canceled = true;
        connectionManager.getBluetoothLEService().stopLeScan(scanCallback);
        // This also stops a connect the found device has already begun.
        connectionManager.multiConnectStop();
    }
}
