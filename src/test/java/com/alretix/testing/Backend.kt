package com.alretix.testing

import com.alretix.gui.activity.HomeActivity
import com.alretix.gui.utility.Navigator
import com.alretix.receiver.IncomingPushReceiver
import com.alretix.stub.server.BackendServer
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.robolectric.Robolectric
import java.net.BindException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The backend stand-in for tests and the launcher, started once on the port the app's setting names, and a second
 * party that acts through its HTTP API.
 */
object Backend {
    const val URL_BASE = "http://127.0.0.1:8790/"

    fun start() {
        try {
            BackendServer.start(BackendServer.DEFAULT_PORT)
        } catch (e: RuntimeException) {
            // Another test sandbox of this JVM started it already.
            if (generateSequence(e as Throwable) { it.cause }.none { it is BindException }) throw e
        }
        // The Firebase stand-in keeps its token for the whole JVM: pushes left for an earlier test's users are dropped.
        dropPushes()
    }

    /** A request to the backend, sent; the caller reads the answer. */
    fun connect(path: String, body: JsonObject?, method: String = "POST", headers: Map<String, String> = emptyMap()): HttpURLConnection {
        val c = URL(URL_BASE + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        return c
    }

    fun call(path: String, body: JsonObject?, method: String = "POST"): JsonElement {
        val c = connect(path, body, method)
        val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
        return JsonParser.parseString(stream.bufferedReader().readText())
    }

    fun json(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply {
        for ((k, v) in pairs) when (v) {
            null -> add(k, null)
            is JsonElement -> add(k, v)
            is Number -> addProperty(k, v)
            is Boolean -> addProperty(k, v)
            is List<*> -> add(k, JsonArray().apply { v.forEach { add(it.toString()) } })
            else -> addProperty(k, v.toString())
        }
    }

    fun ity(method: String, vararg pairs: Pair<String, Any?>): JsonObject = call("ity/$method", json(*pairs)).asJsonObject

    fun threads(path: String, session: String, vararg pairs: Pair<String, Any?>): JsonObject =
        call("api/v1/$path", json("api_key" to "YOUR_API_KEY", "session_key" to session, "data" to json(*pairs))).asJsonObject

    fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /** What the server has "sent" to a phone number (SMS, calls, mails). */
    fun sentTo(number: String): List<JsonObject> =
        call("admin/pin?phone=$number", null, "GET").asJsonObject.getAsJsonArray("messages").map { it.asJsonObject }

    /** A registered user that acts through the backend's HTTP API, as another phone would. */
    class User(val extension: String, val password: String, val userId: String, val session: String, val name: String) {

        /** The chat this user opens with [members] (type 1 single, 2 group); returns its id. */
        fun chatWith(vararg members: User, type: Int = 1, name: String = ""): String =
            threads("chat-add", session, "type_chat" to type, "name_chat" to name, "members" to members.map { it.userId })
                .getAsJsonObject("data").get("_id").asString

        /** This user's message of [type] in [chatId]; returns its id. */
        fun send(chatId: String, content: String, type: Int = 0): String =
            threads("chat", session, "chat_id" to chatId, "message" to content, "message_type" to type)
                .getAsJsonObject("data").get("message_id").asString

        /** This user's single chat with [to] (or [chatId]) and the id of the sealed text sent there. */
        fun says(to: User, text: String, chatId: String? = null): Pair<String, String> {
            val chat = chatId ?: chatWith(to)
            return chat to send(chat, seal(chat, text))
        }

        /** The chat as this user reads it from the backend, oldest first. */
        fun history(chatId: String): List<JsonObject> =
            threads("chat-message-history", session, "chat_id" to chatId, "count" to 50).getAsJsonArray("data").map { it.asJsonObject }

        /** The pushes queued for this user (no device of theirs runs here), taken. */
        fun pushes(): List<JsonObject> = call("push/take?topic=$extension", null, "GET").asJsonArray
            .map { JsonParser.parseString(it.asJsonObject.get("ity_body").asString).asJsonObject }

        /** Bob joins with this user's referral code: the server credits this user an award (1 USD). */
        fun topUp() {
            val code = ity("getInvitationCode", "extension" to extension).getAsJsonObject("data").get("codigo").asString
            ity("registerInvitationCode", "extension" to register("Bob").extension, "code" to code)
        }
    }

    private var phones = 0

    fun newPhone(): String = "6" + (System.nanoTime() % 10_000_000).toString().padStart(7, '0') + (phones++ % 10)

    fun register(first: String, phone: String = newPhone(), password: String = "secret1"): User {
        val hash = sha256(password)
        val ext = ity("registerUser", "countryId" to "1", "phone" to phone, "password" to hash, "languageId" to "2",
            "name" to first, "lastName" to "Tester", "timezone" to "0", "email" to "$first.$phone@mail.test", "pin" to "0000")
            .getAsJsonObject("data").get("extension").asString
        val user = threads("user-add", "", "extension" to ext, "name" to first, "last_name" to "Tester", "phone" to phone,
            "prefix" to "1", "mail" to "$first.$phone@mail.test", "id_device" to "", "photo" to "").getAsJsonObject("data")
        return session(ext, password, user.get("_id").asString, "$first Tester")
    }

    private fun session(ext: String, password: String, userId: String, name: String) = User(ext, password, userId,
        threads("session-add", "", "user_id" to userId, "extension" to ext).getAsJsonObject("data").get("session_key").asString, name)

    /** A user registered before (e.g. through curl), signed in on another phone with [extension] and [password]. */
    fun signIn(extension: String, password: String): User {
        val me = ity("loginIty", "extension" to extension, "password" to sha256(password))
        val data = me.get("data")?.takeIf { it.isJsonObject }?.asJsonObject ?: throw AssertionError(me.get("error").asString)
        val userId = threads("user-add", "", "extension" to extension).getAsJsonObject("data").get("_id").asString
        return session(extension, password, userId, data.get("firstName").asString + " " + data.get("lastName").asString)
    }

    /** The push queues of this device: its token and its topics. */
    private fun queues(): List<String> {
        val fcm = FirebaseMessaging.getInstance()
        return listOf("token=" + fcm.token.result) + fcm.subscribedTopics.map { "topic=$it" }
    }

    /** The pushes queued for this device are lost on the way. */
    fun dropPushes() {
        queues().forEach { call("push/take?$it", null, "GET") }
    }

    /** The phone's part of Firebase: takes the pushes queued for this device and its topics and hands them to the app. */
    fun deliverPushes(phone: Phone? = null): Int {
        var count = 0
        for (q in queues()) {
            for (p in call("push/take?$q", null, "GET").asJsonArray) {
                hand(p.asJsonObject.entrySet().associate { it.key to it.value.asString })
                // Firebase hands each message on its own, and the phone's main thread runs between them.
                phone?.settle()
                count++
            }
        }
        phone?.settle()
        return count
    }

    /** One push with [data], handed to the app as Firebase does. */
    fun hand(data: Map<String, String>) =
        Robolectric.buildService(IncomingPushReceiver::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("app").setData(data).build())
}

/** Message text as the other phone's app seals and opens it (server-api.md §6): AES/CBC, key from SHA-256 of the chat id. */
private fun crypt(mode: Int, chatId: String, bytes: ByteArray): ByteArray = Cipher.getInstance("AES/CBC/PKCS5Padding").run {
    init(mode, SecretKeySpec(Backend.sha256(chatId).substring(0, 32).toByteArray(), "AES"), IvParameterSpec("1234567890123456".toByteArray()))
    doFinal(bytes)
}

fun seal(chatId: String, text: String): String = Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE, chatId, text.toByteArray()))

fun open(chatId: String, sealed: String): String = String(crypt(Cipher.DECRYPT_MODE, chatId, Base64.getMimeDecoder().decode(sealed)))

/** A user registered on the backend and signed in on this phone through the app's own sign-in, as the sign-in screen does it. */
fun Phone.signedIn(first: String = "Ana"): Backend.User {
    val user = Backend.register(first)
    // The app keeps the country list from its first start.
    var countries: String? = null
    com.alretix.core.Logic.get(app).getRemoteCountries(app) { countries = it }
    waitFor(what = "countries") { countries != null }
    var result: String? = null
    com.alretix.core.Logic.get(app).signIn(app, user.extension, Backend.sha256(user.password), user.password, false) { result = it }
    waitFor(what = "sign-in") { result != null }
    if (result != "") throw AssertionError("sign-in failed: $result")
    settle(100)
    return user
}

fun Phone.openHome(): HomeActivity = launch(Navigator.activityMainIntent(app).build()) as HomeActivity
