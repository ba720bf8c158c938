package com.welnemex.standin;

import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stands in for a SPECTRO (device type 2) or COLOR_MUSE_PRO (type 3) instrument, a spectral
 * colorimeter, as a SimulatedInstrument. Writing " " to the scan characteristic takes a scan: the
 * lifetime scan count goes up by one and the instrument notifies the 32 sense values of the sample,
 * v_i = 0.2 + R_i (R clamped to 0..1, so v lies in 0.2..1.2), each sent as the u16 big-endian
 * round((v - 0.2) * 65535). Any other trigger, or no sample, notifies the error code 0x01 instead.
 * Writing calibration sense values stores them (they read back as written) and sets the
 * last-calibrated count to the lifetime count. Scan counts start at 25 lifetime, 20 at the last
 * calibration, whose stored values are those of a flat 0.9 white.
 */
public class SimulatedSpectro extends SimulatedInstrument {
    static final UUID SCAN = UUID.fromString("80db9d9a-6db9-43fa-ac23-c38062ef3c9e");
    static final UUID SCAN_COUNTS = UUID.fromString("baf9126c-68d0-413a-884f-d1da34bee3fc");
    static final UUID CALIBRATION = UUID.fromString("5357adb6-c11c-4c19-8bc0-a7c146003e5a");
    private static final byte SCAN_FAILED = 0x01;

    private long lifetime = 25;
    private long lastCalibrated = 20;
    private byte[] calibration = encode(senseValues(flat(0.9)));

    SimulatedSpectro(String serviceUuid, String address, String name, int rssi) {
        super(serviceUuid, address, name, rssi);
        add(SCAN, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        add(SCAN_COUNTS, BluetoothGattCharacteristic.PROPERTY_READ);
        add(CALIBRATION, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
    }

    /**
     * The sense values the instrument sends for a reflectance curve.
     */
    public static float[] senseValues(double[] reflectance) {
        final float[] values = new float[reflectance.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = (float) (0.2 + Math.min(1, Math.max(0, reflectance[i])));
        }
        return values;
    }

    private static byte[] encode(float[] senseValues) {
        final ByteBuffer bytes = ByteBuffer.allocate(senseValues.length * 2);
        for (float v : senseValues) {
            bytes.putChar((char) Math.round((v - 0.2) * 65535));
        }
        return bytes.array();
    }

    /**
     * Whether the value written is this type's scan trigger.
     */
    boolean isTrigger(byte[] value) {
        return Arrays.equals(value, new byte[]{' '});
    }

    @Override
    void written(UUID uuid, byte[] value) {
        final double[] scanned = sample;
        if (SCAN.equals(uuid)) {
            if (!isTrigger(value) || scanned == null) {
                notify(SCAN, new byte[]{SCAN_FAILED});
                return;
            }
            lifetime++;
            update();
            notify(SCAN, encode(senseValues(scanned)));
        } else if (CALIBRATION.equals(uuid)) {
            calibration = value.clone();
            lastCalibrated = lifetime;
            update();
        }
    }

    @Override
    void update() {
        super.update();
        set(SCAN_COUNTS, ByteBuffer.allocate(8).putInt((int) lifetime).putInt((int) lastCalibrated).array());
        set(CALIBRATION, calibration);
    }
}
