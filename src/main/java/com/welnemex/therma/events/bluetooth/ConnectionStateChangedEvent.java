package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.controllers.BlueGeckoController;

/**
 * A connection state for the app: 0 disconnected, 2 link up, 6 ready for the confirm write, -1
 * service discovery failed or the device lacks its service.
 */
public class ConnectionStateChangedEvent extends ConnectionStateEvent {
    /**
     * gattStatus is passed through from the gatt callback; BluetoothGatt.GATT_SUCCESS is 0.
     */
    public ConnectionStateChangedEvent(BluetoothDevice bluetoothDevice, int connectionState, int gattStatus, BlueGeckoController controller) {
        super(bluetoothDevice, connectionState, gattStatus, controller);
    }
}
