package com.welnemex.therma.events.bluetooth;

import com.welnemex.therma.util.BlueRadUtil;

/**
 * The sense values a spectral instrument notifies after a scan.
 */
public class SpectralScanEvent {
    private final float[] senseValues;

    public SpectralScanEvent(byte[] value) {
        // Decoded once, and an odd last byte is dropped. The getter hands out this same array.
        senseValues = BlueRadUtil.toSenseValues(value);
    }

    public float[] getSenseValues() {
        return senseValues;
    }
}
