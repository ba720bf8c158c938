/*
 * Converts Gson number arrays into primitive arrays and turns a product's colors into a list of
 * plain maps, one per composition index, for JSON output. A first pass groups each index's
 * distinct batch names in a SparseArray. A second pass builds each composition from its "adjusted"
 * color and adds a "mcs" list with one measurement map per batch. Which fields a measurement gets
 * depends on the instrument model: a ColorMuse Pro, a ColorMuse, or otherwise a lookup in the
 * product's spectral colors.
 */
package com.welnemex.util.json;

import android.text.TextUtils;
import android.util.SparseArray;

import com.google.gson.JsonArray;
import com.welnemex.bluetooth.ColorInstrument;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Observer;
import com.welnemex.product.Product;
import com.welnemex.product.ProductColor;
import com.welnemex.product.SpectralProductColor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class JSONSerializer {
    /**
     * The result has the array's length and order, and each element is read with getAsFloat.
     */
    public static float[] toFloatList(JsonArray arr) {
        float[] floats = new float[arr.size()];
        for (int i = 0; i < arr.size(); i++) {
            floats[i] = arr.get(i).getAsFloat();
        }
        return floats;
    }

    public static double[] toDoubles(JsonArray arr) {
        double[] doubles = new double[arr.size()];
        for (int i = 0; i < arr.size(); i++) {
            doubles[i] = arr.get(i).getAsDouble();
        }
        return doubles;
    }

    /**
     * The SparseArray keeps keys sorted, so compositions come out in ascending index order, and an
     * index with no product colors gets no composition.
     */
    public static List<Map<String, Object>> buildCompositions(Product product) {
        List<Map<String, Object>> compositions = new ArrayList<>();
        SparseArray<Set<String>> batches = new SparseArray<>();
        SparseArray<Set<String>> models = new SparseArray<>();
        List<ProductColor> productColors = product.internalProductColors();
        Collection<SpectralProductColor> spectralColors = product.getSpectralColors();
        for (ProductColor productColor : productColors) {
            Set<String> set = batches.get(productColor.getIndex());
            if (set == null) {
                set = new HashSet<>();
                batches.put(productColor.getIndex(), set);
            }
            set.add(productColor.getBatch());
            // A color with no model still counts its batch for its index.
            if (TextUtils.isEmpty(productColor.getModel())) continue;
            // Models are kept per index apart from the batches.
            set = models.get(productColor.getIndex());
            if (set == null) {
                set = new HashSet<>();
                models.put(productColor.getIndex(), set);
            }
            set.add(productColor.getModel());
        }

        for (int i = 0; i < batches.size(); i++) {
            Set<String> set = batches.valueAt(i);
            Map<String, Object> composition = new HashMap<>();
            compositions.add(composition);

            // Each "adjusted" color for this index fills comp, hex, name and lab; with several,
            // the last one wins, and with none the composition holds only "mcs".
            for (ProductColor productColor : productColors) {
                if (!productColor.getBatch().equals("adjusted") || productColor.getIndex() != i) continue;
                composition.put("comp", productColor.getIndex());
                composition.put("hex", productColor.toHex());
                composition.put("name", productColor.getName());
                composition.put("lab", productColor.getAdjustedLabColor().toMap());
            }

            List<Map<String, Object>> measurements = new ArrayList<>();
            // "mcs" is put before it is filled, so every composition has it, and it stays empty
            // when the index has too few batches.
            composition.put("mcs", measurements);
            // The count includes "adjusted": {adjusted, A, B} has size 3, so A and B are listed,
            // while {adjusted, A} lists nothing.
            if (set.size() > 2) {
                Set<String> insertedBatches = new HashSet<>();
                for (ProductColor productColor : productColors) {
                    if (productColor.getIndex() != i) continue;
                    String batch = productColor.getBatch();
                    // insertedBatches keeps one measurement per batch when several colors share a
                    // batch.
                    if (batch.equals("adjusted") || insertedBatches.contains(batch)) continue;
                    Map<String, Object> mc = new HashMap<>();
                    if (ColorInstrument.isColorMusePro(productColor.getModel())) {
                        // This filter matches the batch within this composition, and casts each
                        // match to BatchedLabColor, so each product color in that batch must be
                        // one.
                        List<Object> batchedLabs = productColors.stream().filter(o -> Objects.equals(productColor.getBatch(), o.getBatch()) && o.getIndex() == productColor.getIndex()).map(inbColor -> {
                            BatchedLabColor bin = (BatchedLabColor) inbColor;
                            // "lab" is only set from a D50, 2° color, and with several the last
                            // one written wins; every matched color still adds its Lab under its
                            // own illuminant to spectrum_labs.
                            if (bin.getIlluminant() == Illuminants.D50 && bin.getObserverAngle() == Observer.TWO_DEGREE) {
                                mc.put("lab", bin.toLab(Illuminants.D50).toMap());
                            }
                            return bin.toLab(bin.getIlluminant()).toMap();
                        }).collect(Collectors.toList());
                        mc.put("batch", batch);
                        mc.put("model", productColor.getModel());
                        mc.put("spectrum_labs", batchedLabs);
                        measurements.add(mc);
                        insertedBatches.add(productColor.getBatch());
                        continue;
                    } else if (ColorInstrument.isColorMuse(productColor.getModel())) {
                        // A ColorMuse measurement carries a single Lab and no spectrum.
                        mc.put("lab", productColor.toLabColor().toMap());
                        mc.put("batch", batch);
                        mc.put("model", productColor.getModel());
                        measurements.add(mc);
                        insertedBatches.add(batch);
                        continue;
                    } else if (spectralColors == null) continue;
                    // If no spectral color matches, the batch is not marked inserted, so a later
                    // color of the same batch tries the lookup again.
                    spectralColors.stream().filter(bookColor -> bookColor.getBatch().equals(batch) && bookColor.getIndex() == productColor.getIndex()).findFirst().ifPresent(bookMatchingColor -> {
                        mc.put("batch", batch);
                        mc.put("model", bookMatchingColor.getModel());
                        // get(0) needs at least one D50, 2° batched Lab, and an empty list throws.
                        BatchedLabColor bin = bookMatchingColor.getBatchedLabColors(Illuminants.D50, Observer.TWO_DEGREE).get(0);
                        mc.put("lab", bin.toLab(Illuminants.D50).toMap());
                        // For each illuminant, the 2° Labs and then the 10° Labs are converted
                        // under that illuminant and flattened. collect keeps the illuminants'
                        // encounter order even on a parallel stream.
                        List<Object> batchedLabs = Arrays.asList(Illuminants.values())
                                .parallelStream()
                                .map(il -> {
                                    List<BatchedLabColor> spectrumLabs = bookMatchingColor.getBatchedLabColors(il, Observer.TWO_DEGREE);
                                    spectrumLabs.addAll(bookMatchingColor.getBatchedLabColors(il, Observer.TEN_DEGREE));
                                    List<Object> spectrumLabsList = new ArrayList<>();
                                    for (BatchedLabColor ct : spectrumLabs) {
                                        spectrumLabsList.add(ct.toLab(il).toMap());
                                    }
                                    return spectrumLabsList;
                                })
                                .collect(ArrayList::new, List::addAll, List::addAll);
                        mc.put("spectrum_labs", batchedLabs);
                        mc.put("spectrum", bookMatchingColor.toMap());
                        measurements.add(mc);
                        insertedBatches.add(batch);
                    });
                }
            }

        }

        return compositions;
    }
}
