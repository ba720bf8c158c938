/*
 * Holds a device and its type unchanged from construction; the GATT callback posts it, with its
 * own fixed type, once a write to the confirm characteristic succeeds.
 */
package com.welnemex.therma.events;

import android.bluetooth.BluetoothDevice;

/**
 * The device acknowledged the connection confirm write; carries its type
 * (BlueGeckoController.Devices).
 */
public class ConnectionConfirmEvent {
    private final BluetoothDevice bluetoothDevice;
    /**
     * An index into the callback's service table.
     */
    private final int variableDeviceType;

    public ConnectionConfirmEvent(BluetoothDevice bluetoothDevice, int variableDeviceType) {
        this.bluetoothDevice = bluetoothDevice;
        this.variableDeviceType = variableDeviceType;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public int getVariableDeviceType() {
        return variableDeviceType;
    }
}
