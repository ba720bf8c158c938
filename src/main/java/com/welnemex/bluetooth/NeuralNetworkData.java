/*
 * Evaluates a fully connected feed-forward network whose weights, biases, layer sizes and layer
 * types are read from JSON through Gson's exposed fields. Layer 0 is the input; each later layer i
 * computes, for every neuron j, the dot product of weights[i-1][j] with the previous layer's
 * outputs plus biasWeights[i-1][j], then applies the transfer function named in layerTypes[i].
 * Nested networks for the two observers may override this one, and the Lab entry point scales the
 * color to roughly 0 to 1 before prediction.
 */
package com.welnemex.bluetooth;

import com.google.gson.annotations.Expose;
import com.welnemex.color.Lab;
import com.welnemex.color.Observer;
import com.welnemex.util.Matrix;

import java.util.ArrayList;
import java.util.List;

public class NeuralNetworkData implements ColorAdjuster {

    @Expose
    public NeuralNetworkData degree_order_10;
    @Expose
    public NeuralNetworkData degree_order_2;
    @Expose
    public List<List<Double>> biasWeights = new ArrayList<>();
    @Expose
    public List<Integer> shape = new ArrayList<>();
    @Expose
    public List<String> layerTypes = new ArrayList<>();
    @Expose
    public List<List<double[]>> weights = new ArrayList<>();

    /**
     * With layer types for shape [3, 8, 3], two layers are computed, giving 8 then 3 values; fewer
     * than two layer types returns null.
     */
    private static double[] predict(NeuralNetworkData nn, double[] inputs) {

        double[] outputs = null;

        // Index 0 is the input layer, so layer i uses the weights and biases stored at index i-1.
        for (int i = 1; i < nn.layerTypes.size(); i++) {
            List<Double> b = nn.biasWeights.get(i - 1);
            List<double[]> w = nn.weights.get(i - 1);
            int layerLength = nn.shape.get(i);
            String function = nn.layerTypes.get(i);
            double[] result = new double[layerLength];

            for (int j = 0; j < layerLength; ++j) {
                double transfer_in = Matrix.dot(w.get(j), inputs) + b.get(j);
                double transfer_out = nn.applyTransferFunction(function, transfer_in);
                result[j] = transfer_out;
            }

            inputs = result;
            outputs = result;
        }

        return outputs;
    }

    private double[] predict(double[] inputs, Observer observer) {
        switch (observer) {
            case TEN_DEGREE:
                // Each observer falls back to this network when it has no dedicated one.
                return degree_order_10 == null ? predict(this, inputs) : predict(degree_order_10, inputs);
            // Any observer other than TEN_DEGREE uses degree_order_2.
            default:
                return degree_order_2 == null ? predict(this, inputs) : predict(degree_order_2, inputs);
        }
    }

    private double applyTransferFunction(String function, double transfer_in) {

        switch (function) {
            case "ReluLayer":
                return Math.max(transfer_in, 0);
            // Maps 0 to 1 and plus or minus 1 to about 0.368.
            case "GaussianLayer":
                return Math.exp(-transfer_in * transfer_in);
            case "TanhLayer":
                return Math.tanh(transfer_in);
            // Linear layers pass the value through unchanged, as do unknown names.
            case "LinearLayer":
                return transfer_in;
            case "SigmoidLayer":
                return 1.0 / (1.0 + Math.exp(-transfer_in));
        }

        return transfer_in;
    }

    @Override
    public Lab adjust(Lab lab, Observer observer) {
        double[] input = lab.toArray();
        // L is divided by 100 and a, b are shifted by 128 and divided by 256, so L 50, a 0, b -128
        // becomes 0.5, 0.5, 0.
        input[0] = input[0] / 100.0;
        input[1] = (input[1] + 128) / 256d;
        input[2] = (input[2] + 128) / 256d;
        // The network outputs are passed to Lab as produced, with the original illuminant and the
        // given observer.
        return new Lab(predict(input, observer), lab.getIlluminant(), observer);
    }

    @Override
    public double[] adjust(double[] input) {
        // Uses this network only, ignoring both observer networks and applying no input scaling.
        return predict(this, input);
    }

}
