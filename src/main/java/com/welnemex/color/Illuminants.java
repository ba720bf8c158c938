package com.welnemex.color;

import java.util.Locale;

/**
 * The CIE illuminants colours are computed under. The order is fixed: parcels carry the ordinal.
 * name() is also what Realm queries and maps store, and toString() stays equal to it.
 */
public enum Illuminants {
    /**
     * Append new illuminants at the end; XYZ's white tables follow this order.
     */
    D50,
    D65,
    F2,
    F7,
    F11;

    /**
     * Reads a name case-insensitively, so it accepts what name() and toString() write; anything
     * else falls back to D50, and a null argument throws.
     */
    public static Illuminants fromString(String str) {
        try {
            // ROOT keeps the upper-casing independent of the device's language settings.
            return valueOf(str.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return D50;
        }
    }
}
