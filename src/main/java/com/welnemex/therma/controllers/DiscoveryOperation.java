package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

/**
 * Discovers the services of a connected device.
 */
class DiscoveryOperation extends Operation {
    /**
     * Carries only the device; the link must already be up.
     */
    DiscoveryOperation(BluetoothDevice bluetoothDevice) {
        super(bluetoothDevice);
    }
}
