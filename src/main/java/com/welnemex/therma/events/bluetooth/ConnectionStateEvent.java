/*
 * Holds a device, a state code, the GATT status and the device's controller, all fixed at
 * construction; the serial and the device type are derived on each call instead of stored.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.util.VariableUtil;

/**
 * What both connection state events carry. They are separate classes, so that subscribers of the
 * one never receive the other.
 */
abstract class ConnectionStateEvent {
    private final BluetoothDevice bluetoothDevice;
    private final int connectionState;
    private final int gattStatus;
    /**
     * Kept so getDeviceType can ask it later; a null controller makes that getter throw
     * NullPointerException.
     */
    private final BlueGeckoController controller;

    ConnectionStateEvent(BluetoothDevice bluetoothDevice, int connectionState, int gattStatus, BlueGeckoController controller) {
        this.bluetoothDevice = bluetoothDevice;
        this.connectionState = connectionState;
        this.gattStatus = gattStatus;
        this.controller = controller;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public int getGattStatus() {
        return gattStatus;
    }

    public String getSerial() {
        // Parsed from the device anew on every call, not cached.
        return VariableUtil.parseSerial(bluetoothDevice);
    }

    public int getDeviceType() {
        return controller.getDeviceType();
    }
}
