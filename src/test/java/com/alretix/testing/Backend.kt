package com.alretix.testing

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
        val fcm = FirebaseMessaging.getInstance()
        (listOf("token=" + fcm.token.result) + fcm.subscribedTopics.map { "topic=$it" }).forEach { call("push/take?$it", null, "GET") }
    }

    fun call(path: String, body: JsonObject?, method: String = "POST"): JsonElement {
        val c = URL(URL_BASE + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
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

    /** A registered user that acts through the backend's HTTP API, as another phone would. */
    class User(val extension: String, val password: String, val userId: String, val session: String, val name: String)

    private var phones = 0

    fun newPhone(): String = "6" + (System.nanoTime() % 10_000_000).toString().padStart(7, '0') + (phones++ % 10)

    fun register(first: String, phone: String = newPhone(), password: String = "secret1"): User {
        val hash = sha256(password)
        val ext = ity("registerUser", "countryId" to "1", "phone" to phone, "password" to hash, "languageId" to "2",
            "name" to first, "lastName" to "Tester", "timezone" to "0", "email" to "$first.$phone@mail.test", "pin" to "0000")
            .getAsJsonObject("data").get("extension").asString
        val user = threads("user-add", "", "extension" to ext, "name" to first, "last_name" to "Tester", "phone" to phone,
            "prefix" to "1", "mail" to "$first.$phone@mail.test", "id_device" to "", "photo" to "").getAsJsonObject("data")
        val userId = user.get("_id").asString
        val session = threads("session-add", "", "user_id" to userId, "extension" to ext)
            .getAsJsonObject("data").get("session_key").asString
        return User(ext, password, userId, session, "$first Tester")
    }

    /** The phone's part of Firebase: takes the pushes queued for this device and its topics and hands them to the app. */
    fun deliverPushes(phone: Phone? = null): Int {
        val fcm = FirebaseMessaging.getInstance()
        val queues = listOf("token=" + fcm.token.result) + fcm.subscribedTopics.map { "topic=$it" }
        var count = 0
        for (q in queues) {
            val pushes = call("push/take?$q", null, "GET").asJsonArray
            for (p in pushes) {
                val data = p.asJsonObject.entrySet().associate { it.key to it.value.asString }
                val service = Robolectric.buildService(IncomingPushReceiver::class.java).create().get()
                service.onMessageReceived(RemoteMessage.Builder("app").setData(data).build())
                count++
            }
        }
        phone?.settle()
        return count
    }
}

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
