// Stands in for the app's Threads (chat) backend: users, sessions, contacts, chats, messages, files, broadcasts, pushes.
package com.alretix.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import static com.alretix.stub.server.BackendServer.ApiError;
import static com.alretix.stub.server.BackendServer.arr;
import static com.alretix.stub.server.BackendServer.bool;
import static com.alretix.stub.server.BackendServer.require;
import static com.alretix.stub.server.BackendServer.str;

/** POST /api/v1/<path> with {"api_key", "session_key", "data": {...}}; returns the "data" payload. */
class ThreadsApi {

    private final BackendServer server;
    private final Store store;

    ThreadsApi(BackendServer server) {
        this.server = server;
        this.store = server.store;
    }

    JsonElement handle(String path, JsonObject body) {
        JsonObject d = data(body);
        String sessionKey = str(body, "session_key");
        switch (path) {
            case "user-add":
                return userAdd(d);
            case "session-add": {
                Store.User u = store.byThreadsId(require(d, "user_id"));
                if (u == null || !u.extension.equals(str(d, "extension"))) throw new ApiError("Unknown user");
                String key = UUID.randomUUID().toString().replace("-", "");
                store.threadsSessions.put(key, u.threadsId);
                u.online = true;
                JsonObject out = new JsonObject();
                out.addProperty("session_key", key);
                return out;
            }
        }
        Store.User me = store.byThreadsId(store.threadsSessions.get(sessionKey));
        if (me == null) throw new ApiError("Invalid session");
        switch (path) {
            case "session-update":
                store.threadsSessions.remove(sessionKey);
                me.online = store.threadsSessions.containsValue(me.threadsId);
                return new JsonPrimitive(true);
            case "user-update-id-device":
                me.idDevice = require(d, "id_device");
                return new JsonPrimitive(true);
            case "user-update":
                return userUpdate(me, d);
            case "contact-sync":
                return contactSync(me, d);
            case "user-info": {
                JsonArray out = new JsonArray();
                for (JsonElement id : arr(d, "members")) {
                    Store.User u = store.byThreadsId(id.getAsString());
                    if (u != null) out.add(userJson(u));
                }
                return out;
            }
            case "user-get-by-extension": {
                Store.User u = store.usersByExtension.get(Store.digits(require(d, "extension")));
                if (u == null || u.threadsId == null) throw new ApiError("No user with that extension");
                return userJson(u);
            }
            case "user-get-mother-account": {
                JsonArray out = new JsonArray();
                if (me.idMotherAccount != 0)
                    for (Store.User u : store.usersByExtension.values())
                        if (u != me && u.threadsId != null && me.idMotherAccount == u.idMotherAccount) out.add(userJson(u));
                return out;
            }
            case "chat-list-filter": {
                String q = str(d, "query").toLowerCase(Locale.ROOT).trim();
                JsonArray out = new JsonArray();
                if (!q.isEmpty())
                    for (Store.User u : store.usersByExtension.values())
                        if (u != me && u.threadsId != null && (u.fullName().toLowerCase(Locale.ROOT).contains(q)
                                || u.extension.contains(q) || (u.prefix + u.phone).contains(Store.digits(q)) && !Store.digits(q).isEmpty()))
                            out.add(userJson(u));
                return out;
            }
            case "chat-add":
                return chatAdd(me, d);
            case "chat-update":
                return chatUpdate(me, d);
            case "chat-info":
                return chatJson(chat(require(d, "chat_id"), 0), me);
            case "chat":
                return send(me, d, chat(require(d, "chat_id"), 0));
            case "chat-message-history":
                return history(me, d);
            case "chat-upload-file":
                return uploadFile(me, d);
            case "chat-delete-message":
                return deleteMessage(me, d);
            case "ChatStatus": {
                String id = require(d, "message_id");
                int status = BackendServer.integer(d, "status", 2);
                for (Store.Chat c : store.chats.values())
                    for (Store.Message m : c.messages)
                        if (m.id.equals(id) && m.statusByUser.containsKey(me.threadsId)) {
                            m.statusByUser.put(me.threadsId, Math.max(status, m.statusByUser.get(me.threadsId)));
                            return new JsonPrimitive(true);
                        }
                throw new ApiError("Unknown message");
            }
            case "chat-typing": {
                Store.Chat c = member(me, chat(require(d, "chat_id"), 0));
                JsonObject push = push(1);
                push.addProperty("chat_id", c.id);
                JsonObject typing = new JsonObject();
                typing.addProperty("_id", me.threadsId);
                typing.addProperty("name", me.fullName());
                push.add("user_typing", typing);
                push.addProperty("is_typing", bool(d, "is_typing"));
                pushTo(c.members, me, push);
                return new JsonPrimitive(true);
            }
            case "ChatMarkasRead": {
                Store.Chat c = member(me, chat(require(d, "chat_id"), 0));
                for (Store.Message m : c.messages) if (m.statusByUser.containsKey(me.threadsId)) m.statusByUser.put(me.threadsId, 3);
                JsonObject push = push(14);
                push.addProperty("chat_id", c.id);
                store.push(me, push);
                return new JsonPrimitive(true);
            }
            case "HereIAm": {
                String queue = Store.queueOf(me);
                for (Store.Chat c : store.chats.values())
                    for (Store.Message m : c.messages)
                        if (Integer.valueOf(1).equals(m.statusByUser.get(me.threadsId)) && !m.deletedFor.contains(me.threadsId) && !store.isQueued(queue, m.id))
                            store.push(me, messagePush(m));
                return new JsonPrimitive(true);
            }
            case "call-incoming": {
                Store.User to = store.usersByExtension.get(Store.digits(require(d, "destination_extension")));
                if (to == null || to.threadsId == null) throw new ApiError("Unknown destination extension");
                JsonObject push = push(10);
                push.addProperty("call_type", BackendServer.integer(d, "call_type", 0));
                push.addProperty("origin_extension", str(d, "origin_extension").isEmpty() ? me.extension : str(d, "origin_extension"));
                push.addProperty("user_sender_id", me.threadsId);
                store.push(to, push);
                return new JsonPrimitive(true);
            }
            case "broadcast-add":
                return broadcastAdd(me, d);
            case "broadcast-update":
                return broadcastUpdate(me, d);
            case "broadcast-info":
                return chatJson(chat(require(d, "broadcast_id"), 3), me);
            case "broadcast-suscribe":
                return subscribe(me, d);
            case "broadcast-unsuscribe": {
                Store.Chat c = chat(require(d, "broadcast_id"), 3);
                if (c.creatorId.equals(me.threadsId)) throw new ApiError("The creator cannot unsubscribe");
                if (!c.members.remove(me.threadsId) && !c.requesters.remove(me.threadsId)) throw new ApiError("Not subscribed");
                chatPush(c, me, 3, c.members);
                return new JsonPrimitive(true);
            }
            case "broadcast-remove": {
                Store.Chat c = chat(require(d, "broadcast_id"), 3);
                if (!c.creatorId.equals(me.threadsId)) throw new ApiError("Only the creator can remove the broadcast");
                store.chats.remove(c.id);
                chatPush(c, me, 4, union(c.members, c.requesters));
                return new JsonPrimitive(true);
            }
            case "broadcast":
                return send(me, d, chat(require(d, "broadcast_id"), 3));
            case "GenerateClientToken": {   // the payment screens answer unpaid, so the token is never redeemed
                JsonObject out = new JsonObject();
                // This client token is a fixed string made from the caller's id. A real Braintree
                // gateway issues an encoded client token, which its client SDK decodes to
                // initialise itself.
                out.addProperty("client_token", "stub-client-token-" + me.threadsId);
                return out;
            }
            case "CheckoutBraintree":
                // Every checkout fails here, whatever nonce or amount is sent, whereas a Braintree
                // transaction sale can succeed.
                throw new ApiError("The payment was not completed");
            case "CheckEnabledPayment": {
                JsonObject out = new JsonObject();
                out.addProperty("paypal", store.paypalEnabled);
                out.addProperty("card", store.braintreeEnabled);
                return out;
            }
            default:
                throw new ApiError("Unknown path " + path);
        }
    }

    // ---- users ----

    private JsonElement userAdd(JsonObject d) {
        Store.User u = store.usersByExtension.get(require(d, "extension"));
        if (u == null) throw new ApiError("The extension is not registered");
        if (u.threadsId == null) u.threadsId = store.nextId("u");
        if (!str(d, "name").isEmpty()) u.firstName = str(d, "name");
        if (d.has("last_name")) u.lastName = str(d, "last_name");
        if (!Store.digits(str(d, "phone")).isEmpty()) u.phone = Store.digits(str(d, "phone"));
        if (!Store.digits(str(d, "prefix")).isEmpty()) u.prefix = Store.digits(str(d, "prefix"));
        if (!str(d, "mail").isEmpty()) u.email = str(d, "mail");
        if (!str(d, "photo").isEmpty()) u.photo = photo(str(d, "photo"));
        String device = str(d, "id_device");
        if (!device.isEmpty() && !u.idDevice.isEmpty() && !device.equals(u.idDevice)) {
            store.push(u, push(11));   // the session ends on the phone that had it
            store.threadsSessions.values().removeIf(id -> id.equals(u.threadsId));
        }
        if (!device.isEmpty()) u.idDevice = device;
        return userJson(u);
    }

    private JsonElement userUpdate(Store.User me, JsonObject d) {
        if (!str(d, "name").isEmpty()) me.firstName = str(d, "name");
        if (d.has("last_name")) me.lastName = str(d, "last_name");
        if (d.has("mail")) me.email = str(d, "mail");
        if (!str(d, "photo").isEmpty()) me.photo = photo(str(d, "photo"));
        if (!Store.digits(str(d, "prefix")).isEmpty()) me.prefix = Store.digits(str(d, "prefix"));
        if (!Store.digits(str(d, "phone")).isEmpty()) me.phone = Store.digits(str(d, "phone"));
        if (d.has("website")) me.website = str(d, "website");
        if (d.has("linkedin")) me.linkedIn = str(d, "linkedin");
        if (d.has("instagram")) me.instagram = str(d, "instagram");
        JsonObject push = push(12);
        push.addProperty("user_id", me.threadsId);
        for (Store.User u : related(me)) store.push(u, push);
        return userJson(me);
    }

    /** Users who share a chat with u or have u among their synced contacts. */
    private Set<Store.User> related(Store.User u) {
        Set<Store.User> out = new LinkedHashSet<>();
        for (Store.Chat c : store.chats.values())
            if (c.members.contains(u.threadsId))
                for (String id : c.members) out.add(store.byThreadsId(id));
        for (Store.User o : store.usersByExtension.values()) if (o.contacts.contains(u.threadsId)) out.add(o);
        out.remove(u);
        out.remove(null);
        return out;
    }

    private JsonElement contactSync(Store.User me, JsonObject d) {
        JsonArray out = new JsonArray();
        for (JsonElement e : arr(d, "query")) {
            String phone = Store.digits(e.getAsString());
            if (phone.length() < 6) continue;
            for (Store.User u : store.usersByExtension.values()) {
                if (u == me || u.threadsId == null) continue;
                String full = u.prefix + u.phone;
                if (phone.equals(full) || full.endsWith(phone) || phone.endsWith(full) || (u.phone.length() >= 7 && phone.endsWith(u.phone))) {
                    me.contacts.add(u.threadsId);
                    JsonObject o = new JsonObject();
                    o.addProperty("_id", u.threadsId);
                    o.addProperty("phone", e.getAsString());
                    o.addProperty("extension", u.extension);
                    o.addProperty("name", u.fullName());
                    o.addProperty("photo", u.photo);
                    o.addProperty("prefix", u.prefix);
                    o.addProperty("is_sync", true);
                    out.add(o);
                }
            }
        }
        return out;
    }

    JsonObject userJson(Store.User u) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", u.threadsId);
        o.addProperty("extension", Long.parseLong(u.extension));
        o.addProperty("name", u.fullName());
        o.addProperty("last_name", u.lastName);
        o.addProperty("phone", u.phone);
        o.addProperty("prefix", u.prefix);
        o.addProperty("mail", u.email);
        o.addProperty("photo", u.photo);
        o.addProperty("medium_photo", u.photo);
        o.addProperty("thumb_photo", u.photo);
        o.addProperty("website", u.website);
        o.addProperty("linkedin", u.linkedIn);
        o.addProperty("instagram", u.instagram);
        o.addProperty("isonline", u.online);
        return o;
    }

    /** A photo field: an absolute URL is kept; anything else is Base64 image data, stored and served from /files/. */
    private String photo(String value) {
        if (value.startsWith("http://") || value.startsWith("https://")) return value;
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(value.substring(value.indexOf(',') + 1));
        } catch (IllegalArgumentException e) {
            throw new ApiError("The photo is not Base64 data");
        }
        boolean jpg = bytes.length > 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8;
        String key = store.nextId("p") + (jpg ? ".jpg" : ".png");
        store.files.put(key, new Store.StoredFile(bytes, jpg ? "image/jpeg" : "image/png", jpg ? ".jpg" : ".png", ""));
        return server.baseUrl + "/files/" + key;
    }

    // ---- chats ----

    private Store.Chat chat(String id, int type) {
        Store.Chat c = store.chats.get(id);
        if (c == null || (type == 3) != (c.type == 3)) throw new ApiError(type == 3 ? "Unknown broadcast" : "Unknown chat");
        return c;
    }

    private Store.Chat member(Store.User me, Store.Chat c) {
        if (!c.members.contains(me.threadsId)) throw new ApiError("You are not a member of this chat");
        return c;
    }

    private List<String> ids(JsonObject d, String key) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : arr(d, key)) {
            String id = e.isJsonObject() ? str(e.getAsJsonObject(), "_id") : e.getAsString();
            Store.User u = store.byThreadsId(id);
            if (u == null) throw new ApiError("Unknown user " + id);
            if (!out.contains(id)) out.add(id);
        }
        return out;
    }

    private JsonElement chatAdd(Store.User me, JsonObject d) {
        int type = BackendServer.integer(d, "type_chat", 1);
        List<String> members = ids(d, "members");
        members.remove(me.threadsId);
        if (members.isEmpty()) throw new ApiError("A chat needs members");
        if (type == 1) {
            if (members.size() != 1) throw new ApiError("A single chat has one other member");
            for (Store.Chat c : store.chats.values())
                if (c.type == 1 && c.members.contains(me.threadsId) && c.members.contains(members.get(0))) {
                    JsonObject o = chatJson(c, me);
                    o.addProperty("is_new", false);
                    return o;
                }
        } else if (type != 2) throw new ApiError("Unknown chat type " + type);
        Store.Chat c = new Store.Chat();
        c.id = store.nextId("c");
        c.type = type;
        c.creatorId = me.threadsId;
        c.name = str(d, "name_chat");
        String photo = str(d, "photo");
        if (!photo.isEmpty()) c.photo = photo(photo);
        c.date = System.currentTimeMillis();
        c.members.add(me.threadsId);
        c.members.addAll(members);
        store.chats.put(c.id, c);
        if (type == 2) chatPush(c, me, 2, c.members);
        JsonObject o = chatJson(c, me);
        o.addProperty("is_new", true);
        return o;
    }

    private JsonElement chatUpdate(Store.User me, JsonObject d) {
        Store.Chat c = member(me, chat(require(d, "chat_id"), 0));
        if (c.type != 2) throw new ApiError("Only groups can be updated");
        Set<String> before = new LinkedHashSet<>(c.members);
        if (d.has("name_chat") && !str(d, "name_chat").isEmpty()) c.name = str(d, "name_chat");
        String photo = str(d, "photo");
        if (!photo.isEmpty()) c.photo = photo(photo);
        if (d.has("members")) {
            List<String> members = ids(d, "members");
            // The list is the whole new membership: a caller left out has left the group.
            c.members.clear();
            c.members.addAll(members);
        }
        c.date = System.currentTimeMillis();
        chatPush(c, me, 2, union(before, c.members));
        return new JsonPrimitive(true);
    }

    /** A chat, group or broadcast as the app reads it: members and requesters other than the caller. */
    private JsonObject chatJson(Store.Chat c, Store.User me) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", c.id);
        o.addProperty("chat_id", c.id);
        o.addProperty("name", c.name);
        o.addProperty("type", c.type);
        o.addProperty("creator_id", c.creatorId);
        o.addProperty("photo", c.photo);
        o.addProperty("medium_photo", c.photo);
        o.addProperty("thumb_photo", c.photo);
        o.addProperty("is_public", c.isPublic);
        o.addProperty("activity", c.activity);
        o.addProperty("date", c.date);
        o.add("members", users(c.members, me));
        o.add("request_users", users(c.requesters, me));
        JsonArray tags = new JsonArray();
        c.hashtags.forEach(tags::add);
        o.add("hashtags", tags);
        return o;
    }

    private JsonArray users(Set<String> ids, Store.User except) {
        JsonArray out = new JsonArray();
        for (String id : ids) if (!id.equals(except.threadsId)) out.add(userJson(store.byThreadsId(id)));
        return out;
    }

    // ---- messages ----

    private JsonElement send(Store.User me, JsonObject d, Store.Chat c) {
        member(me, c);
        Store.Message m = new Store.Message();
        m.id = store.nextId("m");
        m.chatId = c.id;
        m.senderId = me.threadsId;
        m.type = BackendServer.integer(d, "message_type", 0);
        m.content = str(d, "message");
        if (c.type == 3 && m.type == 1 && !m.content.startsWith("http")) m.content = photo(m.content);   // inline Base64 → image URL
        m.typeFormatFile = str(d, "type_format_file");
        m.replyTo = str(d, "from_message");
        m.forward = bool(d, "forward");
        Store.StoredFile file = store.files.get(m.content);
        m.size = file == null ? "" : file.name.isEmpty() ? String.valueOf(file.bytes.length) : file.name;
        m.date = Math.max(System.currentTimeMillis(), c.messages.isEmpty() ? 0 : c.messages.get(c.messages.size() - 1).date + 1);
        for (String id : c.members) if (!id.equals(me.threadsId)) m.statusByUser.put(id, 1);
        c.messages.add(m);
        c.date = m.date;
        for (String id : c.members)
            if (!id.equals(me.threadsId)) store.push(store.byThreadsId(id), c.type == 3 ? broadcastMessagePush(c, m) : messagePush(m));
        return messageJson(m);
    }

    private JsonObject messagePush(Store.Message m) {
        JsonObject p = messageJson(m);
        p.addProperty("action_type", 0);
        return p;
    }

    private JsonObject broadcastMessagePush(Store.Chat c, Store.Message m) {
        JsonObject p = push(5);
        p.addProperty("broadcast_id", c.id);
        p.addProperty("user_sender_id", m.senderId);
        p.addProperty("message_id", m.id);
        p.addProperty("message", m.content);
        p.addProperty("message_type", m.type);
        p.addProperty("date", m.date);
        return p;
    }

    JsonObject messageJson(Store.Message m) {
        Store.User owner = store.byThreadsId(m.senderId);
        JsonObject o = new JsonObject();
        o.addProperty("message_id", m.id);
        o.addProperty("chat_id", m.chatId);
        o.addProperty("user_sender_id", m.senderId);
        o.addProperty("message", m.content);
        o.addProperty("message_type", m.type);
        o.addProperty("type_format_file", m.typeFormatFile);
        o.addProperty("date", m.date);
        o.addProperty("from_message", m.replyTo);
        o.addProperty("forward", m.forward);
        o.addProperty("size", m.size);
        o.addProperty("owner_name", owner == null ? "" : owner.fullName());
        o.addProperty("owner_extension", owner == null ? "" : owner.extension);
        o.addProperty("owner_photo", owner == null ? "" : owner.photo);
        int status = 3;
        for (int s : m.statusByUser.values()) status = Math.min(status, s);
        o.addProperty("status", m.type == 8 ? 4 : status);
        return o;
    }

    /** Newest first from before message_id (or the newest), count of them, returned oldest first. */
    private JsonElement history(Store.User me, JsonObject d) {
        Store.Chat c = member(me, chat(require(d, "chat_id"), 0));
        int count = BackendServer.integer(d, "count", 20);
        String before = str(d, "message_id");
        int end = c.messages.size();
        if (!before.isEmpty())
            for (int i = 0; i < c.messages.size(); i++) if (c.messages.get(i).id.equals(before)) end = i;
        List<JsonObject> page = new ArrayList<>();
        for (int i = end - 1; i >= 0 && page.size() < count; i--) {
            Store.Message m = c.messages.get(i);
            if (!m.deletedFor.contains(me.threadsId)) page.add(0, messageJson(m));
        }
        JsonArray out = new JsonArray();
        page.forEach(out::add);
        return out;
    }

    private JsonElement deleteMessage(Store.User me, JsonObject d) {
        Store.Chat c = member(me, chat(require(d, "chat_id"), 0));
        String id = require(d, "message_id");
        int action = BackendServer.integer(d, "delete", 1);
        for (Store.Message m : c.messages) {
            if (!m.id.equals(id)) continue;
            if (action == 2) {
                if (!m.senderId.equals(me.threadsId)) throw new ApiError("Only the sender can delete a message for everyone");
                m.type = 8;
                m.content = "";
                JsonObject push = push(6);
                push.addProperty("chat_id", c.id);
                push.addProperty("message_id", m.id);
                push.addProperty("user_sender_id", me.threadsId);
                pushTo(c.members, me, push);
            } else m.deletedFor.add(me.threadsId);
            return new JsonPrimitive(true);
        }
        throw new ApiError("Unknown message");
    }

    // ---- files ----

    private JsonElement uploadFile(Store.User me, JsonObject d) {
        member(me, chat(require(d, "chat_id"), 0));
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(require(d, "file"));
        } catch (IllegalArgumentException e) {
            throw new ApiError("The file is not Base64 data");
        }
        return key(bytes, str(d, "mime_type"), str(d, "extension"), str(d, "name"));
    }

    private JsonObject key(byte[] bytes, String mime, String extension, String name) {
        String ext = extension.isEmpty() || extension.startsWith(".") ? extension : "." + extension;
        String key = store.nextId("f");
        store.files.put(key, new Store.StoredFile(bytes, mime.isEmpty() ? "application/octet-stream" : mime, ext, name));
        JsonObject out = new JsonObject();
        out.addProperty("file_id", key);
        return out;
    }

    /** download-file needs no session: the key itself is the secret a member received. */
    Store.StoredFile downloadFile(JsonObject body) {
        return store.files.get(str(data(body), "file_id"));
    }

    String fileName(JsonObject body, Store.StoredFile file) {
        return str(data(body), "file_id") + file.extension;
    }

    private static JsonObject data(JsonObject body) {
        return body.has("data") && body.get("data").isJsonObject() ? body.getAsJsonObject("data") : body;
    }

    // ---- broadcasts ----

    private JsonElement broadcastAdd(Store.User me, JsonObject d) {
        Store.Chat c = new Store.Chat();
        c.id = store.nextId("b");
        c.type = 3;
        c.creatorId = me.threadsId;
        c.name = require(d, "name_broadcast");
        c.activity = str(d, "activity");
        c.isPublic = bool(d, "is_public");
        String photo = str(d, "photo");
        if (!photo.isEmpty()) c.photo = photo(photo);
        for (JsonElement e : arr(d, "hashtags")) c.hashtags.add(e.getAsString());
        c.date = System.currentTimeMillis();
        c.members.add(me.threadsId);
        c.members.addAll(ids(d, "members"));
        store.chats.put(c.id, c);
        chatPush(c, me, 3, c.members);
        return chatJson(c, me);
    }

    private JsonElement broadcastUpdate(Store.User me, JsonObject d) {
        Store.Chat c = chat(require(d, "broadcast_id"), 3);
        if (!c.creatorId.equals(me.threadsId)) throw new ApiError("Only the creator can update the broadcast");
        Set<String> before = union(c.members, c.requesters);
        if (!str(d, "name_broadcast").isEmpty()) c.name = str(d, "name_broadcast");
        if (d.has("activity")) c.activity = str(d, "activity");
        if (d.has("is_public")) c.isPublic = bool(d, "is_public");
        String photo = str(d, "photo");
        if (!photo.isEmpty()) c.photo = photo(photo);
        if (d.has("hashtags")) {
            c.hashtags.clear();
            for (JsonElement e : arr(d, "hashtags")) c.hashtags.add(e.getAsString());
        }
        if (d.has("members")) {
            c.members.clear();
            c.members.add(me.threadsId);
            c.members.addAll(ids(d, "members"));
        }
        if (d.has("request_users")) c.requesters.retainAll(ids(d, "request_users"));   // the ones still pending; the rest were accepted (now in members) or declined
        c.requesters.removeAll(c.members);
        c.date = System.currentTimeMillis();
        chatPush(c, me, 3, union(before, c.members));
        return chatJson(c, me);
    }

    private JsonElement subscribe(Store.User me, JsonObject d) {
        Store.Chat c = chat(require(d, "broadcast_id"), 3);
        if (c.isPublic) {
            c.members.add(me.threadsId);
            c.requesters.remove(me.threadsId);
        } else if (!c.members.contains(me.threadsId)) c.requesters.add(me.threadsId);
        JsonObject push = push(3);
        push.addProperty("broadcast_id", c.id);
        push.addProperty("user_sender_id", me.threadsId);
        store.push(store.byThreadsId(c.creatorId), push);
        JsonObject o = chatJson(c, me);
        o.addProperty("is_pending", c.requesters.contains(me.threadsId));
        return o;
    }

    /** A push of the given type about a group or broadcast, to its ids other than the sender. */
    private void chatPush(Store.Chat c, Store.User sender, int type, Set<String> to) {
        JsonObject push = push(type);
        push.addProperty(c.type == 3 ? "broadcast_id" : "chat_id", c.id);
        push.addProperty("user_sender_id", sender.threadsId);
        pushTo(to, sender, push);
    }

    // ---- pushes ----

    private static JsonObject push(int actionType) {
        JsonObject p = new JsonObject();
        p.addProperty("action_type", actionType);
        return p;
    }

    private void pushTo(Set<String> ids, Store.User except, JsonObject push) {
        for (String id : ids) if (!id.equals(except.threadsId)) store.push(store.byThreadsId(id), push);
    }

    private static Set<String> union(Set<String> a, Set<String> b) {
        Set<String> out = new LinkedHashSet<>(a);
        out.addAll(b);
        return out;
    }
}
