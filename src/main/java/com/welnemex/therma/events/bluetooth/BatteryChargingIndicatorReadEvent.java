/*
 * Decodes the first byte of the charging characteristic into two flag bits, read through the
 * boolean getters.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * The charging characteristic: one byte, bit 0 charging, bit 1 charge complete.
 */
public class BatteryChargingIndicatorReadEvent {
    private final BluetoothDevice bluetoothDevice;
    private final int flags;

    public BatteryChargingIndicatorReadEvent(BluetoothDevice bluetoothDevice, byte[] value) {
        this.bluetoothDevice = bluetoothDevice;
        // Only value[0] is used and an empty array throws; e.g. 0x03 makes both isCharging and
        // isChargingComplete true.
        this.flags = value[0];
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public boolean isCharging() {
        return (flags & 0x01) != 0;
    }

    public boolean isChargingComplete() {
        return (flags & 0x02) != 0;
    }
}
