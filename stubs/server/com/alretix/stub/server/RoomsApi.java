// Stands in for the app's Rooms (meetings) backend: login, meetings list, invited meetings, scheduling, meeting page.
package com.alretix.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import static com.alretix.stub.server.BackendServer.arr;
import static com.alretix.stub.server.BackendServer.str;

class RoomsApi {

    private final BackendServer server;
    private final Store store;

    RoomsApi(BackendServer server) {
        this.server = server;
        this.store = server.store;
    }

    void handle(HttpExchange ex, String path) throws IOException {
        if (path.startsWith("meeting/") && ex.getRequestMethod().equals("GET")) {
            Store.Meeting m;
            synchronized (store) {
                m = store.meetings.get(path.substring("meeting/".length()));
            }
            String html = m == null ? "<html><body>Meeting not found</body></html>"
                    : "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + BackendServer.esc(m.topic) + "</title></head><body><h1>"
                    + BackendServer.esc(m.topic) + "</h1><p>" + iso(m.start) + " (" + m.duration + " min)</p></body></html>";
            BackendServer.send(ex, m == null ? 404 : 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject body = ex.getRequestMethod().equals("POST") ? BackendServer.readJson(ex) : new JsonObject();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        JsonObject out = new JsonObject();
        int code = 200;
        synchronized (store) {
            try {
                switch (path) {
                    case "login": {
                        Store.User u = store.byEmail(str(body, "email"));
                        // plain (registration hashed it with spaces as %20), or the stored SHA-256 the meetings list sends
                        String password = str(body, "password");
                        if (u == null || !(Store.sha256(password).equals(u.passwordHash) || Store.sha256(password.replace(" ", "%20")).equals(u.passwordHash)
                                || password.equalsIgnoreCase(u.passwordHash)))
                            throw new BackendServer.ApiError("Invalid e-mail or password");
                        String token = UUID.randomUUID().toString();
                        store.roomsTokens.put(token, u.email.toLowerCase());
                        out.addProperty("token", token);
                        break;
                    }
                    case "meetings": {
                        String email = store.roomsTokens.get(auth == null ? "" : auth);
                        if (email == null) {
                            code = 401;
                            throw new BackendServer.ApiError("Unauthorized");
                        }
                        out.add("meetings", list(email, true));
                        break;
                    }
                    case "user-meet-history":
                        out.add("meetings", list(str(body, "email").toLowerCase(), false));
                        break;
                    case "meeting": {
                        String email = store.roomsTokens.get(auth == null ? "" : auth);
                        if (email == null) {
                            code = 401;
                            throw new BackendServer.ApiError("Unauthorized");
                        }
                        Store.Meeting m = new Store.Meeting();
                        m.id = store.nextId("mt");
                        m.topic = str(body, "topic");
                        m.start = parseIso(str(body, "start"));
                        m.duration = BackendServer.integer(body, "duration", 60);
                        m.hostEmail = email;
                        for (JsonElement e : arr(body, "participants"))
                            if (!e.isJsonNull() && !e.getAsString().isEmpty()) m.emails.add(e.getAsString().toLowerCase());
                        if (m.topic.isEmpty()) throw new BackendServer.ApiError("Missing topic");
                        store.meetings.put(m.id, m);
                        out.addProperty("id", m.id);
                        out.addProperty("url", url(m));
                        break;
                    }
                    default:
                        code = 404;
                        throw new BackendServer.ApiError("Unknown path " + path);
                }
            } catch (BackendServer.ApiError e) {
                out = new JsonObject();
                out.addProperty("message", e.getMessage());
                if (code == 200) code = 400;
            }
        }
        BackendServer.send(ex, code, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Meetings the e-mail is invited to (and, with hosted, those it hosts), soonest first. */
    private JsonArray list(String email, boolean hosted) {
        JsonArray out = new JsonArray();
        store.meetings.values().stream()
                .filter(m -> hosted && m.hostEmail.equals(email) || m.emails.contains(email))
                .sorted((a, b) -> Long.compare(a.start, b.start))
                .forEach(m -> {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", m.id);
                    o.addProperty("name", m.topic);
                    o.addProperty("url", url(m));
                    o.addProperty("date", iso(m.start));
                    o.addProperty("duration", m.duration);
                    o.addProperty("host", m.hostEmail);
                    out.add(o);
                });
        return out;
    }

    private String url(Store.Meeting m) {
        return server.baseUrl + "/rooms/meeting/" + m.id;
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    static String iso(long millis) {
        return format().format(new Date(millis));
    }

    static long parseIso(String s) {
        try {
            return format().parse(s).getTime();
        } catch (ParseException e) {
            try {
                return Long.parseLong(s);
            } catch (NumberFormatException n) {
                throw new BackendServer.ApiError("Bad date " + s);
            }
        }
    }
}
