package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

/**
 * Turns on notifications (or indications) of one characteristic of the device's service.
 */
class EnablesNotificationsOperation extends Operation {
    /**
     * A UUID in string form, neither parsed nor checked when the operation is made.
     */
    private final String characteristicUUID;

    EnablesNotificationsOperation(BluetoothDevice bluetoothDevice, String characteristicUUID) {
        super(bluetoothDevice);
        this.characteristicUUID = characteristicUUID;
    }

    String getCharacteristicUUID() {
        return characteristicUUID;
    }
}
