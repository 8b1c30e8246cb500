// Stands in for the app's backends (Threads, Rooms, account backend): the in-memory data they keep.
package com.alretix.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** All state; callers hold the Store's monitor while they read or change it. */
class Store {

    static class User {
        String userItyId, extension, threadsId;
        String countryId, prefix, phone, passwordHash, languageId, firstName, lastName, timezone, email;
        String pinSip, ock, motherAccount = "";
        long idMotherAccount;
        String photo = "", website = "", linkedIn = "", instagram = "";
        String idDevice = "";
        boolean online;
        double balance;
        final List<JsonObject> movements = new ArrayList<>();
        final List<JsonObject> awards = new ArrayList<>();
        final Set<String> contacts = new HashSet<>();   // threads ids this user has among synced contacts
        String invitationCode, usedInvitationCode;
        int referralsLeft = 5;
        JsonObject forwarding;

        String fullName() {
            return (firstName + " " + lastName).trim();
        }
    }

    static class Message {
        String id, chatId, senderId, content, typeFormatFile = "", replyTo = "", size = "";
        int type;
        boolean forward;
        long date;
        final Map<String, Integer> statusByUser = new HashMap<>();   // receiver threads id -> 1 sent, 2 delivered, 3 read
        final Set<String> deletedFor = new HashSet<>();
    }

    /** A single chat (1), group (2) or broadcast (3). */
    static class Chat {
        String id, name = "", creatorId, photo = "", activity = "";
        int type;
        boolean isPublic;
        long date;
        final Set<String> members = new LinkedHashSet<>();      // threads ids, creator included
        final Set<String> requesters = new LinkedHashSet<>();
        final List<String> hashtags = new ArrayList<>();
        final List<Message> messages = new ArrayList<>();
    }

    static class StoredFile {
        byte[] bytes;
        String mime, extension, name;

        StoredFile(byte[] bytes, String mime, String extension, String name) {
            this.bytes = bytes;
            this.mime = mime;
            this.extension = extension;
            this.name = name;
        }
    }

    static class Meeting {
        String id, topic, hostEmail;
        long start;
        int duration;
        final List<String> emails = new ArrayList<>();
    }

    final Map<String, User> usersByExtension = new LinkedHashMap<>();
    final Map<String, String> threadsSessions = new HashMap<>();   // session key -> threads id
    final Map<String, Chat> chats = new LinkedHashMap<>();
    final Map<String, StoredFile> files = new HashMap<>();          // chat files by key, photos by "<key>.png|.jpg"
    final Map<String, String> pins = new HashMap<>();              // phone digits -> last PIN made
    final List<JsonObject> outbox = new ArrayList<>();             // SMS, mails and calls "sent"
    final Map<String, Meeting> meetings = new LinkedHashMap<>();
    final Map<String, String> roomsTokens = new HashMap<>();       // token -> e-mail
    final Map<String, Deque<JsonObject>> pushQueues = new HashMap<>();
    boolean paypalEnabled, braintreeEnabled;
    private long seq = 1000;

    synchronized String nextId(String prefix) {
        return prefix + (++seq);
    }

    User byThreadsId(String id) {
        if (id == null) return null;
        for (User u : usersByExtension.values()) if (id.equals(u.threadsId)) return u;
        return null;
    }

    User byItyId(String id) {
        if (id == null) return null;
        for (User u : usersByExtension.values()) if (id.equals(u.userItyId)) return u;
        return null;
    }

    User byPhone(String prefix, String phone) {
        String p = digits(phone);
        for (User u : usersByExtension.values())
            if (u.phone.equals(p) && (prefix == null || u.prefix.equals(digits(prefix)))) return u;
        return null;
    }

    User byEmail(String email) {
        if (email == null || email.isEmpty()) return null;
        for (User u : usersByExtension.values()) if (email.equalsIgnoreCase(u.email)) return u;
        return null;
    }

    User byOck(String extension, String ock) {
        User u = usersByExtension.get(extension);
        return u != null && u.ock != null && u.ock.equals(ock) ? u : null;
    }

    void record(String kind, String to, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", kind);
        o.addProperty("to", to);
        o.addProperty("text", text);
        o.addProperty("date", System.currentTimeMillis());
        outbox.add(o);
    }

    /** A balance change: tipo 2 SMS, 3 top-up (referral awards); monto is the absolute amount. */
    void movement(User u, int type, String description, double amount, String destination) {
        u.balance += amount;
        java.util.Date now = new java.util.Date();
        JsonObject m = new JsonObject();
        m.addProperty("descripcion", description);
        m.addProperty("duracion", 0);
        m.addProperty("fecha", new java.text.SimpleDateFormat("dd-MM-yyyy").format(now));
        m.addProperty("hora", new java.text.SimpleDateFormat("HH:mm").format(now));
        m.addProperty("monto", String.format(java.util.Locale.US, "%.4f", Math.abs(amount)));
        m.addProperty("numeroDestino", destination);
        m.addProperty("tipo", type);
        m.addProperty("flagExtra", false);
        u.movements.add(0, m);
    }

    // ---- pushes ----

    /** The queue a user's pushes go to: the device token from user-add/user-update-id-device, else topic <extension>. */
    static String queueOf(User u) {
        // Unlike Firebase Cloud Messaging, which delivers to devices, pushes here only wait in the
        // in-memory queues until take drains them. The "/topics/" prefix is FCM topic syntax;
        // stripping it gives a topic device id the same queue name as the default topic.
        if (u.idDevice == null || u.idDevice.isEmpty()) return "topic:" + u.extension;
        if (u.idDevice.startsWith("/topics/")) return "topic:" + u.idDevice.substring(8);
        return "token:" + u.idDevice;
    }

    void push(User to, JsonObject body) {
        if (to != null) enqueue(queueOf(to), body);
    }

    void enqueue(String queue, JsonObject body) {
        JsonObject data = new JsonObject();
        data.addProperty("ity_body", body.toString());
        pushQueues.computeIfAbsent(queue, k -> new ArrayDeque<>()).add(data);
    }

    JsonArray take(String queue) {
        JsonArray out = new JsonArray();
        Deque<JsonObject> q = pushQueues.remove(queue);
        if (q != null) q.forEach(out::add);
        return out;
    }

    boolean isQueued(String queue, String messageId) {
        Deque<JsonObject> q = pushQueues.get(queue);
        if (q == null) return false;
        for (JsonObject d : q) if (d.get("ity_body").getAsString().contains("\"message_id\":\"" + messageId + "\"")) return true;
        return false;
    }

    // ---- helpers ----

    static String digits(String s) {
        return s == null ? "" : s.replace("%20", "").replaceAll("[^0-9]", "");   // the sign-up form sends spaces as %20
    }

    static String sha256(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : d) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
