/*
 * Carries the connection priority asked for one device as a fixed value, queued like every other
 * Operation.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

/**
 * Asks for a connection priority (BluetoothGatt.CONNECTION_PRIORITY_*).
 */
class ConnectionPriorityChangeOperation extends Operation {
    /**
     * One of the BluetoothGatt.CONNECTION_PRIORITY_* constants; the constructor does not check it.
     */
    private final int connectionPriority;

    ConnectionPriorityChangeOperation(BluetoothDevice bluetoothDevice, int connectionPriority) {
        super(bluetoothDevice);
        this.connectionPriority = connectionPriority;
    }

    int getConnectionPriority() {
        return connectionPriority;
    }
}
