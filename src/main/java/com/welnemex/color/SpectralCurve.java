/*
 * Holds a spectral reflectance curve twice: as the given double array and as SpectralPoint entries
 * at wavelength start + i·step. toLab weights the data by a reference illuminant and the three
 * color-matching functions from SpectralConstants. It sums the products, normalises by the
 * illuminant-weighted y, scales to 0–100 and converts through XYZ. For F2, F7 and F11 the data is
 * first doubled in resolution and the step forced to 5.
 */
package com.welnemex.color;

import com.welnemex.bluetooth.spectro.SpectralConstants;
import com.welnemex.bluetooth.spectro.SpectralPoint;
import com.welnemex.util.Matrix;

import java.util.ArrayList;

@SuppressWarnings({"unused", "WeakerAccess"})
public class SpectralCurve extends ArrayList<SpectralPoint> {

    private final double[] spectrum;

    public SpectralCurve(double[] spectrum, int start, int step) {

        // Keeps the caller's array reference, and getRawData returns that same array.
        this.spectrum = spectrum;

        // Point values are stored as float, while spectrum keeps full double precision.
        for (int i = 0; i < this.spectrum.length; i++)
            add(new SpectralPoint(i * step + start, (float) this.spectrum[i]));
    }

    public double[] getRawData() {
        return spectrum;
    }

    // Even indices copy source samples and odd indices take the midpoint of their neighbours.
    // newLen = 2n − 1 keeps (i + 1) / 2 in range: [1, 3, 5] with 5 gives [1, 2, 3, 4, 5].
    private static double[] interpolate(double[] smaller, int newLen) {
        double[] larger = new double[newLen];
        for (int i = 0; i < newLen; i++) {
            if (i % 2 == 0) {
                larger[i] = smaller[i / 2];
            } else {
                larger[i] = (smaller[(i - 1) / 2] + smaller[(i + 1) / 2]) / 2.0d;
            }
        }
        return larger;
    }

    // Needs at least two points, since the step is taken from the first two wavelengths.
    public LabColor toLab(Illuminants illuminants, Observer observer) {
        int start;
        double[] sd = this.spectrum;
        start = this.get(0).getWavelength();
        int step = this.get(1).getWavelength() - start;

        // These cases halve the spacing and set the step to 5, which matches the data only when
        // the input spacing is 10. Other illuminants keep the measured step.
        switch (illuminants) {
            case F2:
            case F11:
            case F7:
                step = 5;
                sd = interpolate(sd, 2 * sd.length - 1);
        }
        final int size = sd.length;

        // index into the reference tables, which begin at 340 nm
        start = (start - 340) / step;

        double[] refIlluminant = SpectralConstants.getReferenceIlluminant(illuminants, start, size);
        double[] xSpectralColorMatch = SpectralConstants.xBar(0, observer, start, size, step);
        double[] ySpectralColorMatch = SpectralConstants.xBar(1, observer, start, size, step);
        double[] zSpectralColorMatch = SpectralConstants.xBar(2, observer, start, size, step);

        // normalisation: ∫ S(λ)y(λ)dλ
        double[] k = Matrix.multiply(ySpectralColorMatch, refIlluminant);
        double[] weighted = Matrix.multiply(sd, refIlluminant);
        double[] xWeighted = Matrix.multiply(weighted, xSpectralColorMatch);
        double[] yWeighted = Matrix.multiply(weighted, ySpectralColorMatch);
        double[] zWeighted = Matrix.multiply(weighted, zSpectralColorMatch);
        double tmpX, tmpY, tmpZ;

        // [X, Y, Z] = ∫ R(λ)S(λ)[x(λ), y(λ), z(λ)]dλ / ∫ S(λ)y(λ)dλ
        double kSum = Matrix.sum(k);
        tmpX = Matrix.sum(xWeighted) / kSum;
        tmpY = Matrix.sum(yWeighted) / kSum;
        tmpZ = Matrix.sum(zWeighted) / kSum;

        // Scaled by 100, so a reflectance of 1 at every wavelength gives Y = 100 before the Lab
        // conversion.
        XYZ xyz = new XYZ(tmpX * 100, tmpY * 100, tmpZ * 100, illuminants, observer);

        return xyz.toLab();
    }

}
