package com.welnemex.therma.events;

/**
 * An error code notified by an instrument on its scan characteristic.
 */
public class BluetoothErrorCodeEvent {
    static final int SCAN_FAILED = 0x01;
    private final int errorCode;

    /**
     * Built from a signed byte, so codes from 0x80 up arrive negative.
     */
    public BluetoothErrorCodeEvent(int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isScanError() {
        return errorCode == SCAN_FAILED;
    }
}
