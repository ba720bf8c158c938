/*
 * Holds an immutable CIE L*a*b* color together with the illuminant and observer it is relative to,
 * and builds it from raw values, an array, one of three JSON layouts or a Parcel. Conversions go
 * through XYZ: toXYZ inverts the Lab formulas against the white point for the same observer and
 * illuminant, and toLab to another illuminant runs Lab → XYZ → adapted XYZ → Lab. RGB output, the
 * packed int and the hex string all chain on toXYZ with the sRGB profile. Averaging first converts
 * each other color to this color's illuminant, and compare hands both colors to ColorDelta.
 */
package com.welnemex.color;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings({"unused", "WeakerAccess"})
public class Lab implements Parcelable, LabColor {

    public static final Creator<Lab> CREATOR = new Creator<Lab>() {
        @Override
        public Lab createFromParcel(Parcel in) {
            return new Lab(in);
        }

        @Override
        public Lab[] newArray(int size) {
            return new Lab[size];
        }
    };

    // L is lightness; a and b are the two opponent axes, unbounded and signed.
    private final double L, a, b;
    private final Illuminants illuminant;
    private final Observer mObserver;

    // Uses the two-degree observer.
    public Lab(double L, double a, double b, Illuminants illuminants) {
        this(L, a, b, illuminants, Observer.TWO_DEGREE);
    }

    public Lab(double L, double a, double b, Illuminants illuminant, Observer observer) {
        this.L = L;
        this.a = a;
        this.b = b;
        this.illuminant = illuminant;
        mObserver = observer;
    }

    // Reads only indices 0 to 2; an array shorter than three throws
    // ArrayIndexOutOfBoundsException.
    public Lab(double[] lab, Illuminants illuminants, Observer observer) {
        this(lab[0], lab[1], lab[2], illuminants, observer);
    }

    // The first layout uses d50L/d50a/d50b, where illuminant and observer default to D50 and
    // two-degree. The second wraps any layout under "lab". The third needs flat L, a, b,
    // illuminant and observer. In that layout a missing key makes Gson's get return null, so the
    // getAs call throws NullPointerException.
    public Lab(JsonObject object) {
        if (object.has("d50L")) {
            L = object.get("d50L").getAsDouble();
            a = object.get("d50a").getAsDouble();
            b = object.get("d50b").getAsDouble();

            if (object.has("illuminant")) {
                illuminant = Illuminants.fromString(object.get("illuminant").getAsString());
            } else
                illuminant = Illuminants.D50;

            if (object.has("observer"))
                mObserver = Observer.fromString(object.get("observer").getAsString());
            else
                mObserver = Observer.TWO_DEGREE;


        } else if (object.has("lab")) {
            // Recursive parse, so the nested object may use any of the three layouts.
            Lab lab = new Lab(object.getAsJsonObject("lab"));
            L = lab.L;
            a = lab.a;
            b = lab.b;
            illuminant = lab.illuminant;
            mObserver = lab.mObserver;
        } else {
            L = object.get("L").getAsDouble();
            a = object.get("a").getAsDouble();
            b = object.get("b").getAsDouble();
            illuminant = Illuminants.fromString(object.get("illuminant").getAsString());
            mObserver = Observer.fromString(object.get("observer").getAsString());
        }
    }

    // Must read in exactly the order writeToParcel writes. Enums travel as ordinals, so reordering
    // Illuminants or Observer constants changes what old parcels decode to.
    protected Lab(Parcel in) {
        L = in.readDouble();
        a = in.readDouble();
        b = in.readDouble();
        illuminant = Illuminants.values()[in.readInt()];
        mObserver = Observer.values()[in.readInt()];
    }

    // Mean of this color and every item, so the divisor is items.size() + 1. With an empty list
    // the result equals this color. With this L = 50 and one item L = 70, L = (50 + 70) / 2 = 60.
    // Item observers are not checked, and the result keeps this color's observer.
    public Lab average(List<Lab> items) {
        double[] sum = new double[3];
        sum[0] = L;
        sum[1] = a;
        sum[2] = b;

        // The loop variable is typed LabColor so that the toLab result, a LabColor, can replace
        // it.
        for (LabColor color : items) {
            if (color.getIlluminant() != getIlluminant())
                color = color.toLab(illuminant);

            sum[0] += color.getL();
            sum[1] += color.getA();
            sum[2] += color.getB();
        }

        for (int i = 0; i < 3; i++)
            sum[i] /= items.size() + 1;

        return new Lab(sum, illuminant, mObserver);
    }

    // Component-wise midpoint, in this color's illuminant and observer.
    public Lab average(LabColor lab) {
        if (lab.getIlluminant() != getIlluminant())
            lab = lab.toLab(illuminant);

        return new Lab(
                (lab.getL() + L) / 2,
                (lab.getA() + a) / 2,
                (lab.getB() + b) / 2,
                illuminant,
                mObserver);
    }

    @Override
    public double getL() {
        return L;
    }

    @Override
    public double getA() {
        return a;
    }

    @Override
    public double getB() {
        return b;
    }

    @Override
    public Illuminants getIlluminant() {
        return this.illuminant;
    }

    // CMC is called with l:c of 1:1 or 2:1, and 1994 with 1 for textiles and 2 for graphic arts.
    // Any type not listed falls through to the 2000 formula.
    @Override
    public double compare(ColorDelta.Types type, LabColor color) {
        switch (type) {
            case DeltaCMC_1_1:
                return ColorDelta.deltaCMC(1, 1, this, color);
            case DeltaCMC_2_1:
                return ColorDelta.deltaCMC(2, 1, this, color);
            case DeltaE_1976:
                return ColorDelta.delta1976(this, color);
            case DeltaE_1994_Textiles:
                return ColorDelta.delta1994(1, this, color);
            case Delta_1994_GraphicArts:
                return ColorDelta.delta1994(2, this, color);
            default:
                return ColorDelta.delta2000(this, color);
        }
    }

    // Inverse Lab transform. Each axis is cubed when the cube is above the threshold and uses the
    // linear branch otherwise. Example: L = 50, a = b = 0 gives _y = 66/116 ≈ 0.5690, cube ≈
    // 0.1842, so Y ≈ 18.42 with a white Y of 100.
    public XYZ toXYZ() {
        double _y = (L + 16) / 116;
        double _x = _y + a / 500;
        double _z = _y - b / 200;

        // The white point is scaled by 100 so the result uses the same 0–100 scale as the other
        // XYZ producers.
        double[] whitePoint = XYZ.getWhitePointReference(mObserver, illuminant);
        for (int i = 0; i < whitePoint.length; i++)
            whitePoint[i] *= 100;

        double X = Math.pow(_x, 3) > 0.008856451679035631 ? Math.pow(_x, 3) : (_x * 116 - 16) / 903.2962962962963;
        // Y tests L directly rather than the cube of _y.
        double Y = L > 8 ? Math.pow((L + 16) / 116, 3) : L / 903.2962962962963;
        double Z = Math.pow(_z, 3) > 0.008856451679035631 ? Math.pow(_z, 3) : (_z * 116 - 16) / 903.2962962962963;

        X = X * whitePoint[0];
        Y = Y * whitePoint[1];
        Z = Z * whitePoint[2];

        return new XYZ(X, Y, Z, illuminant, mObserver);
    }

    @Override
    public LabColor toLab(Illuminants illuminants) {
        // Returns this same instance when the illuminant already matches; the observer is not
        // compared.
        if (this.illuminant == illuminants)
            return this;

        XYZ xyz = this.toXYZ().toXYZ(illuminants);
        return xyz.toLab();
    }

    // The keys match the flat JSON layout and LabColor.create. The observer is stored by name(),
    // which Observer.fromString also accepts.
    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("L", L);
        map.put("a", a);
        map.put("b", b);
        map.put("observer", mObserver.name());
        map.put("illuminant", illuminant.toString());

        return map;

    }

    public RGB toRGB(RGB.ColorSpace profile) {
        return toXYZ().toRGB(profile);
    }

    // Chroma is the length of (a, b), and hue is atan2 converted to degrees. When a = b = 0, c is
    // 0, so h becomes 360 − 0 = 360, which the wrap turns into 0. When c > 0 a negative angle such
    // as −90 becomes 270 after the wrap.
    public LCH toLCH() {
        double c = Math.sqrt(a * a + b * b);
        double h = Math.atan2(b, a);

        h = c > 0 ? (h / Math.PI * 180) : 360 - (Math.abs(h) / Math.PI * 180);

        // keep h: [0, 360)
        if (h < 0)
            h += 360;
        else if (h >= 360)
            h -= 360;

        return new LCH(L, c, h, illuminant, mObserver);
    }

    @Override
    public String toString() {
        // Uses the default locale, so the decimal separator may be a comma.
        return String.format(Locale.getDefault(), "L:%.5f a:%.5f b:%.5f (%s %s)",
                this.L, this.a, this.b, illuminant.toString(), mObserver.toString());
    }

    // The field order here defines the parcel format read by Lab(Parcel).
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(L);
        dest.writeDouble(a);
        dest.writeDouble(b);
        dest.writeInt(illuminant.ordinal());
        dest.writeInt(mObserver.ordinal());
    }

    public double[] toArray() {
        return new double[]{L, a, b};
    }

    @Override
    public Observer getObserverAngle() {
        return mObserver;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Out-of-gamut channels are clamped to 0–255 inside RGB.getColor.
    @Override
    public int toColor() {
        return toRGB(RGB.ColorSpace.sRGB).getColor();
    }

    @Override
    public String toHex() {
        return toRGB(RGB.ColorSpace.sRGB).toHexString();
    }

}
