/*
 * Turns a raw sensor vector from a Chroma module into Lab colours, with one nested reading class
 * per hardware variant, each extending VTRGBCReading. Each constructor builds a reference-light
 * matrix and a calibration matrix from the module's stored calibration and derives a sense-to-XYZ
 * matrix from them. It applies that matrix to the sensor values, moves the result to a new light
 * with chroma2newLight and converts it to Lab. For the adjusted colours the first four variants
 * use the module's colour adjuster, while Radius first consults alignment data stored in Realm.
 * The unadjusted colour is appended to batchedLabColors under the reading's batch. The variants
 * differ in colour-set size, reference light triple and which conversion steps they use.
 */
package com.welnemex.bluetooth;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.welnemex.RealmManager;
import com.welnemex.color.BLC;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Lab;
import com.welnemex.color.Observer;
import com.welnemex.color.XYZ;
import com.welnemex.util.Matrix;

import io.realm.Realm;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

abstract
class ChromaReading {
    /**
     * The private constructor keeps the outer class from being created from outside; it only
     * groups the reading classes.
     */
    private ChromaReading() {}

    public static final class Chroma11Reading extends VTRGBCReading {
        /**
         * Reads 51 colour-set calibration rows but fits the sense-to-XYZ matrix on 24 of them.
         */
        public Chroma11Reading(final double[] sense, ChromaModuleInfo module) {
            super(sense, module);

            // The reference rows go through updateTriStimulas2ChromaLight, and the calibration
            // rows go through nonLinearSenseToXYZ with them; both then feed createSense2XYZMatrix
            // in transposed form.
            double[][] referenceLight = updateTriStimulas2ChromaLight(module.parseReferenceItems());
            double[][] calibrations = nonLinearSenseToXYZ(
                    module.parseCalibrationItems(getColorSetSize()),
                    referenceLight);

            // Both matrices are cut to getLinearFitScanSize() rows, 24 here, keeping their width,
            // before being transposed.
            double[][] linearSense = createSense2XYZMatrix(
                    Matrix.transpose(Matrix
                                             .copy(referenceLight, getLinearFitScanSize(), referenceLight[0].length)),
                    Matrix.transpose(
                            Matrix.copy(calibrations, getLinearFitScanSize(), calibrations[0].length)));

            double[] XYZCameraIllum = sense2ChromaXYZ(sense, linearSense);
            // Unlike the other variants, this one passes false to chroma2newLight and labels the
            // result with D50 rather than D65.
            double[] XYZCameraNewIllum = chroma2newLight(
                    XYZCameraIllum[0], XYZCameraIllum[1], XYZCameraIllum[2], false);
            Lab lab = new XYZ(XYZCameraNewIllum, Illuminants.D50, Observer.TWO_DEGREE).toLab();

            // parseAdjustmentMethod must succeed here; a null adjuster would throw on the next
            // line.
            ColorAdjuster adjuster = module.parseAdjustmentMethod();

            // Both adjusted colours are expressed under D50, whatever illuminant the Lab started
            // from.
            adjustedLabColor = adjuster.adjust(lab, Observer.TWO_DEGREE).toLab(Illuminants.D50);
            adjusted10DegreeLabColor = adjuster.adjust(lab, Observer.TEN_DEGREE).toLab(Illuminants.D50);

            // The unadjusted Lab is kept as well, tagged with the reading's batch.
            batchedLabColors.add(new BLC(batch, lab.toLab(Illuminants.D50)));
        }

        @Override
        protected int getLinearFitScanSize() {
            return 24;
        }

        @Override
        protected int getColorSetSize() {
            return 51;
        }

        @Override
        protected double[] getChromaReferenceLight() {
            return new double[]{
                    0.988754,
                    1.000000,
                    0.7768643664821};
        }
    }

    public static final class Chroma20Reading extends VTRGBCReading {
        protected
        Chroma20Reading(final double[] rgbc, ChromaModuleInfo module) {
            super(rgbc, module);

            // No reference conversion and no non-linear step: the raw reference rows and 96
            // calibration rows go straight to sense2XYZ.
            double[][] referenceLight = module.parseReferenceItems();
            double[][] calibrations = module.parseCalibrationItems(getColorSetSize());
            double[][] linearSense = sense2XYZ(calibrations, referenceLight);

            double[] chromaXYZCameraIllom = sense2ChromaXYZ(rgbc, linearSense);
            double[] chromaXYZNewIllum = chroma2newLight(chromaXYZCameraIllom[0],
                  chromaXYZCameraIllom[1], chromaXYZCameraIllom[2], true);
            Lab lab = new XYZ(chromaXYZNewIllum, Illuminants.D65, Observer.TWO_DEGREE).toLab();

            ColorAdjuster adjuster = module.parseAdjustmentMethod();

            adjustedLabColor = adjuster.adjust(lab, Observer.TWO_DEGREE).toLab(Illuminants.D50);
            adjusted10DegreeLabColor = adjuster.adjust(lab, Observer.TEN_DEGREE).toLab(Illuminants.D50);

            batchedLabColors.add(new BLC(batch, lab.toLab(Illuminants.D50)));
        }

        /**
         * Overridden as a plain product of the calibration matrix with the rgbc vector.
         */
        @Override
        protected double[] sense2ChromaXYZ(double[] rgbc, double[][] calibrations) {
            return Matrix.multiply(calibrations, rgbc);
        }

        @Override
        protected double[] getChromaReferenceLight() {
            return new double[]{
                    0.960000, 1.000000, 0.920000};
        }

        @Override
        protected int getColorSetSize() {
            return 96;
        }

        /**
         * The fit size equals the colour-set size, so all 96 rows take part.
         */
        @Override protected int getLinearFitScanSize() {
            return 96;
        }
    }

    public static final class Chroma21Reading extends VTRGBCReading {
        public
        Chroma21Reading(final double[] sense, ChromaModuleInfo module) {
            super(sense, module);

            // The converted reference rows are cut to 24 by 3 to match the 24 calibration rows
            // read next, and all 24 are used in the fit.
            double[][] referenceLight = Matrix.copy(updateTriStimulas2ChromaLight(module.parseReferenceItems()),
                                                    getColorSetSize(), 3);

            double[][] calibrations = module.parseCalibrationItems(getColorSetSize());
            calibrations = nonLinearSenseToXYZ(calibrations, referenceLight);

            double[][] linearSense = createSense2XYZMatrix(Matrix.transpose(referenceLight),
                                                           Matrix.transpose(calibrations));
            double[] XYZDifferentIllum = sense2ChromaXYZ(sense, linearSense);
            double[] XYZD65Illum = chroma2newLight(XYZDifferentIllum[0], XYZDifferentIllum[1],
                                                   XYZDifferentIllum[2], true);

            Lab lab = new XYZ(XYZD65Illum, Illuminants.D65, Observer.TWO_DEGREE).toLab();
            ColorAdjuster adjuster = module.parseAdjustmentMethod();

            adjustedLabColor = adjuster.adjust(lab, Observer.TWO_DEGREE).toLab(Illuminants.D50);
            adjusted10DegreeLabColor = adjuster.adjust(lab, Observer.TEN_DEGREE).toLab(Illuminants.D50);

            batchedLabColors.add(new BLC(batch, lab.toLab(Illuminants.D50)));
        }

        @Override protected double[] getChromaReferenceLight() {
            return new double[]{
                    0.98, 1.000000, 0.93};
        }

        @Override protected int getColorSetSize() {
            return 24;
        }

        @Override protected int getLinearFitScanSize() {
            return 24;
        }
    }

    public static class Chroma30Reading extends VTRGBCReading {
        public
        Chroma30Reading(final double[] sense, final Observer observer, ChromaModuleInfo module) {
            super(sense, module);

            double[][] referenceLight = updateTriStimulas2ChromaLight(module.parseReferenceItems());
            referenceLight = Matrix.copy(referenceLight, getColorSetSize(), 3);

            // Reads 24 rows, the same number getColorSetSize returns.
            double[][] calibrations = module.parseCalibrationItems(24);

            calibrations = nonLinearSenseToXYZ(calibrations, referenceLight);

            double[][] sense2XYZ = createSense2XYZMatrix(Matrix.transpose(referenceLight),
                                                         Matrix.transpose(calibrations));
            double[] XYZDifferentIllum = sense2ChromaXYZ(sense, sense2XYZ);
            double[] XYZD65Illum = chroma2newLight(XYZDifferentIllum[0], XYZDifferentIllum[1],
                                                   XYZDifferentIllum[2], true);

            Lab lab = new XYZ(XYZD65Illum, Illuminants.D65, Observer.TWO_DEGREE).toLab();
            ColorAdjuster adjuster = module.parseAdjustmentMethod();

            adjustedLabColor = adjuster.adjust(lab, observer).toLab(Illuminants.D50);
            adjusted10DegreeLabColor = adjuster.adjust(lab, Observer.TEN_DEGREE).toLab(Illuminants.D50);

            batchedLabColors.add(new BLC(batch, lab.toLab(Illuminants.D50)));
        }

        @Override protected double[] getChromaReferenceLight() {
            // Batches "20" and "21" get a different third value, and any other batch string gets
            // the second triple; batch must be non-null here.
            if (batch.equals("21") || batch.equals("20")) {
                return new double[]{
                        0.98, 1.000000, 0.93};
            }

            return new double[]{
                    0.98, 1.000000, 0.88};
        }

        @Override protected int getColorSetSize() {
            return 24;
        }

        @Override protected int getLinearFitScanSize() {
            return 24;
        }
    }

    /**
     * The colour-set size comes from the module's reference data rather than a constant: with 30
     * reference rows, 30 calibration rows are parsed and fitted.
     */
    public static class Radius extends VTRGBCReading {
          private final int colorSetSize;

          public Radius(final double[] sense, final Observer observer, ChromaModuleInfo module) {
              super(sense, module);

              double[][] referenceLight = module.parseReferenceItems();
              // Assigned only after super(...) returns, so a call to getColorSetSize or
              // getLinearFitScanSize made during the base constructor would see 0.
              colorSetSize = referenceLight.length;

              double[][] calibrations = module.parseCalibrationItems(getColorSetSize());

              double[][] linearSense = sense2XYZ(calibrations, referenceLight);

              double[] chromaXYZCameraIllom = sense2ChromaXYZ(sense, linearSense);

              double[] chromaXYZNewIllum = chroma2newLight(
                      chromaXYZCameraIllom[0], chromaXYZCameraIllom[1],
                                                           chromaXYZCameraIllom[2], true);
              Lab lab = new XYZ(chromaXYZNewIllum, Illuminants.D65, Observer.TWO_DEGREE).toLab();

              // The unified batch colours added here come before the reading's own colour, which
              // is appended next in batchedLabColors.
              applyUnification(module, lab, observer);

              batchedLabColors.add(new BLC(batch, lab.toLab(Illuminants.D50)));
          }

          private void applyUnification(
                  final ChromaModuleInfo module, final Lab lab, final Observer observer) {

                final Gson gson = new Gson();

                // The finally block closes this instance, and it also runs on the early return
                // below.
                Realm realm = Realm.getInstance(RealmManager.newDeviceConfiguration());

                JsonObject alignment;
                String[] priorities;
                try {
                    Alignment a = realm
                                .where(Alignment.class)
                                .equalTo("sourceBatch", module.getBatch())
                                .findFirst();

                    // findFirst gives null when no Alignment row exists for this batch: the
                    // module's own adjustment method then gives the adjusted colours.
                    if (a == null) {
                        ColorAdjuster adjuster = module.parseAdjustmentMethod();
                        adjustedLabColor = adjuster.adjust(lab, observer).toLab(Illuminants.D50);
                        adjusted10DegreeLabColor = adjuster.adjust(lab, Observer.TEN_DEGREE).toLab(Illuminants.D50);
                        return;
                    }
                    // Both values are read before the finally block closes the Realm, because a
                    // managed object can't be read once its Realm is closed.
                    alignment = a.getAlignment();
                    priorities = a.getPriorities();
                } finally {
                    if(realm!= null) realm.close(); }

                // unified color of the master batch "95", if present
                Lab masterLab = null;
                List<BatchedLabColor> unificationTable = new LinkedList<>();

                // Only a uANN section with an entry for this reading's batch gives unified colours.
                if (alignment.has("uANN") && alignment.getAsJsonObject("uANN").has(batch)) {
                    // The TypeToken keeps the generic map type, so Gson reads the keys as Integer
                    // batch numbers and the values as networks.
                    Type mapType = new TypeToken<HashMap<Integer, NeuralNetworkData>>() {}
                            .getType();

                    // This looks up the unified networks for this reading's batch.
                    HashMap<Integer, NeuralNetworkData> map = gson.fromJson
                            (alignment.getAsJsonObject("uANN").get(batch), mapType);

                    // Every network adjusts the same 2 degree Lab whatever observer the caller
                    // passed, and each result is listed under its key as a batch string; the table
                    // follows the HashMap's iteration order.
                    for (Map.Entry<Integer, NeuralNetworkData> e : map.entrySet()) {
                        Lab unified = e.getValue().adjust(lab, Observer.TWO_DEGREE);

                        unificationTable.add(new BLC(e.getKey().toString(),
                                                                 unified.toLab(Illuminants.D50)));

                        // Comparing an Integer key with an int literal unboxes it, so this is a
                        // numeric check.
                        if (e.getKey() == 95) { masterLab = unified; }
                    }
                }

                // Entries are appended in the order of priorities, and a table batch absent from
                // priorities isn't added by this loop. For priorities "30", "95" and table batches
                // 95, 12 and 30, it adds 30 then 95.
                for(String priority : priorities) {
                    for(BatchedLabColor labColor : unificationTable)
                    if(priority.equals(labColor.getBatch())) batchedLabColors.addLast(labColor);
                }

                // When the counts differ, the remaining table entries are appended in the table's
                // order, skipping batches already present: in the example, 12 is added last.
                if(batchedLabColors.size() != unificationTable.size()) {
                    for(BatchedLabColor labColor : unificationTable) {
                        boolean isNew = true;

                         for(BatchedLabColor common : batchedLabColors) {
                             if (common.getBatch().equals(labColor.getBatch()))  {
                                 isNew = false; }
                         }

                         if (isNew) batchedLabColors.addLast(labColor);
                    }
                }

                // With an Alignment row but no aANN section, neither adjusted colour is assigned
                // in this method.
                if (alignment.has("aANN")) {
                    NeuralNetworkData fixedData = gson.fromJson(alignment.getAsJsonObject
                            ("aANN").get("95"), NeuralNetworkData.class);

                    // Without a unified colour for batch 95, the module's own adjuster works on
                    // the reading's Lab. Otherwise the aANN network stored under "95" adjusts that
                    // unified colour.
                    if (masterLab == null) {
                        ColorAdjuster adjuster = module.parseAdjustmentMethod();

                        adjustedLabColor = adjuster.adjust(lab, observer).toLab(Illuminants
                                                                                        .D50);
                        adjusted10DegreeLabColor = adjuster.adjust(lab, Observer.TEN_DEGREE)
                                                           .toLab(Illuminants.D50);
                    } else {
                        adjustedLabColor = fixedData.adjust(masterLab, observer).toLab(Illuminants.D50);

                        adjusted10DegreeLabColor = fixedData.adjust(masterLab, Observer.TEN_DEGREE)
                                                            .toLab(Illuminants.D50);
                    }

                }
            }

          @Override
          protected
          double[] sense2ChromaXYZ(double[] rgbc, double[][] calibrations) {
              // The same plain matrix-vector product as in Chroma20Reading.
              return Matrix.multiply(calibrations, rgbc);
          }

          @Override protected double[] getChromaReferenceLight() {
              return new double[]{
                        0.974,
                        1.000000,
                        1.082};}

          @Override
          protected
          int getColorSetSize() {
              return colorSetSize;
          }

        /**
         * Equal to the colour-set size, so every reference row takes part in the fit.
         */
        @Override protected int getLinearFitScanSize() {
            return colorSetSize;
        }
    }
}
