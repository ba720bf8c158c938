package com.welnemex.color;

/**
 * Anything that can be shown as an sRGB colour.
 */
public interface Colorable {
    /**
     * toColor and toHex should give the same colour in two forms.
     */
    int toColor();
    String toHex();
}
