/*
 * Drives a spectral color instrument over BLE. init downloads device info, reads scan counts (and
 * calibration sense values when they are needed) from the device, and then reports readiness. A
 * scan request writes a trigger characteristic, and the SpectralScanEvent that follows becomes a
 * ColorScan through model inference on the device info stored in Realm. Calibration checks a white
 * tile against a reference spectrum, derives correction factors from it, optionally verifies green
 * and blue tiles, and then writes the white sense values and refreshes and persists the counts.
 * The listener pair serves one pending request and is cleared by its result, its error, a scan
 * error or any connection change.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.SystemClock;
import android.util.Log;

import com.google.gson.JsonObject;
import com.welnemex.RealmManager;
import com.welnemex.Variable;
import com.welnemex.bluetooth.spectro.SpectralColorScanIMPL;
import com.welnemex.bluetooth.spectro.VTensorFlow;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.controllers.callbacks.CalibrationSenseValueEvent;
import com.welnemex.therma.events.BluetoothErrorCodeEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.SpectralScanEvent;
import com.welnemex.therma.events.bluetooth.SpectroScanCountEvent;
import com.welnemex.util.Matrix;
import com.welnemex.util.ThreadMarshaller;

import io.realm.Realm;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import java.util.function.Function;

import java8.util.concurrent.CompletableFuture;
import java8.util.function.BiFunction;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SpectroColorInstrument extends AbstractColorInstrument
{
    private static final boolean VERBOSE  = true;

    /**
     * Distinct bits passed through computeSpectrum to VTensorFlow.runInference, so they can be
     * OR-combined as the green and blue tile scans do.
     */
    public static int FLAG_LED_CORRECTION                    = 0x04;
    public static int FLAG_EXIT_TENSOR_FLOW_AFTER_CORRECTION = 0x08;
    public static int FLAG_EXIT_TENSOR_FLOW_BEFORE_CORRECTION= 0x10;

    /**
     * Null until init reads the counts characteristic and stays null when init returns early;
     * while it is null, isCalibrated is false, calibration fails and scans carry a count of -1.
     */
    private ScanCount scanCounts;

    /**
     * Listeners of the one pending scan request, set by requestColorScan and cleared once that
     * request ends.
     */
    protected OnColorCaptureListener mOnColorCaptureEventListener;
    protected OnErrorListener mOnColorCaptureErrorListener;

    private static void log(String msg) {
        if (VERBOSE) {
            Log.d("Variable-SDK", msg);
        }
    }

    SpectroColorInstrument(BluetoothDevice bluetoothDevice, BluetoothLeService service)
    {
        super(bluetoothDevice, service);
    }

    @Override
    void init(final String sn, final DeviceConnectionListener connectionListener, final OnErrorListener errorListener) {
        ColorScanUtility.downloadSpectroInfoAsync(
                Variable.instance().getConfiguration().getApplicationContext(),
                sn,
                progress -> ThreadMarshaller.dispatch(() -> connectionListener.onStateChange(DeviceConnectionListener.States.FETCHING_CALIBRATION, DeviceConnectionListener.States.FETCHING_CALIBRATION, progress))
        ).handle((info, throwable) -> {
            if (throwable != null) {
                // A download failure is unwrapped two levels and rethrown, so the next stage sees
                // it wrapped again.
                throw new RuntimeException(throwable.getCause().getCause());
            }
            log("-> fetching info.json from file");
            JsonObject infoObj = SpectroInfo.parseSpectroInfo(info);
            // Info without a white_spectrum entry ends init here without reading counts, so
            // scanCounts stays null.
            if (SpectroInfo.parseVerification(infoObj, "white_spectrum") == null) {
                Log.w("Variable-SDK", "legacy spectro. remote content");
                return info;
            }
            log("--> checking for SPECTRO_SCAN_COUNTS characteristic uuid");
            final BlueGeckoController controller = mService.requireBle(getPeripheral());
            // A device without the scan counts characteristic also returns early and leaves
            // scanCounts null.
            if (!controller.has("baf9126c-68d0-413a-884f-d1da34bee3fc")) {
                Log.w("Variable-SDK", "legacy spectro. firmware");
                return info;
            }
            log("---> fetching SPECTRO_SCAN_COUNTS");
            byte[] bytes;
            final long msStart = System.currentTimeMillis();
            // Retries once a second until the device answers; once the link is gone, init fails
            // with 9900.
            do {
                bytes = controller.get("baf9126c-68d0-413a-884f-d1da34bee3fc", 5000);
                if (bytes != null) {
                    SpectroScanCountEvent event = new SpectroScanCountEvent(this.getPeripheral(), bytes);
                    final long msEnd = System.currentTimeMillis();
                    log("result: " + (msEnd - msStart) + " data: " + bytes);
                    scanCounts = new ScanCount(event.getLifetimeScanCount(), event.getLastCalibratedScanCount());
                    // storeSpectroScanCounts saves the counts into info and returns whether the
                    // calibration sense values must also be fetched; when it returns true, they
                    // are read from the device and stored with the info.
                    final boolean sensePartialUpdates = SpectroInfo.storeSpectroScanCounts(info, event, bytes);
                    log("----> requires CalibrationSenseValuesFetch: " + sensePartialUpdates);
                    if (sensePartialUpdates) {
                        log("-----> fetching calibration sense values from device");
                        byte[] senseData = controller.get("5357adb6-c11c-4c19-8bc0-a7c146003e5a", 8000);
                        CalibrationSenseValueEvent senseEvent = new CalibrationSenseValueEvent(this.getPeripheral(), senseData);
                        log("------> storing calibration sense values");
                        SpectroInfo.storeSpectroCalibrationSense(info, infoObj, senseEvent.getSenseValues());
                    }
                    break;
                }
                if (!controller.isConnected()) throw new RuntimeException(new VariableException(VariableException.DEVICE_NOT_CONNECTED, "device not connected"));
                SystemClock.sleep(1000);
            } while (true);
            log("-------> COMPLETE");
            return info;
        }).handle((info, throwable) -> {
            ThreadMarshaller.dispatch(() -> {
                if (throwable != null) {
                    Log.e("Variable-SDK", "error in initialization of device", throwable);
                    // A failure thrown inside init, such as the not-connected error, arrives here
                    // wrapped twice, so the second getCause recovers its VariableException;
                    // anything else becomes code -1.
                    final Throwable cause = throwable.getCause().getCause();
                    errorListener.onError(cause instanceof VariableException ? (VariableException) cause : new VariableException(-1, String.valueOf(throwable.getCause()), throwable));
                    return;
                }
                log("--------> FINISHED CONNECTION SUCCESS");
                // On success the state moves from FETCHING_CALIBRATION to DEVICE_READY before
                // onDeviceReady is called, both on the dispatch thread.
                connectionListener.onStateChange(DeviceConnectionListener.States.FETCHING_CALIBRATION, DeviceConnectionListener.States.DEVICE_READY, null);
                connectionListener.onDeviceReady(this);
            });
            return null;
        });
    }

    @Override
    public void requestCalibration(OnColorCaptureListener listener, OnErrorListener errorListener)
    {
        // A calibration request is an ordinary scan; the caller gathers such scans and passes them
        // to setCalibrationScans.
        requestColorScan(listener, errorListener);
    }

    @Override
    public boolean isCalibrated() {
        if (this.scanCounts == null) {
            return false;
        }
        // For example, lifetime 5200 and last calibration 4300 give 900, which is calibrated; a
        // last calibration of 4199 gives 1001, which is not.
        return (this.scanCounts.getLifetimeScanCount() - this.scanCounts.getLastCalibrationScanCount()) <= 1000;
    }

    @Override
    public ScanCount getScanCounts() {
        return this.scanCounts;
    }

    @Override
    public void requestColorScan(ColorInstrument.MeasurementModes mode, OnColorCaptureListener listener, OnErrorListener errorListener)
    {
        // Mode-specific scans are not supported: no scan starts, the listeners are not stored, and
        // only INCOMPATIBLE_MODE is reported.
        if (errorListener != null) {
            ThreadMarshaller.dispatch(() -> errorListener.onError(VariableException.INCOMPATIBLE_MODE));
        }
    }

    @Override
    public void requestColorScan(OnColorCaptureListener listener, OnErrorListener errorListener)
    {
        // A new request overwrites any pending listeners, so an earlier request still waiting gets
        // no callback.
        mOnColorCaptureEventListener = listener;
        mOnColorCaptureErrorListener = errorListener;
        // Writing this characteristic starts the scan; the result arrives later as a
        // SpectralScanEvent handled in the background.
        mService.writeCharacteristic(getPeripheral(), "80db9d9a-6db9-43fa-ac23-c38062ef3c9e", " ");
    }

    @Override
    public <T extends ColorScan> void setCalibrationScans(final Collection<T> scans, final OnCalibrationResultListener listener, final OnErrorListener<VariableException> errorCallback)
    {
        // Too few scans throw at once on the caller's thread; extra scans are allowed, but
        // validateAndCalibrate reads only as many as it needs.
        if (scans.size() < getCalibrationScanCount()) {
            throw new RuntimeException(String.format("Invalid Calibration Scan Size. Must be %d, but got %d", getCalibrationScanCount(), scans.size()));
        }
        // Validation blocks on Realm, inference and BLE, so it runs asynchronously, with the
        // checked VariableException wrapped so that it can leave the supplier.
        CompletableFuture.supplyAsync(() -> {
            try {
                return validateAndCalibrate(scans);
            } catch (VariableException e) {
                throw new RuntimeException(e);
            }
        }).handle(new BiFunction<Boolean, Throwable, Void>() {
            @Override
            public Void apply(Boolean result, Throwable throwable) {
                ThreadMarshaller.dispatch(() -> {
                    if (throwable != null) {
                        // The thrown VariableException sits two causes deep: wrapped in
                        // RuntimeException and then by the future. Any other failure is -1.
                        final Throwable cause = throwable.getCause().getCause();
                        errorCallback.onError(cause instanceof VariableException ? (VariableException) cause : new VariableException(-1, String.valueOf(throwable.getCause()), throwable));
                        return;
                    }
                    // result is always true here, because validateAndCalibrate reports every
                    // failure by throwing.
                    listener.onCalibrationResult(SpectroColorInstrument.this, result);
                });
                return null;
            }
        });
    }

    /**
     * The collection's iteration order decides which scan is the white, green and blue tile, so
     * callers must supply them in that order.
     */
    private <T extends ColorScan> boolean validateAndCalibrate(final Collection<T> unsortedScans) throws VariableException
    {
        Realm realm = null;
        try {
            realm = Realm.getInstance(RealmManager.newDeviceConfiguration());

            final ChromaModuleInfo moduleInfo = realm.where(ChromaModuleInfo.class).equalTo("serialNumber", getSerial()).findFirst();
            final JsonObject infoObject = SpectroInfo.parseSpectroInfo(moduleInfo);

            final Illuminants illuminant   = Illuminants.D65;
            final Observer observer        = Observer.TEN_DEGREE;

            final Iterator<T> iterator     = unsortedScans.iterator();
            final float[] whiteSenseValues = Matrix.copyF(iterator.next().getRawColor());

            // With no correction function, computeSpectrum falls back to the correction factors
            // stored in the device info.
            final ColorScan white = createColorScan(whiteSenseValues, null, FLAG_EXIT_TENSOR_FLOW_BEFORE_CORRECTION);
            final LabColor whiteLab = white.getAdjustedLabColor(illuminant, observer);
            final SpectralCurve whiteSpectralCurve = SpectroInfo.parseVerification(infoObject, "white_spectrum");
            final LabColor whiteResultLab  = whiteSpectralCurve.toLab(illuminant, observer);
            final double   whiteTolerance  = SpectroInfo.getTolerance(infoObject, "white_tile_tolerance", 6.0);

            // The DeltaE2000 difference under D65 and the 10 degree observer must not exceed the
            // tolerance, which defaults to 6.0 when the info has no white_tile_tolerance.
            final double deltae = whiteResultLab.compare(ColorDelta.Types.DeltaE2000, whiteLab);

            if (deltae > whiteTolerance) {
                 throw new VariableException(VariableException.CALIBRATION_FAILURE, "failed white tile tolerance");
            }

            // The same white values are run again with the after-correction flag, and each factor
            // is reference over computed; for example, a reference of 0.90 over a computed 0.75
            // gives 1.2.
            final double[] rawSpectrum = this.computeSpectrum(whiteSenseValues, null, FLAG_EXIT_TENSOR_FLOW_AFTER_CORRECTION);
            final double[] whiteSpectrum = whiteSpectralCurve.getRawData();
            final float[] correctionFactors = new float[whiteSpectrum.length];

            // The loop runs over the reference length, so the computed spectrum must be at least
            // that long.
            for (int i = 0; i < whiteSpectrum.length; i++) {
                correctionFactors[i] = (float) (whiteSpectrum[i] / rawSpectrum[i]);
            }

            if (iterator.hasNext()) { // green verification tile, corrected with the white tile factors
                // The new factors are multiplied into this tile's raw values before inference, and
                // the LED correction bit is set as well.
                final ColorScan green = createColorScan(Matrix.copyF(iterator.next().getRawColor()), getCorrectionFactorFunc(correctionFactors), FLAG_EXIT_TENSOR_FLOW_AFTER_CORRECTION | FLAG_LED_CORRECTION);
                final LabColor greenLab = green.getAdjustedLabColor(illuminant, observer);
                final SpectralCurve greenSpectralCurve = SpectroInfo.parseVerification(infoObject, "green_spectrum");
                final LabColor greenResultLab = greenSpectralCurve.toLab(illuminant, observer);
                // Green and blue use a default tolerance of 1.0 when the info has no value.
                final double greenTolerance = SpectroInfo.getTolerance(infoObject, "green_tile_tolerance", 1.0);

                final double deltaeGreen = greenResultLab.compare(ColorDelta.Types.DeltaE2000, greenLab);
                if (deltaeGreen > greenTolerance) {
                    throw VariableException.GREEN_VERIFICATION_ERROR;
                }
            }

            if (iterator.hasNext()) {
                final ColorScan blue = createColorScan(Matrix.copyF(iterator.next().getRawColor()), getCorrectionFactorFunc(correctionFactors), FLAG_EXIT_TENSOR_FLOW_AFTER_CORRECTION | FLAG_LED_CORRECTION);
                final LabColor blueLab = blue.getAdjustedLabColor(illuminant, observer);
                final SpectralCurve blueSpectralCurve = SpectroInfo.parseVerification(infoObject, "blue_spectrum");
                final LabColor blueResultLab = blueSpectralCurve.toLab(illuminant, observer);
                
                final double blueTolerance = SpectroInfo.getTolerance(infoObject, "blue_tile_tolerance", 1.0);
                final double deltaeBlue = blueResultLab.compare(ColorDelta.Types.DeltaE2000, blueLab); 
                if (deltaeBlue > blueTolerance) {
                    throw VariableException.BLUE_VERIFICATION_ERROR;
                }
            }

            // The controller is obtained before the counts check, so a missing BLE controller
            // fails first.
            final BlueGeckoController gecko = mService.requireBle(getPeripheral());
            // Without scan counts from init (legacy firmware) the calibration cannot be stored
            // with them, so nothing is written.
            if (scanCounts == null) {
                throw new VariableException(VariableException.CALIBRATION_FAILURE, "no scan counts to store the calibration with");
            }

            // write calibration characteristic
            this.writeCalibrationSenseValues(whiteSenseValues);

            // read scan counts characteristic
            final byte[] scanCountData = gecko.get("baf9126c-68d0-413a-884f-d1da34bee3fc");
            // Counts read back after the sense values are written replace the in-memory counts, so
            // isCalibrated sees the new last-calibration count.
            final SpectroScanCountEvent event = new SpectroScanCountEvent(this.getPeripheral(), scanCountData);
            scanCounts.setScanCounts(event.getLifetimeScanCount(), event.getLastCalibratedScanCount());

            // persist local calibration and counts
            SpectroInfo.storeSpectroScanCounts(moduleInfo, event, scanCountData);
            // The white sense values are persisted locally as the calibration, matching what was
            // just written to the device.
            SpectroInfo.storeSpectroCalibrationSense(moduleInfo, infoObject, whiteSenseValues);

        } finally {
            // The Realm is closed whether calibration succeeds or throws.
            if (realm != null) {
                realm.close();
            }
        }
        return true;
    }


    private void writeCalibrationSenseValues(final float[] senseValues) {
        final int convertedBytes = 2;
        final byte[] bytes = new byte[senseValues.length * convertedBytes];
        final ByteBuffer buff = ByteBuffer.wrap(bytes);

        for (float senseValue : senseValues) {
            // Maps 0.2 to 0 and 1.2 to 65535; for example, 0.7 gives round(0.5 * 65535) = 32768.
            // The char cast keeps the low 16 bits, so values outside that range wrap.
            int value = (int) Math.round((senseValue - 0.2) * 65535); // convert to u16
            // ByteBuffer defaults to big-endian, so each value occupies two bytes, high byte
            // first.
            buff.putChar((char) value);
        }

        mService.writeCharacteristic(getPeripheral(), "5357adb6-c11c-4c19-8bc0-a7c146003e5a", buff.array());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final BluetoothErrorCodeEvent event) {
        // Only scan errors end the pending request; other error codes are ignored here.
        if (!event.isScanError()) {
            return;
        }
        if (this.mOnColorCaptureErrorListener != null) {
            this.mOnColorCaptureErrorListener.onError(new VariableException(VariableException.BLUETOOTH_SCAN_FAILED, "failed to scan"));
        }
        mOnColorCaptureErrorListener = null;
        mOnColorCaptureEventListener = null;
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final ConnectionStateChangedEvent event)
    {
        // Every connection state change, not only a disconnect, fails the pending request with
        // DEVICE_NOT_CONNECTED.
        super.onEvent(event);

        if (mOnColorCaptureErrorListener != null) {
            mOnColorCaptureErrorListener.onError(new VariableException(VariableException.DEVICE_NOT_CONNECTED, "device not connected"));
        }
        mOnColorCaptureErrorListener = null;
        mOnColorCaptureEventListener = null;
    }

    /**
     * The returned function scales raw in place, index by index, and is a no-op for null factors;
     * the factors must be at least as long as raw.
     */
    public static Function<float[], Void> getCorrectionFactorFunc(final float[] correctionFactors) {
        return raw -> {
            if (correctionFactors == null) {
                return null;
            }
            for (int i = 0; i < raw.length; i++) {
                raw[i] = raw[i] * correctionFactors[i];
            }
            return null;
        };
    }

    /**
     * Builds a spectral color scan from raw sense values using the stored spectro info of this device.
     */
    protected ColorScan createColorScan(final float[] senseValues, Function<float[], Void> correction, long flags) throws VariableException
    {
        try (final Realm realm = Realm.getInstance(RealmManager.newDeviceConfiguration())) {
            // Missing stored info for this serial throws NullPointerException rather than
            // VariableException.
            final ChromaModuleInfo spectroInfo = Objects.requireNonNull(realm.where(ChromaModuleInfo.class).equalTo("serialNumber", getSerial()).findFirst());
            final JsonObject infoObject = SpectroInfo.parseSpectroInfo(spectroInfo);

            return new SpectralColorScanIMPL(
                    spectroInfo.realmGet$serialNumber(),
                    spectroInfo.realmGet$model(),
                    spectroInfo.realmGet$batch(),
                    -1.0F,
                    senseValues,
                    SpectroInfo.parseCalibrationSenseValues(spectroInfo),
                    SpectroInfo.parseVerificationF(infoObject, "white_spectrum"),
                    this.computeSpectrum(senseValues, correction, flags)
            , 400, 710, 10
            , this.scanCounts != null ? this.scanCounts.getLifetimeScanCount() : -1);
        }
    }

    protected double[] computeSpectrum(final float[] senseValues, Function<float[], Void> correction, long flags) throws VariableException
    {
        try (final Realm realm = Realm.getInstance(RealmManager.newDeviceConfiguration())) {
            final ChromaModuleInfo spectroInfo = Objects.requireNonNull(realm.where(ChromaModuleInfo.class).equalTo("serialNumber", getSerial()).findFirst());
            final JsonObject infoObject = SpectroInfo.parseSpectroInfo(spectroInfo);
            // Null means the stored correction factors, so skipping correction takes
            // getCorrectionFactorFunc(null) instead.
            if (correction == null) {
                correction = getCorrectionFactorFunc(SpectroInfo.parseCorrectionFactor(infoObject, spectroInfo));
            }
            final float[] values = VTensorFlow.runInference(Variable.instance().getConfiguration().getApplicationContext(), spectroInfo.realmGet$serialNumber(), SpectroInfo.toTensorFlowModels(infoObject, SpectroInfo.USE_LEGACY_ANN_ORDER), senseValues, correction, flags);
            final double[] dvalues = new double[values.length];
            for (int i = 0; i < values.length; i++) {
                dvalues[i] = values[i];
            }
            return dvalues;
        }
    }

    /**
     * Delivers the scan on the dispatch thread and clears the listeners, so each request gets one
     * result; a scan with no pending request is dropped.
     */
    protected void dispatch(final ColorScan colorScan) {
        // The listener fields are read and cleared on the dispatch thread, as in the other paths
        // that end a request.
        ThreadMarshaller.dispatch(() -> {
                                      if (mOnColorCaptureEventListener != null) {
                                          mOnColorCaptureEventListener.onSpectrumCapture(this, colorScan);
                                      }

                                      mOnColorCaptureErrorListener = null;
                                      mOnColorCaptureEventListener = null;
                                  }
        );
    }

    /**
     * Handles a spectral scan result sent by the device.
     *
     * ColorScan generation is performed in the background.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(final SpectralScanEvent event)
    {
        if (scanCounts != null) {
            // The increment comes before createColorScan, which reads the lifetime count, so the
            // scan carries the updated total.
            scanCounts.incrementLifetimeScanCount();
       }

        // ColorScan creation runs the model inference, so it stays off the UI thread
        try {
            dispatch(
                    createColorScan(event.getSenseValues(), null, FLAG_LED_CORRECTION)
            );
        } catch (VariableException exception ) {
            // A failed scan build ends the pending request on the dispatch thread, like a
            // delivered result.
            ThreadMarshaller.dispatch(() -> {
                if (mOnColorCaptureErrorListener != null) {
                    mOnColorCaptureErrorListener.onError(exception);
                }
                mOnColorCaptureErrorListener = null;
                mOnColorCaptureEventListener = null;
            });
        }

    }

    protected int getCalibrationScanCount()
    {
        // One scan each for the white, green and blue tiles; setCalibrationScans rejects fewer
        // than this.
        return 3;
    }
}
