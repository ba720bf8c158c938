/*
 * Callbacks that receive a ColorScan from a ColorInstrument, one for color captures and one for
 * spectrum captures.
 */
package com.welnemex.bluetooth;

import com.welnemex.color.ColorScan;

public interface OnColorCaptureListener {
    void onColorCapture(ColorInstrument colorInstrument, ColorScan colorScan);
    void onSpectrumCapture(ColorInstrument colorInstrument, ColorScan colorScan);
}
