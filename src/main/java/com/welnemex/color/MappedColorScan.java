/*
 * Answers every ColorScan query straight from the JsonObject it was built with, parsing fields
 * again on each call instead of caching them. The adjusted colour, and the sRGB value and hex
 * built from it, come from "adjusted_lab". Colours for a given illuminant and observer are
 * filtered out of "batched_labs", with a conversion of the adjusted Lab as the fallback. No
 * spectral curve is kept.
 */
package com.welnemex.color;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.bluetooth.ColorInstrument;
import com.welnemex.bluetooth.ColorScanUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A tristimulus or ColorMuse Pro reading read back from the map its toMap wrote: the raw values,
 * model and batch, and the Lab colours it carried ("adjusted_lab", "batched_labs").
 */
class MappedColorScan implements ColorScan {
    private final JsonObject scan;

    MappedColorScan(JsonObject scan) {
        this.scan = scan;
    }

    @Override
    public double[] getRawColor() {
        // Each call parses anew, so every caller gets its own array.
        return new Gson().fromJson(scan.get("raw_color"), double[].class);
    }

    @Override
    public String getModel() {
        return scan.get("model").getAsString();
    }

    @Override
    public LabColor getAdjustedLabColor() {
        return new Lab(scan.getAsJsonObject("adjusted_lab"));
    }

    /**
     * The batched Lab of that illuminant and observer, else the adjusted Lab under that
     * illuminant.
     */
    @Override
    public LabColor getAdjustedLabColor(Illuminants illuminant, Observer observer) {
        List<BatchedLabColor> labs = getBatchedLabColors(illuminant, observer);
        // When several batches match, the first in "batched_labs" order is returned.
        return labs.isEmpty() ? getAdjustedLabColor().toLab(illuminant) : labs.get(0);
    }

    @Override
    public ColorInstrument.MeasurementModes getMeasurementMode() {
        // Needs both "model" and "batch" to be present; getAsString on an absent key throws a
        // NullPointerException.
        return ColorScanUtility.extractMeasurementMode(getModel(), scan.get("batch").getAsString());
    }

    @Override
    public SpectralCurve getSpectralCurve() {
        return null;
    }

    @Override
    public Map<String, Object> toMap() {
        // Gson's default map conversion turns every JSON number into a Double.
        return new Gson().fromJson(scan, Map.class);
    }

    @Override
    public List<BatchedLabColor> getBatchedLabColors(Illuminants illuminant, Observer observer) {
        List<BatchedLabColor> labs = new ArrayList<>();
        // A scan without "batched_labs" yields an empty list, so the caller falls back to the
        // adjusted Lab.
        if (scan.has("batched_labs")) {
            for (JsonElement entry : scan.getAsJsonArray("batched_labs")) {
                BLC lab = new BLC(entry.getAsJsonObject().get("batch").getAsString(), entry.getAsJsonObject().getAsJsonObject("lab"));
                // Entries read under another illuminant or observer are skipped, and the order of
                // the kept entries follows the array.
                if (lab.getIlluminant() == illuminant && lab.getObserverAngle() == observer) {
                    labs.add(lab);
                }
            }
        }
        return labs;
    }

    @Override
    public int toColor() {
        return getAdjustedLabColor().toColor();
    }

    @Override
    public String toHex() {
        return getAdjustedLabColor().toHex();
    }
}
