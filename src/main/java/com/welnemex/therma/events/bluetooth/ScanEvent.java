package com.welnemex.therma.events.bluetooth;

import java.nio.ByteBuffer;

/**
 * A tristimulus scan: three raw sensor counts X, Y, Z, each a u32 big-endian.
 */
public class ScanEvent {
    private final long x;
    private final long y;
    private final long z;

    public ScanEvent(byte[] value) {
        final ByteBuffer buffer = ByteBuffer.wrap(value);
        // Masked to long so counts from 2^31 up stay positive; fewer than 12 bytes throws
        // BufferUnderflowException.
        x = buffer.getInt() & 0xFFFFFFFFL;
        y = buffer.getInt() & 0xFFFFFFFFL;
        z = buffer.getInt() & 0xFFFFFFFFL;
    }

    public long getX() {
        return x;
    }

    public long getY() {
        return y;
    }

    public long getZ() {
        return z;
    }
}
