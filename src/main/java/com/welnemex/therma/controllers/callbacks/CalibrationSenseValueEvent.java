package com.welnemex.therma.controllers.callbacks;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.util.BlueRadUtil;

/**
 * The calibration sense values stored on a spectral instrument, as read back from it.
 */
public class CalibrationSenseValueEvent {
    /**
     * Held, not copied, and decoded on each getSenseValues call, so every call returns a new
     * array.
     */
    private final byte[] value;

    /**
     * The device is not kept: the values are read where the device is known.
     */
    public CalibrationSenseValueEvent(BluetoothDevice device, byte[] value) {
        this.value = value;
    }

    public float[] getSenseValues() {
        return BlueRadUtil.toSenseValues(value);
    }
}
