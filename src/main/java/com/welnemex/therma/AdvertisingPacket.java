package com.welnemex.therma;

/**
 * The raw advertisement (scan record bytes) a device was last seen with.
 */
public class AdvertisingPacket {
    /**
     * The bytes are kept as given, not copied.
     */
    private final byte[] bytes;

    public AdvertisingPacket(byte[] bytes) {
        this.bytes = bytes;
    }
}
