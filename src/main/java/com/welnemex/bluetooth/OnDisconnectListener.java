package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * The OnDisconnectedListener interface defines the required listener that needs to be implemented to listen
 * for ColorInstrument Disconnects
 */
public interface OnDisconnectListener {
    /**
     * Fires when the device was disconnected from the phone
     *
     * @param device the device that was disconnected
     */
    void onDisconnect(BluetoothDevice device);
}
