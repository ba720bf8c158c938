package com.welnemex.therma.events;

import android.bluetooth.BluetoothDevice;

/**
 * A signal strength reading. Subscribers take the next reading, whichever device it is from, so
 * the device is not kept.
 */
public class SignalStrengthReadEvent {
    private final int rssi;

    public SignalStrengthReadEvent(BluetoothDevice device, int rssi) {
        this.rssi = rssi;
    }

    public int getRssi() {
        return rssi;
    }
}
