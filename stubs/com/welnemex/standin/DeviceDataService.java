// Stand-in for the maker's device-data service, which can't be had: the factory calibration record
// of a COLOR_MUSE by its serial (GET b2/ext_api/v1/chroma_device?serial=, protobuf ChromaDevice)
// and the alignment networks of its batch (GET muse_alignment_ann/{batch}.json). Served by
// LocalServices from the files in stubs/data/device/: chroma_devices.json (the devices, the colour
// set's tiles as reflectance curves, the device's white tile, its adjustment method) and one
// alignment JSON per batch.
package com.welnemex.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

final class DeviceDataService {
    private static final Path DATA = Paths.get("stubs", "data", "device");

    private DeviceDataService() {
    }

    /**
     * The calibration record of the serial in the query, for a request with a VI-Auth-Token: one
     * calibration of the device's batch whose sense rows are what a simulated COLOR_MUSE reads for
     * each tile of the colour set (less its dark counts), then for its white tile, then in the dark;
     * the reference is each tile's XYZ under D50. 401 without a token, 404 for an unknown serial.
     */
    static void chromaDevice(HttpExchange exchange) throws IOException {
        final String token = exchange.getRequestHeaders().getFirst("VI-Auth-Token");
        if (token == null || token.isEmpty()) {
            LocalServices.respondJson(exchange, 401, LocalServices.message("VI-Auth-Token missing"));
            return;
        }
        final String query = exchange.getRequestURI().getQuery();
        final String serial = query == null ? "" : query.replaceFirst("^.*serial=([^&]*).*$", "$1");
        final JsonObject data = JsonParser.parseString(Files.readString(DATA.resolve("chroma_devices.json"))).getAsJsonObject();
        for (JsonElement entry : data.getAsJsonArray("devices")) {
            final JsonObject device = entry.getAsJsonObject();
            if (device.get("serial").getAsString().equals(serial)) {
                LocalServices.respond(exchange, 200, "application/x-protobuf", record(data, device).toByteArray());
                return;
            }
        }
        LocalServices.respondJson(exchange, 404, LocalServices.message("no device " + serial));
    }

    private static ChromaDevice record(JsonObject data, JsonObject device) {
        final JsonArray senses = new JsonArray();
        final JsonArray reference = new JsonArray();
        for (JsonElement tile : data.getAsJsonArray("tiles")) {
            final double[] reflectance = reflectance(tile.getAsJsonObject().get("reflectance"));
            final long[] counts = SimulatedColorMuse.counts(reflectance);
            for (int c = 0; c < 3; c++) {
                counts[c] -= SimulatedColorMuse.DARK[c];
            }
            senses.add(sense(counts));
            final JsonArray xyz = new JsonArray();
            for (double v : SimulatedColorMuse.xyzD50(reflectance)) {
                xyz.add(v);
            }
            reference.add(xyz);
        }
        senses.add(sense(SimulatedColorMuse.counts(reflectance(data.get("white_tile")))));
        senses.add(sense(SimulatedColorMuse.DARK));
        final JsonObject referenceJson = new JsonObject();
        referenceJson.add("xyz_d50", reference);

        final JsonObject method = data.getAsJsonObject("adjustment_method");
        return ChromaDevice.newBuilder()
                .setSerial(device.get("serial").getAsString())
                .setChromaModel(device.get("model").getAsString())
                .addCalibrations(ChromaDevice.ChromaCalibration.newBuilder()
                        .setPriority(1)
                        .setDataJson(senses.toString())
                        .setCalColorSetName(data.get("colour_set").getAsString())
                        .setCalColorSetReferenceDataJson(referenceJson.toString())
                        .setBatch(ChromaDevice.ChromaBatch.newBuilder()
                                .setBatchNumber(device.get("batch").getAsInt())
                                .addAdjustmentMethods(ChromaDevice.AdjustmentMethod.newBuilder()
                                        .setAdjustmentMethodType(method.get("type").getAsString())
                                        .setPhysicalTextureType(method.get("texture").getAsString())
                                        .setPriority(method.get("priority").getAsInt())
                                        .setDesc(method.get("desc").getAsString())
                                        .setAdjustmentMethodData(method.get("data").toString()))))
                .build();
    }

    private static double[] reflectance(JsonElement curve) {
        final JsonArray values = curve.getAsJsonArray();
        final double[] reflectance = new double[values.size()];
        for (int i = 0; i < reflectance.length; i++) {
            reflectance[i] = values.get(i).getAsDouble();
        }
        return reflectance;
    }

    private static JsonObject sense(long[] counts) {
        final JsonObject row = new JsonObject();
        row.addProperty("redSense", counts[0]);
        row.addProperty("greenSense", counts[1]);
        row.addProperty("blueSense", counts[2]);
        return row;
    }

    /**
     * The alignment JSON of the batch in the path, muse_alignment_ann/{batch}.json; 404 for a batch
     * without one.
     */
    static void alignment(HttpExchange exchange) throws IOException {
        final String name = Paths.get(exchange.getRequestURI().getPath()).getFileName().toString();
        final Path file = DATA.resolve("muse_alignment_ann").resolve(name);
        if (!name.matches("\\d+\\.json") || !Files.exists(file)) {
            LocalServices.respondJson(exchange, 404, LocalServices.message("no alignment " + name));
            return;
        }
        LocalServices.respond(exchange, 200, "application/json", Files.readAllBytes(file));
    }
}
