/*
 * Stands in for the TravelTaiwan app's HTTP backend (which can't be had here): a small in-memory
 * server on 127.0.0.1 that answers every path the app calls, under /v1 and /v2, with the JSON
 * the app parses, and serves the seed's pictures under /img/. Each start() seeds its own Store
 * from seed.json, so instances share no state.
 */
package stubbackend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public final class StubBackend {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    private final HttpServer server;
    private final Store store;
    private final Map<String, Function<Store.Params, Object>> routes = new HashMap<>();

    private StubBackend(HttpServer server) {
        this.server = server;
        this.store = new Store("http://127.0.0.1:" + port());

        route("/v1/message/highlight_messages", p -> store.highlights());
        route("/v1/message/cities", p -> store.cities());
        route("/v1/message/counties", p -> store.counties());
        route("/v1/review/around_res_spot_hotel", p -> store.search(p, false));
        route("/v1/review/search_res_spot_hotel", p -> store.search(p, true));
        route("/v2/user/get_user_by_id", store::userById);
        route("/v2/user/update_user_data", store::updateUser);
        route("/v1/user/user_photos", store::userPhotos);
        for (Store.Kind kind : Store.Kind.values()) {
            String v1 = "/v1/" + kind.segment + "/", v2 = "/v2/" + kind.segment + "/";
            route(v1 + kind.typesPath, p -> store.types(kind));
            route(v1 + kind.aroundPath, p -> store.around(kind, p));
            route(v1 + kind.countyPath, p -> store.county(kind, p));
            route(v1 + kind.limit3Path, p -> store.nearest3(kind, p));
            route(v1 + kind.detailPath, p -> store.detail(kind, p));
            route(v1 + kind.photosPath, p -> store.photos(kind, p));
            route(v1 + kind.createPath, p -> store.create(kind, p));
            route(v2 + kind.postImagePath, p -> store.postPhoto(kind, p, false));
            route(v2 + kind.postPhotoPath, p -> store.postPhoto(kind, p, true));
            route("/v1/review/get_" + kind.segment + "_reviews", p -> store.reviews(kind, p));
            route("/v2/review/post_" + kind.segment + "_review", p -> store.postReview(kind, p));
            route("/v1/user/get_user_" + kind.segment + "_reviews", p -> store.userReviews(kind, p));
        }
        server.createContext("/", this::handle);
    }

    /** Starts a freshly seeded backend on 127.0.0.1:port (0 picks a free port). */
    public static StubBackend start(int port) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            StubBackend backend = new StubBackend(server);
            server.start();
            return backend;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Runs the backend on the port in args[0] (default 8080) until the process is ended. */
    public static void main(String[] args) {
        StubBackend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub backend listening on http://127.0.0.1:" + backend.port() + "/");
    }

    private void route(String path, Function<Store.Params, Object> answer) {
        routes.put(path, answer);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/img/")) {
                serveImage(exchange, path.substring("/img/".length()));
                return;
            }
            Function<Store.Params, Object> route = routes.get(path);
            if (route == null) {
                sendJson(exchange, 404, error("no such path " + path));
                return;
            }
            Map<String, String> values = new LinkedHashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), values);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] body = readAll(exchange.getRequestBody());
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), values);
            }
            Object answer;
            synchronized (store) {
                answer = route.apply(new Store.Params(values));
            }
            sendJson(exchange, 200, answer);
        } catch (Store.ApiError e) {
            sendJson(exchange, e.status, error(e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendJson(exchange, 500, error(String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private void serveImage(HttpExchange exchange, String name) throws IOException {
        InputStream in = name.matches("[A-Za-z0-9_-]+\\.png") ? StubBackend.class.getResourceAsStream(name) : null;
        if (in == null) {
            sendJson(exchange, 404, error("no such image " + name));
            return;
        }
        byte[] bytes;
        try (InputStream image = in) {
            bytes = readAll(image);
        }
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        send(exchange, 200, bytes);
    }

    /** Adds the pairs of a query string or form body; a value already there (from the query) is kept. */
    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                into.putIfAbsent(key, value);
            } catch (IllegalArgumentException e) {
                throw new Store.ApiError(400, "bad encoding: " + pair);
            }
        }
    }

    private static Map<String, String> error(String message) {
        return Collections.singletonMap("error", message);
    }

    private static void sendJson(HttpExchange exchange, int status, Object answer) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, status, GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
