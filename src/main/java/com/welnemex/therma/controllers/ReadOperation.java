/*
 * Names, by its UUID string, the one characteristic to read from a device; the service it lives in
 * is not part of the operation.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

/**
 * Reads one characteristic of the device's service.
 */
class ReadOperation extends Operation {
    private final String characteristicUUID;

    ReadOperation(BluetoothDevice bluetoothDevice, String characteristicUUID) {
        super(bluetoothDevice);
        this.characteristicUUID = characteristicUUID;
    }

    String getCharacteristicUUID() {
        return characteristicUUID;
    }
}
