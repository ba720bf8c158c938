/*
 * Carries the MTU size asked for one device, fixed at construction, as one operation for the
 * shared queue.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

/**
 * Asks for a larger MTU.
 */
class MtuOperation extends Operation {
    private final int requestedSize;

    MtuOperation(BluetoothDevice bluetoothDevice, int requestedSize) {
        super(bluetoothDevice);
        this.requestedSize = requestedSize;
    }

    int getRequestedSize() {
        return requestedSize;
    }
}
