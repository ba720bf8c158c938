// Stand-in for the maker's device-data service, which can't be had: the factory calibration record
// of an instrument by its serial (GET b2/ext_api/v1/chroma_device?serial=, protobuf ChromaDevice),
// the alignment networks of a COLOR_MUSE batch (GET muse_alignment_ann/{batch}.json) and the model
// package of a spectral instrument (HEAD and GET spectro_one/model_packages/zips/android/{serial}.zip).
// Served by LocalServices from the files in stubs/data/device/: chroma_devices.json (the devices,
// the colour set's tiles as reflectance curves, the device's white tile, the adjustment method
// unless a device names its own), one alignment JSON per batch, and model_packages.json (the
// spectral packages).
package com.welnemex.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class DeviceDataService {
    private static final Path DATA = Paths.get("stubs", "data", "device");
    /** A model package goes out in this many pieces, as a large download arrives bit by bit. */
    private static final int PIECES = 50;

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

        final JsonObject method = (device.has("adjustment_method") ? device : data).getAsJsonObject("adjustment_method");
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

    /**
     * The model package of the serial in the path, {serial}.zip, for a device of
     * chroma_devices.json with a "package": info.json (the device's model and batch, the verification
     * tiles and tolerances, its package's version and network orders, and the structure of each
     * network named) and one file {network}.pb per network, which names the network and its nodes.
     * GET sends the zip in PIECES pieces; HEAD sends only the headers. Last-Modified is the packages'
     * "updated"; 404 for a serial without a package.
     */
    static void modelPackage(HttpExchange exchange) throws IOException {
        final String name = Paths.get(exchange.getRequestURI().getPath()).getFileName().toString();
        final JsonObject packages = JsonParser.parseString(Files.readString(DATA.resolve("model_packages.json"))).getAsJsonObject();
        JsonObject info = null;
        for (JsonElement entry : JsonParser.parseString(Files.readString(DATA.resolve("chroma_devices.json")))
                .getAsJsonObject().getAsJsonArray("devices")) {
            final JsonObject device = entry.getAsJsonObject();
            if (device.has("package") && name.equals(device.get("serial").getAsString() + ".zip")) {
                info = packages.getAsJsonObject("common").deepCopy();
                info.addProperty("model", device.get("model").getAsString());
                info.addProperty("batch", device.get("batch").getAsString());
                for (Map.Entry<String, JsonElement> field : packages.getAsJsonObject("packages")
                        .getAsJsonObject(device.get("package").getAsString()).entrySet()) {
                    info.add(field.getKey(), field.getValue());
                }
            }
        }
        final boolean head = exchange.getRequestMethod().equals("HEAD");
        if (info == null) {
            if (head) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                LocalServices.respondJson(exchange, 404, LocalServices.message("no model package " + name));
            }
            return;
        }
        exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                Instant.parse(packages.get("updated").getAsString()).atOffset(ZoneOffset.UTC)));
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        if (head) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        final JsonObject structure = new JsonObject();
        final JsonArray orders = new JsonArray();
        orders.add(info.get("ann_order"));
        if (info.has("alternate_ann_orders")) {
            info.getAsJsonObject("alternate_ann_orders").entrySet().forEach(order -> orders.add(order.getValue()));
        }
        for (JsonElement order : orders) {
            for (JsonElement network : order.getAsJsonArray()) {
                structure.add(network.getAsString(), packages.getAsJsonObject("networks").get(network.getAsString()));
            }
        }
        info.add("ann_structure", structure);

        final ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            zip.putNextEntry(new ZipEntry("info.json"));
            zip.write(info.toString().getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<String, JsonElement> network : structure.entrySet()) {
                final JsonObject model = network.getValue().getAsJsonObject().deepCopy();
                model.addProperty("name", network.getKey());
                zip.putNextEntry(new ZipEntry(network.getKey() + ".pb"));
                zip.write(model.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        final byte[] bytes = zipped.toByteArray();
        LocalServices.respondInPieces(exchange, bytes, (bytes.length + PIECES - 1) / PIECES, 5);
    }
}
