package com.welnemex.bluetooth;

import com.welnemex.color.Lab;
import com.welnemex.color.Observer;

/**
 * A correction a device's calibration applies to the Lab it computes.
 */
interface ColorAdjuster {
    Lab adjust(Lab lab, Observer observer);

    /**
     * The same correction on bare values, with no observer to choose by.
     */
    double[] adjust(double[] input);
}
