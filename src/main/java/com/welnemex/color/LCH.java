package com.welnemex.color;

/**
 * Cylindrical form of a Lab colour: lightness, chroma and hue angle in degrees, [0, 360).
 */
public class LCH {
    private final double L, C, h;
    private final Illuminants illuminant;
    private final Observer mObserver;

    public LCH(double L, double C, double h, Illuminants illuminant, Observer observer) {
        this.L = L;
        this.C = C;
        this.h = h;
        this.illuminant = illuminant;
        mObserver = observer;
    }

    public double getL() {
        return L;
    }

    public double getC() {
        return C;
    }

    /**
     * Degrees, not radians: CMC's hue weighting converts it with Math.toRadians.
     */
    public double getH() {
        return h;
    }
}
