package com.welnemex.bluetooth;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnemex.RealmManager;
import com.welnemex.bluetooth.spectro.VTensorFlow;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Observer;
import com.welnemex.error.CalibrationException;
import com.welnemex.error.NetworkException;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.util.ProgressListener;
import com.welnemex.util.ThreadMarshaller;
import com.welnemex.util.zip.ZipFileException;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;

import java8.util.concurrent.CompletableFuture;
import java8.util.concurrent.CompletionException;

import okhttp3.Headers;

public class ColorScanUtility {

    /**
     * Downloads the SpectroInfo on an async thread.
     *
     * @param context the context for the SpectroInfo
     * @param deviceSerial the colorMeters serial number
     * @param progressListener the download progress listener
     * @return SpectroInfo future
     */
    public static CompletableFuture<ChromaModuleInfo> downloadSpectroInfoAsync(Context context, String deviceSerial, ProgressListener progressListener) {
        // The checked VariableException is wrapped in a RuntimeException so it can escape the
        // supplier; callers find it as the cause of the future's failure.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return ColorScanUtility.downloadSpectroInfo(context, deviceSerial, progressListener);
            } catch (VariableException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Downloads the SpectroInfo for this device's serial
     *
     * @param context the context for the SpectroInfo
     * @param deviceSerial the colorMeters serial number
     * @param progressListener the download progress listener
     * @throws VariableException the sdk exception
     *
     * @return SpectroInfo
     */
    static ChromaModuleInfo downloadSpectroInfo(Context context, String deviceSerial, ProgressListener progressListener) throws VariableException {

        boolean needsDownload = true;
        ChromaModuleInfo data = null;

        // Any failure in the local check, including a Last-Modified header that is missing, is
        // swallowed and leads to a fresh download.
        try (Realm realm = Realm.getInstance(RealmManager.newDeviceConfiguration())) {
            data = realm.where(ChromaModuleInfo.class).equalTo("serialNumber", deviceSerial).findFirst();
            if (data != null) {
                // The record is copied out of Realm so it can still be used and changed after this
                // instance closes.
                data = realm.copyFromRealm(data);

                Headers headers = ChromaMinerService.getSpectroFileInfo(deviceSerial);
                // skip the download when no file info comes back or the stored copy is not older than the remote file
                if (headers == null || headers.getDate("Last-Modified").getTime() <= data.realmGet$lastUpdatedAt()) {
                    needsDownload = false;
                }
            }
        } catch (Exception e) {
            // disregard errors, and check for file on disk
            e.printStackTrace();
        }

        if (!needsDownload) {
            return data;
        }

        try {
            VTensorFlow.download(context, deviceSerial, percent -> {
                if(progressListener != null) {
                    progressListener.onProgress(percent);
                }
            });
        } catch (IOException e) {
            // The specific exceptions are thrown only when nothing is cached; otherwise every
            // failure becomes an unknown error.
            if(data == null) {
                if (ZipFileException.MISSING_CONTENT.equals(e)) {
                    throw new CalibrationException(deviceSerial);
                } else if (ZipFileException.DECOMPRESSION_ERROR.equals(e) || ZipFileException.DOWNLOAD_ERROR.equals(e)) {
                    throw new NetworkException(VariableException.DOWNLOAD_CALIBRATION_FAILED, "failed to fetch calibration", e);
                }
            }
            throw new VariableException(-1, "Unknown Error");
        }

        // Reads the info.json that the download just extracted into the models directory for this
        // serial.
        File msgFile = new File(VTensorFlow.getModelsDir(context, deviceSerial), "info.json");
        JsonObject jObj;
        try (FileReader reader = new FileReader(msgFile)) {
            JsonParser parser = new JsonParser();
            JsonElement element = parser.parse(reader);
            jObj = element.getAsJsonObject();
        } catch (IOException e) {
            throw new NetworkException(9004, "failure to parse json info", e);
        }

        if(data == null) {
            data = new ChromaModuleInfo();
        }

        // The data and timestamp are always refreshed, but batch and model keep their old values
        // if info.json leaves them out.
        data.realmSet$data(jObj.toString().getBytes());
        data.realmSet$serialNumber(deviceSerial);
        data.realmSet$lastUpdatedAt(new Date().getTime());

        if(jObj.has("batch")) {
            String batch = jObj.get("batch").getAsString();
            data.realmSet$batch(batch);
        }

        if(jObj.has("model")) {
            String model = jObj.get("model").getAsString();
            data.realmSet$model(model);
        }

        try (Realm realm = Realm.getInstance(RealmManager.newDeviceConfiguration())) {
            ChromaModuleInfo finalData = data;
            // The lambda needs an effectively final reference, so data is first assigned to
            // finalData.
            realm.executeTransaction(r -> r.insertOrUpdate(finalData));
        }

        return data;
    }

    /**
     * Gets the ChromaModuleInfo for this devices serial
     *
     * @param serial the serial to get the ChromaModuleInfo for
     * @return ChromaModuleInfo
     */
    public static CompletableFuture<ChromaModuleInfo> getChromaModuleInfo(String serial) {
        // Uses the cached info when present, refreshing its alignment on a best-effort basis;
        // otherwise it downloads the device info and alignment and stores both.
        return CompletableFuture.supplyAsync(() -> {
                RealmConfiguration configuration = RealmManager.newDeviceConfiguration();

                // Check if the module info is already stored locally
                ChromaModuleInfo chromaModuleInfo = null;
                try (Realm realm = Realm.getInstance(configuration)) {
                    chromaModuleInfo = realm.where(ChromaModuleInfo.class).equalTo("serialNumber", serial).findFirst();
                    if (chromaModuleInfo != null) {
                        // The record is copied out of Realm so it can still be used after this
                        // instance closes.
                        chromaModuleInfo = realm.copyFromRealm(chromaModuleInfo);
                        Alignment alignment = ChromaMinerService.downloadAlignment(chromaModuleInfo.getBatch());
                        realm.executeTransaction(r -> r.insertOrUpdate(alignment));
                    }
                } catch (VariableException e) {
                    e.printStackTrace();
                    //we return the chromaModuleInfo like normal if there was an error because we might still have saved the alignment info locally and all we need is the `batch`
                } catch (Throwable t) {
                    // other failures are only passed on when nothing is stored locally
                    if (chromaModuleInfo == null) {
                        // Other errors are rethrown only when no stored record was found.
                        throw t;
                    }
                }

                if (chromaModuleInfo != null) {
                    return chromaModuleInfo;
                } else {
                    try {
                        // A download failure is wrapped in CompletionException so the future
                        // completes exceptionally with it as the cause.
                        chromaModuleInfo = ChromaMinerService.downloadChromaDevice(serial);
                    } catch (VariableException e) {
                        e.printStackTrace();
                        throw new CompletionException(e);
                    }

                    try (Realm realm = Realm.getInstance(configuration)) {
                        Alignment alignment = ChromaMinerService.downloadAlignment(chromaModuleInfo.getBatch());
                        ChromaModuleInfo finalDevice = chromaModuleInfo;
                        realm.executeTransaction(r -> {
                            r.insertOrUpdate(finalDevice);
                            r.insertOrUpdate(alignment);
                        });
                    } catch (VariableException e) {
                        e.printStackTrace();
                        try (Realm realm = Realm.getInstance(configuration)) {
                            // If the alignment download fails, the call still succeeds as long as
                            // an alignment for the batch is already stored; the device info is not
                            // saved in that case.
                            Alignment alignment = realm.where(Alignment.class).equalTo("sourceBatch", chromaModuleInfo.getBatch()).findFirst();
                            if (alignment == null) {
                                //if no alignment local then this should be an error
                                throw new CompletionException(e);
                            }
                            //else if error but have alignment locally then its okay
                        }
                    }
                    return chromaModuleInfo;
                }
        });
    }

    /**
     * Determines the measurement mode of the device in question.
     *
     * The mode is read from the part of the batch following "$$".
     *
     * @param model the model of the device in question
     * @param batch the batch number of the device in question
     *
     * @return {@link com.welnemex.bluetooth.ColorInstrument.MeasurementModes} the mode, or null if the batch has none
     */
    public static ColorInstrument.MeasurementModes extractMeasurementMode(String model, String batch) {
        if(!batch.contains("$$")) {
            return null;
        }
        // Everything after the first "$$" must match a MeasurementModes constant exactly, or
        // valueOf throws IllegalArgumentException; a null batch throws NullPointerException.
        return ColorInstrument.MeasurementModes.valueOf(batch.substring(batch.indexOf("$$") + 2));
    }

    /**
     * Computes a reading again from the raw values of an earlier one, with the device's stored or
     * downloaded calibration. Readings are built for model 4.0, as over Bluetooth; any failure
     * reaches errorListener as a VariableException (-1 when it has no code of its own).
     */
    public static void calculate(String serial, String model, double[] raw, OnReCalculationCompleteListener listener, OnErrorListener<VariableException> errorListener) {
        getChromaModuleInfo(serial).thenApply(chromaModuleInfo -> {
            if (!"4.0".equals(model)) {
                throw new CompletionException(new VariableException(-1, "cannot build a reading of model " + model));
            }
            return (ColorScan) new ChromaReading.Radius(raw, Observer.TWO_DEGREE, chromaModuleInfo);
        }).handle((reading, throwable) -> {
            ThreadMarshaller.dispatch(() -> {
                if (throwable == null) {
                    listener.onRecalculationComplete(reading);
                } else if (throwable.getCause() instanceof VariableException) {
                    errorListener.onError((VariableException) throwable.getCause());
                } else {
                    errorListener.onError(new VariableException(-1, String.valueOf(throwable.getCause()), throwable));
                }
            });
            return null;
        });
    }

    @Deprecated
    public static void recompute(String batch, String serial, double[] data, OnReCalculationCompleteListener listener, OnErrorListener errorListener) {}

    public interface OnReCalculationCompleteListener {
        void onRecalculationComplete(ColorScan scan);
    }

}
