/*
 * Integrates reflectance curves into Lab through SpectralCurve.toLab and checks two anchors. A
 * flat reflector of 1 must map to each illuminant's white for every observer. A single spectral
 * line must land on the CIE 1931 chromaticity locus.
 */
package com.welnemex.color;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class SpectralCurveTest {

    @Test
    public void aPerfectReflectorIsTheWhiteOfEachIlluminant() {
        // 32 samples starting at 400 nm in 10 nm steps cover 400 to 710 nm.
        double[] ones = new double[32];
        Arrays.fill(ones, 1);
        SpectralCurve reflector = new SpectralCurve(ones, 400, 10);
        for (Observer observer : Observer.values()) {
            for (Illuminants illuminant : Illuminants.values()) {
                LabColor lab = reflector.toLab(illuminant, observer);
                String at = illuminant + " " + observer;
                // L must be 100 almost exactly, so the curve's Y is scaled by the illuminant's own
                // Y.
                assertEquals(at, 100, lab.getL(), 1e-9);
                // Only 400-710 nm is integrated, so the white lands a little off neutral.
                assertEquals(at, 0, lab.getA(), 0.2);
                assertEquals(at, 0, lab.getB(), 0.2);
            }
        }
    }

    @Test
    public void aMonochromaticSampleLiesOnTheSpectralLocus() {
        double[] line = new double[32];
        line[15] = 1; // 550 nm
        LabColor lab = new SpectralCurve(line, 400, 10).toLab(Illuminants.D65, Observer.TWO_DEGREE);

        // CIE 1931 chromaticity of 550 nm: x = 0.30160, y = 0.69231.
        double Y = Math.pow((lab.getL() + 16) / 116, 3) * 100;
        // Y comes from inverting L = 116·(Y/100)^(1/3) − 16, and X and Z from x/y·Y and (1 − x −
        // y)/y·Y. The expected colour therefore shares the sample's Y, and only a and b are
        // compared.
        Lab locus = new XYZ(0.30160 / 0.69231 * Y, Y, (1 - 0.30160 - 0.69231) / 0.69231 * Y,
                Illuminants.D65, Observer.TWO_DEGREE).toLab();
        assertEquals(locus.getA(), lab.getA(), 0.05);
        assertEquals(locus.getB(), lab.getB(), 0.05);
    }
}
