/*
 * Drives a Bluetooth spectrophotometer. On connect it downloads the device's spectral reference
 * data, reads scan counters over BLE and, when needed, calibration sense values, then reports
 * readiness. A scan request writes the measurement mode to a characteristic and keeps the mode and
 * one-shot listeners. The resulting SpectralScanEvent consumes that mode, turns the raw sense
 * values into a spectrum through a per-device TensorFlow model read from Realm, and delivers the
 * scan on the marshalled thread. Calibration takes white, green and blue tile scans in that order,
 * checks each against reference spectra by Delta E 2000, derives a per-band LED correction from
 * the white tile, and writes the white sense values and fresh counts back.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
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

public class SpectroPrintColorInstrument extends AbstractColorInstrument
{
    /**
     * The flags are distinct bits so they can be OR-ed, as the green and blue checks do, and they
     * are passed unchanged to VTensorFlow.runInference.
     */
    public static int FLAG_LED_CORRECTION                      = 0x00004;
    public static int FLAG_EXIT_TENSOR_FLOW_AFTER_CORRECTION   = 0x00008;
    public static int FLAG_EXIT_TENSOR_FLOW_BEFORE_CORRECTION  = 0x00010;

    /**
     * Null until init reads the scan-count characteristic. It stays null on legacy remote content
     * or legacy firmware, which makes isCalibrated return false and makes validateAndCalibrate
     * refuse to store a calibration.
     */
    private ScanCount scanCounts;
    /**
     * Set by requestColorScan and taken-and-cleared by the SpectralScanEvent handler, so one
     * request matches one scan.
     */
    private MeasurementModes mCaptureMode;
    /**
     * Both listeners belong to the pending capture. Delivery, a scan error or a connection change
     * clears them.
     */
    protected OnColorCaptureListener mOnColorCaptureEventListener;
    protected OnErrorListener mOnColorCaptureErrorListener;

    /**
     * Constant true, so every log call reaches Log.d.
     */
    private static final boolean VERBOSE = true;
    private static void log(String message)
    {
        if (VERBOSE)
        {
            Log.d("Variable-SDK", message);
        }
    }

    SpectroPrintColorInstrument(BluetoothDevice bluetoothDevice, BluetoothLeService blService)
    {
        super(bluetoothDevice, blService);
    }

    /**
     * Minimum number of scans setCalibrationScans accepts. validateAndCalibrate reads at most
     * three of them: white, green, blue.
     */
    protected int getCalibrationScanCount() { return 3; }

    @Override
    void init(final String macAddress, final DeviceConnectionListener lateInitCallback, OnErrorListener errorCallback)
    {
        // A null Variable singleton or application context throws here, before any download
        // starts.
        final Context context = Objects.requireNonNull(Variable.instance()).getConfiguration().getApplicationContext();
        Objects.requireNonNull(context);
        // Progress is marshalled and reported with FETCHING_CALIBRATION as both the old and the
        // new state, so the listener sees progress without a state change.
        ColorScanUtility
                .downloadSpectroInfoAsync(context, macAddress, progress -> ThreadMarshaller.dispatch(() -> lateInitCallback.onStateChange(DeviceConnectionListener.States.FETCHING_CALIBRATION, DeviceConnectionListener.States.FETCHING_CALIBRATION, progress)))
                .handle((spectroInfo, error) ->
                {
                    // A download failure is rethrown so the second handle stage receives it as a
                    // failure and reports it.
                    if (error != null) {
                        throw new RuntimeException(error.getCause().getCause());
                    }

                    log("-> fetching info.json from file");

                    // The parsed root serves the legacy check here and the sense-value store
                    // further down.
                    final JsonObject root = SpectroInfo.parseSpectroInfo(spectroInfo);
                    // A missing white spectrum marks legacy remote content.
                    if (SpectroInfo.parseVerification(root, "white_spectrum") == null) {
                        Log.w("Variable-SDK", "legacy spectro. remote content");
                        return spectroInfo;
                    }

                    log("--> checking for SPECTRO_SCAN_COUNTS characteristic uuid");

                    final String spectroScanCountUUID = "baf9126c-68d0-413a-884f-d1da34bee3fc";
                    // The same characteristic is read again in validateAndCalibrate after a
                    // calibration is written.
                    final BlueGeckoController controller = mService.requireBle(getPeripheral());
                    if (!controller.has(spectroScanCountUUID)) {
                        Log.w("Variable-SDK", "legacy spectro. firmware");
                        return spectroInfo;
                    }

                    log("---> fetching SPECTRO_SCAN_COUNTS");

                    // start only feeds the elapsed time in the log line below.
                    final long start = System.currentTimeMillis();
                    final int timeoutMs = 5000;
                    byte[] scanCountData;
                    // Each read may wait up to 5000 ms. A null result sleeps one second and
                    // retries until the device returns data; once the link is gone, init fails
                    // with 9900. This blocks the future's thread, not the main thread.
                    while ((scanCountData = controller.get(spectroScanCountUUID, timeoutMs)) == null) {
                        if (!controller.isConnected()) throw new RuntimeException(new VariableException(VariableException.DEVICE_NOT_CONNECTED, "device not connected"));
                        SystemClock.sleep(1000L);
                    }
                    final SpectroScanCountEvent event = new SpectroScanCountEvent(getPeripheral(), scanCountData);
                    log("result: " + (System.currentTimeMillis() - start) + " data: " + scanCountData);

                    // Counts kept in memory drive isCalibrated and stamp each created scan with
                    // the lifetime count.
                    scanCounts = new ScanCount(event.getLifetimeScanCount(), event.getLastCalibratedScanCount());

                    // The store call also returns whether sense values must be fetched. Only then
                    // is a second read made, with an 8000 ms timeout and no retry loop.
                    final boolean requiresCalibrationSenseValuesFetch = SpectroInfo.storeSpectroScanCounts(spectroInfo, event, scanCountData);
                    log("----> requires CalibrationSenseValuesFetch: " + requiresCalibrationSenseValuesFetch);

                    if (requiresCalibrationSenseValuesFetch) {
                        final String calibrationSenseValuesUUID = "5357adb6-c11c-4c19-8bc0-a7c146003e5a";
                        log("-----> fetching calibration sense values from device");
                        final byte[] senseData = controller.get(calibrationSenseValuesUUID, 8000);
                        final CalibrationSenseValueEvent senseEvent = new CalibrationSenseValueEvent(getPeripheral(), senseData);

                        log("------> storing calibration sense values");
                        SpectroInfo.storeSpectroCalibrationSense(spectroInfo, root, senseEvent.getSenseValues());
                    }
                    log("-------> COMPLETE");

                    return spectroInfo;
                })
                .handle((spectroInfo, error) -> {
                    ThreadMarshaller.dispatch(() -> {
                        if (error != null) {
                            // This expects the failure's second-level cause to be a
                            // VariableException. Any other failure is reported as -1.
                            final Throwable cause = error.getCause().getCause();
                            errorCallback.onError(cause instanceof VariableException ? (VariableException) cause : new VariableException(-1, String.valueOf(error.getCause()), error));
                        }
                        else {
                            log("--------> FINISHED CONNECTION SUCCESS");
                            // On success the listener first sees FETCHING_CALIBRATION to
                            // DEVICE_READY, then onDeviceReady with this instrument.
                            lateInitCallback.onStateChange(DeviceConnectionListener.States.FETCHING_CALIBRATION, DeviceConnectionListener.States.DEVICE_READY, null);
                            lateInitCallback.onDeviceReady(this);
                        }
                    });

                    return null;
                });
    }

    @Override
    public void requestCalibration(OnColorCaptureListener onColorCaptureListener, OnErrorListener onErrorListener) {
        // A calibration capture is an ordinary m2 scan, and its result goes to the capture
        // listener like any other scan.
        requestColorScan(onColorCaptureListener, onErrorListener);
    }

    @Override
    public boolean isCalibrated() {
        // Without counts, as on a legacy device or before init completes, the instrument counts as
        // uncalibrated.
        if (scanCounts == null) {
            return false;
        }
        // Calibrated while at most 1000 scans have passed since the last calibration. Lifetime
        // 5400 and last 4500 give 900, so true; lifetime 5501 gives 1001, so false. Each
        // SpectralScanEvent raises the lifetime count by one.
        return (scanCounts.getLifetimeScanCount() - scanCounts.getLastCalibrationScanCount()) <= 1_000;
    }

    @Override
    public ScanCount getScanCounts()
    {
        return scanCounts;
    }

    @Override
    public void requestColorScan(OnColorCaptureListener colorCaptureCallback, OnErrorListener onErrorListener) {
        requestColorScan(MeasurementModes.m2, colorCaptureCallback, onErrorListener);
    }

    @Override
    public void requestColorScan(MeasurementModes scanOption, final OnColorCaptureListener colorCaptureCallback, OnErrorListener onErrorListener)
    {
        // A new request replaces any listeners and mode still pending from an earlier one, without
        // notifying the replaced listeners.
        mOnColorCaptureEventListener = colorCaptureCallback;
        mOnColorCaptureErrorListener = onErrorListener;

        mCaptureMode = scanOption;
        // The mode goes to the device as one byte holding its enum ordinal, so reordering
        // MeasurementModes changes what is sent.
        mService.writeCharacteristic(getPeripheral(), "80db9d9a-6db9-43fa-ac23-c38062ef3c9e", new byte[] { (byte)scanOption.ordinal() });
    }

    @Override
    public <T extends ColorScan> void setCalibrationScans(final Collection<T> scans, final OnCalibrationResultListener callback, final OnErrorListener<VariableException> errorCallback)
    {
        // Too few scans fail on the caller's thread, before any background work. Extra scans are
        // accepted but never read.
        if (scans.size() < getCalibrationScanCount()) {
            throw new RuntimeException(String.format("Invalid Calibration Scan Size. Must be %d, but got %d", getCalibrationScanCount(), scans.size()));
        }

        // Validation reads Realm and blocks on BLE, so it runs on the future's executor. The
        // checked exception is wrapped so it can leave the lambda.
        CompletableFuture.supplyAsync(() -> {
            try {
                return validateAndCalibrate(scans);
            }
            catch (VariableException e) {
                throw new RuntimeException(e);
            }
        }).handle(new BiFunction<Boolean, Throwable, Void>() {
            @Override
            public Void apply(Boolean result, Throwable error) {
                ThreadMarshaller.dispatch(() -> {
                    if (error != null) {
                        // validateAndCalibrate wraps its VariableException once in a
                        // RuntimeException, which the future wraps again, hence the two getCause
                        // calls. Any other failure is reported as -1.
                        final Throwable cause = error.getCause().getCause();
                        errorCallback.onError(cause instanceof VariableException ? (VariableException) cause : new VariableException(-1, String.valueOf(error.getCause()), error));
                    }
                    else {
                        // result is false only when no BLE controller was found; every other
                        // failure arrives through errorCallback.
                        callback.onCalibrationResult(SpectroPrintColorInstrument.this, result);
                    }
                });

                return null;
            }
        });
    }

    private <T extends ColorScan> boolean validateAndCalibrate(final Collection<T> scans) throws VariableException
    {
        // The Realm instance is closed when the block ends, including when a tile check throws.
        try(final Realm realm = Realm.getInstance(RealmManager.newDeviceConfiguration()))
        {
            final ChromaModuleInfo chromaModuleInfo = realm.where(ChromaModuleInfo.class).equalTo("serialNumber", getSerial()).findFirst();
            final JsonObject spectroInfo = SpectroInfo.parseSpectroInfo(chromaModuleInfo);

            final Illuminants illuminant = Illuminants.D65;
            final Observer observer = Observer.TEN_DEGREE;
            final Iterator<T> iterator = scans.iterator();

            // Scan order matters: the first scan is treated as the white tile, the second as
            // green, the third as blue.
            final ColorScan whiteScan = iterator.next();
            final float[] whiteSense = Matrix.copyF(whiteScan.getRawColor());
            // With a null callback, computeSpectrum falls back to the correction factor already
            // stored for the device, so the white check measures against the existing calibration.
            final ColorScan whiteColorScan = createColorScan(whiteSense, Objects.requireNonNull(whiteScan.getMeasurementMode()), null, FLAG_EXIT_TENSOR_FLOW_BEFORE_CORRECTION);
            final LabColor measuredWhiteTileColorLab = whiteColorScan.getAdjustedLabColor(illuminant, observer);

            // validate white tile
            final SpectralCurve whiteSpectrum = SpectroInfo.parseVerification(spectroInfo, "white_spectrum");
            final LabColor whiteTileLab = whiteSpectrum.toLab(illuminant, observer);
            // The white tile gets 6.0 with its key, looser than the 1.0 given for green and blue.
            // A Delta E 2000 equal to the tolerance still passes.
            final double whiteTileTolerance = SpectroInfo.getTolerance(spectroInfo, "white_tile_tolerance", 6.0);
            if (whiteTileLab.compare(ColorDelta.Types.DeltaE2000, measuredWhiteTileColorLab) > whiteTileTolerance) {
                throw new VariableException(VariableException.CALIBRATION_FAILURE, "failed white tile tolerance");
            }

            // create LED adjustment
            final double[] rawWhiteSpectrum = computeSpectrum(whiteSense, Objects.requireNonNull(whiteScan.getMeasurementMode()), null, FLAG_EXIT_TENSOR_FLOW_AFTER_CORRECTION);

            final double[] actualRaw = whiteSpectrum.getRawData();
            // Each band's factor is reference over computed: reference 0.9 and computed 0.8 give
            // 1.125. The loop runs over the reference length, so the computed spectrum must be at
            // least that long.
            final float[] ledCorrection = new float[actualRaw.length];
            for (int i = 0; i < actualRaw.length; i++) {
                ledCorrection[i] = (float)(actualRaw[i] / rawWhiteSpectrum[i]);
            }

            // Green and blue are checked only if more scans remain. setCalibrationScans first
            // demands getCalibrationScanCount scans.
            if (iterator.hasNext()) {
                final ColorScan greenScan = iterator.next();
                final float[] greenSense = Matrix.copyF(greenScan.getRawColor());
                // Green and blue use the new ledCorrection, so they verify the correction about to
                // be stored rather than the stored one.
                final ColorScan greenColorScan = createColorScan(greenSense, Objects.requireNonNull(greenScan.getMeasurementMode()), SpectroColorInstrument.getCorrectionFactorFunc(ledCorrection), FLAG_EXIT_TENSOR_FLOW_AFTER_CORRECTION | FLAG_LED_CORRECTION);
                final LabColor greenMeasuredLab = greenColorScan.getAdjustedLabColor(illuminant, observer);

                final SpectralCurve greenSpectrum = SpectroInfo.parseVerification(spectroInfo, "green_spectrum");
                final LabColor greenLab = greenSpectrum.toLab(illuminant, observer);
                final double greenTileTolerance = SpectroInfo.getTolerance(spectroInfo, "green_tile_tolerance", 1.0);
                if (greenLab.compare(ColorDelta.Types.DeltaE2000, greenMeasuredLab) > greenTileTolerance) {
                    // Green and blue failures throw predefined VariableException instances rather
                    // than new ones.
                    throw VariableException.GREEN_VERIFICATION_ERROR;
                }
            }

            if (iterator.hasNext()) {
                final ColorScan blueScan = iterator.next();
                final float[] blueSense = Matrix.copyF(blueScan.getRawColor());
                final ColorScan blueColorScan = createColorScan(blueSense, Objects.requireNonNull(blueScan.getMeasurementMode()), getCorrectionFactorFunc(ledCorrection), FLAG_EXIT_TENSOR_FLOW_AFTER_CORRECTION | FLAG_LED_CORRECTION);
                final LabColor blueMeasuredLab = blueColorScan.getAdjustedLabColor(illuminant, observer);

                final SpectralCurve blueSpectrum = SpectroInfo.parseVerification(spectroInfo, "blue_spectrum");
                final LabColor blueLab = blueSpectrum.toLab(illuminant, observer);
                final double blueTolerance = SpectroInfo.getTolerance(spectroInfo, "blue_tile_tolerance", 1.0);

                if (blueLab.compare(ColorDelta.Types.DeltaE2000, blueMeasuredLab) > blueTolerance) {
                    throw VariableException.BLUE_VERIFICATION_ERROR;
                }
            }

            final BlueGeckoController controller = mService.getBleDevice(getPeripheral());
            // A missing controller ends with false after all tile checks passed, and nothing is
            // written to the device or stored.
            if (controller == null) {
                Log.wtf("Variable-SDK", "controller is null");
                return false;
            }

            // Without scan counts from init (legacy firmware) the calibration cannot be stored
            // with them, so nothing is written.
            if (scanCounts == null) {
                throw new VariableException(VariableException.CALIBRATION_FAILURE, "no scan counts to store the calibration with");
            }

            // The write happens only after every tile check passes. The counts are read after it,
            // so the values stored are those the device reports after the write.
            writeCalibrationSenseValues(whiteSense);

            final String spectroScanCountUUID = "baf9126c-68d0-413a-884f-d1da34bee3fc";
            // Unlike init, this read passes no timeout and does not retry.
            final byte[] scanCountData = controller.get(spectroScanCountUUID);

            final SpectroScanCountEvent event = new SpectroScanCountEvent(getPeripheral(), scanCountData);
            // Memory is updated before persisting, so isCalibrated reflects the new counts at
            // once.
            scanCounts.setScanCounts(event.getLifetimeScanCount(), event.getLastCalibratedScanCount());
            SpectroInfo.storeSpectroScanCounts(chromaModuleInfo, event, scanCountData);
            // The white sense values are stored locally as the calibration sense, matching what
            // was written to the device.
            SpectroInfo.storeSpectroCalibrationSense(chromaModuleInfo, spectroInfo, whiteSense);
        }

        return true;
    }

    private void writeCalibrationSenseValues(float[] sense)
    {
        // encode each sense value as an unsigned 16-bit fixed-point number, offset by 0.2
        final ByteBuffer buffer = ByteBuffer.wrap(new byte[sense.length * 2]);
        for (float v : sense) {
            // Values from 0.2 to 1.2 map to 0 to 65535. For example 0.7 gives 0.5 * 65535 =
            // 32767.5, which rounds to 32768. The char cast keeps only the low 16 bits of
            // out-of-range results. putChar writes two bytes per value in the buffer's default
            // big-endian order.
            final int i = (int) Math.round((v - 0.2) * 65535.0);
            buffer.putChar((char) i);
        }

        mService.writeCharacteristic(getPeripheral(), "5357adb6-c11c-4c19-8bc0-a7c146003e5a", buffer.array());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BluetoothErrorCodeEvent event)
    {
        // Only scan errors act here; other error codes leave the pending listeners in place.
        if (event.isScanError()) {
            if (mOnColorCaptureErrorListener != null) {
                mOnColorCaptureErrorListener.onError(new VariableException(VariableException.BLUETOOTH_SCAN_FAILED, "failed to scan"));
            }
            // mCaptureMode is not cleared here. A later scan event still builds a scan, which
            // dispatch drops for lack of a listener.
            mOnColorCaptureErrorListener = null;
            mOnColorCaptureEventListener = null;
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionStateChangedEvent event)
    {
        // The parent handling runs first. Then any connection state change, whatever state it
        // reports, fails a pending capture with DEVICE_NOT_CONNECTED.
        super.onEvent(event);

        if (mOnColorCaptureErrorListener != null) {
            mOnColorCaptureErrorListener.onError(new VariableException(VariableException.DEVICE_NOT_CONNECTED, "device not connected"));
        }
        mOnColorCaptureErrorListener = null;
        mOnColorCaptureEventListener = null;
    }

    /**
     * The returned function multiplies its input in place, band by band, and returns null. raw [2,
     * 4] with led [0.5, 1.5] becomes [1, 6]. A null led makes it a no-op, and led must be at least
     * as long as raw.
     */
    protected static Function<float[], Void> getCorrectionFactorFunc(final float[] led)
    {
        return (float[] raw) -> {
            if (led == null) {
                return null;
            }

            for (int i = 0; i < raw.length; i++) {
                raw[i] *= led[i];
            }

            return null;
        };
    }

    /**
     * Looks up the device record by serial in its own Realm, and a missing record throws
     * NullPointerException. The batch and the mode's toString are joined with "$$", so batch "A"
     * and a mode printing "m2" give "A$$m2". The scan carries the lifetime count, or -1 without
     * counts.
     */
    protected ColorScan createColorScan(float[] senseValues, MeasurementModes mode, Function<float[], Void> ledCorrectionCallback, long flags) throws VariableException
    {
        try(final Realm realm = Realm.getInstance(RealmManager.newDeviceConfiguration()))
        {
            final ChromaModuleInfo chromaModuleInfo = Objects.requireNonNull(realm.where(ChromaModuleInfo.class).equalTo("serialNumber", getSerial()).findFirst());
            final JsonObject root = SpectroInfo.parseSpectroInfo(chromaModuleInfo);

            return new SpectralColorScanIMPL(chromaModuleInfo.realmGet$serialNumber(),
                    chromaModuleInfo.realmGet$model(),
                    String.format("%s$$%s", chromaModuleInfo.realmGet$batch(), mode.toString()),
                    -1f,
                    senseValues,
                    SpectroInfo.parseCalibrationSenseValues(chromaModuleInfo),
                    SpectroInfo.parseVerificationF(root, "white_spectrum"),
                    computeSpectrum(senseValues, mode, ledCorrectionCallback, flags),
                    400, 710, 10, scanCounts != null? scanCounts.getLifetimeScanCount() : -1L);
        }
    }

    /**
     * Opens another Realm instance, nested inside createColorScan's when called from there.
     */
    protected double[] computeSpectrum(float[] senseValues, MeasurementModes mode, Function<float[], Void> ledCorrectionCallback, long flags)
    {
        try(final Realm realm = Realm.getInstance(RealmManager.newDeviceConfiguration())) {
            final ChromaModuleInfo chromaModuleInfo = Objects.requireNonNull(realm.where(ChromaModuleInfo.class).equalTo("serialNumber", getSerial()).findFirst());
            final JsonObject root = SpectroInfo.parseSpectroInfo(chromaModuleInfo);
            Function<float[], Void> callback = ledCorrectionCallback;

            // without a supplied callback, fall back to the stored correction factor
            if (ledCorrectionCallback == null) {
                callback = getCorrectionFactorFunc(SpectroInfo.parseCorrectionFactor(root, chromaModuleInfo));
            }

            // The model set is chosen by the mode's name. The correction callback and flags pass
            // straight through to inference.
            final float[] spectrum32 = VTensorFlow.runInference(Variable.instance().getConfiguration().getApplicationContext(), chromaModuleInfo.realmGet$serialNumber(), SpectroInfo.toTensorFlowModels(root, mode.name()), senseValues, callback, flags);

            // widen the inferred spectrum to double precision
            final double[] spectrum64 = new double[spectrum32.length];
            // The float spectrum is copied into a new double array.
            for (int i = 0, len = spectrum32.length; i < len; i++) {
                spectrum64[i] = spectrum32[i];
            }

            return spectrum64;
        }
    }

    protected void dispatch(final ColorScan scan)
    {
        // Delivery is marshalled. Both listeners are cleared here whether or not a capture
        // listener was present.
        ThreadMarshaller.dispatch(() -> {
            if (mOnColorCaptureEventListener != null) {
                mOnColorCaptureEventListener.onSpectrumCapture(this, scan);
            }
            // Listeners are one-shot: they are cleared after delivery. This runs on the marshalled
            // thread; a scan with no capture listener is dropped.
            mOnColorCaptureErrorListener = null;
            mOnColorCaptureEventListener = null;
        });
    }

    /**
     * Runs on a background thread so the inference in createColorScan stays off the main thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(SpectralScanEvent event)
    {
        // Counted before the mode check, so scans that no request triggered still raise the
        // lifetime count.
        if (scanCounts != null) {
            scanCounts.incrementLifetimeScanCount();
        }

        try
        {
            final ColorInstrument.MeasurementModes mode = mCaptureMode;
            // The mode is taken and cleared, so each scan event consumes the mode of the request
            // that triggered it; a scan no request triggered has none and is dropped.
            mCaptureMode = null;
            if (mode == null) return;
            dispatch(createColorScan(event.getSenseValues(), mode, null, FLAG_LED_CORRECTION));
        }
        catch (VariableException e) {
            // Failures are marshalled like successes, and both listeners are cleared after the
            // error is reported.
            ThreadMarshaller.dispatch(() -> {
                if (mOnColorCaptureErrorListener != null) {
                    mOnColorCaptureErrorListener.onError(e);
                }
                mOnColorCaptureErrorListener = null;
                mOnColorCaptureEventListener = null;
            });
        }
    }
}
