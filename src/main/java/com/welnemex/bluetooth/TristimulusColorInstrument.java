package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.welnemex.RealmManager;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Observer;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.ScanEvent;
import com.welnemex.util.ThreadMarshaller;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.Collection;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/*
    Description: Handler for bluetooth based models
 */
class TristimulusColorInstrument extends AbstractColorInstrument {


    /**
     * Per-channel gain from the last accepted calibration; null means uncalibrated. Each entry
     * lies in [0.1, 2] when set, since setCalibrationScans rejects anything outside that range.
     */
    private double[] whitePointRatio;
    private OnColorCaptureListener mOnColorCaptureEventListener;
    private OnErrorListener mOnColorCaptureErrorListener;

    TristimulusColorInstrument(BluetoothDevice peripheral, BluetoothLeService service){
        super(peripheral, service);
    }

    @Override
    public void requestCalibration(OnColorCaptureListener onColorCaptureListener,
                                   OnErrorListener onErrorListener) {
        // Cleared before the read so a failed calibration never leaves an old ratio active; the
        // next ScanEvent is then reported with raw values.
        whitePointRatio = null;
        mOnColorCaptureEventListener =  onColorCaptureListener;
        mOnColorCaptureErrorListener = onErrorListener;
        // Calibration and scanning read the same characteristic; only whitePointRatio decides
        // whether the reply is adjusted.
        mService.readCharacteristic(getPeripheral(), "1a0ad4bf-7bdc-49a3-81d0-ca96ab705ed2");
    }

    @Override
    public boolean isCalibrated() {
        return whitePointRatio != null;
    }

    @Override
    public void requestColorScan(OnColorCaptureListener onColorCaptureListener,
                                 OnErrorListener onErrorListener) {
        // A scan before calibration is refused; with no error listener the call is silently
        // dropped.
        if(whitePointRatio == null) {
            if(onErrorListener != null) {
                Log.e("Variable-SDK","requestColorScan must be called after calibration");
                onErrorListener.onError(new VariableException(VariableException.USER_CALIBRATION_MISSING, "Device not calibrated"));
            }
        } else {
            mOnColorCaptureEventListener = onColorCaptureListener;
            mOnColorCaptureErrorListener = onErrorListener;
            mService.readCharacteristic(getPeripheral(), "1a0ad4bf-7bdc-49a3-81d0-ca96ab705ed2");
        }
    }

    /**
     * Measurement modes are not supported; reports an incompatible mode error.
     * @param modes - The mode in which you wish to scan
     */
    @Override
    public void requestColorScan(ColorInstrument.MeasurementModes modes, OnColorCaptureListener onColorCaptureListener, OnErrorListener onErrorListener) {
        if(onErrorListener != null) {
            ThreadMarshaller.dispatch(() -> onErrorListener.onError(VariableException.INCOMPATIBLE_MODE));
        }
    }


    /**
     * Get the locally stored chroma module info
     * @return either the ChromaModuleInfo or null if no info found
     */
    private ChromaModuleInfo getChromaModuleInfo() {
        Realm realm = Realm.getInstance(RealmManager.newDeviceConfiguration());
        try {
            ChromaModuleInfo chromaModuleInfo = realm.where(ChromaModuleInfo.class).equalTo("serialNumber", getSerial()).findFirst();
            if (chromaModuleInfo != null) {
                chromaModuleInfo.applyCalibrationItemFix();
                // detach from the realm so the info stays usable after closing
                return realm.copyFromRealm(chromaModuleInfo);
            }
        } finally {
            if(realm != null) {
                realm.close();
            }
        }
        return null;
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionStateChangedEvent event) {
        super.onEvent(event);
    }

    /**
     * Read Scan data Event Handler
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ScanEvent event) {
        Log.d("Variable-SDK",  "Got ScanEvent");
        double [] raw;
        // Looked up on every event. If no stored info exists the pending capture fails with 9009.
        ChromaModuleInfo chromaModuleInfo = getChromaModuleInfo();
        if (chromaModuleInfo == null) {
            if (mOnColorCaptureEventListener != null && mOnColorCaptureErrorListener != null) {
                mOnColorCaptureErrorListener.onError(new VariableException(9009, "missing locally stored data"));
            }
            mOnColorCaptureEventListener = null;
            return;
        }

        // Uncalibrated values go out as read, without the black point subtracted.
        if (whitePointRatio == null ) {
            //not calibrated, just use uncalibrated scan values.
            raw = new double[] {event.getX(), event.getY(), event.getZ()};
        } else {
            //adjust values and subtract the black point.
            raw = new double[] {
                    Math.max((event.getX() * whitePointRatio[0]) - chromaModuleInfo.getFactoryBlackPoint().get(0), 0),
                    Math.max((event.getY() * whitePointRatio[1]) - chromaModuleInfo.getFactoryBlackPoint().get(1), 0),
                    Math.max((event.getZ() * whitePointRatio[2]) - chromaModuleInfo.getFactoryBlackPoint().get(2), 0)
            };
        }
        if (mOnColorCaptureEventListener != null) {
            //decide how to build the reading
            switch (chromaModuleInfo.getModel()) {
                case "4.0": // model 4.0 gets radius transform
                    mOnColorCaptureEventListener.onColorCapture(this, new ChromaReading.Radius(raw, Observer.TWO_DEGREE, chromaModuleInfo));
                    break;
                default:
                    System.out.print("Cannot build Color Reading from scan over bluetooth");
                    mOnColorCaptureEventListener.onColorCapture(this, null);
                    break;
            }
            // The listener is one-shot: later ScanEvents with no new request are ignored.
            mOnColorCaptureEventListener = null;
        }
    }

    /**
     * Computes the white point ratio from a single calibration scan.
     */
    @Override
    public <T extends ColorScan> void setCalibrationScans(Collection<T> scans, OnCalibrationResultListener onCalibrationResultListener, OnErrorListener<VariableException> onErrorListener) {
        // Exactly one scan is accepted; any other count throws instead of reporting through the
        // error listener.
        if (scans.size() != 1){
            throw new RuntimeException("scans mismatch for setCalibrationScans.");
        }
        ChromaModuleInfo chromaModuleInfo = getChromaModuleInfo();
        if (chromaModuleInfo == null){
            onErrorListener.onError(new VariableException(9009, "missing locally stored data"));
            return;
        }
        // The scan's own array is modified in place below.
        double[] scanValues = scans.iterator().next().getRawColor();
        //remove the ratio we already applied. this should take us back to the factory white
        if (whitePointRatio != null) {
            scanValues[0] = (scanValues[0] + chromaModuleInfo.getFactoryBlackPoint().get(0)) / whitePointRatio[0];
            scanValues[1] = (scanValues[1] + chromaModuleInfo.getFactoryBlackPoint().get(1)) / whitePointRatio[1];
            scanValues[2] = (scanValues[2] + chromaModuleInfo.getFactoryBlackPoint().get(2)) / whitePointRatio[2];
        }
        RealmList<Double> factoryWhitePoint = getChromaModuleInfo().getFactoryWhitePoint();
        double[] ratios = new double[scanValues.length];
        for (int i = 0; i < scanValues.length; i++){
            // Gain that maps this scan onto the factory white; with white 95 and scan 100 the
            // ratio is 0.95. A zero scan value gives infinity, and that fails the range check.
            ratios[i] = factoryWhitePoint.get(i) / scanValues[i];
            // A single out-of-range channel rejects the whole calibration and clears any earlier
            // one.
            if(ratios[i] < 0.1 || ratios[i] > 2){
                // if we are outside a reasonable range, just set our whitepoint to null
                whitePointRatio = null;
                onCalibrationResultListener.onCalibrationResult(this, false);
                return;
            }
        }
        whitePointRatio = ratios;
        onCalibrationResultListener.onCalibrationResult(this, true);
    }

    /**
     * Initialize the Chroma Module, by requesting its metadata. (a.k.a. ChromaModuleInfo)
     */
    @Override
    public void init(String serial, DeviceConnectionListener deviceConnectionListener, OnErrorListener onErrorListener) {
        // The result is only delivered through the listeners, and both outcomes are sent via
        // ThreadMarshaller. An error whose cause is not a VariableException is reported as -1.
        ColorScanUtility.getChromaModuleInfo(serial).handle((chromaModuleInfo, throwable) -> {
            if(throwable != null) {
                Log.e("Variable-SDK","init failed " + serial, throwable);
                ThreadMarshaller.dispatch(() -> {
                    if(throwable.getCause() != null && throwable.getCause() instanceof VariableException){
                        onErrorListener.onError(((VariableException)throwable.getCause()));
                    } else {
                        onErrorListener.onError(new VariableException(-1, String.valueOf(throwable.getCause()), throwable));
                    }
                });
            } else {
                ThreadMarshaller.dispatch(() -> {
                    deviceConnectionListener.onStateChange(DeviceConnectionListener.States.FETCHING_CALIBRATION, DeviceConnectionListener.States.DEVICE_READY, null);
                    deviceConnectionListener.onDeviceReady(this);
                });
            }
            return chromaModuleInfo;
        });
    }
}
