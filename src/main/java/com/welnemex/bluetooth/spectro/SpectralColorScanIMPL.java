/*
 * Holds one spectro scan: device identity, raw sense values, optional white-tile arrays, battery
 * voltage, lifetime scan count and a SpectralCurve, built either from a JSON object or from
 * separate arrays. Both constructors build the curve first and then store its D50, 2-degree Lab
 * value as a hex string, so toHex and toColor return that stored string while the Lab getters
 * recompute from the curve. toMap writes the fields back under the keys the JSON constructor
 * reads, leaving out battery and scan_count when they hold -1 and the white-tile arrays when null.
 */
package com.welnemex.bluetooth.spectro;

import android.graphics.Color;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.bluetooth.ColorInstrument;
import com.welnemex.bluetooth.ColorScanUtility;
import com.welnemex.color.BLC;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.util.json.JSONSerializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpectralColorScanIMPL implements ColorScan {

    /**
     * Bounds are checked only by the array constructor; the JSON constructor accepts any "start".
     */
    private final static int WAVELENGTH_START = 340;
    private final static int WAVELENGTH_END = 830;
    private final String serial;
    private final String model;
    private final String batch;
    private final int nmWavelengthStart;
    private final int wavelengthStep;
    private final float[] whiteTileNormalizedSenseValues;
    /**
     * -1 marks that no battery reading was given, and toMap leaves the "battery" key out for it.
     */
    private final float volts;
    private final SpectralCurve spectralCurve;
    /**
     * Computed once at construction from the D50, 2-degree Lab value.
     */
    private final String hex;
    private final double[] normalizedSenseValues;
    private final long lifetimeScanCount;
    private final float[] manufacturerWhiteTileNormalizedSenseValues;


    /**
     * Keys serial, model, batch, start, step, raw_color and curve must be present, since get
     * returns null for a missing key and the following getAs call then throws; battery,
     * wt_normalized, scan_count and wt_spectrum are optional.
     */
    public SpectralColorScanIMPL(JsonObject data) {
        serial = data.get("serial").getAsString();
        model = data.get("model").getAsString();
        batch = data.get("batch").getAsString();
        nmWavelengthStart = data.get("start").getAsInt();
        wavelengthStep = data.get("step").getAsInt();

        if (data.has("battery")) {
            volts = data.get("battery").getAsFloat();
        } else {
            volts = -1.0f;
        }

        if (data.has("wt_normalized")) {
            whiteTileNormalizedSenseValues = JSONSerializer.toFloatList(data.getAsJsonArray("wt_normalized"));
        } else {
            whiteTileNormalizedSenseValues = null;
        }

        // Normalized SenseValues
        JsonArray jsArray = data.getAsJsonArray("raw_color");
        normalizedSenseValues = new double[jsArray.size()];
        {
            int i = 0;
            for (JsonElement jsonElement : jsArray) {
                normalizedSenseValues[i++] = jsonElement.getAsDouble();
            }
        }

        final JsonArray curve = data.getAsJsonArray("curve");

        final double[] arr = new double[curve.size()];
        int i = 0;
        for (JsonElement jsonElement : curve) {
            arr[i++] = jsonElement.getAsDouble();
        }

        // The curve's first point sits at "start", and each later point is "step" further on.
        spectralCurve = new SpectralCurve(arr, nmWavelengthStart, wavelengthStep);


        // Must run after spectralCurve is assigned, because toLab reads it; run earlier, it would
        // see a null curve.
        hex = toLab(Illuminants.D50, Observer.TWO_DEGREE).toHex();

        if (data.has("scan_count")) {
            lifetimeScanCount = data.get("scan_count").getAsLong();
        } else {
            lifetimeScanCount = -1;
        }

        if (data.has("wt_spectrum")) {
            manufacturerWhiteTileNormalizedSenseValues = JSONSerializer.toFloatList(data.getAsJsonArray("wt_spectrum"));
        } else {
            manufacturerWhiteTileNormalizedSenseValues = null;
        }
    }


    public SpectralColorScanIMPL(String serial,
                                 String model,
                                 String batch,
                                 float battery,
                                 float[] normalizedSenseValues,
                                 float[] whiteTileNormalizedSenseValues,
                                 float[] manufacturerWhiteTileNormalizedSenseValues,
                                 final double[] spectralCurve,
                                 int startWavelength,
                                 int endWavelength,
                                 int stepWaveLength,
                                 long lifetimeScanCount) {

        // For example, start 400 with end 700 passes, start 300 fails here, and end 900 fails the
        // next check; endWavelength is only checked, not stored, and the step is not checked.
        if (startWavelength < WAVELENGTH_START ||
                startWavelength > WAVELENGTH_END
                || startWavelength > endWavelength) {
            throw new IllegalArgumentException("Invalid Starting Wavelength");

        }

        if (endWavelength < startWavelength ||
                endWavelength > WAVELENGTH_END) {
            throw new IllegalArgumentException("Invalid Ending Wavelength");
        }

        nmWavelengthStart = startWavelength;
        wavelengthStep = stepWaveLength;
        this.lifetimeScanCount = lifetimeScanCount;

        volts = battery;
        // The curve starts at startWavelength in steps of stepWaveLength, the "start" and "step"
        // that toMap writes.
        this.spectralCurve = new SpectralCurve(spectralCurve, startWavelength, stepWaveLength);

        this.serial = serial;
        this.batch = batch;
        this.model = model;

        // Each float is widened into a new double array, so the caller's array is not kept.
        this.normalizedSenseValues = new double[normalizedSenseValues.length];
        for (int i = 0; i < normalizedSenseValues.length; i++) {
            this.normalizedSenseValues[i] = normalizedSenseValues[i];
        }

        // Same ordering rule as in the JSON constructor: the curve must already exist.
        this.hex = toLab(Illuminants.D50, Observer.TWO_DEGREE).toHex();
        // The white-tile arrays are stored as given, without copying.
        this.whiteTileNormalizedSenseValues = whiteTileNormalizedSenseValues;
        this.manufacturerWhiteTileNormalizedSenseValues = manufacturerWhiteTileNormalizedSenseValues;
    }

    public LabColor toLab(final Illuminants illuminants, final Observer observer) {
        return spectralCurve.toLab(illuminants, observer);
    }

    @Override
    public SpectralCurve getSpectralCurve() {
        return spectralCurve;
    }

    @Override
    public ColorInstrument.MeasurementModes getMeasurementMode() {
        // The mode is derived from model and batch together.
        return ColorScanUtility.extractMeasurementMode(model, batch);
    }

    @Override
    public double[] getRawColor() {
        // Returns the stored array itself, so changes made by a caller also show up in toMap.
        return normalizedSenseValues;
    }

    @Override
    public LabColor getAdjustedLabColor(Illuminants illuminants, Observer observer) {
        return toLab(illuminants, observer);
    }


    @Override
    public int toColor() {
        // Parses the cached hex, so the result always uses D50 and the 2-degree observer.
        return Color.parseColor(toHex());
    }

    @Override
    public String toHex() {
        return hex;
    }

    @Override
    public Map<String, Object> toMap() {
        // A raw Map lets values of mixed types share one map.
        Map map = new HashMap();
        map.put("serial", serial);
        map.put("model", model);
        map.put("batch", batch);
        map.put("start", nmWavelengthStart);
        map.put("step", wavelengthStep);
        map.put("raw_color", normalizedSenseValues);
        // The -1 markers set by the constructors are omitted, so reading the map back as JSON
        // gives -1 again.
        if (lifetimeScanCount != -1) {
            map.put("scan_count", lifetimeScanCount);
        }
        if (volts != -1) {
            map.put("battery", volts);
        }


        // White-tile floats are wrapped in a JsonArray, unlike raw_color, which is put in as a
        // plain array.
        if (whiteTileNormalizedSenseValues != null) {
            JsonArray arr = new JsonArray();
            for (int i = 0; i < whiteTileNormalizedSenseValues.length; i++) {
                arr.add(whiteTileNormalizedSenseValues[i]);
            }
            map.put("wt_normalized", arr);
        }
        if (manufacturerWhiteTileNormalizedSenseValues != null) {
            JsonArray arr = new JsonArray();
            for (int i = 0; i < manufacturerWhiteTileNormalizedSenseValues.length; i++) {
                arr.add(manufacturerWhiteTileNormalizedSenseValues[i]);
            }
            map.put("wt_spectrum", arr);
        }

        map.put("curve", spectralCurve.getRawData());

        return map;
    }

    @Override
    public LabColor getAdjustedLabColor() {
        return toLab(Illuminants.D50, Observer.TWO_DEGREE);
    }

    @Override
    public String getModel() {
        return model;
    }

    @Override
    public List getBatchedLabColors(final Illuminants illuminant, final Observer angle) {
        // A one-element list pairing this scan's batch with its Lab value for the requested
        // illuminant and observer.
        List<BLC> list = new ArrayList<>();
        list.add(new BLC(this.batch, toLab(illuminant, angle)));
        return list;
    }


}
