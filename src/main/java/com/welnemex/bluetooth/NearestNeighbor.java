/*
 * Corrects a Lab color with a lookup table of reference points, each carrying a correction delta.
 * The five table entries nearest in CIEDE2000 distance are found with a fixed-size sorted
 * insertion. A near-exact match below 0.5 applies that entry's delta alone, a nearest distance
 * above 10 leaves the color unchanged, and anything between subtracts an inverse-distance weighted
 * mean of all five deltas.
 */
package com.welnemex.bluetooth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.Lab;
import com.welnemex.color.Observer;

import java.util.List;

@SuppressWarnings("unused")
@Deprecated
class NearestNeighbor implements ColorAdjuster {
    /**
     * Beyond this nearest distance the table is treated as not covering the color.
     */
    private static final double MINIMUM_LUT_PROXIMITY = 10;
    private final List<LookupTableItem> lookupTable;

    /**
     * Slots start at distance 100 with index 0, so with fewer than five entries, or none within
     * 100, the unfilled slots keep 100 and point at entry 0.
     */
    private static void searchLUT_DeltaEs(double[] lab, double[] minDeltaEs, int[] minIndices, List<LookupTableItem> lookup_table) {
        double[] minDelElocal = {100.0, 100.0, 100.0, 100.0, 100.0};
        int[] minInd = {0, 0, 0, 0, 0};
        double DeltaE;
        int cnt = 0;
        for (LookupTableItem item : lookup_table) {
            DeltaE = ColorDelta.delta2000(lab[0], lab[1], lab[2], item.L, item.a, item.b);
            // cnt is the entry's position in the list, later used with lookupTable.get.
            NearestNeighbor.fitDeltaE(minDelElocal, minInd, cnt, DeltaE);
            cnt++;
        }

        for (int x = 0; x < 5; x++) {
            minDeltaEs[x] = minDelElocal[x];
            minIndices[x] = minInd[x];
        }

    }

    /**
     * Inserts one distance into the ascending five-slot list, shifting larger values down and
     * dropping the fifth; for {1,3,5,7,9} and 4 the result is {1,3,4,5,7}. Strict comparisons
     * place a tie after the equal value already held.
     */
    private static void fitDeltaE(double[] minDelElocal, int[] minInd, int ii, double DeltaE) {
        if (DeltaE < minDelElocal[0]) {
            minDelElocal[4] = minDelElocal[3];
            minDelElocal[3] = minDelElocal[2];
            minDelElocal[2] = minDelElocal[1];
            minDelElocal[1] = minDelElocal[0];
            minDelElocal[0] = DeltaE;
            minInd[4] = minInd[3];
            minInd[3] = minInd[2];
            minInd[2] = minInd[1];
            minInd[1] = minInd[0];
            minInd[0] = ii;
        } else if (DeltaE < minDelElocal[1]) {
            minDelElocal[4] = minDelElocal[3];
            minDelElocal[3] = minDelElocal[2];
            minDelElocal[2] = minDelElocal[1];
            minDelElocal[1] = DeltaE;
            minInd[4] = minInd[3];
            minInd[3] = minInd[2];
            minInd[2] = minInd[1];
            minInd[1] = ii;
        } else if (DeltaE < minDelElocal[2]) {
            minDelElocal[4] = minDelElocal[3];
            minDelElocal[3] = minDelElocal[2];
            minDelElocal[2] = DeltaE;
            minInd[4] = minInd[3];
            minInd[3] = minInd[2];
            minInd[2] = ii;
        } else if (DeltaE < minDelElocal[3]) {
            minDelElocal[4] = minDelElocal[3];
            minDelElocal[3] = DeltaE;
            minInd[4] = minInd[3];
            minInd[3] = ii;
        } else if (DeltaE < minDelElocal[4]) {
            minDelElocal[4] = DeltaE;
            minInd[4] = ii;
        }
    }

    public NearestNeighbor(List<LookupTableItem> lookupTable) {
        this.lookupTable = lookupTable;
    }

    private double[] applyLookupTable(double[] lab) {
        double L_out, a_out, b_out;
        double[] minDeltaEs = new double[5];
        int[] minIndices = new int[5];
        searchLUT_DeltaEs(lab, minDeltaEs, minIndices, this.lookupTable);

        // For a color at distance 0.3 from its nearest entry with deltaL 2 and L 50, L_out is 48.
        if (minDeltaEs[0] < 0.5) {
            LookupTableItem param = this.lookupTable.get(minIndices[0]);
            L_out = lab[0] - param.deltaL;
            a_out = lab[1] - param.deltaA;
            b_out = lab[2] - param.deltaB;
        } else if (minDeltaEs[0] > MINIMUM_LUT_PROXIMITY) {
            L_out = lab[0];
            a_out = lab[1];
            b_out = lab[2];
        } else {
            // With distances 1, 2, 4, 4, 4 the weights are 1, 0.5, 0.25, 0.25, 0.25, summing to
            // 2.25, so the nearest entry's delta carries about 44 percent of the correction.
            LookupTableItem minParam0 = this.lookupTable.get(minIndices[0]);
            LookupTableItem minParam1 = this.lookupTable.get(minIndices[1]);
            LookupTableItem minParam2 = this.lookupTable.get(minIndices[2]);
            LookupTableItem minParam3 = this.lookupTable.get(minIndices[3]);
            LookupTableItem minParam4 = this.lookupTable.get(minIndices[4]);

            // Here the nearest distance is at least 0.5 and the list is ascending, so none of the
            // five divisions is by zero.
            double invDelta_0 = 1 / minDeltaEs[0];
            double invDelta_1 = 1 / minDeltaEs[1];
            double invDelta_2 = 1 / minDeltaEs[2];
            double invDelta_3 = 1 / minDeltaEs[3];
            double invDelta_4 = 1 / minDeltaEs[4];

            double invDeltaSum = invDelta_0 + invDelta_1 + invDelta_2 + invDelta_3 + invDelta_4;

            L_out = lab[0] - (minParam0.deltaL * invDelta_0 + minParam1.deltaL * invDelta_1 + minParam2.deltaL * invDelta_2 + minParam3.deltaL * invDelta_3 + minParam4.deltaL * invDelta_4) / invDeltaSum;
            a_out = lab[1] - (minParam0.deltaA * invDelta_0 + minParam1.deltaA * invDelta_1 + minParam2.deltaA * invDelta_2 + minParam3.deltaA * invDelta_3 + minParam4.deltaA * invDelta_4) / invDeltaSum;
            b_out = lab[2] - (minParam0.deltaB * invDelta_0 + minParam1.deltaB * invDelta_1 + minParam2.deltaB * invDelta_2 + minParam3.deltaB * invDelta_3 + minParam4.deltaB * invDelta_4) / invDeltaSum;
        }

        return new double[]{L_out, a_out, b_out};
    }

    @Override
    public Lab adjust(Lab lab, Observer observer) {
        // The corrected values keep the input's illuminant and take the observer passed in.
        return new Lab(applyLookupTable(lab.toArray()), lab.getIlluminant(), observer);
    }

    @Override
    public double[] adjust(double[] predictionL_a_b) {
        throw new RuntimeException("Method not implemented for Nearest Neighbor. Dev Error???");
    }


    /**
     * JSON entry read through Gson; L, a and b locate the reference point, and the d-prefixed
     * fields are the correction subtracted from matching colors.
     */
    @SuppressWarnings("unused") // useful for reflection and json conversion
    @Deprecated
    public static class LookupTableItem {
        /**
         * Boxed Float fields stay null when absent from the JSON, and unboxing a null in
         * applyLookupTable throws.
         */
        @Expose
        @SerializedName("dL")
        private Float deltaL;
        @Expose
        @SerializedName("da")
        private Float deltaA;
        @Expose
        @SerializedName("db")
        private Float deltaB;
        @Expose
        private Float L;
        @Expose
        private Float a;
        @Expose
        private Float b;

        /**
         * No-argument constructor for reflective creation during JSON conversion.
         */
        public LookupTableItem() {
        }

        public LookupTableItem(Float l, Float a, Float b, Float deltaL, Float deltaA, Float deltaB) {
            this.L = l;
            this.a = a;
            this.b = b;
            this.deltaL = deltaL;
            this.deltaA = deltaA;
            this.deltaB = deltaB;
        }
    }
}
