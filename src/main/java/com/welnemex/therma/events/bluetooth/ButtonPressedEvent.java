/*
 * Carries only the device; the GATT callback posts it for any read or notification of the confirm
 * characteristic.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * The instrument's button was pressed.
 */
public class ButtonPressedEvent {
    private final BluetoothDevice bluetoothDevice;

    public ButtonPressedEvent(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }
}
