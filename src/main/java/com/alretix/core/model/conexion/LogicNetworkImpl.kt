/*
 * Builds request bodies with json(), wraps the chat ones in a RestBody with body(), and sends them
 * through the Retrofit services that RestAdapter holds. threadsResult, ityResult or roomsCall
 * reduce each answer to an error text and a JSON payload. The payload is then parsed into the
 * app's models, and many methods hand the caller a Pair of that error and the value through
 * answer(). The only shared state is the context: newInstance sets it through init before any
 * call, because both the error texts and RestAdapter need it.
 */
package com.alretix.core.model.conexion

import android.content.Context

import androidx.core.util.Pair

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.alretix.core.files.GenericFileManager
import com.alretix.core.manager.ContactManager
import com.alretix.core.model.ChatMessageModel
import com.alretix.core.model.ChatModel
import com.alretix.core.model.ChatString
import com.alretix.core.model.ChatUserModel
import com.alretix.core.model.DBScheduledMeeting
import com.alretix.core.model.ListMeetingsResponse
import com.alretix.core.model.PushModel
import com.alretix.core.model.UserModel
import com.alretix.core.model.beans.BeanBalance
import com.alretix.core.model.beans.BeanCountry
import com.alretix.core.model.beans.salidas.Movimiento
import com.alretix.core.model.beans.salidas.OutputGetInvitationCode
import com.alretix.core.model.beans.salidas.OutputGetRedirect
import com.alretix.core.model.beans.salidas.OutputSyncContactItem
import com.alretix.core.model.beans.salidas.SalidaPin
import com.alretix.core.model.beans.salidas.SalidaResultado
import com.alretix.core.model.conexion.restfull.ItyService
import com.alretix.core.model.conexion.restfull.RestAdapter
import com.alretix.core.model.conexion.restfull.RestBody
import com.alretix.core.model.conexion.restfull.ThreadsService
import com.alretix.core.model.conexion.restfull.VeetingService
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.custom.adapter.PremiosAdapter
import com.alretix.util.Mapper
import com.alretix.util.Strings
import com.alretix.util.TimeUtil

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Response

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Talks to the three backends: Threads (chat) through RestBody envelopes answered with
 * {"error", "data"}, the account backend (ItyService) answered with {"resultado", "mensaje", "data"},
 * and Rooms (VeetingService) with plain JSON. Callbacks run on the main thread; the Sync methods
 * block the calling thread. Error texts are "" on success.
 */
class LogicNetworkImpl private constructor() : LogicNetwork {

    /**
     * Set only by init; reading an error text before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Context

    companion object {
        private const val API_KEY = "YOUR_API_KEY"
        /**
         * The trailing Z is a quoted literal, not a zone pattern, so these strings are read as UTC
         * only because roomsDateFormat sets the UTC time zone.
         */
        private const val ROOMS_DATE = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"

        @JvmStatic
        fun newInstance(context: Context): LogicNetwork {
            // The constructor is private, so this factory is the way in, and it calls init before
            // returning so the context and RestAdapter are ready for the first request.
            val network = LogicNetworkImpl()
            network.init(context)
            return network
        }
    }

    override fun init(context: Context) {
        // Keeps the application context, which outlives any Activity passed in, and falls back to
        // the given context when that is null.
        this.context = context.applicationContext ?: context
        // Must run before any service getter below, because they call RestAdapter.getInstance.
        RestAdapter.init(this.context)
    }

    // region plumbing
    private val threads: ThreadsService get() = RestAdapter.getInstance().threadsService
    /**
     * Like threads above, these are getters, so every request uses whatever instance RestAdapter
     * holds at that moment rather than a copy taken at construction.
     */
    private val ity: ItyService get() = RestAdapter.getInstance().ityService
    private val rooms: VeetingService get() = RestAdapter.getInstance().veetingService

    /**
     * The texts are read from resources on every call, so they follow the current locale.
     */
    private fun errorNoResponse(): String = context.getString(R.string.error_server_no_respond)
    private fun errorServer(): String = context.getString(R.string.msj_error_producido_servidor)

    /** A JSON object from key/value pairs; null becomes "", lists become arrays of strings. */
    private fun json(vararg pairs: kotlin.Pair<String, Any?>): JsonObject {
        // The result is a fresh object for each request, so nothing leaks between calls.
        val o = JsonObject()
        for ((key, value) in pairs) {
            when (value) {
                // Each pair maps by type, checked in order. For example, json("a" to null, "n" to
                // 3, "l" to listOf("x", null)) gives {"a":"","n":3,"l":["x",""]}. Gson's add
                // replaces an existing key, so for a repeated key the last pair wins.
                null -> o.addProperty(key, "")
                is String -> o.addProperty(key, value)
                is Number -> o.addProperty(key, value)
                is Boolean -> o.addProperty(key, value)
                is JsonElement -> o.add(key, value)
                is Collection<*> -> o.add(key, JsonArray().apply { value.forEach { add(it?.toString() ?: "") } })
                else -> o.addProperty(key, value.toString())
            }
        }
        return o
    }

    /**
     * A null or empty session key is passed through unchanged; calls made before a session exists,
     * such as generateSessionKey and createThreadsUser, send "".
     */
    private fun body(sessionKey: String?, data: JsonObject): RestBody =
        RestBody.Builder(API_KEY).sessionKey(sessionKey).data(data).build()

    /** The error text of a non-2xx answer: its "error", "message" or "mensaje", else a generic one. */
    private fun httpError(response: Response<*>): String {
        // The error body can be read only once. Any failure while reading it gives "" and so,
        // further down, the generic server text.
        val text = try {
            response.errorBody()?.string() ?: ""
        } catch (e: Exception) {
            ""
        }
        // A body that is not a JSON object leaves root null, so message is "".
        val root = Mapper.parseStringAsJsonObject(text.trim())
        // The keys are tried in order: error, then message, then mensaje. For example,
        // {"message":"x","mensaje":"y"} gives "x".
        val message = if (root == null) "" else
            Mapper.getJsonString(root["error"], "").ifEmpty {
                Mapper.getJsonString(root["message"], "").ifEmpty { Mapper.getJsonString(root["mensaje"], "") }
            }
        // Callers can therefore rely on a non-empty error text for every non-2xx answer.
        return message.ifEmpty { errorServer() }
    }

    /**
     * data is null when no envelope arrived. An envelope can carry both a non-empty error and
     * data.
     */
    private class ThreadsResult(val error: String, val data: JsonElement?)

    private fun threadsResult(response: Response<JsonObject>): ThreadsResult {
        val root = response.body()
        /**
         * Only a 2xx answer with a parsed body reaches the envelope; everything else goes through
         * httpError.
         */
        if (!response.isSuccessful || root == null)
            return ThreadsResult(httpError(response), null)
        /**
         * A missing "error" key reads as "", which every caller takes as success.
         */
        return ThreadsResult(Mapper.getJsonString(root["error"], ""), root["data"])
    }

    /**
     * Retrofit calls exactly one of onResponse or onFailure for each enqueue, so done runs once
     * per request.
     */
    private fun threadsCall(call: Call<JsonObject>, done: (ThreadsResult) -> Unit) {
        call.enqueue(object : retrofit2.Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                done(threadsResult(response))
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                // The Throwable is dropped; a cancelled call and a network failure both report the
                // same no-response text.
                done(ThreadsResult(errorNoResponse(), null))
            }
        })
    }

    /**
     * Blocks the calling thread on execute, so it must not run on Android's main thread. Any
     * exception becomes the no-response text rather than propagating.
     */
    private fun threadsSync(call: Call<JsonObject>): ThreadsResult = try {
        threadsResult(call.execute())
    } catch (e: Exception) {
        ThreadsResult(errorNoResponse(), null)
    }

    /**
     * transportError is set when no envelope came back; error also covers a resultado other
     * than "1".
     */
    private inner class ItyResult(val transportError: String, val resultado: String, val mensaje: String, val data: JsonElement?) {
        /**
         * For example: no transport error, resultado "2" and an empty mensaje give the generic
         * server text. resultado "1" gives "" even when mensaje is non-empty.
         */
        val error: String
            get() = transportError.ifEmpty { if (resultado == "1") "" else mensaje.ifEmpty { errorServer() } }
    }

    /**
     * Like threadsResult, except the success flag comes from resultado.
     */
    private fun ityResult(response: Response<JsonObject>): ItyResult {
        val root = response.body()
        if (!response.isSuccessful || root == null)
            return ItyResult(httpError(response), "", "", null)
        // A missing resultado defaults to "0", so an envelope without it counts as a refusal.
        return ItyResult("", Mapper.getJsonString(root["resultado"], "0"), Mapper.getJsonString(root["mensaje"], ""), root["data"])
    }

    /**
     * Same delivery as threadsCall, but with the account backend's envelope.
     */
    private fun ityCall(call: Call<JsonObject>, done: (ItyResult) -> Unit) {
        call.enqueue(object : retrofit2.Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                done(ityResult(response))
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                done(ItyResult(errorNoResponse(), "", "", null))
            }
        })
    }

    /**
     * Same blocking rules as threadsSync.
     */
    private fun itySync(call: Call<JsonObject>): ItyResult = try {
        ityResult(call.execute())
    } catch (e: Exception) {
        ItyResult(errorNoResponse(), "", "", null)
    }

    /** A Rooms answer: the error text ("" on success) and the JSON body. */
    private fun roomsCall(call: Call<JsonObject>, done: (String, JsonObject) -> Unit) {
        call.enqueue(object : retrofit2.Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                // Rooms answers have no envelope, so the root object itself is handed on.
                val root = response.body()
                if (response.isSuccessful && root != null)
                    done(Mapper.getJsonString(root["error"], ""), root)
                else
                    done(httpError(response), JsonObject())
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                done(errorNoResponse(), JsonObject())
            }
        })
    }

    /** (error, null) when the call failed, else ("", the value read from the answer). */
    private inline fun <T> answer(error: String, value: () -> T): Pair<String?, T?> =
        if (error.isNotEmpty()) Pair(error, null) else Pair("", value())

    /**
     * Any exception thrown by Mapper falls back to the default, so one malformed field does not
     * abort parsing of the rest of the answer.
     */
    private fun str(element: JsonElement?, default: String = ""): String = try {
        Mapper.getJsonString(element, default)
    } catch (e: Exception) {
        default
    }
    // endregion

    // region parsing
    /**
     * A Threads user. The name saved for that user in the device contacts wins over the server's.
     */
    private fun parseUser(element: JsonElement?, contactManager: ContactManager?): ChatUserModel {
        val o = Mapper.getJsonObject(element)
        val user = ChatUserModel()
        user.id = str(o["_id"])
        user.extension = Mapper.getJsonLong(o["extension"], 0L)
        // The device contacts are looked up only when a ContactManager is given and the id is
        // known. Any exception from the lookup counts as no saved name.
        val localName = try {
            if (contactManager != null && user.id.isNotEmpty()) contactManager.findContactNameDeviceByThreadsUserId(user.id) else ""
        } catch (e: Exception) {
            ""
        }
        user.name = localName.ifEmpty { str(o["name"]) }
        user.photoUrl = str(o["photo"])
        // The medium and thumbnail photos fall back to the full photo URL, so all three are the
        // same when the server sends only photo.
        user.mediumPhoto = str(o["medium_photo"]).ifEmpty { user.photoUrl }
        user.thumbnailPhoto = str(o["thumb_photo"]).ifEmpty { user.photoUrl }
        user.phoneNumber = str(o["phone"])
        user.prefix = str(o["prefix"])
        // A missing isonline key reads as online.
        user.isOnline = Mapper.getJsonBoolean(o["isonline"], true)
        return user
    }

    private fun parseUsers(element: JsonElement?, contactManager: ContactManager?): MutableList<ChatUserModel> {
        val list = ArrayList<ChatUserModel>()
        // Items that are not objects are skipped, so the list can be shorter than the array.
        for (item in Mapper.getJsonArray(element)) {
            if (item.isJsonObject) list.add(parseUser(item, contactManager))
        }
        return list
    }

    private fun parseStrings(element: JsonElement?): MutableList<String> {
        val list = ArrayList<String>()
        for (item in Mapper.getJsonArray(element)) {
            // Primitives are kept as their string form, so a number such as 5 becomes "5"; nested
            // arrays and objects are dropped.
            if (item.isJsonPrimitive) list.add(item.asString)
        }
        return list
    }

    /** The chat's own fields, its members as participants and its hashtags. */
    private fun parseChat(o: JsonObject, contactManager: ContactManager?): ChatModel {
        val chat = ChatModel()
        chat.chatId = str(o["_id"])
        chat.name = str(o["name"])
        // A missing type defaults to 1.
        chat.type = Mapper.getJsonInt(o["type"], 1)
        chat.creatorId = str(o["creator_id"])
        chat.photo = str(o["photo"])
        chat.mediumPhoto = str(o["medium_photo"]).ifEmpty { chat.photo }
        chat.thumbnailPhoto = str(o["thumb_photo"]).ifEmpty { chat.photo }
        chat.isPublic = Mapper.getJsonBoolean(o["is_public"], true)
        chat.activity = str(o["activity"])
        // A missing date becomes 0 before TimeUtil converts it.
        chat.date = TimeUtil.parseThreadsToJavaDate(Mapper.getJsonLong(o["date"], 0L))
        // Users and hashtags are appended to the lists the new ChatModel already holds rather than
        // replacing them.
        for (user in parseUsers(o["members"], contactManager)) chat.participants.add(user)
        for (user in parseUsers(o["request_users"], contactManager)) chat.requesters.add(user)
        for (tag in parseStrings(o["hashtags"])) chat.hashtags.add(ChatString().apply { text = tag })
        return chat
    }

    /** chat-info / broadcast-info: the chat, the other members, the requesters and the hashtags. */
    private fun parsePushModel(element: JsonElement?, contactManager: ContactManager?): PushModel {
        val o = Mapper.getJsonObject(element)
        val push = PushModel()
        // parseChat reads members and request_users as well, so each member is parsed twice, once
        // into chat.participants and again into newUsers, as separate objects with separate
        // contact lookups.
        push.newChat = parseChat(o, contactManager)
        push.newUsers = parseUsers(o["members"], contactManager)
        push.newRequesters = parseUsers(o["request_users"], contactManager)
        push.hashtags = parseStrings(o["hashtags"])
        return push
    }

    /** A message; chatId stands in for a chat id the answer leaves out. */
    private fun parseMessage(element: JsonElement?, chatId: String): ChatMessageModel {
        val o = Mapper.getJsonObject(element)
        val message = ChatMessageModel()
        message.idMessage = str(o["message_id"])
        // The fallback matters for answers such as sendMessage, which may omit chat_id.
        message.idChat = str(o["chat_id"]).ifEmpty { chatId }
        message.content = str(o["message"])
        // A missing message_type defaults to 0.
        message.contentType = Mapper.getJsonInt(o["message_type"], 0)
        message.date = TimeUtil.parseThreadsToJavaDate(Mapper.getJsonLong(o["date"], 0L))
        message.nameOwner = str(o["owner_name"])
        message.extensionOwner = str(o["owner_extension"])
        message.imageUrlOwner = str(o["owner_photo"])
        message.replyMessageId = str(o["from_message"])
        message.contentSizeOriginal = str(o["size"])
        message.setForward(Mapper.getJsonBoolean(o["forward"], false))
        return message
    }

    /** A Rooms meetings list: the error text, and the meetings when there is none. */
    private fun meetingsCall(call: Call<JsonObject>, callback: Callback<ListMeetingsResponse?>) {
        roomsCall(call) { error, root ->
            val result = ListMeetingsResponse()
            // errorMessage is always set; meetings are parsed only when it is empty, so on failure
            // the list keeps whatever ListMeetingsResponse starts with.
            result.errorMessage = error
            if (error.isEmpty()) parseMeetings(root, result)
            callback.done(result)
        }
    }

    private fun parseMeetings(root: JsonObject, into: ListMeetingsResponse) {
        for (item in Mapper.getJsonArray(root["meetings"])) {
            val o = Mapper.getJsonObject(item)
            val meeting = DBScheduledMeeting()
            meeting.id = str(o["id"])
            meeting.name = str(o["name"])
            meeting.url = str(o["url"])
            // A date that cannot be read becomes 0 rather than failing the whole list.
            meeting.date = parseRoomsDate(o["date"])
            into.meetings.add(meeting)
        }
    }

    /**
     * A new formatter is made on each call because SimpleDateFormat holds mutable state. Locale.US
     * keeps the digits ASCII, and UTC matches the literal Z in the pattern.
     */
    private fun roomsDateFormat(): SimpleDateFormat =
        SimpleDateFormat(ROOMS_DATE, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    private fun parseRoomsDate(element: JsonElement?): Long {
        if (element == null || !element.isJsonPrimitive) return 0L
        val primitive = element.asJsonPrimitive
        // A numeric date is taken as is, without conversion.
        if (primitive.isNumber) return primitive.asLong
        return try {
            // A string in any other shape throws inside parse and ends as 0.
            roomsDateFormat().parse(primitive.asString)?.time ?: 0L
        } catch (e: Exception) {
            0L
        }
    }
    // endregion

    /** ### LOGIN REGISTRATION ### **/
    override fun getCountries(callback: Callback<Pair<String?, List<BeanCountry>?>>) {
        // The request body is an empty object.
        ityCall(ity.getCountries(json())) { r ->
            if (r.error.isNotEmpty()) {
                callback.done(Pair(r.error, null))
            } else {
                val list = ArrayList<BeanCountry>()
                for (item in Mapper.getJsonArray(r.data)) {
                    val o = Mapper.getJsonObject(item)
                    val country = BeanCountry()
                    // Missing keys give "", so a country with no prefix still appears in the list.
                    country.ID = str(o["ID"])
                    country.ID_Pais = str(o["ID_Pais"])
                    country.ID_Prefijo = str(o["ID_Prefijo"])
                    country.ID_Gtm = str(o["ID_Gtm"])
                    country.MCC = str(o["MCC"])
                    country.DescripcionES = str(o["DescripcionES"])
                    country.DescripcionEN = str(o["DescripcionEN"])
                    list.add(country)
                }
                callback.done(Pair("", list))
            }
        }
    }

    override fun sendEmailVerification(email: String, pin: String, callback: Callback<String?>) {
        // The callback gets "" on success, otherwise the text ItyResult.error derives.
        ityCall(ity.sendEmailVerification(json("email" to email, "pin" to pin))) { callback.done(it.error) }
    }

    override fun sendSmsVerification(phone: String, pin: String, countryId: String, callback: Callback<String?>) {
        ityCall(ity.sendSmsVerification(json("phone" to phone, "pin" to pin, "countryId" to countryId))) { callback.done(it.error) }
    }

    override fun registerUser(
        countryId: String, phone: String, password: String, languageId: String, name: String, lastName: String,
        timezone: String, email: String, pin: String, callback: Callback<Pair<String?, String?>?>
    ) {
        val data = json(
            "countryId" to countryId, "phone" to phone, "password" to password, "languageId" to languageId,
            "name" to name, "lastName" to lastName, "timezone" to timezone, "email" to email, "pin" to pin
        )
        ityCall(ity.registerUser(data)) { r ->
            callback.done(answer(r.error) { str(Mapper.getJsonObject(r.data)["extension"]) })
        }
    }

    override fun getSessionKey(userId: String, extension: String, callback: Callback<Pair<String?, String?>?>) {
        // An empty session key is sent because this call is what creates the session.
        threadsCall(threads.generateSessionKey(body("", json("user_id" to userId, "extension" to extension)))) { r ->
            callback.done(answer(r.error) { str(Mapper.getJsonObject(r.data)["session_key"]) })
        }
    }

    override fun veetingLogin(username: String, password: String, callback: Callback<Pair<String?, String?>?>) {
        roomsCall(rooms.loginRooms(json("email" to username, "password" to password))) { error, root ->
            val token = str(root["token"])
            // A success without a token counts as a server error. For example, {} with an empty
            // error gives (server text, null); with an error, the token is null.
            if (error.isEmpty() && token.isEmpty()) callback.done(Pair(errorServer(), null))
            else callback.done(Pair(error, if (error.isEmpty()) token else null))
        }
    }

    override fun veetingListMeetings(token: String, callback: Callback<ListMeetingsResponse?>) {
        meetingsCall(rooms.listMeetings(token), callback)
    }

    override fun veetingInvitedListMeetings(email: String, callback: Callback<ListMeetingsResponse?>) {
        meetingsCall(rooms.listInvitedMeetings(json("email" to email)), callback)
    }

    override fun veetingScheduleMeeting(
        sessionKey: String, topic: String, timestamp: Long, durationInMinutes: Int, emailParticipants: List<String?>?,
        callback: Callback<Pair<String?, String?>?>
    ) {
        // The timestamp is formatted in UTC with the Rooms pattern, then passed through
        // Strings.fixDateSecondsForRoomsApi before it is sent.
        val start = Strings.fixDateSecondsForRoomsApi(roomsDateFormat().format(Date(timestamp)))
        // A null list becomes empty, and null or empty emails are dropped, so a list of "" and
        // null sends [].
        val participants = (emailParticipants ?: emptyList()).filterNotNull().filter { it.isNotEmpty() }
        // The duration goes as a JSON number and the participants as an array of strings.
        val data = json("topic" to topic, "start" to start, "duration" to durationInMinutes, "participants" to participants)
        roomsCall(rooms.scheduleMeeting(sessionKey, data)) { error, root ->
            val id = str(root["id"])
            // As in veetingLogin, a success without an id is reported as a server error.
            if (error.isEmpty() && id.isEmpty()) callback.done(Pair(errorServer(), null))
            else callback.done(Pair(error, if (error.isEmpty()) id else null))
        }
    }

    override fun loginIty(extension: String, password: String, languageId: String, callback: Callback<Pair<String?, UserModel?>?>) {
        ityCall(ity.loginIty(json("extension" to extension, "password" to password, "languageId" to languageId))) { r ->
            if (r.error.isNotEmpty()) {
                callback.done(Pair(r.error, null))
            } else {
                val o = Mapper.getJsonObject(r.data)
                val user = UserModel()
                user.userItyId = str(o["userItyId"])
                user.firstName = str(o["firstName"])
                user.lastName = str(o["lastName"])
                // The default covers a missing key and ifEmpty covers one sent as "", so both keep
                // the extension the user signed in with.
                user.extension = str(o["extension"], extension).ifEmpty { extension }
                user.phoneNumber = str(o["phoneNumber"])
                user.email = str(o["email"])
                user.prefix = str(o["prefix"])
                // Same rule as extension: the language passed in is kept unless the answer sends a
                // non-empty one.
                user.idLanguage = str(o["idLanguage"], languageId).ifEmpty { languageId }
                user.ock = str(o["ock"])
                user.pinSip = str(o["pinSip"])
                // A missing idMotherAccount reads as 0.
                user.idMotherAccount = Mapper.getJsonLong(o["idMotherAccount"], 0L)
                user.motherAccount = str(o["motherAccount"])
                user.notificationSound = str(o["notificationSound"])
                callback.done(Pair("", user))
            }
        }
    }

    override fun updateIdDevice(userId: String, sessionKey: String, idDevice: String, callback: Callback<Boolean?>) {
        threadsCall(threads.updateUserIdDevice(body(sessionKey, json("user_id" to userId, "id_device" to idDevice)))) {
            // Only success is reported; the error text is dropped.
            callback.done(it.error.isEmpty())
        }
    }

    override fun loginThreads(user: UserModel, idDevice: String, callback: Callback<Pair<String?, UserModel?>?>) {
        // Null profile fields, such as a missing photo, are sent as "" by json.
        val data = json(
            "extension" to user.extension, "name" to user.firstName, "last_name" to user.lastName,
            "phone" to user.phoneNumber, "prefix" to user.prefix, "mail" to user.email,
            "id_device" to idDevice, "photo" to user.photo
        )
        // Sent with an empty session key, because the Threads user may not exist yet.
        threadsCall(threads.createThreadsUser(body("", data))) { r ->
            val o = Mapper.getJsonObject(r.data)
            val userId = str(o["_id"])
            // A success without an _id is treated as a server error, since nothing can be done
            // without the Threads id.
            if (r.error.isNotEmpty() || userId.isEmpty()) {
                callback.done(Pair(r.error.ifEmpty { errorServer() }, null))
            } else {
                // Writes into the UserModel passed in and returns that same instance, so the
                // caller's object changes only on success.
                user.userId = userId
                user.photo = str(o["photo"])
                user.mediumPhoto = str(o["medium_photo"]).ifEmpty { user.photo }
                user.thumbnailPhoto = str(o["thumb_photo"]).ifEmpty { user.photo }
                user.website = str(o["website"])
                user.linkedIn = str(o["linkedin"])
                user.instagram = str(o["instagram"])
                callback.done(Pair("", user))
            }
        }
    }

    override fun logoutIty(extension: String, ock: String, callback: Callback<String?>) {
        ityCall(ity.logoutIty(json("extension" to extension, "ock" to ock))) { callback.done(it.error) }
    }

    override fun logoutItySync(extension: String, ock: String) {
        // Blocks the thread and ignores the result.
        itySync(ity.logoutIty(json("extension" to extension, "ock" to ock)))
    }

    override fun logoutThreads(userId: String, sessionKey: String, callback: Callback<String?>) {
        threadsCall(threads.sessionDelete(body(sessionKey, json("user_id" to userId)))) { callback.done(it.error) }
    }

    override fun syncContacts(
        userId: String, sessionKey: String, phones: List<String>?,
        callback: Callback<Pair<String?, List<OutputSyncContactItem?>?>?>
    ) {
        // Each phone goes through Strings.clearPhoneWrongCharacters before it is sent; a null list
        // sends [].
        val query = (phones ?: emptyList()).map { Strings.clearPhoneWrongCharacters(it) }
        threadsCall(threads.syncContacts(body(sessionKey, json("user_id" to userId, "query" to query)))) { r ->
            if (r.error.isNotEmpty()) {
                callback.done(Pair(r.error, null))
            } else {
                val list = ArrayList<OutputSyncContactItem?>()
                for (item in Mapper.getJsonArray(r.data)) {
                    val o = Mapper.getJsonObject(item)
                    val contact = OutputSyncContactItem()
                    contact.id = str(o["_id"])
                    contact.phone = str(o["phone"])
                    contact.extension = str(o["extension"])
                    contact.name = str(o["name"])
                    contact.photo = str(o["photo"])
                    contact.prefix = str(o["prefix"])
                    // A missing is_sync reads as true.
                    contact.isSync = Mapper.getJsonBoolean(o["is_sync"], true)
                    list.add(contact)
                }
                callback.done(Pair("", list))
            }
        }
    }

    override fun logoutThreadsSync(userId: String, sessionKey: String) {
        // Blocks the thread and ignores the result.
        threadsSync(threads.sessionDelete(body(sessionKey, json("user_id" to userId))))
    }

    override fun getUserByIdSync(
        userId: String, sessionKey: String, members: List<String>?, contactManager: ContactManager
    ): List<ChatUserModel?>? {
        val r = threadsSync(threads.getUsersById(body(sessionKey, json("user_id" to userId, "members" to (members ?: emptyList())))))
        // Returns null on any error and a possibly empty list otherwise, so callers can tell a
        // failure from no users.
        return if (r.error.isNotEmpty()) null else parseUsers(r.data, contactManager)
    }

    override fun updateItyUserInfo(
        extension: String, name: String, lastName: String, email: String, pin: String, languageId: String,
        countryId: String, flagImage: Boolean, ock: String, phone: String, callback: Callback<String?>
    ) {
        // flagImage goes as a JSON boolean; every other value goes as a string.
        val data = json(
            "extension" to extension, "name" to name, "lastName" to lastName, "email" to email, "pin" to pin,
            "languageId" to languageId, "countryId" to countryId, "flagImage" to flagImage, "ock" to ock, "phone" to phone
        )
        ityCall(ity.updateItyUserInfo(data)) { callback.done(it.error) }
    }

    override fun updateThreadsUserInfo(
        userId: String, sessionKey: String, name: String, lastName: String, email: String, photo: String,
        prefix: String, phone: String, website: String, linkedIn: String, instagram: String,
        callback: Callback<Pair<String?, UserModel?>?>
    ) {
        val data = json(
            "user_id" to userId, "name" to name, "last_name" to lastName, "mail" to email, "photo" to photo,
            "prefix" to prefix, "phone" to phone, "website" to website, "linkedin" to linkedIn, "instagram" to instagram
        )
        threadsCall(threads.updateUserProfile(body(sessionKey, data))) { r ->
            if (r.error.isNotEmpty()) {
                callback.done(Pair(r.error, null))
            } else {
                val o = Mapper.getJsonObject(r.data)
                val user = UserModel()
                // The id, email, prefix and phone fall back to the arguments when the answer
                // leaves them out or empty. The names come from the arguments, not the answer.
                user.userId = str(o["_id"], userId).ifEmpty { userId }
                user.sessionKey = sessionKey
                user.firstName = name
                user.lastName = lastName
                user.email = str(o["mail"], email).ifEmpty { email }
                user.photo = str(o["photo"])
                user.mediumPhoto = str(o["medium_photo"]).ifEmpty { user.photo }
                user.thumbnailPhoto = str(o["thumb_photo"]).ifEmpty { user.photo }
                user.prefix = str(o["prefix"], prefix).ifEmpty { prefix }
                user.phoneNumber = str(o["phone"], phone).ifEmpty { phone }
                // Unlike the fields above, there is no ifEmpty here, so an empty value in the
                // answer clears website, linkedIn and instagram instead of keeping the arguments.
                user.website = str(o["website"], website)
                user.linkedIn = str(o["linkedin"], linkedIn)
                user.instagram = str(o["instagram"], instagram)
                callback.done(Pair("", user))
            }
        }
    }

    /**CHAT USER**/
    override fun getThreadsMotherAccountUsers(
        userId: String?, sessionKey: String, contactManager: ContactManager,
        callback: Callback<Pair<String?, List<ChatUserModel?>?>?>
    ) {
        // A null userId is sent as "".
        threadsCall(threads.getMotherAccount(body(sessionKey, json("user_id" to userId)))) { r ->
            callback.done(answer(r.error) { parseUsers(r.data, contactManager) })
        }
    }

    override fun getUserByExtension(
        sessionKey: String, extension: String, contactManager: ContactManager,
        callback: Callback<Pair<String?, ChatUserModel?>?>
    ) {
        threadsCall(threads.getUserByExtension(body(sessionKey, json("extension" to extension)))) { r ->
            val o = Mapper.getJsonObject(r.data)
            // An answer without an "_id" key counts as no user found, reported as the server text.
            if (r.error.isNotEmpty() || !o.has("_id")) callback.done(Pair(r.error.ifEmpty { errorServer() }, null))
            else callback.done(Pair("", parseUser(o, contactManager)))
        }
    }

    override fun getEmailByExtension(sessionKey: String, extension: String, callback: Callback<String?>) {
        threadsCall(threads.getUserByExtension(body(sessionKey, json("extension" to extension)))) { r ->
            callback.done(if (r.error.isNotEmpty()) "" else str(Mapper.getJsonObject(r.data)["mail"]))
        }
    }

    /**CHAT BROADCAST**/
    override fun createBroadcast(
        userId: String?, sessionKey: String, name: String, description: String, members: List<String>,
        hashtags: List<String>, photo: String, isPublic: Boolean, contactManager: ContactManager,
        callback: Callback<Pair<String?, ChatModel?>?>
    ) {
        val data = json(
            "user_id" to userId, "name_broadcast" to name, "activity" to description, "members" to members,
            "hashtags" to hashtags, "photo" to photo, "is_public" to isPublic
        )
        threadsCall(threads.crearBroadcast(body(sessionKey, data))) { r ->
            callback.done(answer(r.error) { parseChat(Mapper.getJsonObject(r.data), contactManager) })
        }
    }

    override fun updateBroadcast(
        userId: String?, sessionKey: String, broadcastId: String, name: String, description: String, photo: String,
        isPublic: Boolean, hashtags: List<String>, members: List<String>, requests: List<String>,
        callback: Callback<Pair<String?, ChatModel?>?>
    ) {
        val data = json(
            "user_id" to userId, "broadcast_id" to broadcastId, "name_broadcast" to name, "activity" to description,
            "photo" to photo, "is_public" to isPublic, "hashtags" to hashtags, "members" to members, "request_users" to requests
        )
        threadsCall(threads.updateBroadcast(body(sessionKey, data))) { r ->
            callback.done(answer(r.error) { parseChat(Mapper.getJsonObject(r.data), null) })
        }
    }

    override fun closeBroadcast(userId: String?, sessionKey: String, broadcastId: String, callback: Callback<String?>) {
        threadsCall(threads.removeBroadcast(body(sessionKey, json("user_id" to userId, "broadcast_id" to broadcastId)))) {
            callback.done(it.error)
        }
    }

    override fun unsubscribeBroadcast(userId: String?, sessionKey: String, broadcastId: String, callback: Callback<String?>) {
        threadsCall(threads.unsuscribeBroadcast(body(sessionKey, json("user_id" to userId, "broadcast_id" to broadcastId)))) {
            callback.done(it.error)
        }
    }

    override fun subscribeBroadcast(
        userId: String?, sessionKey: String, broadcastId: String, callback: Callback<Pair<String?, JsonObject?>?>
    ) {
        threadsCall(threads.suscribeBroadcast(body(sessionKey, json("user_id" to userId, "broadcast_id" to broadcastId)))) { r ->
            callback.done(answer(r.error) { Mapper.getJsonObject(r.data) })
        }
    }

    override fun infoBroadcast(
        userId: String?, sessionKey: String, broadcastId: String, contactManager: ContactManager,
        callback: Callback<Pair<String?, PushModel?>?>
    ) {
        threadsCall(threads.infoBroadcast(body(sessionKey, json("user_id" to userId, "broadcast_id" to broadcastId)))) { r ->
            callback.done(answer(r.error) { parsePushModel(r.data, contactManager) })
        }
    }

    override fun infoBroadcastSync(userId: String?, sessionKey: String, broadcastId: String, contactManager: ContactManager): PushModel? {
        val r = threadsSync(threads.infoBroadcast(body(sessionKey, json("user_id" to userId, "broadcast_id" to broadcastId))))
        // Blocks the thread; null on any error.
        return if (r.error.isNotEmpty()) null else parsePushModel(r.data, contactManager)
    }

    override fun sendBroadcastMessage(
        userId: String?, sessionKey: String, broadcastId: String, type: Int, content: String?,
        callback: Callback<Pair<String?, ChatMessageModel?>?>
    ) {
        val data = json("user_id" to userId, "broadcast_id" to broadcastId, "message" to content, "message_type" to type)
        threadsCall(threads.sendBroadcastMessage(body(sessionKey, data))) { r ->
            callback.done(answer(r.error) { parseMessage(r.data, broadcastId) })
        }
    }

    /**CHAT**/
    override fun infoChat(
        userId: String?, sessionKey: String, chatId: String, contactManager: ContactManager,
        callback: Callback<Pair<String?, PushModel?>?>
    ) {
        threadsCall(threads.infoChat(body(sessionKey, json("user_id" to userId, "chat_id" to chatId)))) { r ->
            callback.done(answer(r.error) { parsePushModel(r.data, contactManager) })
        }
    }

    override fun infoChatSync(userId: String?, sessionKey: String, chatId: String, contactManager: ContactManager): PushModel? {
        val r = threadsSync(threads.infoChat(body(sessionKey, json("user_id" to userId, "chat_id" to chatId))))
        // Blocks the thread; null on any error.
        return if (r.error.isNotEmpty()) null else parsePushModel(r.data, contactManager)
    }

    override fun createChat(
        userId: String?, sessionKey: String?, name: String, type: Int, photo: String?, members: List<String>,
        callback: Callback<Pair<String?, JsonObject?>?>
    ) {
        // Members go as a JSON array; a null photo is sent as "".
        val data = json("user_id" to userId, "name_chat" to name, "type_chat" to type, "photo" to photo, "members" to members)
        threadsCall(threads.createChat(body(sessionKey, data))) { r ->
            callback.done(answer(r.error) { Mapper.getJsonObject(r.data) })
        }
    }

    override fun updateChat(
        userId: String?, sessionKey: String?, chatId: String, name: String, photo: String, members: List<String>,
        callback: Callback<String?>
    ) {
        val data = json("user_id" to userId, "chat_id" to chatId, "name_chat" to name, "photo" to photo, "members" to members)
        // Only the error text is reported; the callback gets "" on success.
        threadsCall(threads.updateChat(body(sessionKey, data))) { callback.done(it.error) }
    }

    override fun deleteChatMessageSync(sessionKey: String, chatId: String, messageId: String, actionDelete: Int): Boolean {
        val data = json("chat_id" to chatId, "message_id" to messageId, "delete" to actionDelete)
        // Blocks the thread and gives true only when the envelope has no error.
        return threadsSync(threads.chatDeleteMessage(body(sessionKey, data))).error.isEmpty()
    }

    override fun deleteChatMessage(
        userId: String?, sessionKey: String?, chatId: String, messageId: String, actionDelete: Int,
        callback: Callback<Boolean?>
    ) {
        val data = json("user_id" to userId, "chat_id" to chatId, "message_id" to messageId, "delete" to actionDelete)
        // Reports only success; the error text is dropped.
        threadsCall(threads.chatDeleteMessage(body(sessionKey, data))) { callback.done(it.error.isEmpty()) }
    }

    override fun isBalanceAvailableToCall(extension: String, phone: String, callback: Callback<String?>) {
        // "" only when resultado is "1"; any other resultado gives mensaje or the generic server
        // text.
        ityCall(ity.isBalanceAvailableToCall(json("extension" to extension, "phone" to phone))) { callback.done(it.error) }
    }

    override fun statusMessage(userId: String?, sessionKey: String, messageId: String, status: Int, callback: Callback<String?>) {
        val data = json("user_id" to userId, "message_id" to messageId, "status" to status)
        // The status goes as a JSON number.
        threadsCall(threads.statusChatMessage(body(sessionKey, data))) { callback.done(it.error) }
    }

    /**
     * Shared by uploadFileThisSync and uploadFileThis so both send the same keys; the file content
     * travels as a string under "file".
     */
    private fun uploadData(chatId: String, userId: String?, fileExtension: String?, mimeType: String, binaryData: String?, externalName: String) =
        json(
            "user_id" to userId, "chat_id" to chatId, "extension" to fileExtension, "mime_type" to mimeType,
            "file" to binaryData, "name" to externalName
        )

    override fun uploadFileThisSync(
        sessionKey: String, chatId: String, userId: String?, fileExtension: String?, mimeType: String,
        binaryData: String?, externalName: String
    ): String? {
        val r = threadsSync(threads.uploadFile(body(sessionKey, uploadData(chatId, userId, fileExtension, mimeType, binaryData, externalName))))
        val fileId = str(Mapper.getJsonObject(r.data)["file_id"])
        // null both on error and when the answer has no file_id.
        return if (r.error.isNotEmpty() || fileId.isEmpty()) null else fileId
    }

    override fun uploadFileThis(
        sessionKey: String, chatId: String, userId: String?, fileExtension: String?, mimeType: String,
        binaryData: String?, externalName: String, callback: Callback<Pair<String?, String?>?>
    ) {
        val data = uploadData(chatId, userId, fileExtension, mimeType, binaryData, externalName)
        threadsCall(threads.uploadFile(body(sessionKey, data))) { r ->
            val fileId = str(Mapper.getJsonObject(r.data)["file_id"])
            // A success without a file_id is reported as a server error.
            if (r.error.isNotEmpty() || fileId.isEmpty()) callback.done(Pair(r.error.ifEmpty { errorServer() }, null))
            else callback.done(Pair("", fileId))
        }
    }

    /**
     * Saves the file under the app folder of its kind, named after its key: images as
     * "AlreTix Images/<key>.png", GIFs, audio (.aac) and video (.mp4) likewise, anything else in
     * "AlreTix Files" with the extension of the name the server gives. Answers the saved path.
     */
    override fun downloadFileThis(sessionKey: String?, fileId: String, callback: Callback<Pair<String?, String?>?>) {
        threads.downloadFile(body(sessionKey, json("file_id" to fileId))).enqueue(object : retrofit2.Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                val responseBody = response.body()
                if (!response.isSuccessful || responseBody == null) {
                    callback.done(Pair(httpError(response), null))
                    return
                }
                // Only type and subtype are kept, so parameters are dropped; for example,
                // "text/plain; charset=utf-8" gives "text/plain". A missing content type gives "".
                val mime = responseBody.contentType()?.let { "${it.type()}/${it.subtype()}" } ?: ""
                // For example, a header of attachment; filename="report.pdf" gives "report.pdf".
                // No header or no match gives "".
                val fileName = Regex("filename=\"?([^\";]+)\"?")
                    .find(response.headers()["Content-Disposition"] ?: "")?.groupValues?.get(1) ?: ""
                // gif is checked before the general image case, so GIFs go to their own folder. In
                // the last branch the suffix starts at the last dot: "a.tar.gz" gives ".gz", and a
                // name without a dot gives "".
                val (directory, endpoint) = when {
                    mime == "image/gif" -> GenericFileManager.DIRECTORY_GIFS to GenericFileManager.ENDPOINT_GIFS
                    mime.startsWith("image/") -> GenericFileManager.DIRECTORY_IMAGES to GenericFileManager.ENDPOINT_IMAGES
                    mime.startsWith("audio/") -> GenericFileManager.DIRECTORY_AUDIO to GenericFileManager.ENDPOINT_AUDIOS
                    mime.startsWith("video/") -> GenericFileManager.DIRECTORY_VIDEO to GenericFileManager.ENDPOINT_VIDEOS
                    else -> GenericFileManager.DIRECTORY_FILE to
                            (if (fileName.contains(".")) fileName.substring(fileName.lastIndexOf(".")) else "")
                }
                // The file is named after fileId, so a second download of the same key targets the
                // same name. A null result is reported as a server error.
                val file = GenericFileManager().createFileFromInputStream(directory, fileId, endpoint, responseBody.byteStream())
                if (file == null) callback.done(Pair(errorServer(), null))
                else callback.done(Pair("", file.absolutePath))
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // Any transport failure, including cancellation, gives the no-response text.
                callback.done(Pair(errorNoResponse(), null))
            }
        })
    }

    override fun getHistoryMessages(
        sessionKey: String, chatId: String, count: Int, lastMessageId: String?, callback: Callback<List<ChatMessageModel?>?>
    ) {
        // A null lastMessageId is sent as "", which json produces for null.
        val data = json("chat_id" to chatId, "count" to count, "message_id" to lastMessageId)
        threadsCall(threads.getHistoryMessages(body(sessionKey, data))) { r ->
            if (r.error.isNotEmpty()) {
                // The callback gets null on error and a list otherwise, possibly empty, so failure
                // and an empty history differ.
                callback.done(null)
            } else {
                val list = ArrayList<ChatMessageModel?>()
                for (item in Mapper.getJsonArray(r.data)) {
                    // Each message uses chatId when the answer omits its own chat id.
                    list.add(parseMessage(item, chatId))
                }
                callback.done(list)
            }
        }
    }

    /**
     * Shared by both send methods so they build the same keys.
     */
    private fun chatData(userId: String?, chatId: String, type: Int, content: String?, fileFormatType: String?, replyMessageId: String?, isForward: Boolean) =
        json(
            "user_id" to userId, "chat_id" to chatId, "message" to content, "message_type" to type,
            "type_format_file" to fileFormatType, "from_message" to replyMessageId, "forward" to isForward
        )

    override fun sendChatMessageSync(
        userId: String?, sessionKey: String, chatId: String, type: Int, content: String?, isForward: Boolean,
        replyMessageId: String?
    ): ChatMessageModel? {
        // Blocks the thread and always sends "" as the file format type; null on error.
        val r = threadsSync(threads.sendMessage(body(sessionKey, chatData(userId, chatId, type, content, "", replyMessageId, isForward))))
        return if (r.error.isNotEmpty()) null else parseMessage(r.data, chatId)
    }

    override fun sendChatMessage(
        userId: String?, sessionKey: String, chatId: String, type: Int, content: String?, fileFormatType: String?,
        replyMessageId: String?, isForward: Boolean, callback: Callback<Pair<String?, ChatMessageModel?>?>
    ) {
        // Same body as the sync variant, but with the caller's file format type.
        threadsCall(threads.sendMessage(body(sessionKey, chatData(userId, chatId, type, content, fileFormatType, replyMessageId, isForward)))) { r ->
            callback.done(answer(r.error) { parseMessage(r.data, chatId) })
        }
    }

    override fun getUsersById(
        userId: String?, sessionKey: String, members: List<String>?, contactManager: ContactManager,
        callback: Callback<Pair<String?, List<ChatUserModel?>?>?>
    ) {
        // A null member list is sent as [].
        threadsCall(threads.getUsersById(body(sessionKey, json("user_id" to userId, "members" to (members ?: emptyList()))))) { r ->
            callback.done(answer(r.error) { parseUsers(r.data, contactManager) })
        }
    }

    override fun chatIsTyping(userId: String?, sessionKey: String, chatId: String, isTyping: Boolean, callback: Callback<String?>) {
        val data = json("user_id" to userId, "chat_id" to chatId, "is_typing" to isTyping)
        // is_typing goes as a JSON boolean.
        threadsCall(threads.isTyping(body(sessionKey, data))) { callback.done(it.error) }
    }

    override fun releaseEnqueuedMessages(userId: String?, sessionKey: String, callback: Callback<Boolean?>) {
        // Reports only success; the error text is dropped.
        threadsCall(threads.releaseEnqueuedMessages(body(sessionKey, json("user_id" to userId)))) { callback.done(it.error.isEmpty()) }
    }

    override fun searchUsers(
        userId: String?, sessionKey: String, query: String, contactManager: ContactManager,
        callback: Callback<Pair<String?, List<ChatUserModel?>?>?>
    ) {
        // Matching users are parsed with device contact names, as in every parseUsers call that
        // gets a ContactManager.
        threadsCall(threads.listChatUsersFilter(body(sessionKey, json("user_id" to userId, "query" to query)))) { r ->
            callback.done(answer(r.error) { parseUsers(r.data, contactManager) })
        }
    }

    override fun markChatAsRead(userId: String?, sessionKey: String, chatId: String, callback: Callback<Boolean?>) {
        // Reports only success; the error text is dropped.
        threadsCall(threads.markAsRead(body(sessionKey, json("user_id" to userId, "chat_id" to chatId)))) { callback.done(it.error.isEmpty()) }
    }

    override fun notifyPushCallIncoming(
        sessionKey: String?, userId: String?, originExtension: String?, destinationExtension: String?, callType: Int,
        callback: Callback<String?>
    ) {
        // call_type goes as a JSON number and the extensions as strings.
        val data = json(
            "user_id" to userId, "origin_extension" to originExtension, "destination_extension" to destinationExtension,
            "call_type" to callType
        )
        threadsCall(threads.incomingCall(body(sessionKey, data))) { callback.done(it.error) }
    }

    override fun getHistoryBalance(extension: String?, ock: String?, languageId: String?, callback: Callback<List<Movimiento?>?>) {
        ityCall(ity.getHistoryBalance(json("extension" to extension, "ock" to ock, "languageId" to languageId))) { r ->
            val list = ArrayList<Movimiento?>()
            if (r.error.isEmpty()) {
                for (item in Mapper.getJsonArray(r.data)) {
                    val o = Mapper.getJsonObject(item)
                    val movement = Movimiento()
                    movement.descripcion = str(o["descripcion"])
                    movement.duracion = Mapper.getJsonLong(o["duracion"], 0L)
                    movement.fecha = str(o["fecha"])
                    movement.hora = str(o["hora"])
                    // Both the default and ifEmpty keep "0" for a missing or empty amount.
                    movement.monto = str(o["monto"], "0").ifEmpty { "0" }
                    movement.numeroDestino = str(o["numeroDestino"])
                    movement.tipo = Mapper.getJsonInt(o["tipo"], 0)
                    // isFlagExtra here is the Kotlin property over the Java isFlagExtra and
                    // setFlagExtra.
                    movement.isFlagExtra = Mapper.getJsonBoolean(o["flagExtra"], false)
                    list.add(movement)
                }
            }
            callback.done(list)
        }
    }

    override fun getBalance(extension: String?, callback: Callback<BeanBalance?>) {
        ityCall(ity.getBalance(json("extension" to extension))) { r ->
            val balance = BeanBalance()
            // Only a missing envelope skips the copy; a resultado other than "1" is still copied,
            // so the caller has to check it.
            if (r.transportError.isEmpty()) {
                balance.resultado = r.resultado
                val value = str(Mapper.getJsonObject(r.data)["balance"])
                // An empty balance leaves BeanBalance's own default in place.
                if (value.isNotEmpty()) balance.balance = value
            }
            callback.done(balance)
        }
    }

    override fun processPayment(amount: Int, tokenId: String, email: String, functionName: String, callback: Callback<Pair<String?, String?>?>) {
        val data = json("amount" to amount, "tokenId" to tokenId, "email" to email, "functionName" to functionName)
        // answer does not check the id, so a success without transactionId gives ("", "").
        ityCall(ity.processPayment(data)) { r ->
            callback.done(answer(r.error) { str(Mapper.getJsonObject(r.data)["transactionId"]) })
        }
    }

    override fun processPaymentToAccount(userId: String?, ock: String, transactionId: String, description: String, amount: Double, callback: Callback<Int?>) {
        val data = json("userId" to userId, "ock" to ock, "transactionId" to transactionId, "description" to description, "amount" to amount)
        // 1 only when the envelope reports resultado "1" and nothing failed; 0 for everything
        // else.
        ityCall(ity.processPaymentToAccount(data)) { r -> callback.done(if (r.error.isEmpty()) 1 else 0) }
    }

    override fun createTransactionBraintree(
        userId: String?, sessionKey: String?, paymentMethodNonce: String?, amount: String?,
        callback: Callback<Pair<String?, String?>?>?
    ) {
        val data = json("user_id" to userId, "payment_method_nonce" to paymentMethodNonce, "amount" to amount)
        threadsCall(threads.createTransactionBraintree(body(sessionKey, data))) { r ->
            callback?.done(answer(r.error) { str(Mapper.getJsonObject(r.data)["transaction_id"]) })
        }
    }

    override fun getPaymentClientToken(
        userId: String?, sessionKey: String?, firstName: String?, lastName: String?, callback: Callback<Pair<String?, String?>?>
    ) {
        val data = json("user_id" to userId, "first_name" to firstName, "last_name" to lastName)
        threadsCall(threads.getPaymentClientToken(body(sessionKey, data))) { r ->
            val token = str(Mapper.getJsonObject(r.data)["client_token"])
            // A success without a client token is reported as a server error.
            if (r.error.isNotEmpty() || token.isEmpty()) callback.done(Pair(r.error.ifEmpty { errorServer() }, null))
            else callback.done(Pair("", token))
        }
    }

    override fun sendEmailSupportIty(
        password: String, language: String?, username: String, countryId: String?, phone: String?, timezone: String?,
        zipcode: String?, email: String?, callback: Callback<String?>
    ) {
        val data = json(
            "password" to password, "language" to language, "username" to username, "countryId" to countryId,
            "phone" to phone, "timezone" to timezone, "zipcode" to zipcode, "email" to email
        )
        // Only the error text is reported; the callback gets "" on success.
        ityCall(ity.sendEmailSupportIty(data)) { callback.done(it.error) }
    }

    override fun getAwards(userId: String?, callback: Callback<List<PremiosAdapter.PremiosItemAdapter?>?>) {
        ityCall(ity.getAwards(json("userId" to userId))) { r ->
            val list = ArrayList<PremiosAdapter.PremiosItemAdapter?>()
            if (r.error.isEmpty()) {
                for (item in Mapper.getJsonArray(r.data)) {
                    val o = Mapper.getJsonObject(item)
                    val award = PremiosAdapter.PremiosItemAdapter()
                    award.mensaje = str(o["mensaje"])
                    award.fecha = str(o["fecha"])
                    list.add(award)
                }
            }
            callback.done(list)
        }
    }

    /**
     * The code is the answer's resultado: 1 saved, 0 the target is an extension, other values an
     * invalid extension; -1 when the server did not answer.
     */
    override fun setForwarding(
        userId: String, countryId: String, phone: String, startDate: String?, endDate: String?, isPermanent: String?,
        isActive: String?, callback: Callback<Pair<String, Int>>
    ) {
        val data = json(
            "userId" to userId, "countryId" to countryId, "phone" to phone, "startDate" to startDate,
            "endDate" to endDate, "isPermanent" to isPermanent, "isActive" to isActive
        )
        // Only a missing envelope is treated as an error; every resultado reaches the caller as a
        // number.
        ityCall(ity.setForwarding(data)) { r ->
            if (r.transportError.isNotEmpty()) callback.done(Pair(r.transportError, -1))
            else callback.done(Pair("", r.resultado.toIntOrNull() ?: -1))
        }
    }

    override fun getForwarding(userId: String, callback: Callback<Pair<String, OutputGetRedirect>>) {
        ityCall(ity.getForwarding(json("userId" to userId))) { r ->
            val redirect = OutputGetRedirect()
            if (r.error.isEmpty()) {
                val o = Mapper.getJsonObject(r.data)
                redirect.countryId = Mapper.getJsonInt(o["countryId"], 0)
                redirect.phone = str(o["phone"])
                redirect.isRedirectActive = Mapper.getJsonBoolean(o["isRedirectActive"], false)
                redirect.isRedirectPermanent = Mapper.getJsonBoolean(o["isRedirectPermanent"], false)
                redirect.startDate = str(o["startDate"])
                redirect.endDate = str(o["endDate"])
            }
            callback.done(Pair(r.error, redirect))
        }
    }

    override fun getInvitationCode(userId: String, callback: Callback<Pair<String, OutputGetInvitationCode>>) {
        ityCall(ity.getInvitationCode(json("userId" to userId))) { r ->
            val code = OutputGetInvitationCode()
            if (r.error.isEmpty()) {
                val o = Mapper.getJsonObject(r.data)
                code.codigo = str(o["codigo"])
                // Both the default and ifEmpty keep "0" for a missing or empty count.
                code.numero = str(o["numero"], "0").ifEmpty { "0" }
            }
            callback.done(Pair(r.error, code))
        }
    }

    override fun isInvitationCodeValid(code: String, callback: Callback<String>) {
        // "" means the code was accepted; any other text is the reason.
        ityCall(ity.isInvitationCodeValid(json("code" to code))) { callback.done(it.error) }
    }

    override fun registerInvitationCode(userId: String, code: String, callback: Callback<String>) {
        ityCall(ity.registerInvitationCode(json("userId" to userId, "code" to code))) { callback.done(it.error) }
    }

    override fun getPinStatus(pin: String?): SalidaResultado? {
        // Blocks the thread. null only when no envelope came; a refusal still returns a result
        // with resultado and mensaje copied as they are.
        val r = itySync(ity.getPinStatus(json("pin" to pin)))
        if (r.transportError.isNotEmpty()) return null
        val result = SalidaResultado()
        result.resultado = r.resultado
        result.mensaje = r.mensaje
        return result
    }

    override fun sendPasswordBySms(prefix: String, phone: String?, callback: Callback<String?>) {
        // Only the error text is reported; the callback gets "" on success.
        ityCall(ity.sendPasswordBySms(json("prefix" to prefix, "phone" to phone))) { callback.done(it.error) }
    }

    override fun sendPasswordByMail(email: String?, sendByMail: Boolean, callback: Callback<String?>) {
        // sendByMail goes as a JSON boolean.
        ityCall(ity.sendPasswordByMail(json("email" to email, "sendByMail" to sendByMail))) { callback.done(it.error) }
    }

    /**
     * 1 when changed. A refusal with a message answers (message, 0); one without, ("", 0).
     */
    override fun changePassword(
        userId: String, ock: String, extension: String, passwordOld: String?, passwordNew: String?,
        passwordNewConfirmation: String?, callback: Callback<Pair<String, Int>>
    ) {
        val data = json(
            "userId" to userId, "ock" to ock, "extension" to extension, "passwordOld" to passwordOld,
            "passwordNew" to passwordNew, "passwordNewConfirmation" to passwordNewConfirmation
        )
        ityCall(ity.changePassword(data)) { r ->
            when {
                // Checked first, so a network failure never reaches the resultado check. A missing
                // resultado defaults to "0" and lands in the refusal branch.
                r.transportError.isNotEmpty() -> callback.done(Pair(r.transportError, 0))
                r.resultado == "1" -> callback.done(Pair("", 1))
                else -> callback.done(Pair(r.mensaje, 0))
            }
        }
    }

    override fun sendSms(
        userId: String, ock: String, phone: String, message: String?, date: String?, hour: String?, minute: String?,
        isScheduled: String?, languageId: String?, callback: Callback<String>
    ) {
        val data = json(
            "userId" to userId, "ock" to ock, "phone" to phone, "message" to message, "date" to date, "hour" to hour,
            "minute" to minute, "isScheduled" to isScheduled, "languageId" to languageId
        )
        // Every scheduling value travels as a string, and null ones as "".
        ityCall(ity.sendSms(data)) { callback.done(it.error) }
    }

    /**
     * The answer's resultado goes into the SalidaPin: "1" the phone may register, "2" it is
     * already registered, "0" the server refused; the error is set only when no answer came.
     */
    override fun isPhoneValidateIty(
        languageId: String, prefix: String, phone: String, password: String?, email: String?,
        callback: Callback<Pair<String, SalidaPin?>>
    ) {
        val data = json("languageId" to languageId, "prefix" to prefix, "phone" to phone, "password" to password, "email" to email)
        // Uses transportError rather than error, so refusals with resultado "0" or "2" still reach
        // the caller inside the SalidaPin.
        ityCall(ity.isPhoneValidateIty(data)) { r ->
            if (r.transportError.isNotEmpty()) {
                callback.done(Pair(r.transportError, null))
            } else {
                val pin = SalidaPin()
                pin.resultado = r.resultado
                // A missing pin gives "".
                pin.pin = str(Mapper.getJsonObject(r.data)["pin"])
                callback.done(Pair("", pin))
            }
        }
    }

    override fun startCallRegistration(
        languageId: String, callId: String, pin: String?, phone: String, password: String?, countryId: String?,
        callback: Callback<String>
    ) {
        val data = json(
            "languageId" to languageId, "callId" to callId, "pin" to pin, "phone" to phone, "password" to password,
            "countryId" to countryId
        )
        // Only the error text is reported; the callback gets "" on success.
        ityCall(ity.startCallRegistration(data)) { callback.done(it.error) }
    }

    /**
     * The JSON object holds the payment flags as the server sends them: {"paypal": bool, "card": bool}.
     */
    override fun isPaymentOptionEnabled(userId: String, sessionKey: String, callback: Callback<Pair<String, JsonObject?>>) {
        threadsCall(threads.checkEnabledPayment(body(sessionKey, json("user_id" to userId)))) { r ->
            if (r.error.isNotEmpty()) callback.done(Pair(r.error, null))
            else callback.done(Pair("", Mapper.getJsonObject(r.data)))
        }
    }

    override fun checkPaymentsAvailable(extension: String, callback: Callback<Pair<String, Boolean>>) {
        ityCall(ity.checkPaymentsAvailable(json("extension" to extension))) { r ->
            if (r.error.isNotEmpty()) callback.done(Pair(r.error, false))
            else callback.done(Pair("", Mapper.getJsonBoolean(Mapper.getJsonObject(r.data)["available"], false)))
        }
    }
}
