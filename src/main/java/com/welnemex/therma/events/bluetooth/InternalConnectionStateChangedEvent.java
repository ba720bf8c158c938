package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.controllers.BlueGeckoController;

/**
 * Every raw connection state change the gatt reports (BluetoothProfile states), for logging.
 */
public class InternalConnectionStateChangedEvent extends ConnectionStateEvent {
    /**
     * connectionState is the raw BluetoothProfile value here, not the app states of
     * ConnectionStateChangedEvent.
     */
    public InternalConnectionStateChangedEvent(BluetoothDevice bluetoothDevice, int connectionState, int gattStatus, BlueGeckoController controller) {
        super(bluetoothDevice, connectionState, gattStatus, controller);
    }
}
