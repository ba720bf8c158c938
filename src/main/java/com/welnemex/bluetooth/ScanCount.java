/*
 * Holds a device's two scan tallies, the lifetime total and the total at its last calibration, so
 * that their difference gives the scans since calibration. setScanCounts replaces both together,
 * and each new scan only bumps the lifetime total.
 */
package com.welnemex.bluetooth;

public class ScanCount
{
    private long lifetimeScanCount;

    private long lastCalibrationScanCount;

    public ScanCount(long lifetimeScanCount, long lastCalibrationScanCount)
    {
        this.lifetimeScanCount         = lifetimeScanCount;
        this.lastCalibrationScanCount  = lastCalibrationScanCount;
    }

    public long getLastCalibrationScanCount()
    {
        return lastCalibrationScanCount;
    }

    public long getLifetimeScanCount()
    {
        return lifetimeScanCount;
    }

    public void setScanCounts(long lifetime, long lastCalibration)
    {
        this.lifetimeScanCount = lifetime;
        this.lastCalibrationScanCount = lastCalibration;
    }

    public void incrementLifetimeScanCount()
    {
        this.lifetimeScanCount++;
    }
}
