// Stands in for the app's backends (Threads, Rooms, account backend): one in-memory HTTP server on this machine.
package com.alretix.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Paths: Threads POST /api/v1/<path> (PATCH for chat-delete-message), Rooms /rooms/<path>, account backend
 * POST /ity/<LogicNetwork method>, e-card GET /ecard/<userId>, photos GET /files/<key>, push queues
 * GET /push/take?token=|topic= (a user's pushes go to the device token it registered, else to topic <extension>),
 * admin hooks GET /admin/pin?phone=, POST /admin/payments, /admin/mother-account, /admin/service-message.
 */
public class BackendServer {

    public static final int DEFAULT_PORT = 8790;

    /** Thrown by an endpoint to answer with an error in its backend's envelope. */
    static class ApiError extends RuntimeException {
        ApiError(String message) {
            super(message);
        }
    }

    final Store store = new Store();
    final String baseUrl;
    private final HttpServer http;
    private final ThreadsApi threads = new ThreadsApi(this);
    private final ItyApi ity = new ItyApi(this);
    private final RoomsApi rooms = new RoomsApi(this);

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        }));
    }

    public static BackendServer start(int port) {
        try {
            BackendServer server = new BackendServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on 127.0.0.1:" + port, e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        BackendServer server = start(port);
        System.out.println("Backend stand-in listening on " + server.baseUrl);
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/api/v1/")) {
                String name = path.substring("/api/v1/".length());
                JsonObject body = readJson(ex);
                if (name.equals("download-file")) {
                    Store.StoredFile file;
                    synchronized (store) {
                        file = threads.downloadFile(body);
                    }
                    if (file == null) {
                        send(ex, 404, "application/json", "{\"error\":\"Unknown file\"}".getBytes(StandardCharsets.UTF_8));
                    } else {
                        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + threads.fileName(body, file) + "\"");
                        send(ex, 200, file.mime, file.bytes);
                    }
                    return;
                }
                sendJson(ex, threadsEnvelope(() -> threads.handle(name, body)));
            } else if (path.startsWith("/ity/")) {
                JsonObject body = readJson(ex);
                String method = path.substring("/ity/".length());
                JsonObject out;
                try {
                    synchronized (store) {
                        out = ity.handle(method, body);
                    }
                } catch (ApiError e) {
                    out = new JsonObject();
                    out.addProperty("resultado", "0");
                    out.addProperty("mensaje", e.getMessage());
                }
                sendJson(ex, out);
            } else if (path.startsWith("/rooms/")) {
                rooms.handle(ex, path.substring("/rooms/".length()));
            } else if (path.startsWith("/ecard/")) {
                String html;
                synchronized (store) {
                    html = eCard(path.substring("/ecard/".length()));
                }
                if (html == null) send(ex, 404, "text/html; charset=utf-8", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/")) {
                Store.StoredFile file;
                synchronized (store) {
                    file = store.files.get(path.substring("/files/".length()));
                }
                if (file == null) send(ex, 404, "text/plain", new byte[0]);
                else send(ex, 200, file.mime, file.bytes);
            } else if (path.equals("/push/take")) {
                Map<String, String> q = query(ex);
                String queue = q.containsKey("token") ? "token:" + q.get("token") : "topic:" + q.getOrDefault("topic", "");
                JsonArray out;
                synchronized (store) {
                    out = store.take(queue);
                }
                sendJson(ex, out);
            } else if (path.startsWith("/admin/")) {
                JsonElement out;
                synchronized (store) {
                    out = admin(path.substring("/admin/".length()), query(ex), ex.getRequestMethod().equals("POST") ? readJson(ex) : new JsonObject());
                }
                sendJson(ex, out);
            } else {
                send(ex, 404, "text/plain", "unknown path".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    interface Endpoint {
        JsonElement run();
    }

    private JsonObject threadsEnvelope(Endpoint endpoint) {
        JsonObject out = new JsonObject();
        try {
            JsonElement data;
            synchronized (store) {
                data = endpoint.run();
            }
            out.addProperty("error", "");
            out.add("data", data);
        } catch (ApiError e) {
            out.addProperty("error", e.getMessage());
            out.add("data", null);
        }
        return out;
    }

    // ---- admin hooks (tests and launcher) ----

    private JsonElement admin(String name, Map<String, String> q, JsonObject body) {
        JsonObject out = new JsonObject();
        switch (name) {
            case "pin": {   // the last PIN made for a phone and everything "sent" to it
                String phone = Store.digits(q.get("phone"));
                String pin = "";
                for (Map.Entry<String, String> e : store.pins.entrySet())
                    if (!phone.isEmpty() && (e.getKey().endsWith(phone) || phone.endsWith(e.getKey()))) pin = e.getValue();
                JsonArray sent = new JsonArray();
                for (JsonObject o : store.outbox) {
                    String to = Store.digits(o.get("to").getAsString());
                    if (!phone.isEmpty() && !to.isEmpty() && (to.endsWith(phone) || phone.endsWith(to))) sent.add(o);
                }
                out.addProperty("pin", pin);
                out.add("messages", sent);
                return out;
            }
            case "payments":
                store.paypalEnabled = bool(body, "paypal");
                store.braintreeEnabled = bool(body, "braintree") || bool(body, "card");
                out.addProperty("paypal", store.paypalEnabled);
                out.addProperty("braintree", store.braintreeEnabled);
                return out;
            case "mother-account": {   // {"name": "...", "extensions": [...]}: makes those users one business account
                long id = Long.parseLong(store.nextId(""));
                for (JsonElement e : arr(body, "extensions")) {
                    Store.User u = store.usersByExtension.get(e.getAsString());
                    if (u == null) throw new IllegalArgumentException("unknown extension " + e.getAsString());
                    u.idMotherAccount = id;
                    u.motherAccount = str(body, "name");
                }
                out.addProperty("idMotherAccount", id);
                return out;
            }
            case "service-message": {   // {"message": [{"value"}, {"language","value"}...], "extension": optional}
                JsonObject push = new JsonObject();
                push.addProperty("action_type", 13);
                push.add("message", body.get("message"));
                push.addProperty("date", System.currentTimeMillis());
                String ext = str(body, "extension");
                int n = 0;
                for (Store.User u : store.usersByExtension.values())
                    if (ext.isEmpty() || ext.equals(u.extension)) {
                        store.push(u, push);
                        n++;
                    }
                out.addProperty("queued", n);
                return out;
            }
            default:
                throw new IllegalArgumentException("unknown admin hook " + name);
        }
    }

    private String eCard(String userId) {
        Store.User u = store.byThreadsId(userId);
        if (u == null) return null;
        String photo = u.photo.isEmpty() ? "" : "<img src=\"" + esc(u.photo) + "\" width=\"120\"/>";
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(u.fullName()) + "</title></head><body>"
                + photo + "<h1>" + esc(u.fullName()) + "</h1>"
                + "<p>Extension: " + esc(u.extension) + "</p>"
                + "<p>Phone: +" + esc(u.prefix) + " " + esc(u.phone) + "</p>"
                + (u.email.isEmpty() ? "" : "<p>E-mail: <a href=\"mailto:" + esc(u.email) + "\">" + esc(u.email) + "</a></p>")
                + (u.website.isEmpty() ? "" : "<p>Web: " + esc(u.website) + "</p>")
                + (u.linkedIn.isEmpty() ? "" : "<p>LinkedIn: " + esc(u.linkedIn) + "</p>")
                + (u.instagram.isEmpty() ? "" : "<p>Instagram: " + esc(u.instagram) + "</p>")
                + "</body></html>";
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- HTTP and JSON helpers ----

    static byte[] readBytes(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    static JsonObject readJson(HttpExchange ex) throws IOException {
        byte[] bytes = readBytes(ex);
        if (bytes.length == 0) return new JsonObject();
        JsonElement e = JsonParser.parseReader(new InputStreamReader(new java.io.ByteArrayInputStream(bytes), StandardCharsets.UTF_8));
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> out = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return out;
        for (String pair : q.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) out.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    static void sendJson(HttpExchange ex, JsonElement json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        ex.close();
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull()) return "";
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static boolean bool(JsonObject o, String key) {
        String s = str(o, key);
        return s.equals("true") || s.equals("1");
    }

    static int integer(JsonObject o, String key, int def) {
        try {
            return Integer.parseInt(str(o, key));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull()) return new JsonArray();
        if (e.isJsonArray()) return e.getAsJsonArray();
        if (e.isJsonPrimitive()) {   // a list sent as a JSON string, or comma separated
            String s = e.getAsString().trim();
            if (s.startsWith("[")) return JsonParser.parseString(s).getAsJsonArray();
            JsonArray a = new JsonArray();
            for (String part : s.split(",")) if (!part.trim().isEmpty()) a.add(part.trim());
            return a;
        }
        return new JsonArray();
    }

    static String require(JsonObject o, String key) {
        String s = str(o, key);
        if (s.isEmpty()) throw new ApiError("Missing field " + key);
        return s;
    }
}
