/*
 * Checks the colour-difference formulas offered by Lab.compare against tabulated values and worked
 * cases. Each test builds Lab colours through the lab helper, calls compare on a reference with a
 * ColorDelta.Types constant and a sample, and asserts the distance within a tolerance. Each
 * tolerance is fitted to the digits the expected value carries. The last test gives the reference
 * a different illuminant than the sample. It passes only if compare measures the sample under the
 * reference's illuminant.
 */
package com.welnemex.color;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ColorDeltaTest {

    // Sharma, Wu and Dalal (2005), Table 1: L1, a1, b1, L2, a2, b2, ΔE00.
    private static final double[][] SHARMA = {
            {50.0000, 2.6772, -79.7751, 50.0000, 0.0000, -82.7485, 2.0425},
            {50.0000, 3.1571, -77.2803, 50.0000, 0.0000, -82.7485, 2.8615},
            {50.0000, 2.8361, -74.0200, 50.0000, 0.0000, -82.7485, 3.4412},
            {50.0000, -1.3802, -84.2814, 50.0000, 0.0000, -82.7485, 1.0000},
            {50.0000, -1.1848, -84.8006, 50.0000, 0.0000, -82.7485, 1.0000},
            {50.0000, -0.9009, -85.5211, 50.0000, 0.0000, -82.7485, 1.0000},
            {50.0000, 0.0000, 0.0000, 50.0000, -1.0000, 2.0000, 2.3669},
            {50.0000, -1.0000, 2.0000, 50.0000, 0.0000, 0.0000, 2.3669},
            {50.0000, 2.4900, -0.0010, 50.0000, -2.4900, 0.0009, 7.1792},
            {50.0000, 2.4900, -0.0010, 50.0000, -2.4900, 0.0010, 7.1792},
            {50.0000, 2.4900, -0.0010, 50.0000, -2.4900, 0.0011, 7.2195},
            {50.0000, 2.4900, -0.0010, 50.0000, -2.4900, 0.0012, 7.2195},
            {50.0000, -0.0010, 2.4900, 50.0000, 0.0009, -2.4900, 4.8045},
            {50.0000, -0.0010, 2.4900, 50.0000, 0.0010, -2.4900, 4.8045},
            {50.0000, -0.0010, 2.4900, 50.0000, 0.0011, -2.4900, 4.7461},
            {50.0000, 2.5000, 0.0000, 50.0000, 0.0000, -2.5000, 4.3065},
            {50.0000, 2.5000, 0.0000, 73.0000, 25.0000, -18.0000, 27.1492},
            {50.0000, 2.5000, 0.0000, 61.0000, -5.0000, 29.0000, 22.8977},
            {50.0000, 2.5000, 0.0000, 56.0000, -27.0000, -3.0000, 31.9030},
            {50.0000, 2.5000, 0.0000, 58.0000, 24.0000, 15.0000, 19.4535},
            {50.0000, 2.5000, 0.0000, 50.0000, 3.1736, 0.5854, 1.0000},
            {50.0000, 2.5000, 0.0000, 50.0000, 3.2972, 0.0000, 1.0000},
            {50.0000, 2.5000, 0.0000, 50.0000, 1.8634, 0.5757, 1.0000},
            {50.0000, 2.5000, 0.0000, 50.0000, 3.2592, 0.3350, 1.0000},
            {60.2574, -34.0099, 36.2677, 60.4626, -34.1751, 39.4387, 1.2644},
            {63.0109, -31.0961, -5.8663, 62.8187, -29.7946, -4.0864, 1.2630},
            {61.2901, 3.7196, -5.3901, 61.4292, 2.2480, -4.9620, 1.8731},
            {35.0831, -44.1164, 3.7933, 35.0232, -40.0716, 1.5901, 1.8645},
            {22.7233, 20.0904, -46.6940, 23.0331, 14.9730, -42.5619, 2.0373},
            {36.4612, 47.8580, 18.3852, 36.2715, 50.5065, 21.2231, 1.4146},
            {90.8027, -2.0831, 1.4410, 91.1528, -1.6435, 0.0447, 1.4441},
            {90.9257, -0.5406, -0.9208, 88.6381, -0.8985, -0.7239, 1.5381},
            {6.7747, -0.2908, -2.4247, 5.8714, -0.0985, -2.2286, 0.6377},
            {2.0776, 0.0795, -1.1350, 0.9033, -0.0636, -0.5514, 0.9082}};

    // Reference colour and samples with their CIE94 (graphic arts, textiles) and CMC values, as
    // published with the colour-science library's tests.
    private static final Lab REFERENCE = lab(100, 21.57210357, 272.22819350);
    private static final Lab[] SAMPLES = {
            lab(100, 426.67945353, 72.39590835), lab(100, 74.05216981, 276.45318193), lab(100, 8.32281957, -73.58297716)};
    /**
     * Rows line up with SAMPLES. The columns follow the order of the asserts below: graphic-arts
     * CIE94, textiles CIE94, then CMC.
     */
    private static final double[][] PUBLISHED = {
            {83.779225500887094, 88.335553057506502, 172.70477129},
            {10.053931954553839, 10.612657890048272, 20.59732717},
            {57.535453706667425, 60.368687261063329, 121.71841479}};

    /**
     * Every colour built here uses D65, so all cases but the last test compare colours under one
     * illuminant.
     */
    private static Lab lab(double L, double a, double b) {
        return new Lab(L, a, b, Illuminants.D65);
    }

    @Test
    public void ciede2000MatchesSharmasTestData() {
        // Columns 0 to 2 are the reference and 3 to 5 the sample. The tolerance 5e-5 is half a
        // unit in the fourth decimal, the precision of the expected column.
        for (double[] row : SHARMA)
            assertEquals(row[6], lab(row[0], row[1], row[2]).compare(ColorDelta.Types.DeltaE2000, lab(row[3], row[4], row[5])), 5e-5);
    }

    @Test
    public void cie94AndCmcMatchPublishedValues() {
        for (int i = 0; i < SAMPLES.length; i++) {
            // The expected values carry up to seventeen significant digits, so 1e-7 checks well
            // past any rounding in the table.
            assertEquals(PUBLISHED[i][0], REFERENCE.compare(ColorDelta.Types.Delta_1994_GraphicArts, SAMPLES[i]), 1e-7);
            assertEquals(PUBLISHED[i][1], REFERENCE.compare(ColorDelta.Types.DeltaE_1994_Textiles, SAMPLES[i]), 1e-7);
            assertEquals(PUBLISHED[i][2], REFERENCE.compare(ColorDelta.Types.DeltaCMC_2_1, SAMPLES[i]), 1e-7);
            assertEquals(PUBLISHED[i][2], REFERENCE.compare(ColorDelta.Types.DeltaCMC_1_1, SAMPLES[i]), 1e-7);
        }
    }

    @Test
    public void lightnessIsWeightedPerFormula() {
        // A pure lightness step of 1 below L 16: CIE94 kL is 2 for textiles, 1 for graphic arts;
        // CMC divides by l·0.511.
        Lab dark = lab(10, 5, 5), lighter = lab(11, 5, 5);
        assertEquals(0.5, dark.compare(ColorDelta.Types.DeltaE_1994_Textiles, lighter), 1e-12);
        assertEquals(1, dark.compare(ColorDelta.Types.Delta_1994_GraphicArts, lighter), 1e-12);
        // L1 = 10 is below 16, so CMC's SL is 0.511. With l = 2 the step becomes 1/(2·0.511) =
        // 1/1.022 ≈ 0.978, and the 1:1 variant gives 1/0.511 ≈ 1.957.
        assertEquals(1 / 1.022, dark.compare(ColorDelta.Types.DeltaCMC_2_1, lighter), 1e-12);
        assertEquals(1 / 0.511, dark.compare(ColorDelta.Types.DeltaCMC_1_1, lighter), 1e-12);
        // CIE76 is the plain Euclidean distance: ΔL = 10, Δa = 0 and Δb = 5 give √(100 + 0 + 25) =
        // √125 ≈ 11.18.
        assertEquals(Math.sqrt(125), lab(100, 10, 10).compare(ColorDelta.Types.DeltaE_1976, lab(90, 10, 5)), 1e-12);
    }

    @Test
    public void theSampleIsComparedUnderTheReferenceIlluminant() {
        // The sample is this D50 colour converted to D65, so every formula should measure zero
        // after it is adapted back. The 1e-4 tolerance leaves room for the round trip.
        Lab d50 = new Lab(60, 25, -15, Illuminants.D50);
        // type.name() labels a failure with the formula that produced it.
        for (ColorDelta.Types type : ColorDelta.Types.values())
            assertEquals(type.name(), 0, d50.compare(type, d50.toLab(Illuminants.D65)), 1e-4);
    }
}
