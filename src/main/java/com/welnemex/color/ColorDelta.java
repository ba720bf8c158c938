/*
 * Computes the difference between a reference and a sample Lab colour with the 1976, CIE94, CMC
 * and CIEDE2000 formulas. Each public method that takes LabColors first moves the sample onto the
 * reference's illuminant through underIlluminantOf. It then works on the raw Lab values, or on
 * chroma and hue through toLCH. deltaH2 supplies the hue term that CIE94 and CMC share, and
 * hueDegrees supplies the angles CIEDE2000 needs. The class keeps no state and cannot be
 * instantiated.
 */
package com.welnemex.color;

/**
 * Colour difference formulas. The first colour is the reference (CIE94 and CMC weight by its
 * chroma and hue); the second is brought to the reference's illuminant before comparing.
 */
public final class ColorDelta {

    /**
     * These are the formula choices passed to LabColor.compare; the mapping from each name to a
     * method here is done outside this class.
     */
    public enum Types {
        DeltaE_1976,
        DeltaE2000,
        DeltaCMC_1_1,
        DeltaCMC_2_1,
        Delta_1994_GraphicArts,
        DeltaE_1994_Textiles
    }

    private ColorDelta() {}

    private static LabColor underIlluminantOf(LabColor reference, LabColor sample) {
        // Only the illuminant is compared, so a sample with a different observer angle is used as
        // it is.
        return sample.getIlluminant() == reference.getIlluminant() ? sample : sample.toLab(reference.getIlluminant());
    }

    private static LCH toLCH(LabColor color) {
        // Copies the values into a Lab so that any LabColor implementation can use Lab.toLCH.
        return new Lab(color.getL(), color.getA(), color.getB(), color.getIlluminant(), color.getObserverAngle()).toLCH();
    }

    /**
     * CIE 1976 ΔE*ab, the euclidean distance in Lab.
     */
    public static double delta1976(LabColor reference, LabColor sample) {
        sample = underIlluminantOf(reference, sample);
        return Math.sqrt(square(reference.getL() - sample.getL())
                + square(reference.getA() - sample.getA())
                + square(reference.getB() - sample.getB()));
    }

    /**
     * CIE94 ΔE. application names the trade whose parametric factors apply: 1 is textiles
     * (kL = 2, K1 = 0.048, K2 = 0.014), 2 (and any other value) graphic arts (kL = 1, K1 = 0.045,
     * K2 = 0.015).
     */
    public static double delta1994(int application, LabColor reference, LabColor sample) {
        sample = underIlluminantOf(reference, sample);
        boolean textiles = application == 1;
        // Example: with application 1, kL is 2, so a lightness gap of 4 contributes only 2 before
        // squaring.
        double kL = textiles ? 2 : 1, k1 = textiles ? 0.048 : 0.045, k2 = textiles ? 0.014 : 0.015;

        double c1 = toLCH(reference).getC();
        // ΔC is reference minus sample; its sign does not matter because every term is squared.
        double dC = c1 - toLCH(sample).getC();
        double dH2 = deltaH2(reference, sample, dC);
        return Math.sqrt(square((reference.getL() - sample.getL()) / kL)
                + square(dC / (1 + k1 * c1))
                + dH2 / square(1 + k2 * c1));
    }

    /**
     * CMC l:c ΔE, with lightness weight l and chroma weight c (2:1 for acceptability, 1:1 for
     * perceptibility).
     */
    public static double deltaCMC(double l, double c, LabColor reference, LabColor sample) {
        sample = underIlluminantOf(reference, sample);
        LCH ref = toLCH(reference);
        double L1 = ref.getL(), c1 = ref.getC(), h1 = ref.getH();
        double dC = c1 - toLCH(sample).getC();
        double dH2 = deltaH2(reference, sample, dC);

        // SL is held at 0.511 below L 16. For L1 = 50 it is 0.040975·50 / 1.8825 ≈ 1.088.
        double sL = L1 < 16 ? 0.511 : 0.040975 * L1 / (1 + 0.01765 * L1);
        double sC = 0.0638 * c1 / (1 + 0.0131 * c1) + 0.638;
        double c14 = Math.pow(c1, 4);
        double f = Math.sqrt(c14 / (c14 + 1900));
        // Both band edges are inclusive. Example: h1 = 200 gives cos(368°) ≈ 0.990, so T ≈ 0.56 +
        // 0.198 = 0.758.
        double t = h1 >= 164 && h1 <= 345
                ? 0.56 + Math.abs(0.2 * Math.cos(Math.toRadians(h1 + 168)))
                : 0.36 + Math.abs(0.4 * Math.cos(Math.toRadians(h1 + 35)));
        // F tends to 1 at high chroma, which makes SH approach SC·T; at chroma 0, F is 0 and SH
        // equals SC.
        double sH = sC * (f * t + 1 - f);

        return Math.sqrt(square((L1 - sample.getL()) / (l * sL))
                + square(dC / (c * sC))
                + dH2 / square(sH));
    }

    public static double delta2000(LabColor reference, LabColor sample) {
        sample = underIlluminantOf(reference, sample);
        return delta2000(reference.getL(), reference.getA(), reference.getB(),
                sample.getL(), sample.getA(), sample.getB());
    }

    /**
     * CIEDE2000 with kL = kC = kH = 1, as Sharma, Wu and Dalal (2005) spell it out.
     */
    public static double delta2000(double L1, double a1, double b1, double L2, double a2, double b2) {
        double cBar7 = Math.pow((Math.hypot(a1, b1) + Math.hypot(a2, b2)) / 2, 7);
        // G stretches a* for near-neutral pairs: a mean chroma of 0 gives G = 0.5, so a' = 1.5·a,
        // while high chroma drives G toward 0.
        double g = 0.5 * (1 - Math.sqrt(cBar7 / (cBar7 + Math.pow(25, 7))));
        double a1p = (1 + g) * a1, a2p = (1 + g) * a2;
        double c1p = Math.hypot(a1p, b1), c2p = Math.hypot(a2p, b2);
        double h1p = hueDegrees(a1p, b1), h2p = hueDegrees(a2p, b2);
        // If either primed chroma is zero, the hue difference is taken as 0 and the mean hue stays
        // the plain sum of the two angles.
        boolean achromatic = c1p * c2p == 0;

        double dhp = achromatic ? 0 : h2p - h1p;
        // Wraps the hue difference into [-180, 180]. Example: h1 = 350 and h2 = 10 give −340,
        // which becomes 20.
        if (dhp > 180)
            dhp -= 360;
        else if (dhp < -180)
            dhp += 360;
        double dHp = 2 * Math.sqrt(c1p * c2p) * Math.sin(Math.toRadians(dhp / 2));

        double hBarp = h1p + h2p;
        if (!achromatic)
            hBarp = Math.abs(h1p - h2p) <= 180 ? hBarp / 2 : (hBarp < 360 ? hBarp + 360 : hBarp - 360) / 2;

        double lBarp50 = square((L1 + L2) / 2 - 50);
        double cBarp = (c1p + c2p) / 2;
        double t = 1 - 0.17 * Math.cos(Math.toRadians(hBarp - 30))
                + 0.24 * Math.cos(Math.toRadians(2 * hBarp))
                + 0.32 * Math.cos(Math.toRadians(3 * hBarp + 6))
                - 0.20 * Math.cos(Math.toRadians(4 * hBarp - 63));
        double dTheta = 30 * Math.exp(-square((hBarp - 275) / 25));
        double cBarp7 = Math.pow(cBarp, 7);
        double rC = 2 * Math.sqrt(cBarp7 / (cBarp7 + Math.pow(25, 7)));

        double sL = 1 + 0.015 * lBarp50 / Math.sqrt(20 + lBarp50);
        double sC = 1 + 0.045 * cBarp;
        double sH = 1 + 0.015 * cBarp * t;
        // dTheta peaks at 30 around a mean hue of 275, so the rotation term matters mainly for
        // blue hues.
        double rT = -Math.sin(Math.toRadians(2 * dTheta)) * rC;

        double dL = (L2 - L1) / sL, dC = (c2p - c1p) / sC, dH = dHp / sH;
        return Math.sqrt(dL * dL + dC * dC + dH * dH + rT * dC * dH);
    }

    // Hue angle in degrees, [0, 360); 0 for a neutral colour.
    private static double hueDegrees(double a, double b) {
        if (a == 0 && b == 0)
            return 0;
        double h = Math.toDegrees(Math.atan2(b, a));
        return h < 0 ? h + 360 : h;
    }

    // ΔH² = Δa² + Δb² − ΔC², kept from going negative by rounding.
    private static double deltaH2(LabColor reference, LabColor sample, double dC) {
        // Without the clamp, rounding can make Δa² + Δb² fall just below ΔC², and a negative value
        // would pass into Math.sqrt as NaN.
        return Math.max(0, square(reference.getA() - sample.getA())
                + square(reference.getB() - sample.getB()) - dC * dC);
    }

    private static double square(double v) {
        return v * v;
    }
}
