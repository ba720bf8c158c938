/*
 * Base for readings built from RGBC sensor senses: it keeps the raw sense triple, the module's
 * batch, model and serial, and Lab results that subclasses fill in. Senses become XYZ in three
 * steps: scale each channel so the white sense reads 100, apply a fixed quadratic cross-channel
 * correction, then multiply by a sense-to-tristimulus matrix fitted by least squares.
 * chroma2newLight re-expresses XYZ under another white with a Bradford adaptation. Reference
 * light, color set size and fit size come from overridable hooks that return zeros here, so a
 * subclass must override them for any real result.
 */
package com.welnemex.bluetooth;

import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.color.XYZ;
import com.welnemex.util.Matrix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 *  Base class used for creating color readings of models based on RGBC.
 *
 */
public class VTRGBCReading implements ColorScan {
    protected final String batch;
    protected final String serial;
    protected final String model;
    /**
     * Starts as zeros and is replaced only by nonLinearSenseToXYZ, so nonLinearSenseToXYZ must run
     * before sense2ChromaXYZ or its divisions by zero yield Infinity or NaN.
     */
    protected double[] chromasWhiteSense;
    /**
     * Not assigned in this class; toMap, toColor, toHex and getAdjustedLabColor dereference them,
     * so a subclass must set both first.
     */
    protected LabColor adjusted10DegreeLabColor, adjustedLabColor;
    private final double[] colorSense;
    protected final LinkedList<BatchedLabColor> batchedLabColors;

    VTRGBCReading(double[] colorSense, ChromaModuleInfo chromaModuleInfo) {
        this.chromasWhiteSense = new double[3];
        this.colorSense = colorSense;
        this.batch = chromaModuleInfo.getBatch();
        this.model = chromaModuleInfo.getModel();
        this.serial = chromaModuleInfo.getSerialNumber();
        this.batchedLabColors = new LinkedList<>();
    }

    /**
     * Example: sense 0.5 against white 0.8 on both the first and second channels gives 62.5 for
     * each; the first output is then 62.5 - 0.0015·62.5² + 0.0007·62.5·62.5 = 59.375 before the
     * matrix. Subtracting the negative term adds the cross product.
     */
    protected double[] sense2ChromaXYZ(double[] senseData, double[][] currentSensesToTriMatrix) {
        double[] colorSenseAdjusted = new double[3];
        colorSenseAdjusted[0] = senseData[0] * 100/ chromasWhiteSense[0];
        colorSenseAdjusted[1] = senseData[1] * 100/ chromasWhiteSense[1];
        colorSenseAdjusted[2] = senseData[2] * 100/ chromasWhiteSense[2];

        double[] adjustedColorSense = new double[3];
        adjustedColorSense[0] = (colorSenseAdjusted[0] - 0.0015 * colorSenseAdjusted[0] * colorSenseAdjusted[0]) - (-0.0007 * colorSenseAdjusted[0] * colorSenseAdjusted[1]);
        adjustedColorSense[1] = colorSenseAdjusted[1];
        adjustedColorSense[2] = (colorSenseAdjusted[2] - 0.0016 * colorSenseAdjusted[2] * colorSenseAdjusted[2]) - (-0.0012 * colorSenseAdjusted[1] * colorSenseAdjusted[0]);

        return Matrix.multiply(currentSensesToTriMatrix, adjustedColorSense);
    }

    /**
     * Chooses D65 when isOldIlluminant is true, D50 otherwise; builds M⁻¹·diag·M where the
     * diagonal is the old white's cone response divided by the reference light's, and applies it
     * to the scan's XYZ.
     */
    protected double[] chroma2newLight(double x, double y, double z, boolean isOldIlluminant) {
        // xyz are the original x,y,z values from the scan

        double[] oldIlluminant =
                isOldIlluminant ? new double[] {0.95047, 1.0, 1.08883}  // D65
                                : new double[] {0.96422, 1.0, 0.82521};  //D50
        double[] newIlluminant = getChromaReferenceLight();
        // The Bradford pair XYZ adapts with as well.
        double[][] transformMatrix = XYZ.BRADFORD;
        double[][] transformMatrixInverse = XYZ.BRADFORD_INVERSE;

        double[] newVec = Matrix.multiply(transformMatrix, newIlluminant);
        double[] oldVec = Matrix.multiply(transformMatrix, oldIlluminant);

        double [][] deltaMatrix = {
                {oldVec[0]/newVec[0], 0, 0},
                {0, oldVec[1]/newVec[1], 0},
                {0, 0, oldVec[2]/newVec[2]}
        };

        double[][] TAdapt = Matrix.multiply(Matrix.multiply(transformMatrixInverse, deltaMatrix), transformMatrix);
        double[] oldXYZ = new double[] {x, y, z};
        return Matrix.multiply(TAdapt, oldXYZ);
    }

    /**
     * Uses row 18 as the white, so sensesDataNL needs at least 19 rows even when getColorSetSize
     * is 0. Each row is scaled to white = 100 and gets the same correction as sense2ChromaXYZ; no
     * matrix is applied to the result.
     */
    protected double[][] nonLinearSenseToXYZ(double[][] sensesDataNL, double[][] currentSenseToTriMatrix){
        // Get s.0 ulx: Convert senses form (0-1) to (0-100) (no Nonlinear, no HP relation)

        double[][] ulx = new double[getColorSetSize()][3];
        double[][] result = new double[getColorSetSize()][3];
        chromasWhiteSense = new double[]{sensesDataNL[18][0], sensesDataNL[18][1], sensesDataNL[18][2]};
        for (int c=0; c < getColorSetSize(); c++){
            ulx[c][0] = sensesDataNL[c][0] * 100/ chromasWhiteSense[0];
            ulx[c][1] = sensesDataNL[c][1] * 100/ chromasWhiteSense[1];
            ulx[c][2] = sensesDataNL[c][2] * 100/ chromasWhiteSense[2];
        }

        // S. Apply Non-Linear Correction to SensesDataUL
        for (int i=0; i < getColorSetSize(); i++){
            result[i][0] = (ulx[i][0] - 0.0015 * ulx[i][0] * ulx[i][0]) - (-0.0007 * ulx[i][0] * ulx[i][1]);
            result[i][1] = ulx[i][1];
            result[i][2] = (ulx[i][2] - 0.0016 * ulx[i][2] * ulx[i][2]) - (-0.0012 * ulx[i][1] * ulx[i][0]);
        }
        return result;
    }


    /**
     * Least-squares fit A·Bᵀ·(B·Bᵀ)⁻¹, the matrix that best maps B's columns onto A's. For A of
     * r×n and B of c×n the result is r×c; B·Bᵀ must be invertible.
     */
    static double[][] createSense2XYZMatrix(double[][] currentSensesData, double[][] triStimulasData){
        double[][] triStimulasDataT = Matrix.transpose(triStimulasData);
        double[][] matrix = Matrix.multiply(currentSensesData, triStimulasDataT);

        double[][] matrixTemp = Matrix.multiply(triStimulasData, triStimulasDataT);

        // Inverse the matrix
        Matrix.invert(matrixTemp);

        matrix = Matrix.multiply(matrix, matrixTemp);

        return matrix;
    }

    double[][] sense2XYZ(double[][] currentSensesData, double[][] chromaTriStimulas) {
        double[][] triStimulasData = updateTriStimulas2ChromaLight(chromaTriStimulas);
        double[][] currentSensesDataT = Matrix.transpose(currentSensesData);
        double[][] triStimulasDataT = Matrix.transpose(triStimulasData);

        // Arguments are passed swapped on purpose: tristimulus columns are the target and sense
        // columns the input, so the matrix maps a sense triple to XYZ under the reference light.
        return createSense2XYZMatrix(triStimulasDataT, currentSensesDataT);
    }

    double[][] updateTriStimulas2ChromaLight(double[][] triStimulasData) {
        double[] currentChromaLight = getChromaReferenceLight();

        // Converts the D50 tristimulus targets to the reference light before fitting, so the
        // fitted matrix outputs values under that light.
        return XYZ.d50XYZ2CustomIlluminant(triStimulasData, getLinearFitScanSize(), currentChromaLight);
    }

    /**
     * Override hook; the zeros here would make chroma2newLight divide by zero.
     */
    protected double[] getChromaReferenceLight() {
        /*
        Note: The return double[] has to contain the x, y, z values, in that order.
        */
        return  new double[] {0, 0, 0};
    }

    /**
     * @return the rgb color sense.
     */
    @Override
    public double[] getRawColor() {
        // Returns the stored array itself, so changes by a caller are seen by this reading and by
        // toMap.
        return this.colorSense;
    }

    /**
     * @return a transmutable map the represents the instance.
     */
    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> readingMap = new HashMap<>();
        readingMap.put("model", model);
        readingMap.put("batch", batch);
        readingMap.put("serial", serial);
        // Stores the raw array itself, not a copy.
        readingMap.put("raw_color", colorSense);
        readingMap.put("adjusted_lab_10_degree", adjusted10DegreeLabColor.toMap());
        readingMap.put("adjusted_lab", adjustedLabColor.toMap());

        List<Map<String, Object>> batchedMapLabs = new ArrayList<>();
        for (BatchedLabColor batchedLabColor : batchedLabColors){
            Map<String, Object> batchMap = new HashMap<>();
            batchMap.put("batch", batchedLabColor.getBatch());
            // Each batched color is converted under its own illuminant.
            batchMap.put("lab", batchedLabColor.toLab(batchedLabColor.getIlluminant()).toMap());
            batchedMapLabs.add(batchMap);
        }
        readingMap.put("batched_labs", batchedMapLabs);
        return readingMap;
    }

    /**
     * @return an int color of the adjusted lab color.
     */
    @Override
    public int toColor() {
        return adjustedLabColor.toColor();
    }

    /**
     * @return a RGB Hex string of the adjusted lab color.
     */

    @Override
    public String toHex() {
        return adjustedLabColor.toHex();
    }

    public String getBatch() {
        return batch;
    }


    @Override
    public LabColor getAdjustedLabColor(Illuminants illuminant, Observer observer) {
            // Only TEN_DEGREE selects the 10-degree color; every other observer uses
            // adjustedLabColor.
            switch (observer) {
                case TEN_DEGREE:
                    return adjusted10DegreeLabColor.toLab(illuminant);
            }
            return adjustedLabColor.toLab(illuminant);
    }

    @Override
    public LabColor getAdjustedLabColor() {
        return adjustedLabColor;
    }

    @Override
    public String getModel() {
        return model;
    }

    @Override
    public ColorInstrument.MeasurementModes getMeasurementMode() {
        // No measurement mode or spectral curve is recorded for RGBC readings.
        return null;
    }

    @Override
    public SpectralCurve getSpectralCurve() {
        return null;
    }

    @Override
    public List<BatchedLabColor> getBatchedLabColors(Illuminants illuminants, Observer observer) {
        // A 10-degree request always gets a new empty list.
        if (observer == Observer.TEN_DEGREE){
            return new ArrayList<>();
        }
        // Objects.equals lets a null illuminant or observer match entries holding null.
        return batchedLabColors.stream()
                .filter(labColor -> Objects.equals(labColor.getIlluminant(), illuminants))
                .filter(labColor -> Objects.equals(labColor.getObserverAngle(), observer))
                .collect(Collectors.toList());
    }

    /**
     * Both size hooks return 0 here; nonLinearSenseToXYZ then builds empty arrays and
     * updateTriStimulas2ChromaLight passes 0 as the scan count.
     */
    protected int getColorSetSize() {
        return 0;
    }

    protected int getLinearFitScanSize(){
        return 0;
    }

}
