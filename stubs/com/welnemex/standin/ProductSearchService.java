// Stand-in for the maker's product search service (gdn.colourcloud.net, paths under "ss/"), which
// can't be had. It answers from the catalogue file stubs/data/catalogue.json (products in the JSON
// that Product.create reads; a product with the filter value "inspirations" is an inspiration),
// each answer computed from the request and that catalogue:
//   HEAD, GET products/{package}.zip: the catalogue's archive, "products.json" with the products in
//     the layout ProductJsonReader reads, sent in pieces; Last-Modified is the catalogue's "updated".
//   POST filters, inspiration_filters {"filter": {"attributes": {key: [values]}}}: the filter values
//     of the products (or inspirations) that have a selected value of each selected key, as
//     "available_filters", and those of all of them as "all_filters".
//   POST search {"search": {…}}: the products (the inspirations when a filter value is
//     "Inspirations") with the filters, with a product attribute holding the text term (* and ? are
//     wildcards), in the sort order, then skip and limit; "count" is the number before skip and
//     limit. With an "adjusted_lab", the products with a colour under ΔE2000 12.5 of it (or of a
//     "unifiedBatchLabs" lab, against the measured batch of that name) under the target
//     illuminant, nearest first, each with "dE" and "matched_color_index".
// Filter and search calls need a session_token header. While failing is set, every call gets 503.
package com.welnemex.standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Lab;
import com.welnemex.color.LabColor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ProductSearchService {
    /** While true, every call answers 503, as a service that is down. */
    public static volatile boolean failing;

    private static final double MAXIMUM_DELTA_E = 12.5;
    private static final int PIECE = 512;
    private static JsonObject catalogue;
    private static byte[] archive;

    private ProductSearchService() {
    }

    static void archive(HttpExchange exchange) throws IOException {
        int status = failing ? 503 : exchange.getRequestURI().getPath().matches("/ss/products/\\d+\\.zip") ? 200 : 404;
        if (status == 200) {
            exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                    Instant.parse(catalogue().get("updated").getAsString()).atOffset(ZoneOffset.UTC)));
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
        }
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        if (status != 200) {
            LocalServices.respondJson(exchange, status, LocalServices.message(failing ? "product search is down" : "no such package"));
            return;
        }
        byte[] zip = archive();
        LocalServices.respondInPieces(exchange, zip, PIECE, 20);
    }

    static void filters(HttpExchange exchange, boolean inspirations) throws IOException {
        JsonObject request = request(exchange);
        if (request == null) {
            return;
        }
        JsonObject selected = request.getAsJsonObject("filter").getAsJsonObject("attributes");
        List<JsonObject> all = new ArrayList<>();
        List<JsonObject> matching = new ArrayList<>();
        for (JsonObject product : products()) {
            if (isInspiration(product) == inspirations) {
                all.add(product);
                if (matches(product, selected)) {
                    matching.add(product);
                }
            }
        }
        JsonObject body = new JsonObject();
        body.add("available_filters", filterValues(matching));
        body.add("all_filters", filterValues(all));
        LocalServices.respondJson(exchange, 200, body);
    }

    static void search(HttpExchange exchange) throws IOException {
        JsonObject request = request(exchange);
        if (request == null) {
            return;
        }
        JsonObject search = request.getAsJsonObject("search");
        JsonObject selected = search.getAsJsonObject("filter").getAsJsonObject("attributes");
        boolean inspirations = false;
        for (Map.Entry<String, JsonElement> key : selected.entrySet()) {
            for (JsonElement value : key.getValue().getAsJsonArray()) {
                inspirations |= value.getAsString().equalsIgnoreCase("inspirations");
            }
        }
        Pattern term = search.has("text_term") ? wildcard(search.get("text_term").getAsString()) : null;
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject product : products()) {
            if (isInspiration(product) == inspirations && matches(product, selected) && (term == null || hasText(product, term))) {
                JsonObject result = product.deepCopy();
                if (!search.has("adjusted_lab") || nearest(result, search)) {
                    found.add(result);
                }
            }
        }
        found.sort(search.has("adjusted_lab") ? Comparator.comparingDouble(p -> p.get("dE").getAsDouble())
                : order(search.getAsJsonArray("sort")));
        JsonArray products = new JsonArray();
        found.stream().skip(search.get("skip").getAsInt()).limit(search.get("limit").getAsInt()).forEach(products::add);
        JsonObject body = new JsonObject();
        body.addProperty("count", found.size());
        body.add("products", products);
        LocalServices.respondJson(exchange, 200, body);
    }

    /** The request's JSON body, or null once a call to a failing service or without a session is answered. */
    private static JsonObject request(HttpExchange exchange) throws IOException {
        if (failing) {
            LocalServices.respondJson(exchange, 503, LocalServices.message("product search is down"));
            return null;
        }
        if (exchange.getRequestHeaders().getFirst("session_token") == null) {
            LocalServices.respondJson(exchange, 401, LocalServices.message("no session"));
            return null;
        }
        return JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), UTF_8)).getAsJsonObject();
    }

    private static synchronized JsonObject catalogue() throws IOException {
        if (catalogue == null) {
            catalogue = JsonParser.parseString(Files.readString(
                    Paths.get(System.getProperty("basedir", "."), "stubs", "data", "catalogue.json"))).getAsJsonObject();
        }
        return catalogue;
    }

    private static List<JsonObject> products() throws IOException {
        List<JsonObject> products = new ArrayList<>();
        for (JsonElement product : catalogue().getAsJsonArray("products")) {
            products.add(product.getAsJsonObject());
        }
        return products;
    }

    /** The zip of "products.json": the catalogue's products, their sort "vendor_order" named "vendorOrder". */
    private static synchronized byte[] archive() throws IOException {
        if (archive == null) {
            JsonArray products = new JsonArray();
            for (JsonObject product : products()) {
                JsonObject stored = product.deepCopy();
                JsonObject sorts = stored.getAsJsonObject("sorts");
                sorts.add("vendorOrder", sorts.remove("vendor_order"));
                products.add(stored);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry("products.json"));
                zip.write(products.toString().getBytes(UTF_8));
                zip.closeEntry();
            }
            archive = bytes.toByteArray();
        }
        return archive;
    }

    private static boolean isInspiration(JsonObject product) {
        for (JsonElement filter : product.getAsJsonArray("filters")) {
            if (text(filter, "v").equalsIgnoreCase("inspirations")) {
                return true;
            }
        }
        return false;
    }

    /** Each selected key needs a filter of the product with that key and one of its values (raw or translated, any case). */
    private static boolean matches(JsonObject product, JsonObject selected) {
        for (Map.Entry<String, JsonElement> key : selected.entrySet()) {
            boolean found = false;
            for (JsonElement filter : product.getAsJsonArray("filters")) {
                for (JsonElement value : key.getValue().getAsJsonArray()) {
                    found |= (text(filter, "k").equalsIgnoreCase(key.getKey()) || text(filter, "kt").equalsIgnoreCase(key.getKey()))
                            && (text(filter, "v").equalsIgnoreCase(value.getAsString())
                            || text(filter, "vt").equalsIgnoreCase(value.getAsString()));
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /** [{filter_key, filter_values: [{filter_value}]}], raw keys and values in catalogue order. */
    private static JsonArray filterValues(List<JsonObject> products) {
        Map<String, Set<String>> values = new LinkedHashMap<>();
        for (JsonObject product : products) {
            for (JsonElement filter : product.getAsJsonArray("filters")) {
                values.computeIfAbsent(text(filter, "k"), key -> new LinkedHashSet<>()).add(text(filter, "v"));
            }
        }
        JsonArray filters = new JsonArray();
        values.forEach((key, keyValues) -> {
            JsonObject filter = new JsonObject();
            filter.addProperty("filter_key", key);
            JsonArray array = new JsonArray();
            for (String value : keyValues) {
                JsonObject filterValue = new JsonObject();
                filterValue.addProperty("filter_value", value);
                array.add(filterValue);
            }
            filter.add("filter_values", array);
            filters.add(filter);
        });
        return filters;
    }

    private static Pattern wildcard(String term) {
        StringBuilder regex = new StringBuilder();
        for (char c : term.toCharArray()) {
            regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    private static boolean hasText(JsonObject product, Pattern term) {
        for (JsonElement attribute : product.getAsJsonArray("product_attributes")) {
            if (term.matcher(text(attribute, "vt")).find()) {
                return true;
            }
        }
        return false;
    }

    /** Sort keys in their order, each {key: "ASC" or "DESC"} on the product's "sorts". */
    private static Comparator<JsonObject> order(JsonArray sort) {
        Comparator<JsonObject> order = (p, q) -> 0;
        for (JsonElement element : sort) {
            Map.Entry<String, JsonElement> key = element.getAsJsonObject().entrySet().iterator().next();
            Comparator<JsonObject> byKey = (p, q) -> {
                JsonElement a = p.getAsJsonObject("sorts").get(key.getKey());
                JsonElement b = q.getAsJsonObject("sorts").get(key.getKey());
                if (a == null || b == null) {
                    return 0;
                }
                return a.getAsJsonPrimitive().isNumber() ? Double.compare(a.getAsDouble(), b.getAsDouble())
                        : a.getAsString().compareToIgnoreCase(b.getAsString());
            };
            order = order.thenComparing(key.getValue().getAsString().equals("DESC") ? byKey.reversed() : byKey);
        }
        return order;
    }

    /**
     * Gives the product the "dE" and "matched_color_index" of its colour nearest to the request's
     * labs, compared under the target illuminant; false when none is under the maximum.
     */
    private static boolean nearest(JsonObject product, JsonObject search) {
        Illuminants target = Illuminants.fromString(search.get("target_illuminant").getAsString());
        List<Map.Entry<String, LabColor>> labs = new ArrayList<>();
        labs.add(Map.entry("adjusted", new Lab(search.getAsJsonObject("adjusted_lab"))));
        if (search.has("unifiedBatchLabs")) {
            for (JsonElement device : search.getAsJsonArray("unifiedBatchLabs")) {
                labs.add(Map.entry(text(device, "device_batch"), new Lab(device.getAsJsonObject().getAsJsonObject("device_lab"))));
            }
        }
        double best = MAXIMUM_DELTA_E;
        int index = -1;
        JsonArray colors = product.getAsJsonArray("colors");
        for (int i = 0; i < colors.size(); i++) {
            JsonObject color = colors.get(i).getAsJsonObject();
            for (Map.Entry<String, LabColor> lab : labs) {
                for (JsonObject stored : batch(color, lab.getKey())) {
                    double dE = new Lab(stored).toLab(target).compare(ColorDelta.Types.DeltaE2000, lab.getValue().toLab(target));
                    if (dE < best) {
                        best = dE;
                        index = i;
                    }
                }
            }
        }
        product.addProperty("dE", best);
        product.addProperty("matched_color_index", index);
        return index >= 0;
    }

    /** The colour itself for "adjusted", else its measured colours of that batch. */
    private static List<JsonObject> batch(JsonObject color, String batch) {
        List<JsonObject> found = new ArrayList<>();
        if (batch.equals("adjusted")) {
            found.add(color);
        } else if (color.has("mcs")) {
            for (JsonElement measured : color.getAsJsonArray("mcs")) {
                if (text(measured, "batch").equals(batch)) {
                    found.add(measured.getAsJsonObject());
                }
            }
        }
        return found;
    }

    private static String text(JsonElement object, String key) {
        JsonElement value = object.getAsJsonObject().get(key);
        return value == null ? "" : value.getAsString();
    }
}
