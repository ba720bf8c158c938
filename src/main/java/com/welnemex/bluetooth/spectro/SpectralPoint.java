package com.welnemex.bluetooth.spectro;

/**
 * One sample of a spectrum: a wavelength in nm and the value measured there.
 */
public class SpectralPoint {
    /**
     * Whole nanometres only; a reading at a fractional wavelength has to be rounded first.
     */
    private final int wavelength;
    private final float intensity;

    public SpectralPoint(int wavelength, float intensity) {
        this.wavelength = wavelength;
        this.intensity = intensity;
    }

    public int getWavelength() {
        return wavelength;
    }

    public float getIntensity() {
        return intensity;
    }
}
