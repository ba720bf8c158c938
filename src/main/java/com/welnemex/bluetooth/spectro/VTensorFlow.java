/*
 * Downloads and runs a chain of TensorFlow graph files for one spectro model id, all kept in the
 * cache directory spectro/<model_id>. download creates that directory and fetches the model zip
 * into it; runInference then loads each listed file from the same place. Each model's output
 * becomes the next model's input. Flags can apply an LED correction callback or stop the chain at
 * a model marked for correction. Negative results are clamped to zero, and ModelInfo carries each
 * model's node names and shapes, parsed from JSON.
 */
package com.welnemex.bluetooth.spectro;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.bluetooth.ChromaMinerService;
import com.welnemex.bluetooth.SpectroColorInstrument;
import com.welnemex.util.ProgressListener;
import com.welnemex.util.zip.ZipFileDownloadTask;
import com.welnemex.util.zip.ZipFileNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.function.Function;

import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

/**
 * AutoCloseable lets runInference release each loaded graph with try-with-resources.
 */
public class VTensorFlow extends TensorFlowInferenceInterface implements AutoCloseable {

    public VTensorFlow(AssetManager assetManager, String model) {
        super(assetManager, model);


    }

    private VTensorFlow(InputStream inputStream) {
        super(inputStream);
    }

    /**
     * getModelFile rebuilds this same path, so the two must stay in step.
     */
    public static File getModelsDir(final Context context, final String model_id) {
        File spectro_dir = new File(context.getCacheDir(), "spectro");
        spectro_dir = new File(spectro_dir, model_id);
        return spectro_dir;
    }

    /**
     * A failed mkdirs raises IOException; any IOException is logged and then rethrown to the
     * caller.
     */
    public static void download(final Context context, final String model_id, final ProgressListener progressListener) throws IOException {
        try {

            final File spectro_dir = getModelsDir(context, model_id);
            if (!spectro_dir.exists()) {
                if (!spectro_dir.mkdirs()) {
                    throw new IOException("failed to createColorScan directory");
                }
            }
            final List<ZipFileNode> zipFileNodes = ZipFileNode.all(spectro_dir);
            new ZipFileDownloadTask(context, ChromaMinerService.getDownloadSpectroZipCall(model_id),
                    zipFileNodes, progressListener).download();

        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns the input itself when lengths match; otherwise copies a prefix into a new
     * zero-filled array, e.g. length 3 to 5 gives [a,b,c,0,0], and 5 to 3 keeps the first three
     * values.
     */
    private static float[] resize(float[] input, int size) {
        if (input.length == size) {
            return input;
        }
        float[] output = new float[size];
        System.arraycopy(input, 0, output, 0, input.length <= size ? input.length : size);

        return output;
    }

    /**
     * The list order is the chain order, and missing files are skipped; the result is null if no
     * file exists or any read fails.
     */
    public static float[] runInference(Context context,
                                       String modelId,
                                       List<ModelInfo> file_names,
                                       float[] frequencies,
                                       Function<float[], Void> ledCorrection,
                                       long flags
    ) {
        float[] out = null;

        for (ModelInfo entry : file_names) {
            final File model = getModelFile(context, modelId, entry.fileName);
            if (!model.exists()) {
                continue;
            }

            // The buffer is sized by the first model found; resize below then fits it to each
            // later model's output length before that model's output is fetched into it.
            if (out == null) {
                out = new float[entry.output_node_shape];
            }
            try (FileInputStream stream = new FileInputStream(model)) {

                try (VTensorFlow tensorFlow = new VTensorFlow(stream)) {

                    // The first model found is fed the caller's array; each later one gets the
                    // previous model's output.
                    tensorFlow.feed(entry.input_node_name, frequencies, entry.input_node_shape);
                    tensorFlow.run(new String[]{entry.output_node_name});
                    out = resize(out, entry.output_node_shape);
                    tensorFlow.fetch(entry.output_node_name, out);

                    // Flags are examined only for models marked led_adjustment_after; a break
                    // leaves out holding that model's output and skips every later model.
                    if (entry.applyCorrectionFactorAfterPredict) {

                        if ((flags & SpectroColorInstrument.FLAG_EXIT_TENSOR_FLOW_BEFORE_CORRECTION)
                                == SpectroColorInstrument.FLAG_EXIT_TENSOR_FLOW_BEFORE_CORRECTION) {
                            break;
                        }

                        if ((flags & SpectroColorInstrument.FLAG_LED_CORRECTION) == SpectroColorInstrument.FLAG_LED_CORRECTION) {
                            // The callback corrects out in place, and its return value is ignored.
                            ledCorrection.apply(out);
                        }

                        if((flags & SpectroColorInstrument.FLAG_EXIT_TENSOR_FLOW_AFTER_CORRECTION)
                                == SpectroColorInstrument.FLAG_EXIT_TENSOR_FLOW_AFTER_CORRECTION){
                            break;
                        }
                    }

                    // Without this, every model would read the original frequencies instead of the
                    // previous output.
                    frequencies = out;
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Any failure discards the outputs of earlier models too.
                return null;
            }

        }

        if (out != null) {
            int i = out.length;
            while (--i >= 0) {
                // Clamps negatives, e.g. -0.02 becomes 0.
                out[i] = Math.max(0f, out[i]);
            }
        }

        return out;
    }

    private static File getModelFile(final Context context,
                                     final String modelId,
                                     final String modelFileName) {
        File spectro_dir = new File(context.getCacheDir(), "spectro");
        spectro_dir = new File(spectro_dir, modelId);
        if (!spectro_dir.exists()) {
            // Only logs; the file is still returned, and runInference's exists check then skips
            // it.
            Log.wtf("Variable-SDK", "model file missing");
        }
        return new File(spectro_dir, modelFileName);

    }


    public static final class ModelInfo {
        public String fileName;
        private final String output_node_name;
        private final String input_node_name;
        private final long[] input_node_shape;
        private final int output_node_shape;
        private final boolean applyCorrectionFactorAfterPredict;

        public ModelInfo(final String fileName, final JsonObject jsonObject) {
            this.fileName = fileName;
            output_node_name = jsonObject.get("output_node_name").getAsString();
            input_node_name = jsonObject.get("input_node_name").getAsString();
            output_node_shape = jsonObject.get("output_node_shape").getAsInt();
            // led_adjustment_after is optional and defaults to false.
            applyCorrectionFactorAfterPredict = jsonObject.has("led_adjustment_after") && jsonObject.get("led_adjustment_after").getAsBoolean();

            int i = 0;
            JsonArray input_shape = jsonObject.getAsJsonArray("input_node_shape");

            // Dimensions are read as longs in JSON order and passed unchanged to feed.
            input_node_shape = new long[input_shape.size()];
            for (JsonElement jsonElement : input_shape) {
                input_node_shape[i++] = jsonElement.getAsLong();
            }
        }
    }
}
