package com.welnemex.color;

import com.welnemex.util.Matrix;

/**
 * CIE XYZ tristimulus values on a 0..100 scale (Y = 100 for the white) under an illuminant and
 * observer.
 */
public class XYZ {

    // Y-normalised whites (ASTM E308), indexed by Illuminants ordinal.
    private static final double[][] TWO_DEGREE_WHITES = {
            {0.96422, 1, 0.82521},  // D50
            {0.95047, 1, 1.08883},  // D65
            {0.99187, 1, 0.67395},  // F2
            {0.95044, 1, 1.08755},  // F7
            {1.00966, 1, 0.64370}}; // F11
    /**
     * Same row order as TWO_DEGREE_WHITES; a new illuminant needs a row in both.
     */
    private static final double[][] TEN_DEGREE_WHITES = {
            {0.96720, 1, 0.81427},
            {0.94811, 1, 1.07304},
            {1.03280, 1, 0.69026},
            {0.95792, 1, 1.07687},
            {1.03866, 1, 0.65627}};

    /**
     * Bradford cone-response matrix and its inverse, shared with the chroma readings' own
     * adaptation (VTRGBCReading.chroma2newLight). Must stay each other's inverse.
     */
    public static final double[][] BRADFORD =
            {{ 0.8951, 0.2664, -0.1614},
             {-0.7502, 1.7135,  0.0367},
             { 0.0389, -0.0685, 1.0296}};
    public static final double[][] BRADFORD_INVERSE =
            {{ 0.9869929,  -0.1470543, 0.1599627},
             { 0.4323053,   0.5183603, 0.0492912},
             {-0.0085287,   0.0400428, 0.9684867}};

    private final double X, Y, Z;
    private final Illuminants illuminant;
    private final Observer mObserver;

    public XYZ(double X, double Y, double Z, Illuminants illuminant, Observer observer) {
        this.X = X;
        this.Y = Y;
        this.Z = Z;
        this.illuminant = illuminant;
        mObserver = observer;
    }

    /**
     * Only the first three entries are read.
     */
    public XYZ(double[] xyz, Illuminants illuminant, Observer observer) {
        this(xyz[0], xyz[1], xyz[2], illuminant, observer);
    }

    /**
     * A fresh copy of the white of the illuminant for the observer, with Y = 1.
     */
    public static double[] getWhitePointReference(Observer observer, Illuminants illuminant) {
        // Cloned so a caller can scale the white without changing the table.
        return (observer == Observer.TEN_DEGREE ? TEN_DEGREE_WHITES : TWO_DEGREE_WHITES)[illuminant.ordinal()].clone();
    }

    /**
     * A fresh XYZ (0..1) to linear sRGB matrix for the white of the illuminant. D50 and D65 are
     * the inverses of the matrices RGB.toXYZ uses; any other white is first adapted to D65.
     */
    public static double[][] M(Observer observer, Illuminants illuminant) {
        if (illuminant == Illuminants.D50)
            return new double[][]{
                    {3.1338561, -1.6168667, -0.4906146},
                    {-0.9787684, 1.9161415, 0.0334540},
                    {0.0719453, -0.2289914, 1.4052427}};

        double[][] d65 = {
                {3.2404542, -1.5371385, -0.4985314},
                {-0.9692660, 1.8760108, 0.0415560},
                {0.0556434, -0.2040259, 1.0572252}};
        // A new array each call, so returning it hands out no shared state.
        if (illuminant == Illuminants.D65)
            return d65;
        // Adapts from this white to the 2° D65 white first, then applies the D65 matrix; the
        // right-hand factor acts first.
        return Matrix.multiply(d65, bradford(getWhitePointReference(observer, illuminant),
                getWhitePointReference(Observer.TWO_DEGREE, Illuminants.D65)));
    }

    /**
     * The first rows rows of reference XYZ measured under D50 (2°), each adapted to a custom
     * white (x, y, z with y = 1) such as a device's light.
     */
    public static double[][] d50XYZ2CustomIlluminant(double[][] xyzD50, int rows, double[] customWhite) {
        // Built once for all rows; rows must not exceed xyzD50.length.
        double[][] adapt = bradford(getWhitePointReference(Observer.TWO_DEGREE, Illuminants.D50), customWhite);
        double[][] result = new double[rows][];
        for (int i = 0; i < rows; i++)
            result[i] = Matrix.multiply(adapt, xyzD50[i]);
        return result;
    }

    // Bradford adaptation from one white to another.
    private static double[][] bradford(double[] sourceWhite, double[] targetWhite) {
        // Whites go to cone space, are scaled cone by cone, then come back.
        double[] source = Matrix.multiply(BRADFORD, sourceWhite);
        double[] target = Matrix.multiply(BRADFORD, targetWhite);
        double[][] scale = {
                {target[0] / source[0], 0, 0},
                {0, target[1] / source[1], 0},
                {0, 0, target[2] / source[2]}};
        return Matrix.multiply(Matrix.multiply(BRADFORD_INVERSE, scale), BRADFORD);
    }

    /**
     * CIE Lab under this illuminant and observer; the exact inverse of Lab.toXYZ.
     */
    public Lab toLab() {
        double[] white = getWhitePointReference(mObserver, illuminant);
        // Values are 0..100 and whites 0..1: Y = 100 under a white of Y = 1 gives fy = 1 and L =
        // 100; X, Y, Z equal to the white give a = b = 0.
        double fx = f(X / (100 * white[0]));
        double fy = f(Y / (100 * white[1]));
        double fz = f(Z / (100 * white[2]));
        return new Lab(116 * fy - 16, 500 * (fx - fy), 200 * (fy - fz), illuminant, mObserver);
    }

    // 0.008856... is (6/29)^3 and 903.296... is (29/3)^3, as in Lab.toXYZ.
    private static double f(double t) {
        return t > 0.008856451679035631 ? Math.cbrt(t) : (903.2962962962963 * t + 16) / 116;
    }

    /**
     * Bradford chromatic adaptation to another illuminant, keeping the observer; this instance
     * when the illuminant already matches.
     */
    public XYZ toXYZ(Illuminants target) {
        // The same instance comes back, not a copy.
        if (target == illuminant)
            return this;
        double[][] adapt = bradford(getWhitePointReference(mObserver, illuminant), getWhitePointReference(mObserver, target));
        return new XYZ(Matrix.multiply(adapt, new double[]{X, Y, Z}), target, mObserver);
    }

    /**
     * Gamma-encoded RGB channels 0..1, unclamped; the inverse of RGB.toXYZ.
     */
    public RGB toRGB(RGB.ColorSpace profile) {
        // Scaled to 0..1 for the matrix.
        double[] rgb = Matrix.multiply(M(mObserver, illuminant), new double[]{X / 100, Y / 100, Z / 100});
        for (int i = 0; i < rgb.length; i++)
            rgb[i] = rgb[i] <= 0.0031308 ? 12.92 * rgb[i] : 1.055 * Math.pow(rgb[i], 1 / 2.4) - 0.055;
        return new RGB(rgb, illuminant, mObserver, profile);
    }
}
