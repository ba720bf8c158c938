package com.welnemex.standin;

import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Stands in for a COLOR_MUSE instrument (device type 0), a tristimulus colorimeter, as a
 * SimulatedInstrument. Its tristimulus characteristic reads three sensor counts X, Y, Z of the
 * current sample (u32 big-endian each): channel c (centre 600, 550, 450 nm) weighs the 32
 * reflectance values with w(lambda) = exp(-((lambda - centre_c) / 40 nm)^2 / 2) and gives
 * round(40000 * sum(w * R) / sum(w)); a flat reflectance of 1 reads 40000 on every channel, no
 * sample reads 0.
 */
public class SimulatedColorMuse extends SimulatedInstrument {
    static final UUID TRISTIMULUS = UUID.fromString("1a0ad4bf-7bdc-49a3-81d0-ca96ab705ed2");
    private static final double[] CENTRES_NM = {600, 550, 450};
    private static final double WIDTH_NM = 40;
    private static final double FULL_SCALE = 40000;

    SimulatedColorMuse(String address, String name, int rssi) {
        super("26db67ab-fc40-420a-b080-2ce709bfb7d0", address, name, rssi);
        add(TRISTIMULUS, BluetoothGattCharacteristic.PROPERTY_READ);
    }

    /**
     * The counts X, Y, Z the instrument reads from a reflectance curve (null: nothing, 0).
     */
    public static long[] counts(double[] reflectance) {
        final long[] counts = new long[3];
        for (int c = 0; c < 3; c++) {
            double weighted = 0;
            double weights = 0;
            for (int i = 0; i < 32; i++) {
                final double w = Math.exp(-Math.pow((400 + 10 * i - CENTRES_NM[c]) / WIDTH_NM, 2) / 2);
                weighted += w * (reflectance == null ? 0 : reflectance[i]);
                weights += w;
            }
            counts[c] = Math.round(FULL_SCALE * weighted / weights);
        }
        return counts;
    }

    @Override
    void update() {
        super.update();
        final ByteBuffer value = ByteBuffer.allocate(12);
        for (long count : counts(sample)) {
            value.putInt((int) count);
        }
        set(TRISTIMULUS, value.array());
    }
}
