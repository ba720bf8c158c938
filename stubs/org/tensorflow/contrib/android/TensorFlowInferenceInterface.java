// Stand-in for TensorFlow's Android inference (org.tensorflow.contrib.android), whose native library
// is Android-only. It reads the model but runs no graph: an output is the input last fed, resampled
// (linearly) to the length of the array it is fetched into.
package org.tensorflow.contrib.android;

import android.content.res.AssetManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class TensorFlowInferenceInterface {
    private float[] input;
    private final Set<String> computed = new HashSet<>();

    /** The model is an asset of that name, or else a file at that path. */
    public TensorFlowInferenceInterface(AssetManager assetManager, String model) {
        this(open(assetManager, model));
    }

    public TensorFlowInferenceInterface(InputStream is) {
        byte[] graph;
        try {
            graph = is.readAllBytes();
        } catch (IOException e) {
            throw new RuntimeException("Failed to load model from the input stream", e);
        }
        // Only an empty model is rejected and the bytes are never parsed, unlike TensorFlow, which
        // throws on a graph it cannot read.
        if (graph.length == 0) {
            throw new IllegalArgumentException("Not a valid TensorFlow Graph serialization: empty model");
        }
    }

    private static InputStream open(AssetManager assetManager, String model) {
        try {
            return assetManager.open(model.replaceFirst("^file:///android_asset/", ""));
        } catch (IOException notAnAsset) {
            try {
                return new FileInputStream(model);
            } catch (IOException e) {
                throw new RuntimeException("Failed to load model from '" + model + "'", e);
            }
        }
    }

    /** The dims must hold exactly src.length values. */
    public void feed(String inputName, float[] src, long... dims) {
        long size = 1;
        for (long dim : dims) {
            size *= dim;
        }
        if (size != src.length) {
            throw new IllegalArgumentException("Input '" + inputName + "' of " + src.length + " values does not fit shape " + Arrays.toString(dims));
        }
        input = src.clone();
    }

    public void run(String[] outputNames) {
        if (input == null) {
            throw new IllegalStateException("Nothing was fed before run");
        }
        computed.clear();
        computed.addAll(Arrays.asList(outputNames));
    }

    public void fetch(String outputName, float[] dst) {
        if (!computed.contains(outputName)) {
            throw new IllegalStateException("Output '" + outputName + "' was not computed by the last run");
        }
        for (int i = 0; i < dst.length; i++) {
            // For example, 3 fed values into 5 slots sit at positions 0, 0.5, 1, 1.5 and 2.
            double position = dst.length == 1 ? 0 : (double) i * (input.length - 1) / (dst.length - 1);
            int below = (int) Math.floor(position);
            int above = Math.min(below + 1, input.length - 1);
            dst[i] = (float) (input[below] + (input[above] - input[below]) * (position - below));
        }
    }

    public void close() {
        input = null;
        computed.clear();
    }
}
