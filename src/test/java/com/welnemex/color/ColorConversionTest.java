/*
 * Checks the colour conversions among Lab, XYZ and RGB: round trips under several whites,
 * published sRGB red values, Bradford adaptation between D50 and D65, adapting reference XYZ to a
 * device light, and reading an illuminant back from its name or a Lab map. Tolerances are tight
 * (1e-9) for Lab and XYZ paths and looser for paths through RGB or adaptation.
 */
package com.welnemex.color;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ColorConversionTest {

    private static void assertLab(double L, double a, double b, LabColor lab, double delta) {
        // Compares L, a and b together, so a failure shows all three values.
        assertArrayEquals(new double[]{L, a, b}, new double[]{lab.getL(), lab.getA(), lab.getB()}, delta);
    }

    private static RGB rgb(double r, double g, double b, Illuminants illuminant) {
        // Every RGB in this test uses the 2° observer and the sRGB space, and only the white
        // changes.
        return new RGB(r, g, b, illuminant, Observer.TWO_DEGREE, RGB.ColorSpace.sRGB);
    }

    @Test
    public void labXyzRgbRoundTripsUnderEachWhite() {
        // D50 and D65 use RGB's own matrices; F11 inverts XYZ.M in place.
        for (Illuminants illuminant : new Illuminants[]{Illuminants.D50, Illuminants.D65, Illuminants.F11}) {
            Lab lab = new Lab(50, 20, -30, illuminant);
            // Lab to XYZ and back is close to exact, while the path through RGB is held to only
            // 1e-4.
            assertLab(50, 20, -30, lab.toXYZ().toLab(), 1e-9);
            assertLab(50, 20, -30, lab.toRGB(RGB.ColorSpace.sRGB).toLAB(), 1e-4);

            RGB white = new Lab(100, 0, 0, illuminant).toRGB(RGB.ColorSpace.sRGB);
            // L = 100 with no chroma must map to raw RGB 1, 1, 1 under each white, so the white
            // point of each matrix matches its illuminant.
            assertArrayEquals(illuminant.name(), new double[]{1, 1, 1},
                    new double[]{white.getRawRed(), white.getRawGreen(), white.getRawBlue()}, 1e-6);
        }
        // Below L = 8 both directions take the linear segment.
        assertLab(5, 3, -2, new Lab(5, 3, -2, Illuminants.D65, Observer.TEN_DEGREE).toXYZ().toLab(), 1e-9);
    }

    @Test
    public void srgbRedHasItsPublishedLab() {
        // sRGB red under D65, and under D50 through the adapted matrix, must match the listed Lab
        // values to 1e-4.
        assertLab(53.2408, 80.0925, 67.2032, rgb(1, 0, 0, Illuminants.D65).toLAB(), 1e-4);
        assertLab(54.2917, 80.8125, 69.8850, rgb(1, 0, 0, Illuminants.D50).toLAB(), 1e-4);
    }

    @Test
    public void bradfordAdaptsBetweenD50AndD65() {
        // White must map to white in both directions, which checks that the adaptation matrix and
        // its inverse match.
        assertLab(100, 0, 0, new Lab(100, 0, 0, Illuminants.D50).toLab(Illuminants.D65), 1e-4);
        assertLab(100, 0, 0, new Lab(100, 0, 0, Illuminants.D65).toLab(Illuminants.D50), 1e-4);
        // RGB's D50 matrix is the Bradford-adapted D65 one, so adapting a D65 colour must meet it.
        assertLab(51.5431, -3.6629, -47.2441,
                rgb(0.2, 0.5, 0.8, Illuminants.D65).toXYZ().toXYZ(Illuminants.D50).toLab(), 1e-3);
        // Reaches the same Lab directly from a D50 RGB, agreeing with the adapted D65 path above
        // to 1e-3.
        assertLab(51.5431, -3.6629, -47.2441, rgb(0.2, 0.5, 0.8, Illuminants.D50).toLAB(), 1e-3);

        Lab lab = new Lab(50, 20, -30, Illuminants.D50);
        // Asking for the same white returns the same object rather than a copy.
        assertSame(lab, lab.toLab(Illuminants.D50));
        assertLab(50, 20, -30, lab.toLab(Illuminants.D65).toLab(Illuminants.D50), 1e-4);
    }

    @Test
    public void referenceXyzIsAdaptedFromD50ToTheDeviceLight() {
        double[] light = {0.988754, 1, 0.7768643664821};
        // Only the first of the two rows is converted, because the count passed is 1.
        double[][] adapted = XYZ.d50XYZ2CustomIlluminant(
                new double[][]{{96.422, 100, 82.521}, {20, 30, 40}}, 1, light);
        assertEquals(1, adapted.length);
        // D50 white maps to the light times 100: 0.988754 × 100 = 98.8754 and 0.7768644 × 100 ≈
        // 77.6864.
        assertArrayEquals(new double[]{98.8754, 100, 77.6864}, adapted[0], 1e-3);
    }

    @Test
    public void illuminantsReadBackWhatTheyWrite() {
        for (Illuminants illuminant : Illuminants.values()) {
            assertSame(illuminant, Illuminants.fromString(illuminant.toString()));
            // fromString accepts both toString and the lowercase enum name.
            assertSame(illuminant, Illuminants.fromString(illuminant.name().toLowerCase()));
            // Round-trips through toMap and LabColor.create, which must keep both the illuminant
            // and the 10° observer.
            LabColor lab = LabColor.create(new Lab(40, 10, 5, illuminant, Observer.TEN_DEGREE).toMap());
            assertSame(illuminant, lab.getIlluminant());
            assertSame(Observer.TEN_DEGREE, lab.getObserverAngle());
        }
        // The name daylight resolves to D50.
        assertSame(Illuminants.D50, Illuminants.fromString("daylight"));
    }
}
