/*
 * Builds a color search term from a React Native map: an optional adjusted Lab color and a list of
 * batched Lab colors, each converted to plain Java maps before parsing. The batched list is later
 * narrowed to the entries measured under one illuminant and observer angle.
 */
package com.welnemex;

import com.facebook.react.bridge.ReadableMap;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.search.ColorSearchTerm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class ColorSearch implements ColorSearchTerm {

    private static final String ADJUSTED_LAB = "adjusted_lab",
                                BATCHED_LABS = "batched_labs";

    private LabColor adjLab;
    /**
     * Never null after construction; it is empty when the map has no batched entry.
     */
    private List<BatchedLabColor> blcs;

    public ColorSearch(ReadableMap colorFilterParams) {
        if (colorFilterParams.hasKey(ADJUSTED_LAB)) {
            adjLab = LabColor.create(JSONUtility.recursivelyDeconstructReadableMap(colorFilterParams.getMap(ADJUSTED_LAB)));
        }

        if (colorFilterParams.hasKey(BATCHED_LABS)) {
            List<Object> array = JSONUtility.recursivelyDeconstructReadableArray(colorFilterParams.getArray(BATCHED_LABS));
            blcs = new ArrayList<>(array.size());
            // Each array element must deconstruct to a Map, otherwise the cast throws.
            for (Object o : array) {
                blcs.add(BatchedLabColor.create((Map) o));
            }
        } else {
            blcs = new ArrayList<>();
        }
    }

    @Override
    public LabColor getAdjustedLabColor() {
        return adjLab;
    }

    @Override
    public List<BatchedLabColor> getBatchedLabColors(Illuminants illuminant, Observer angle) {
        // Both values must match, and Objects.equals lets a null argument match only entries whose
        // value is also null; when nothing matches the result is an empty list.
        return blcs.parallelStream()
                .filter(lc -> Objects.equals(lc.getIlluminant(), illuminant) &&
                              Objects.equals(lc.getObserverAngle(), angle))
                .collect(Collectors.toList());
    }
}
