package com.welnemex.error;

import android.bluetooth.BluetoothDevice;

/**
 * A failed connection step, with the device it failed on.
 */
public class ConnectionException extends VariableException {
    private final BluetoothDevice device;

    /**
     * code is one of VariableException's codes; device is stored as given.
     */
    public ConnectionException(BluetoothDevice device, int code) {
        super(code);
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return this.device;
    }
}
