/*
 * Stores one Chroma module's factory data as a Realm record keyed by serial number, and rebuilds
 * calibration matrices and colour adjusters from it when asked. The protobuf constructor picks one
 * calibration and one adjustment method, stores both as serialized bytes, and derives the factory
 * white and black points from the calibration's JSON items according to the model string. The
 * parse methods decode the stored bytes again on every call, so nothing parsed is cached. On a
 * protobuf failure they print the stack trace and return null. applyCalibrationItemFix rewrites
 * the points of older records inside a Realm transaction.
 */
package com.welnemex.bluetooth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.protobuf.InvalidProtocolBufferException;
import com.welnemex.RealmManager;
import com.welnemex.error.CalibrationException;
import com.welnemex.error.DeviceBatchException;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Realm stores the class under the given name, so renaming the Java class leaves the stored class
 * name unchanged.
 */
@RealmClass(name = "__ChromaModuleInfo")
public
class ChromaModuleInfo extends RealmObject {
    /**
     * As the primary key, this lets insertOrUpdate in applyCalibrationItemFix replace the row with
     * this serial rather than add a second one.
     */
    @PrimaryKey String serialNumber;
    /**
     * Epoch milliseconds, compared with Date.getTime in applyCalibrationItemFix. The constructor
     * leaves it at 0, so a record built from a device counts as older than the cut-off.
     */
    long lastUpdatedAt;
    /**
     * setPointMembers switches on this string, so it must be non-null before that call.
     */
    String model;
    // serialized ChromaCalibration message
    private byte[] c;
    // serialized AdjustmentMethod message
    byte[] a;
    /**
     * Decimal string of the calibration's batch number, e.g. 21 becomes "21"; Radius looks up
     * Alignment rows by this value.
     */
    String batch;
    byte[] data;
    /**
     * Three values read from the red, green and blue sense of one calibration item; model 1.0
     * holds zeros.
     */
    private RealmList<Double> whitepoint;
    /**
     * Same layout as whitepoint, but zeros for models 1.0 to 1.3.
     */
    private RealmList<Double> blackpoint;

    /**
     * No-argument constructor, which Realm needs to create the objects it reads back.
     */
    public ChromaModuleInfo() {}

    /**
     * Throws CalibrationException when the device lists no calibration. Throws
     * DeviceBatchException when the chosen calibration has a null batch or a batch number below 1.
     */
    ChromaModuleInfo(InternalChromaDeviceMessage.ChromaDevice chromaDevice)
            throws DeviceBatchException, CalibrationException {
        realmSet$model(chromaDevice.getChromaModel());
        realmSet$serialNumber(chromaDevice.getSerial());

        // Copied so the sort leaves the message's own list untouched and getLast is available.
        LinkedList<InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration> calibrationList = new LinkedList<>(chromaDevice.getCalibrationsList());
        InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration calibration = null;

        if (chromaDevice.getCalibrationsCount() > 1) {
            // Collections.sort is stable and ascending, so getLast gives the highest priority and,
            // among ties, the one latest in the list: priorities 2, 5, 5 yield the second 5.
            Collections.sort(calibrationList, (cal1, cal2) ->
                                                 Integer.compare(cal1.getPriority(), cal2.getPriority()));

            calibration = calibrationList.getLast();
        }
        else if (calibrationList.size() == 1) {
            calibration = calibrationList.getLast();
        }

        // Zero calibrations leave calibration null and end construction here.
        if (calibration == null) throw new CalibrationException(chromaDevice.getSerial());

        if (calibration.getBatch() == null || calibration.getBatch().getBatchNumber() < 1)
            throw new DeviceBatchException(chromaDevice.getSerial());

        // The first adjustment method with a texture type is chosen whatever its priority, then
        // any of a higher priority. On equal priorities the first one in the list is kept.
        int highestPriority = 0;
        InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod adjustmentMethod = null;

        for (InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod method : calibration.getBatch()
                .getAdjustmentMethodsList()) {
            // With texture-typed methods of priorities 3, 7, 7 in that order, 3 is taken first,
            // then the first 7; the second 7 is not greater and is skipped. A method with an empty
            // texture type is never chosen.
            if ((method.getPhysicalTextureType() != null && method.getPhysicalTextureType().length() > 0) &&
                (adjustmentMethod == null || method.getPriority() > highestPriority)) {
                adjustmentMethod = method;
                highestPriority = method.getPriority();
            }
        }

        // A batch without an adjustment method stores an empty one.
        realmSet$a(adjustmentMethod == null ? new byte[0] : adjustmentMethod.toByteArray());
        realmSet$batch(String.valueOf(calibration.getBatch().getBatchNumber()));
        // Parsed here only to extract the points; the calibration itself is kept as bytes in c,
        // which the parse methods decode again.
        JsonArray calibrationItems = new Gson().fromJson(
                calibration.getDataJson(), JsonArray.class);

        realmSet$c(calibration.toByteArray());
        setPointMembers(calibrationItems);
    }

    // Model 1.0 has no factory points, models 1.1 to 1.3 only a white point;
    // the white point is the second to last calibration item, the black point the last.
    private void setPointMembers(JsonArray calibrationItems) {
        // A String switch compares with equals, so the match must be exact; any model string not
        // listed, including later versions, takes the default branch and gets both points.
        switch (realmGet$model()) {
            case "1.0":
                realmSet$blackpoint(new RealmList<>(0d, 0d, 0d));
                realmSet$whitepoint(new RealmList<>(0d, 0d, 0d));
                break;

            case "1.1":
            case "1.2":
            case "1.3":
                // Needs at least two items: with five items the white point comes from index 3.
                JsonObject lastMinusOne = calibrationItems
                        .get(calibrationItems.size() - 2)
                        .getAsJsonObject();

                // Each sense value is read as a long and widened to double for the RealmList.
                realmSet$whitepoint(new RealmList<>((double) lastMinusOne.get("redSense").getAsLong(), (double) lastMinusOne
                        .get("greenSense")
                        .getAsLong(), (double) lastMinusOne.get("blueSense").getAsLong()));
                realmSet$blackpoint(new RealmList<>(0d, 0d, 0d));
                break;

            default:
                lastMinusOne = calibrationItems
                        .get(calibrationItems.size() - 2)
                        .getAsJsonObject();

                realmSet$whitepoint(new RealmList<>((double) lastMinusOne.get("redSense").getAsLong(), (double) lastMinusOne
                        .get("greenSense")
                        .getAsLong(), (double) lastMinusOne.get("blueSense").getAsLong()));

                // With five items the black point comes from index 4, the last item.
                JsonObject last = calibrationItems
                        .get(calibrationItems.size() - 1)
                        .getAsJsonObject();

                realmSet$blackpoint(new RealmList<>((double) last.get("redSense").getAsLong(), (double) last.get("greenSense")
                        .getAsLong(), (double) last.get("blueSense").getAsLong()));
                break;
        }
    }

    @Override
    public String toString() {
        // Only %s fields are used, so the default locale doesn't change the output for these
        // strings.
        return String.format(
                Locale.getDefault(), "serial=%s batch=%s model=%s", getSerialNumber(), getBatch(), getModel());
    }

    /**
     * Decodes the stored adjustment method bytes; callers that dereference the result need bytes
     * in a that parse, or they get null.
     */
    ColorAdjuster parseAdjustmentMethod() {
        try {
            InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod adjustmentMethod = InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod
                    .parseFrom(realmGet$a());

            Gson adjustmentMethodGsonParser = new Gson();

            // parseString throws an unchecked JsonSyntaxException on malformed JSON, which the
            // InvalidProtocolBufferException catch below doesn't handle, so it reaches the caller.
            NeuralNetworkData adjuster = JsonParser.parseString(adjustmentMethod.getAdjustmentMethodData()).isJsonArray() ? null
                    : adjustmentMethodGsonParser.fromJson(adjustmentMethod.getAdjustmentMethodData(), NeuralNetworkData.class);

            // A neural network is tried first. If the data is a JSON array, or Gson gives null for
            // it, the same data is read again as a nearest-neighbour lookup table.
            if (adjuster != null) {
                return adjuster;
            }

            // Each array element becomes one LookupTableItem, and NearestNeighbor receives them in
            // the JSON's order.
            NearestNeighbor.LookupTableItem[] lookupTableItems = adjustmentMethodGsonParser.fromJson(
                    adjustmentMethod.getAdjustmentMethodData(), NearestNeighbor.LookupTableItem[].class);

            List<NearestNeighbor.LookupTableItem> list = new ArrayList<>();

            Collections.addAll(list, lookupTableItems);

            return new NearestNeighbor(list);
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns a parseLimit-by-3 matrix of red, green and blue sense values from the calibration's
     * data JSON, filled by CalibrationContentDeserializer.
     */
    double[][] parseCalibrationItems(final int parseLimit) {
        try {
            InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration parsedCalibration = InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration
                    .parseFrom(realmGet$c());

            // Registering the adapter for double[][] makes Gson pass the whole top-level element
            // to the deserializer instead of using its default array handling.
            Gson customDeserializerParser = new GsonBuilder()
                    .registerTypeAdapter(double[][].class, new CalibrationContentDeserializer(parseLimit))
                    .create();

            return customDeserializerParser
                    .fromJson(parsedCalibration.getDataJson(), double[][].class);
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the xyz_d50 rows of the calibration's colour-set reference JSON as a matrix with one
     * row per colour.
     */
    double[][] parseReferenceItems() {
        try {
            InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration parsedCalibration = InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration
                    .parseFrom(realmGet$c());

            Gson customDeserializerParser = new GsonBuilder()
                    .registerTypeAdapter(double[][].class, new ReferenceCalibrationDeserializer())
                    .create();

            return customDeserializerParser.fromJson(
                    parsedCalibration.getCalColorSetReferenceDataJson(), double[][].class);
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Raw adjustment method bytes; an empty array means the batch had no texture-typed method.
     */
    byte[] getA() {
        return realmGet$a();
    }

    public RealmList<Double> getFactoryWhitePoint() { return realmGet$whitepoint(); }


    /**
     * Returns true as soon as any of the six point values is below zero; both lists must be
     * non-null.
     */
    private boolean shouldApplyCaibrationFix() {
        for (double v : (RealmList<Double>) realmGet$whitepoint()) {
                if(v < 0) return true;
            }

        for (double v : (RealmList<Double>) realmGet$blackpoint()) {
            if(v < 0) return true;
        }

        return false;
    }

    /**
     * Recomputes the factory white and black points from the stored calibration
     * when the record was last updated before the cut-off date and holds negative values.
     */
    void applyCalibrationItemFix() {
        // java.util.Date takes the year as an offset from 1900 and a zero-based month: the cut-off
        // is 6 October 2019.
        if(realmGet$lastUpdatedAt() < new Date(2019 - 1900, 10 - 1, 6).getTime() &&
                        shouldApplyCaibrationFix()) {
            // Opens a separate Realm on the device configuration; try-with-resources closes it
            // once the transaction has finished.
            try (Realm realm = Realm.getInstance(RealmManager.newDeviceConfiguration())) {
                // executeTransaction commits when the block returns and cancels the transaction if
                // the block throws an unchecked exception.
                realm.executeTransaction(realm1 -> {
                    try {
                        // InvalidProtocolBufferException is an IOException, so a bad c is
                        // swallowed by the catch below and leaves the points and the timestamp
                        // unchanged.
                        InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration parsedCalibration = InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration
                                .parseFrom(realmGet$c());

                        JsonArray calibrationItems = new Gson().fromJson(parsedCalibration.getDataJson(), JsonArray.class);

                        setPointMembers(calibrationItems);

                        // The new timestamp lies past the cut-off, so the date check fails on
                        // later calls and the fix runs at most once per record.
                        realmSet$lastUpdatedAt(System.currentTimeMillis());

                        // Writes this object's values into the row that has the same serial
                        // number.
                        realm1.insertOrUpdate(this);
                    } catch (IOException ignored) {
                    }
                });
            }
        }
    }

    public RealmList<Double> getFactoryBlackPoint() { return realmGet$blackpoint(); }

    public String getSerialNumber() {return realmGet$serialNumber();}

    public String getBatch() {
        return realmGet$batch();
    }

    public String getModel() {return realmGet$model();}

    /**
     * Reads the xyz_d50 array into an n-by-3 matrix. Each row must hold at most three numbers, and
     * a shorter row leaves its missing columns at 0.
     */
    private static class ReferenceCalibrationDeserializer implements JsonDeserializer<double[][]> {
        @Override
        public double[][] deserialize(
                JsonElement json, Type typeOfT, JsonDeserializationContext context) throws
                                                                                                    JsonParseException {
            JsonObject deserialized = json.getAsJsonObject();
            JsonArray xyz_d50 = deserialized.getAsJsonArray("xyz_d50");

            double[][] triStimulus = new double[xyz_d50.size()][3];

            for (int i = 0; i < xyz_d50.size(); i++) {
                JsonArray row = xyz_d50.get(i).getAsJsonArray();
                for (int x = 0; x < row.size(); x++) {
                    triStimulus[i][x] = row.get(x).getAsDouble();
                }
            }

            return triStimulus;
        }
    }

    /**
     * Items past parseLimit are ignored, and rows the JSON doesn't reach stay zero: a limit of 24
     * on 20 items leaves rows 20 to 23 as 0, 0, 0.
     */
    private static class CalibrationContentDeserializer implements JsonDeserializer<double[][]> {

        private final int parseLimit;

        private CalibrationContentDeserializer(final int linearSenseSize) { parseLimit = linearSenseSize; }

        @Override
        public double[][] deserialize(
                JsonElement json, Type typeOfT, JsonDeserializationContext context) throws
                                                                                                    JsonParseException {
            JsonArray parsed = json.getAsJsonArray();

            double[][] calibrationItems = new double[parseLimit][3];
            int i = 0;

            for (JsonElement row : parsed) {
                // Checked before writing, so the row index never reaches parseLimit.
                if (i == parseLimit) {
                    break;
                }

                // As in setPointMembers, sense values go through getAsLong before being stored as
                // doubles.
                calibrationItems[i][0] = row.getAsJsonObject().get("redSense").getAsLong();
                calibrationItems[i][1] = row.getAsJsonObject().get("greenSense").getAsLong();
                calibrationItems[i][2] = row.getAsJsonObject().get("blueSense").getAsLong();

                i++;
            }

            return calibrationItems;
        }
    }

    /**
     * These accessors read and write the fields directly, and the rest of the class goes through
     * them rather than through the fields.
     */
    public byte[] realmGet$a() { return a; }

    public void realmSet$a(byte[]value) { a = value; }

    public String realmGet$batch() { return batch; }

    public void realmSet$batch(String value) { batch = value; }

    public RealmList realmGet$blackpoint() { return blackpoint; }

    public void realmSet$blackpoint(RealmList value) { blackpoint = value; }

    public byte[] realmGet$c() { return c; }

    public void realmSet$c(byte[]value) { c = value; }

    public byte[] realmGet$data() { return data; }

    public void realmSet$data(byte[]value) { data = value; }

    public long realmGet$lastUpdatedAt() { return lastUpdatedAt; }

    public void realmSet$lastUpdatedAt(long value) { lastUpdatedAt = value; }

    public String realmGet$model() { return model; }

    public void realmSet$model(String value) { model = value; }

    public String realmGet$serialNumber() { return serialNumber; }

    public void realmSet$serialNumber(String value) { serialNumber = value; }

    public RealmList realmGet$whitepoint() { return whitepoint; }

    public void realmSet$whitepoint(RealmList value) { whitepoint = value; }
}
