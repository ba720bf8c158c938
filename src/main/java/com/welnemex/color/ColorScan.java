package com.welnemex.color;

import com.welnemex.bluetooth.ColorInstrument;
import com.welnemex.search.ColorSearchTerm;

import java.util.Map;

/**
 * One reading of an instrument: the raw sense values it was computed from and the colours
 * derived from them.
 */
public interface ColorScan extends ColorSearchTerm, Colorable {
    double[] getRawColor();

    String getModel();

    LabColor getAdjustedLabColor(Illuminants illuminant, Observer observer);

    ColorInstrument.MeasurementModes getMeasurementMode();

    SpectralCurve getSpectralCurve();

    Map<String, Object> toMap();
}
