package com.welnemex.standin;

import android.bluetooth.BluetoothGattCharacteristic;

import com.welnemex.bluetooth.spectro.SpectralConstants;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Observer;
import com.welnemex.color.XYZ;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Stands in for a COLOR_MUSE instrument (device type 0), a tristimulus colorimeter, as a
 * SimulatedInstrument. Its tristimulus characteristic reads three sensor counts X, Y, Z of the
 * current sample (u32 big-endian each), proportional to the sample's tristimulus values under the
 * instrument's own light: the CIE XYZ (2°, 0..100) of the 32 reflectance values under D50, summed
 * over the project's tables as SpectralCurve does, adapted (Bradford) to the light's white
 * (0.974, 1, 1.082), the light the model 4.0 reading assumes; channel c reads
 * round(GAIN_c * XYZ_c) + DARK_c, with GAIN (400, 380, 330): a flat 0.9 white reads 35215, 34349,
 * 32294; no sample reads the dark counts DARK (180, 150, 210).
 */
public class SimulatedColorMuse extends SimulatedInstrument {
    static final UUID TRISTIMULUS = UUID.fromString("1a0ad4bf-7bdc-49a3-81d0-ca96ab705ed2");
    private static final double[] LIGHT = {0.974, 1, 1.082};
    private static final double[] GAIN = {400, 380, 330};
    static final long[] DARK = {180, 150, 210};

    SimulatedColorMuse(String address, String name, int rssi) {
        super("26db67ab-fc40-420a-b080-2ce709bfb7d0", address, name, rssi);
        add(TRISTIMULUS, BluetoothGattCharacteristic.PROPERTY_READ);
    }

    /**
     * CIE XYZ (2°, 0..100) under D50 of a reflectance curve, 400 to 710 nm at 10 nm.
     */
    static double[] xyzD50(double[] reflectance) {
        final double[] light = SpectralConstants.getReferenceIlluminant(Illuminants.D50, 6, 32);
        final double[][] cmf = new double[3][];
        for (int c = 0; c < 3; c++) {
            cmf[c] = SpectralConstants.xBar(c, Observer.TWO_DEGREE, 6, 32, 10);
        }
        final double[] xyz = new double[3];
        double white = 0;
        for (int i = 0; i < 32; i++) {
            white += light[i] * cmf[1][i];
            for (int c = 0; c < 3; c++) {
                xyz[c] += 100 * reflectance[i] * light[i] * cmf[c][i];
            }
        }
        for (int c = 0; c < 3; c++) {
            xyz[c] /= white;
        }
        return xyz;
    }

    /**
     * The counts X, Y, Z the instrument reads from a reflectance curve (null: nothing, the dark
     * counts).
     */
    public static long[] counts(double[] reflectance) {
        final long[] counts = DARK.clone();
        if (reflectance != null) {
            final double[] xyz = XYZ.d50XYZ2CustomIlluminant(new double[][]{xyzD50(reflectance)}, 1, LIGHT)[0];
            for (int c = 0; c < 3; c++) {
                counts[c] += Math.round(GAIN[c] * xyz[c]);
            }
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
