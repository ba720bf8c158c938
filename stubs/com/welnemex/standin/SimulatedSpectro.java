package com.welnemex.standin;

import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stands in for a SPECTRO (device type 2) or COLOR_MUSE_PRO (type 3) instrument, a spectral
 * colorimeter, as a SimulatedInstrument. Writing " " to the scan characteristic takes a scan: the
 * lifetime scan count goes up by one and the instrument notifies the 32 sense values of the sample,
 * v_i = GAIN * R_i with GAIN 1.2 (its lamp and sensor), held within 0.2..1.2, the range the values
 * are sent in (so reflectances from 1/6 to 1 read true; a darker band reads as 1/6), each as the
 * u16 big-endian round((v - 0.2) * 65535). Any other trigger, or no sample, notifies the error code
 * 0x01 instead. Writing calibration sense values stores them (they read back as written) and sets
 * the last-calibrated count to the lifetime count. Scan counts start at 25 lifetime, 20 at the last
 * calibration, whose stored values are those of its white tile, a flat 0.9 (the white of its model
 * package's verification tiles).
 */
public class SimulatedSpectro extends SimulatedInstrument {
    static final UUID SCAN = UUID.fromString("80db9d9a-6db9-43fa-ac23-c38062ef3c9e");
    static final UUID SCAN_COUNTS = UUID.fromString("baf9126c-68d0-413a-884f-d1da34bee3fc");
    static final UUID CALIBRATION = UUID.fromString("5357adb6-c11c-4c19-8bc0-a7c146003e5a");
    private static final byte SCAN_FAILED = 0x01;
    private static final double GAIN = 1.2;

    private long lifetime = 25;
    private long lastCalibrated = 20;
    private byte[] calibration = encode(senseValues(flat(0.9)));
    private boolean dropAtScan;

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
            values[i] = (float) Math.min(1.2, Math.max(0.2, GAIN * reflectance[i]));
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
     * Sets the lifetime scan count and the lifetime count at the last calibration.
     */
    public void setScanCounts(long lifetime, long lastCalibrated) {
        this.lifetime = lifetime;
        this.lastCalibrated = lastCalibrated;
        update();
    }

    /**
     * Firmware from before scan counts: the instrument serves no scan-count characteristic.
     */
    public void legacyFirmware() {
        remove(SCAN_COUNTS);
    }

    /**
     * The instrument drops its link instead of answering the next scan trigger.
     */
    public void dropAtNextScan() {
        dropAtScan = true;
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
            if (dropAtScan) {
                dropAtScan = false;
                main.post(this::dropLink);
                return;
            }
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
