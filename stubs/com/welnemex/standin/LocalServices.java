// Stand-in for the maker's services (SDK sign-in, device data, product search), which can't be
// had: one HTTP server on 127.0.0.1 that answers each service's paths. start() sets the system
// property "welnemex.services" to its base URL; the clients read it where they name their hosts.
package com.welnemex.standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class LocalServices {
    public static final String PROPERTY = "welnemex.services";

    /** Handlers by path prefix (no leading slash); a request goes to the longest prefix of its path. */
    private static final Map<String, HttpHandler> ROUTES = new LinkedHashMap<>();

    static {
        // SDK sign-in: a licence service, so it refuses every request and issues no keys.
        ROUTES.put("cas/sdk/auth", exchange -> respondJson(exchange, 401,
                message("SDK sign-in is not available here: no licence is issued")));
        // Product search (ProductSearchService): the catalogue archive, filter values and search.
        ROUTES.put("ss/products/", ProductSearchService::archive);
        ROUTES.put("ss/filters", exchange -> ProductSearchService.filters(exchange, false));
        ROUTES.put("ss/inspiration_filters", exchange -> ProductSearchService.filters(exchange, true));
        ROUTES.put("ss/search", ProductSearchService::search);
        // Device data: calibration records, COLOR_MUSE batches' alignment networks, spectral model packages.
        ROUTES.put("b2/ext_api/v1/chroma_device", DeviceDataService::chromaDevice);
        ROUTES.put("muse_alignment_ann/", DeviceDataService::alignment);
        ROUTES.put("spectro_one/model_packages/zips/android/", DeviceDataService::modelPackage);
    }

    private static HttpServer server;

    private LocalServices() {
    }

    /** Starts the server once (an ephemeral port) and returns its base URL, e.g. "http://127.0.0.1:40123/". */
    public static synchronized String start() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            ROUTES.forEach((path, handler) -> server.createContext("/" + path, exchange -> {
                try (exchange) {
                    handler.handle(exchange);
                }
            }));
            server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "local-services");
                thread.setDaemon(true);
                return thread;
            }));
            // Started from a daemon thread: the server's own thread inherits that, so it doesn't
            // keep the JVM alive.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            System.setProperty(PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        }
        return System.getProperty(PROPERTY);
    }

    static JsonObject message(String text) {
        JsonObject body = new JsonObject();
        body.addProperty("message", text);
        return body;
    }

    static void respondJson(HttpExchange exchange, int status, JsonObject body) throws IOException {
        respond(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Sends the body in pieces of that size, a pause apart, so a client sees a download progress. */
    static void respondInPieces(HttpExchange exchange, byte[] body, int piece, long pauseMs) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int at = 0; at < body.length; at += piece) {
                out.write(body, at, Math.min(piece, body.length - at));
                out.flush();
                Thread.sleep(pauseMs);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
