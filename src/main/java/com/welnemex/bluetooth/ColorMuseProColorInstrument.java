/*
 * Builds Color Muse Pro scans within the SpectroColorInstrument flow. createColorScan looks up the
 * device's ChromaModuleInfo in the device Realm by serial and turns the response values into a
 * spectral curve through computeSpectrum. It then wraps the curve, the raw readings, serial, model
 * and batch in a ColorMuseProScan. dispatch passes the finished scan to the pending capture
 * listener through ThreadMarshaller and clears the listeners. A ChromaModuleInfo record for the
 * serial must already be stored, for example by ColorScanUtility.getChromaModuleInfo, before any
 * scan can be built.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.RealmManager;
import com.welnemex.color.BLC;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.error.VariableException;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.util.ThreadMarshaller;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

class ColorMuseProColorInstrument extends SpectroColorInstrument {

    public ColorMuseProColorInstrument(BluetoothDevice device, BluetoothLeService bluetoothLEService) {
        super(device, bluetoothLEService);
    }

    /**
     * The listener field is read when the marshalled task runs, not when dispatch is called.
     */
    @Override
    protected void dispatch(ColorScan colorScan) {
        ThreadMarshaller.dispatch(() -> {
            // The listeners are cleared after the callback, so each request notifies at most once;
            // a second dispatch before a new request is dropped.
            if (mOnColorCaptureEventListener != null) {
                mOnColorCaptureEventListener.onColorCapture(this, colorScan);
            }
            this.mOnColorCaptureErrorListener = null;
            this.mOnColorCaptureEventListener = null;
        });
    }

    @Override
    protected int getCalibrationScanCount() {
        return 1;
    }


    /**
     * Needs a stored ChromaModuleInfo for getSerial(); when none exists, requireNonNull throws
     * NullPointerException rather than VariableException.
     */
    @Override
    protected ColorScan createColorScan(float[] responseValues, Function<float[], Void> correction, long flags) throws VariableException {

        try (Realm realm = Realm.getInstance(RealmManager.newDeviceConfiguration())) {
            ChromaModuleInfo moduleInfo = Objects.requireNonNull(realm.where(ChromaModuleInfo.class).equalTo("serialNumber", getSerial()).findFirst());
            // The float readings are widened to doubles one element at a time, since Java cannot
            // cast a float[] to a double[]. A null responseValues fails here with
            // NullPointerException.
            double[] senseValues = new double[Objects.requireNonNull(responseValues).length];

            for (int i = 0; i < senseValues.length; i++) {
                senseValues[i] = responseValues[i];
            }

            // senseValues holds the readings as they were before this call; the spectrum is
            // computed from the original float array with the given correction and flags.
            double[] curve = computeSpectrum(responseValues, correction, flags);
            // moduleInfo's fields are read before the try-with-resources closes the Realm, because
            // a managed Realm object cannot be read once its instance is closed.
            return new ColorMuseProScan(moduleInfo.realmGet$serialNumber(), moduleInfo.realmGet$model(), moduleInfo.realmGet$batch(), new SpectralCurve(curve, 400, 10), senseValues);
        }
    }



    /**
     * Stores no Lab values; every Lab result is computed again from mCurve on each call.
     */
    private static class ColorMuseProScan implements ColorScan {
        private final SpectralCurve mCurve;
        private final String serial;
        private final String batch;
        private final String model;
        private final double[] senseValues;

        /**
         * The parameter order is serial, model, batch, which differs from the field order, and
         * createColorScan passes its arguments in that order.
         */
        private ColorMuseProScan(String serial, String model, String batch,SpectralCurve curve, double[] senseValues) {
            mCurve = curve;
            this.serial = serial;
            this.batch = batch;
            this.model = model;
            this.senseValues = senseValues;
        }

        @Override
        public double[] getRawColor() {
            // Returns the array the scan holds, so a caller that changes it also changes raw_color
            // in toMap.
            return senseValues;
        }


        @Override
        public String getModel() {
            return this.model;
        }

        @Override
        public LabColor getAdjustedLabColor(Illuminants illuminant, Observer observer) {
            return mCurve.toLab(illuminant, observer);
        }

        @Override
        public Map<String, Object> toMap() {
            // "adjusted_lab" uses D50 with the two-degree observer, and "adjusted_lab_10_degree"
            // uses D50 with the ten-degree observer.
            HashMap<String, Object> payload = new HashMap<>();
            payload.put("batch", this.batch);
            payload.put("serial", this.serial);
            payload.put("model", this.model);
            payload.put("raw_color", senseValues);
            payload.put("adjusted_lab", mCurve.toLab(Illuminants.D50, Observer.TWO_DEGREE).toMap());
            payload.put("adjusted_lab_10_degree", mCurve.toLab(Illuminants.D50, Observer.TEN_DEGREE).toMap());

            // Gets one entry for each illuminant and observer pair, in illuminant-major order of
            // values(). Each entry holds only the batch and the Lab map, so a consumer can tell
            // the pairs apart only by their position.
            List<Map<String, Object>> blcs = new ArrayList<>();
            //add all to toMap
            for (Illuminants illuminant : Illuminants.values()) {
                for (Observer observer : Observer.values()) {
                    Map<String, Object> b = new HashMap<>();
                    b.put("batch", this.batch);
                    b.put("lab", mCurve.toLab(illuminant, observer).toMap());
                    blcs.add(b);
                }
            }

            payload.put("batched_labs", blcs);

            return payload;
        }

        @Override
        public ColorInstrument.MeasurementModes getMeasurementMode() {
            // Returns null when the batch has no "$$"; otherwise the text after it must name a
            // mode exactly, e.g. "X$$m1" gives m1. Any other text makes valueOf throw
            // IllegalArgumentException.
            return ColorScanUtility.extractMeasurementMode(this.model, this.batch);
        }

        /**
         * toColor, toHex and getAdjustedLabColor() all use D50 with the two-degree observer, which
         * is the same Lab as "adjusted_lab" in toMap.
         */
        @Override
        public int toColor() {
            return this.mCurve.toLab(Illuminants.D50, Observer.TWO_DEGREE).toColor();
        }

        @Override
        public String toHex() {
            return this.getAdjustedLabColor().toHex();
        }


        @Override
        public LabColor getAdjustedLabColor() {
            return mCurve.toLab(Illuminants.D50, Observer.TWO_DEGREE);
        }


        @Override
        public List<BatchedLabColor> getBatchedLabColors(Illuminants targetIlluminant, Observer targetObserver) {
            return new ArrayList<BatchedLabColor>() {{
                add(new BLC(batch, mCurve.toLab(targetIlluminant, targetObserver)));
            }};
        }

        @Override
        public SpectralCurve getSpectralCurve() {
            return null;
        }
    }
}
