package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.nio.ByteBuffer;

/**
 * Scan counts: the first 8 bytes are the lifetime count and the lifetime count at the last
 * calibration, each a u32 big-endian; later bytes (the stored calibration record) are ignored.
 */
public class SpectroScanCountEvent {
    private final long lifetimeScanCount;
    private final long lastCalibratedScanCount;

    /**
     * The device is not kept (it is null for the stored record).
     */
    public SpectroScanCountEvent(BluetoothDevice device, byte[] value) {
        final ByteBuffer buffer = ByteBuffer.wrap(value);
        // Needs at least 8 bytes, else BufferUnderflowException. Masked to long so values from
        // 2^31 up stay positive.
        lifetimeScanCount = buffer.getInt() & 0xFFFFFFFFL;
        lastCalibratedScanCount = buffer.getInt() & 0xFFFFFFFFL;
    }

    public long getLifetimeScanCount() {
        return lifetimeScanCount;
    }

    public long getLastCalibratedScanCount() {
        return lastCalibratedScanCount;
    }
}
