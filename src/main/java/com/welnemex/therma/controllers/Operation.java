package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

/**
 * One GATT request for one device, queued by the OperationManager and started by that device's
 * BlueGeckoController.
 */
abstract class Operation {
    /**
     * The target device. OperationManager tags queued messages with its hashCode so they can be
     * dropped together.
     */
    private final BluetoothDevice bluetoothDevice;

    Operation(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }
}
