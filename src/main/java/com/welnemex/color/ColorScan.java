package com.welnemex.color;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.welnemex.bluetooth.ColorInstrument;
import com.welnemex.bluetooth.ColorScanUtility;
import com.welnemex.bluetooth.spectro.SpectralColorScanIMPL;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.search.ColorSearchTerm;

import java.util.Map;

/**
 * One reading of an instrument: the raw sense values it was computed from and the colours
 * derived from them.
 */
public interface ColorScan extends ColorSearchTerm, Colorable {
    /**
     * The sense values the Lab colours were derived from; calculate takes them back in.
     */
    double[] getRawColor();

    String getModel();

    /**
     * The colour under that illuminant and observer, after the device's adjustment.
     */
    LabColor getAdjustedLabColor(Illuminants illuminant, Observer observer);

    ColorInstrument.MeasurementModes getMeasurementMode();

    SpectralCurve getSpectralCurve();

    Map<String, Object> toMap();

    /**
     * Reads a scan back from the JSON of its toMap: a spectral scan when it has a "curve",
     * otherwise a tristimulus or ColorMuse Pro reading.
     */
    static ColorScan create(String json) {
        // Parses the whole text first; which class reads it depends only on a "curve" key.
        JsonObject scan = new Gson().fromJson(json, JsonObject.class);
        return scan.has("curve") ? new SpectralColorScanIMPL(scan) : new MappedColorScan(scan);
    }

    /**
     * Computes a reading again from the raw values of an earlier one, with the device's
     * calibration; the result or the error arrives on the dispatch thread.
     */
    static void calculate(String serial, String model, double[] raw,
                          ColorScanUtility.OnReCalculationCompleteListener listener,
                          OnErrorListener<VariableException> errorListener) {
        ColorScanUtility.calculate(serial, model, raw, listener, errorListener);
    }
}
