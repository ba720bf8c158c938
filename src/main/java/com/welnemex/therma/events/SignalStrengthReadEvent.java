/*
 * Pairs a device with one RSSI value; nothing here converts or bounds the number.
 */
package com.welnemex.therma.events;

import android.bluetooth.BluetoothDevice;

/**
 * A signal strength reading of one device.
 */
public class SignalStrengthReadEvent {
    private final BluetoothDevice device;
    private final int rssi;

    public SignalStrengthReadEvent(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }

    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    /**
     * Returned exactly as given to the constructor.
     */
    public int getRssi() {
        return rssi;
    }
}
