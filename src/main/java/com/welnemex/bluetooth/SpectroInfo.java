/*
 * Reads and writes the JSON settings and stored calibration bytes of a ChromaModuleInfo record.
 * The record's data bytes hold JSON with the ANN version, model order and structure, verification
 * tile spectra and tolerances, and the parse methods read that JSON. The array from realmGet$a
 * holds scan-count bytes followed by two blocks of 32 big-endian floats, and the readers here
 * assume the scan-count bytes fill the first 8 bytes. storeSpectroScanCounts creates that array
 * when it is empty, and storeSpectroCalibrationSense fills both float blocks using the models
 * listed by toTensorFlowModels. Each store method saves the record with insertOrUpdate in its own
 * Realm transaction.
 */
package com.welnemex.bluetooth;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welnemex.RealmManager;
import com.welnemex.Variable;
import com.welnemex.bluetooth.spectro.VTensorFlow;
import com.welnemex.bluetooth.spectro.VTensorFlow.ModelInfo;
import com.welnemex.color.SpectralCurve;
import com.welnemex.therma.events.bluetooth.SpectroScanCountEvent;
import com.welnemex.util.Version;
import com.welnemex.util.json.JSONSerializer;

import io.realm.Realm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Parsing and storage helpers for spectro module data.
 */
public class SpectroInfo {
    /**
     * Null marker: toTensorFlowModels compares its argument to this with Objects.equals, so
     * passing it skips the alternate_ann_orders lookup and always uses ann_order.
     */
    static final String USE_LEGACY_ANN_ORDER = null;

    /**
     * Decodes the record's data bytes as one JSON object, using the platform default charset of
     * InputStreamReader.
     */
    static JsonObject parseSpectroInfo(ChromaModuleInfo chromaModuleInfo) {
        final Gson gson = new GsonBuilder().create();
        final InputStream inputStream = new ByteArrayInputStream(chromaModuleInfo.realmGet$data());
        return gson.fromJson(new InputStreamReader(inputStream), JsonObject.class);
    }

    /**
     * Opens a device Realm only for the lookup, and the finally block closes it. The return
     * expression is evaluated before finally runs, so the found record is read while the Realm is
     * still open.
     */
    public static Version parseAnnVersion(String serialNumber) {
        Realm realm = Realm.getInstance(RealmManager.newDeviceConfiguration());
        try {
            return parseAnnVersion(realm.where(ChromaModuleInfo.class).equalTo("serialNumber", serialNumber).findFirst());
        } finally {
            realm.close();
        }
    }

    /**
     * Returns a default Version with "0.0.0" when the JSON has no "version" object or an
     * IOException is caught. Otherwise it builds the Version from the descr, version and name
     * strings of that object.
     */
    static Version parseAnnVersion(ChromaModuleInfo chromaModuleInfo) {
        try (InputStreamReader inputStreamReader = new InputStreamReader(new ByteArrayInputStream(chromaModuleInfo.realmGet$data()))) {
            final Gson gson = new GsonBuilder().create();
            JsonObject spectroInfo = gson.fromJson(inputStreamReader, JsonObject.class);
            if (spectroInfo.has("version")) {
                JsonObject version = spectroInfo.getAsJsonObject("version");
                return new Version(
                        version.get("descr").getAsString(),
                        version.get("version").getAsString(),
                        version.get("name").getAsString()
                );
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new Version("description", "0.0.0", "default");
    }

    /**
     * Requires the array from realmGet$a to hold at least 8 bytes plus the spectrum's bytes. For
     * example, 32 floats need 136 bytes, or the method logs and returns without changing anything.
     */
    static void storeSpectroCalibrationSense(ChromaModuleInfo chromaModuleInfo, JsonObject spectroData, float[] spectrum) {
        if ( chromaModuleInfo.realmGet$a().length < spectrum.length * Float.BYTES + 8 )
        {
            Log.e("Variable-SDK", "cannot store spectro calibration. mismatched array lengths");
            return;
        }


        // Inference gets a copy, so whatever runInference does to its input cannot change the
        // values later written from spectrum.
        float[] originalSpectrum = new float[spectrum.length];
        System.arraycopy(spectrum, 0, originalSpectrum, 0, originalSpectrum.length);

        float[] calibrationRun = VTensorFlow.runInference(
                Variable.instance().getConfiguration().getApplicationContext(),
                chromaModuleInfo.realmGet$serialNumber(),
                toTensorFlowModels(spectroData, USE_LEGACY_ANN_ORDER),
                originalSpectrum,
                null, SpectroColorInstrument.FLAG_EXIT_TENSOR_FLOW_BEFORE_CORRECTION);

        // Uses ByteBuffer's default big-endian order, which matches the asFloatBuffer reads in
        // parseCalibrationSenseValues and parseCorrectionFactor.
        ByteBuffer scanBuffer = ByteBuffer.allocate(spectrum.length * Float.BYTES);
        for (int i = 0; i < spectrum.length; i++) {
            scanBuffer.putFloat(spectrum[i]);
        }

        // Each correction value is white_spectrum divided by the inference output at the same
        // index. For example, 0.9 / 0.75 gives 1.2.
        ByteBuffer adjustedScanBuffer = ByteBuffer.allocate(calibrationRun.length * Float.BYTES);
        float[] whiteSpectrum = parseVerificationF(spectroData, "white_spectrum");
        for (int i = 0; i < whiteSpectrum.length; i++) {
            adjustedScanBuffer.putFloat(whiteSpectrum[i] / calibrationRun[i]);
        }

        // Raw spectrum goes at byte 8, just after the 8 scan-count bytes. The corrections go at
        // byte 136 (8 + 32 × 4), the offsets the two parse methods read from.
        System.arraycopy(scanBuffer.array(), 0, chromaModuleInfo.realmGet$a(), Float.BYTES * 2, scanBuffer.capacity());
        System.arraycopy(adjustedScanBuffer.array(), 0, chromaModuleInfo.realmGet$a(), Float.BYTES * 2 + Float.BYTES * 32, adjustedScanBuffer.capacity());

        Realm realm = Realm.getInstance(RealmManager.newDeviceConfiguration());
        try {
            realm.executeTransaction(r -> r.insertOrUpdate(chromaModuleInfo));
        } finally {
            realm.close();
        }

    }

    /**
     * Returns whether the new scan count is worth keeping, and saves the record in both cases.
     */
    static boolean storeSpectroScanCounts(ChromaModuleInfo chromaModuleInfo, SpectroScanCountEvent spectroScanEvent, byte[] scanCount) {
        boolean isUseful = true;

        if (chromaModuleInfo.realmGet$a() == null || chromaModuleInfo.realmGet$a().length == 0) {
            // a non-zero scan count is more useful than nothing
            isUseful = spectroScanEvent.getLastCalibratedScanCount() != 0;

            // The new array holds the scan-count bytes followed by 64 floats (256 bytes). They
            // start as 32 values of 0.8 and 32 values of 1.0 until storeSpectroCalibrationSense
            // overwrites them.
            chromaModuleInfo.realmSet$a(new byte[scanCount.length + Float.BYTES * 64]);

            ByteBuffer scanCountBuffer = ByteBuffer.wrap(chromaModuleInfo.realmGet$a());
            for (byte b : scanCount) {
                scanCountBuffer.put(b);
            }

            for (int i = 0; i < 32; i++) {
                scanCountBuffer.putFloat(0.8f);
            }

            for (int i = 0; i < 32; i++) {
                scanCountBuffer.putFloat(1.0f);
            }
        } else {
            // Check comparison
            SpectroScanCountEvent comparisonEvent = new SpectroScanCountEvent(null, chromaModuleInfo.realmGet$a());
            // Reads the stored bytes back through a SpectroScanCountEvent, so the new count is
            // useful only if it is strictly greater than the stored one.
            isUseful = comparisonEvent.getLastCalibratedScanCount() < spectroScanEvent.getLastCalibratedScanCount();

            // Overwrite
            System.arraycopy(scanCount, 0, chromaModuleInfo.realmGet$a(), 0, scanCount.length);
        }

        Realm realm = Realm.getInstance(RealmManager.newDeviceConfiguration());
        try {
            realm.executeTransaction(r -> r.insertOrUpdate(chromaModuleInfo));
        } finally {
            realm.close();
        }

        return isUseful;
    }

    /**
     * The serialNumber key chooses an entry in alternate_ann_orders, and ann_order is used when no
     * entry is found. Each name becomes a model file name plus its ann_structure entry. For
     * example, ["stage1","stage2"] yields "stage1.pb" and "stage2.pb" in that order.
     */
    static List<ModelInfo> toTensorFlowModels(JsonObject spectroData, String serialNumber) {
        List<ModelInfo> list = new ArrayList<>();

        JsonArray annOrder = null;
        if (!Objects.equals(serialNumber, USE_LEGACY_ANN_ORDER) && spectroData.has("alternate_ann_orders")) {
            JsonObject ao = spectroData.getAsJsonObject("alternate_ann_orders");
            if (ao.has(serialNumber)) {
                annOrder = ao.getAsJsonArray(serialNumber);
            }
        }
        if (annOrder == null) {
            annOrder = spectroData.getAsJsonArray("ann_order");
        }

        JsonObject annStructure = spectroData.getAsJsonObject("ann_structure");
        for (int i = 0; i < annOrder.size(); i++) {
            String annName = annOrder.get(i).getAsString();
            String annNameString = String.format("%s.pb", annName);

            list.add(new ModelInfo(annNameString, annStructure.getAsJsonObject(annName)));
        }

        return list;
    }

    /**
     * Returns null, after a warning, unless verification_tile_data exists and the array from
     * realmGet$a is non-null. Otherwise it returns the 32 floats starting at byte 136.
     */
    public static float[] parseCorrectionFactor(JsonObject spectroData, ChromaModuleInfo chromaModuleInfo) {

        if (spectroData.has("verification_tile_data") && chromaModuleInfo.realmGet$a() != null) {
            float[] correction = new float[32];
            ByteBuffer correctionBuf = ByteBuffer.wrap(chromaModuleInfo.realmGet$a(), 2 * Float.BYTES + Float.BYTES * 32, Float.BYTES * 32);
            FloatBuffer correctionFloatBuf = correctionBuf.asFloatBuffer();
            correctionFloatBuf.get(correction);
            return correction;
        }

        Log.w("Variable-SDK", "Unable to parseCorrectionFactor logical condition failed");
        return null;
    }

    /**
     * Returns the 32 floats stored from byte 8, the raw spectrum written by
     * storeSpectroCalibrationSense or the 0.8 defaults, or null when there is no array.
     */
    static float[] parseCalibrationSenseValues(ChromaModuleInfo chromaModuleInfo) {
        if (chromaModuleInfo.realmGet$a() == null) {
            return null;
        }

        float[] originalSpectrum = new float[32];
        ByteBuffer originalSpectrumBuf = ByteBuffer.wrap(chromaModuleInfo.realmGet$a(), 2 * Float.BYTES, Float.BYTES * 32);
        FloatBuffer originalSpectrumFloatBuf = originalSpectrumBuf.asFloatBuffer();
        originalSpectrumFloatBuf.get(originalSpectrum);
        return originalSpectrum;
    }

    /**
     * Returns null when verification_tile_data or the key inside it is missing. Otherwise it turns
     * the JSON numbers into a SpectralCurve.
     */
    static SpectralCurve parseVerification(JsonObject spectroData, String key) {
        if (!spectroData.has("verification_tile_data")) {
            return null;
        }

        JsonObject verificationData = spectroData.getAsJsonObject("verification_tile_data");
        if (!verificationData.has(key)) {
            return null;
        }

        JsonArray array = verificationData.getAsJsonArray(key);
        double[] spectralCurve = JSONSerializer.toDoubles(array);

        return new SpectralCurve(spectralCurve, 400, 10);
    }

    /**
     * Follows the same lookup as parseVerification but returns floats.
     * storeSpectroCalibrationSense reads white_spectrum through this method.
     */
    static float[] parseVerificationF(JsonObject spectroData, String key) {
        if (!spectroData.has("verification_tile_data")) {
            return null;
        }

        JsonObject verificationData = spectroData.getAsJsonObject("verification_tile_data");
        if (!verificationData.has(key)) {
            return null;
        }

        JsonArray array = verificationData.getAsJsonArray(key);
        return JSONSerializer.toFloatList(array);
    }

    /**
     * Reads a top-level number from the JSON. When the key is absent, the default comes back
     * unchanged, so a default of 2.0 returns 2.0.
     */
    public static double getTolerance(JsonObject spectroData, String key, double defaultTolerance) {
        if (!spectroData.has(key)) {
            return defaultTolerance;
        }
        return spectroData.get(key).getAsDouble();
    }
}
