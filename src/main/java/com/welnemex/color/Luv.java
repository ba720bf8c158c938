/*
 * Immutable CIE L*u*v* color tagged with observer and illuminant, carried through Parcels by
 * ordinal and convertible to XYZ by inverting the Luv formulas against that illuminant's white
 * point. equals and hashCode cover all five fields.
 */
package com.welnemex.color;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * Class to represent Luv colors
 */
public class Luv implements Parcelable {
    private final double L, u, v;
    private final Observer mObserver;
    private final Illuminants mIlluminants;

    public static final Creator<Luv> CREATOR = new Creator<Luv>() {
        @Override
        public Luv createFromParcel(Parcel in) {
            return new Luv(in);
        }

        @Override
        public Luv[] newArray(int size) {
            return new Luv[size];
        }
    };

    /**
     * Reads in writeToParcel's order, with the illuminant before the observer.
     */
    private Luv(Parcel in)
    {
        L = in.readDouble();
        u = in.readDouble();
        v = in.readDouble();
        mIlluminants = Illuminants.values()[in.readInt()];
        mObserver = Observer.values()[in.readInt()];
    }

    /**
     * Unlike Lab, the observer comes before the illuminant.
     */
    public Luv (double L, double u, double v, Observer observer, Illuminants illuminants) {
        this.L = L;
        this.u = u;
        this.v = v;
        mObserver = observer;
        mIlluminants = illuminants;
    }

    public double getL() {
        return L;
    }

    public double getU() {
        return u;
    }

    public double getV() {
        return v;
    }

    /**
     * The white point's u′ and v′ are ratios, so scaling the reference does not change them.
     */
    public XYZ toXYZ () {
        double [] ref = XYZ.getWhitePointReference(mObserver, mIlluminants);

        double _u = 4 * ref[0] / (ref[0] + 15 * ref[1] + 3 * ref[2]);
        double _v = 9 * ref[1] / (ref[0] + 15 * ref[1] + 3 * ref[2]);

        // Y is recovered from L with the same two branches as Lab.toXYZ, in the 0–1 range.
        double Y = L > 8 ? Math.pow((L + 16) / 116, 3) : L / 903.2962962962963;
        // With L = 0 and u = 0 this division is 0/0, so the results are NaN.
        double a = 1.0 / 3 * (52 * L / (u + 13 * L * _u) - 1);
        double b = -5 * Y;
        double X = ((39 * L / (v + 13 * L * _v) - 5) * Y - b) / (a + 1.0 / 3);
        double Z = X * a + b;

        // Scaled by 100 to match the 0–100 XYZ scale used elsewhere.
        return new XYZ (X * 100, Y * 100, Z * 100, mIlluminants, mObserver);

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(L);
        dest.writeDouble(u);
        dest.writeDouble(v);
        dest.writeInt(mIlluminants.ordinal());
        dest.writeInt(mObserver.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public double[] toArray() {
        return new double[]{L,u,v};
    }

    @Override
    public boolean equals (Object obj) {

        if (!(obj instanceof Luv)) return false;
        Luv oth = (Luv)obj;
        // Exact double comparison, so values that differ only by rounding are not equal.
        return oth.L == L && oth.u == u && oth.v == v &&
                oth.mIlluminants == mIlluminants && oth.mObserver == mObserver;
    }

    @Override
    public int hashCode() {
        // Component hashes are summed before multiplying by 43, so equal objects hash equally.
        return 43 * (Double.valueOf(L).hashCode() + Double.valueOf(u).hashCode() +
                Double.valueOf(v).hashCode() + mIlluminants.hashCode() + mObserver.hashCode());
    }

    @Override
    public String toString () {
        // Shows two decimals and omits the illuminant and observer.
        return String.format(Locale.getDefault(), "Luv: %.2f, %.2f, %.2f", L, u, v);
    }
}
