package com.welnemex.search;

import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;

import java.util.List;

/**
 * A colour to search for: its adjusted colour and the colours each device batch reads for it.
 */
public interface ColorSearchTerm {
    /**
     * The element type of getBatchedLabColors is picked by the caller and not checked.
     */
    LabColor getAdjustedLabColor();

    <T extends BatchedLabColor> List<T> getBatchedLabColors(Illuminants illuminant, Observer angle);
}
