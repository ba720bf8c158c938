package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

/**
 * A disconnect in the queue; the controller starts nothing for it, since disconnects go straight
 * to the gatt.
 */
class DisconnectionOperation extends Operation {
    /**
     * Carries only the device, since a disconnect takes no other argument.
     */
    DisconnectionOperation(BluetoothDevice bluetoothDevice) {
        super(bluetoothDevice);
    }
}
