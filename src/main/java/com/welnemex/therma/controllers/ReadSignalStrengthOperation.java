package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

/**
 * Reads the signal strength of a connected device.
 */
class ReadSignalStrengthOperation extends Operation {
    /**
     * Carries only the device; the reading takes no other argument.
     */
    ReadSignalStrengthOperation(BluetoothDevice bluetoothDevice) {
        super(bluetoothDevice);
    }
}
