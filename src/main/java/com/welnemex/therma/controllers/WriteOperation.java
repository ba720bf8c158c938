/*
 * Pairs a characteristic UUID string with the bytes to write to it on one device, as one queued
 * operation.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

/**
 * Writes bytes to one characteristic of the device's service.
 */
class WriteOperation extends Operation {
    private final String characteristicUUID;
    /**
     * Held by reference, not copied, so changing the array before the operation runs changes what
     * is written.
     */
    private final byte[] bytes;

    WriteOperation(BluetoothDevice bluetoothDevice, String characteristicUUID, byte[] bytes) {
        super(bluetoothDevice);
        this.characteristicUUID = characteristicUUID;
        this.bytes = bytes;
    }

    String getCharacteristicUUID() {
        return characteristicUUID;
    }

    byte[] getBytes() {
        return bytes;
    }
}
