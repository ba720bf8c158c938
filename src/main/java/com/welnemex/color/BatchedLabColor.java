package com.welnemex.color;

import java.util.Map;

/**
 * A Lab colour as a device of one calibration batch reads it.
 */
public interface BatchedLabColor extends LabColor {
    String getBatch();

    // Rebuilds a colour from the {"batch": …, "lab": {…}} entries of a scan's "batched_labs".
    @SuppressWarnings("unchecked")
    static BatchedLabColor create(Map<String, Object> map) {
        // "batch" must be a String and "lab" a map, or the casts throw ClassCastException.
        return new BLC((String) map.get("batch"), LabColor.create((Map<String, Object>) map.get("lab")));
    }
}
