/*
 * Stores sRGB-encoded channels as doubles, nominally 0–1 but not clamped, with illuminant,
 * observer and profile tags. A color built from an Android packed int has each channel divided by
 * 255. toXYZ removes the sRGB transfer curve and applies an RGB→XYZ matrix chosen by illuminant,
 * and toLAB continues through XYZ. Integer, hex and string output clamp each channel to 0–1 before
 * scaling to 0–255.
 */
package com.welnemex.color;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Parcel;
import android.os.Parcelable;

import com.welnemex.util.Matrix;

public class RGB implements Parcelable {

    public static final Creator<RGB> CREATOR = new Creator<RGB>() {
        @Override
        public RGB createFromParcel(Parcel in) {
            return new RGB(in);
        }

        @Override
        public RGB[] newArray(int size) {
            return new RGB[size];
        }
    };

    private final double r, g, b;
    private final Illuminants mIlluminant;
    private final ColorSpace mRGBProfile;
    private final Observer mObserver;

    /**
     * sRGB is the only profile, and the int constructor always sets it.
     */
    public enum ColorSpace {
        sRGB
    }

    /**
     * The division is in float, so channels carry float precision.
     */
    public RGB (int color, Illuminants illuminant, Observer observer) {
        this.r = Color.red(color) / 255f;
        this.g = Color.green(color) / 255f;
        this.b = Color.blue(color) / 255f;
        this.mIlluminant = illuminant;
        this.mRGBProfile = ColorSpace.sRGB;
        this.mObserver = observer;
    }

    /**
     * Defaults to D50 and the two-degree observer.
     */
    public RGB (int color) {
        this(color, Illuminants.D50, Observer.TWO_DEGREE);
    }

    public RGB(double[] rgb, Illuminants illuminants, Observer observer, ColorSpace colorSpace) {
        this(rgb[0], rgb[1], rgb[2], illuminants, observer, colorSpace);
    }

    public RGB(double r, double g, double b, Illuminants illuminants, Observer observer, ColorSpace colorSpace) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.mIlluminant = illuminants;
        this.mRGBProfile = colorSpace;
        this.mObserver = observer;
    }

    /**
     * Reads in writeToParcel's order: illuminant, profile, observer.
     */
    private RGB(Parcel in) {
        r = in.readDouble();
        g = in.readDouble();
        b = in.readDouble();
        mIlluminant = Illuminants.values()[in.readInt()];
        mRGBProfile = ColorSpace.values()[in.readInt()];
        mObserver = Observer.values()[in.readInt()];
    }

    public Illuminants getSourceIlluminants () {
        return mIlluminant;
    }

    public ColorSpace getRGBProfile(){
        return mRGBProfile;
    }

    /**
     * Channels are clamped and rounded by normalize, and Color.rgb makes the result fully opaque.
     * Example: r = 1.2 → 255, g = −0.1 → 0.
     */
    public int getColor () {
        return Color.rgb(normalize(r), normalize(g), normalize(b));
    }

    public double getRawRed () {
        return this.r;
    }

    public double getRawGreen () {
        return this.g;
    }

    public double getRawBlue() {
        return this.b;
    }

    public int getRed () {
        return normalize(this.r);
    }

    public int getGreen () {
        return normalize(this.g);
    }

    public int getBlue() {
        return normalize(this.b);
    }

    /**
     * Multiplies each channel by the raw, unclamped r, g and b and keeps alpha unchanged.
     */
    public ColorFilter getColorFilter() {
        ColorMatrix colorMatrix = new ColorMatrix(
                new float[] {
                        (float)r, 0, 0, 0, 0,
                        0, (float)g, 0, 0, 0,
                        0, 0, (float)b, 0, 0,
                        0, 0, 0, 1, 0
                }
        );
        return new ColorMatrixColorFilter(colorMatrix);
    }

    public String toHexString () {
        // getColor is always opaque, so this gives eight hex digits starting with "ff".
        // substring(2) drops the alpha: 0xFF336699 becomes "#336699".
        String hex = Integer.toHexString(getColor());
        return '#' + hex.substring(2).toUpperCase();
    }

    public Lab toLAB () {
        return this.toXYZ().toLab();
    }

    /**
     * RGB -> XYZ conversion
     * @return an XYZ instance which describes the color in the XYZ color space.
     */
    public XYZ toXYZ () {

        // Raw values, so out-of-range channels pass through unclamped.
        double [] inRgb = new double[3];
        inRgb[0] = this.getRawRed();
        inRgb[1] = this.getRawGreen();
        inRgb[2] = this.getRawBlue();

        // Inverse sRGB transfer curve: a linear segment at or below 0.04045, a 2.4 power above.
        // Example: 0.5 → (0.555/1.055)^2.4 ≈ 0.214.
        for(int i=0; i < inRgb.length; i++) {
            if(inRgb[i] <= 0.04045)
                inRgb[i] = inRgb[i] / 12.92;
            else
                inRgb[i] = Math.pow((inRgb[i] + 0.055) / 1.055, 2.4);
        }

        // Linear sRGB to XYZ conversion matrices
        double [][] rgb2xyzMat;
        if (this.mIlluminant == Illuminants.D65) {
            rgb2xyzMat = new double[][]{
                    {0.4124564, 0.3575761, 0.1804375},
                    {0.2126729, 0.7151522, 0.0721750},
                    {0.0193339, 0.1191920, 0.9503041}
            };
        } else if (this.mIlluminant == Illuminants.D50) {
            rgb2xyzMat = new double[][]{
                    {0.4360747, 0.3850649, 0.1430804},
                    {0.2225045, 0.7168786, 0.0606169},
                    {0.0139322, 0.0971045, 0.7141733}
            };
        } else {
            // Any illuminant other than D65 or D50 takes its matrix from XYZ.M after
            // Matrix.invert.
            rgb2xyzMat = XYZ.M(mObserver, mIlluminant);
            Matrix.invert(rgb2xyzMat);
        }

        // Each matrix row gives one of X, Y, Z. White (1, 1, 1) under D65 gives the row sums ≈
        // 0.9505, 1.0000 and 1.0888, or about 95.05, 100 and 108.88 after scaling.
        double [] outXYZ = Matrix.multiply(rgb2xyzMat, inRgb);

        for (int i = 0; i < outXYZ.length; i++)
            outXYZ[i] = outXYZ[i] * 100;

        return new XYZ(outXYZ, this.mIlluminant, mObserver);
    }

    @Override
    public String toString() {
        // Same digits as toHexString but in lowercase.
        String hex = Integer.toHexString(getColor());
        return '#' + hex.substring(2);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeDouble(r);
        dest.writeDouble(g);
        dest.writeDouble(b);
        dest.writeInt(mIlluminant.ordinal());
        dest.writeInt(mRGBProfile.ordinal());
        dest.writeInt(mObserver.ordinal());

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Clamps to 0–1, scales to 255 and rounds half up, so 0.5 → 127.5 → 128.
     */
    private static int normalize(double rgb) {
        return (int)Math.round(Math.max(0, Math.min(1, rgb)) * 255);
    }
}
