package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * Opens the GATT link; ends when the link is up or the connect timeout passes.
 */
class ConnectionOperation extends Operation {
    /**
     * Context the connect call is made with; held until the queue runs this operation.
     */
    private final Context appContext;

    ConnectionOperation(BluetoothDevice bluetoothDevice, Context appContext) {
        super(bluetoothDevice);
        this.appContext = appContext;
    }

    Context getAppContext() {
        return appContext;
    }
}
