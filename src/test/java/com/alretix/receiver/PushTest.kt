package com.alretix.receiver

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.alretix.core.Logic
import com.alretix.core.setting.MassiveNotificationPreference
import com.alretix.gui.main.chat.ChatConversationActivity
import com.alretix.gui.utility.Navigator
import com.alretix.service.SinchAndreeService
import com.alretix.testing.Backend
import com.alretix.testing.Phone
import com.alretix.testing.signedIn
import com.alretix.util.NotificationUtil
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Message text as the other phone's app seals and opens it (server-api.md §6): AES/CBC, key from SHA-256 of the chat id. */
internal fun crypt(mode: Int, chatId: String, bytes: ByteArray): ByteArray = Cipher.getInstance("AES/CBC/PKCS5Padding").run {
    init(mode, SecretKeySpec(Backend.sha256(chatId).substring(0, 32).toByteArray(), "AES"), IvParameterSpec("1234567890123456".toByteArray()))
    doFinal(bytes)
}

internal fun seal(chatId: String, text: String): String = Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE, chatId, text.toByteArray()))

internal fun open(chatId: String, sealed: String): String = String(crypt(Cipher.DECRYPT_MODE, chatId, Base64.getMimeDecoder().decode(sealed)))

internal fun Phone.notifications(): List<Notification> =
    shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

internal fun Phone.notification(id: Int): Notification? =
    shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(id)

/** Pushes left for this JVM's device token by earlier tests' users are dropped, as a fresh phone would have none. */
internal fun dropStalePushes() {
    Backend.call("push/take?token=" + FirebaseMessaging.getInstance().token.result, null, "GET")
}

internal fun Phone.openHome() = launch(Navigator.activityMainIntent(app).build())

/** Bob's single chat with [to] and the id of the sealed text he sent there. */
internal fun Backend.User.says(to: Backend.User, text: String, chatId: String? = null): Pair<String, String> {
    val chat = chatId ?: Backend.threads("chat-add", session, "type_chat" to 1, "members" to listOf(to.userId))
        .getAsJsonObject("data").get("_id").asString
    val m = Backend.threads("chat", session, "chat_id" to chat, "message" to seal(chat, text), "message_type" to 0)
    return chat to m.getAsJsonObject("data").get("message_id").asString
}

@RunWith(RobolectricTestRunner::class)
class PushTest {

    private lateinit var phone: Phone

    @Before
    fun setUp() {
        Backend.start()
        dropStalePushes()
        phone = Phone()
    }

    @Test
    fun messageFromAnotherUserShowsInNotificationAndChatList() {
        val ana = phone.signedIn("Ana")
        phone.openHome()
        val bob = Backend.register("Bob")
        val (chat, _) = bob.says(ana, "Hola Ana")
        bob.says(ana, "¿Qué tal?", chat)

        assertEquals(2, Backend.deliverPushes(phone))
        phone.waitFor(what = "chat in list") { phone.texts().any { it.contains("¿Qué tal?") } }
        assertTrue(phone.texts().any { it.contains("Bob Tester") })
        val notification = phone.notifications().single()
        assertEquals(NotificationUtil.CHANNEL_ID_CHAT, notification.channelId)
        assertNotNull("channel built at start-up", (phone.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .getNotificationChannel(NotificationUtil.CHANNEL_ID_CHAT))
        val lines = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification)!!.messages
        assertEquals(listOf("Hola Ana", "¿Qué tal?"), lines.map { it.text.toString() })
        assertEquals("Bob Tester", lines.last().person?.name.toString())

        phone.launch(shadowOf(notification.contentIntent).savedIntent)   // a tap opens the chat
        phone.waitFor(what = "chat opened") { phone.top is ChatConversationActivity && phone.texts().any { it.contains("Hola Ana") } }
    }

    @Test
    fun groupUpdateTypingAndDeletionFromTheOthers() {
        val ana = phone.signedIn("Ana")
        phone.openHome()
        val bob = Backend.register("Bob")
        val group = Backend.threads("chat-add", bob.session, "type_chat" to 2, "name_chat" to "Team",
            "members" to listOf(ana.userId, Backend.register("Carl").userId)).getAsJsonObject("data").get("_id").asString
        Backend.threads("chat-typing", bob.session, "chat_id" to group, "is_typing" to true)
        val (_, messageId) = bob.says(ana, "Oops", group)

        assertEquals(3, Backend.deliverPushes(phone))
        phone.waitFor(what = "group message stored") { Logic.get(phone.app).getChatMessage(messageId) != null }
        assertEquals("Team", Logic.get(phone.app).getThreadsItem(group).title)
        assertTrue(shadowOf(phone.app).broadcastIntents.any {
            it.action == "com.alretix.gui.ACTION_PUSH_IS_TYPING" && it.getBooleanExtra("isTyping", false) })

        Backend.threads("chat-delete-message", bob.session, "chat_id" to group, "message_id" to messageId, "delete" to 2)
        assertEquals(1, Backend.deliverPushes(phone))
        phone.waitFor(what = "message deleted") { Logic.get(phone.app).getChatMessage(messageId) == null }
    }

    @Test
    fun broadcastInvitationMessageAndRemoval() {
        val ana = phone.signedIn("Ana")
        phone.openHome()
        val bob = Backend.register("Bob")
        val id = Backend.threads("broadcast-add", bob.session, "name_broadcast" to "News", "activity" to "daily",
            "members" to listOf(ana.userId), "is_public" to true).getAsJsonObject("data").get("_id").asString

        assertEquals(1, Backend.deliverPushes(phone))
        phone.waitFor(what = "invitation") { phone.notification(NotificationUtil.ID_NOTIFICATION_INVITATION) != null }
        assertTrue(phone.notification(NotificationUtil.ID_NOTIFICATION_INVITATION)!!.extras
            .getCharSequence(Notification.EXTRA_TEXT).toString().endsWith(" News"))

        assertTrue(Logic.get(phone.app).threadsInvitations.any { it.id == id })

        val messageId = Backend.threads("broadcast", bob.session, "broadcast_id" to id, "message" to seal(id, "Today"),
            "message_type" to 0).getAsJsonObject("data").get("message_id").asString
        assertEquals(1, Backend.deliverPushes(phone))
        phone.waitFor(what = "broadcast message") { Logic.get(phone.app).getChatMessage(messageId)?.content == "Today" }

        Backend.threads("broadcast-remove", bob.session, "broadcast_id" to id)
        assertEquals(1, Backend.deliverPushes(phone))
        phone.waitFor(what = "broadcast removed") { !Logic.get(phone.app).isBroadcastSaved(id) }
    }

    @Test
    fun readOnAnotherDeviceClearsCounterAndNotification() {
        val ana = phone.signedIn("Ana")
        phone.openHome()
        val (chat, _) = Backend.register("Bob").says(ana, "Hola")
        Backend.deliverPushes(phone)
        phone.waitFor(what = "chat notification") { phone.notifications().isNotEmpty() }
        assertEquals(1, Logic.get(phone.app).getThreadsItem(chat).counter)

        Backend.threads("ChatMarkasRead", ana.session, "chat_id" to chat)
        assertEquals(1, Backend.deliverPushes(phone))
        phone.waitFor(what = "notification cleared") { phone.notifications().isEmpty() }
        assertEquals(0, Logic.get(phone.app).getThreadsItem(chat).counter)
    }

    @Test
    fun serviceMessageIsStoredAndNotified() {
        val ana = phone.signedIn("Ana")
        val text = JsonArray().apply { add(JsonObject().apply { addProperty("value", "Maintenance tonight") }) }
        Backend.call("admin/service-message", Backend.json("extension" to ana.extension, "message" to text))

        assertEquals(1, Backend.deliverPushes(phone))
        phone.waitFor(what = "service notification") { phone.notification(NotificationUtil.ID_NOTIFICATION_MASIVE) != null }
        assertEquals("Maintenance tonight", phone.notification(NotificationUtil.ID_NOTIFICATION_MASIVE)!!.extras
            .getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("Maintenance tonight", Logic.getDatabase().channelMassiveModels.single().message)
        assertEquals(1, MassiveNotificationPreference(phone.app).massiveUnread)
    }

    @Test
    fun incomingVideoCallWakesTheCallService() {
        val ana = phone.signedIn("Ana")
        val bob = Backend.register("Bob")
        Backend.threads("call-incoming", bob.session, "origin_extension" to bob.extension,
            "destination_extension" to ana.extension, "call_type" to 1)

        assertEquals(1, Backend.deliverPushes(phone))
        phone.waitFor(what = "call service") { phone.services.any { it is SinchAndreeService } }
    }

    @Test
    fun signInOnAnotherPhoneLogsThisOneOut() {
        val ana = phone.signedIn("Ana")
        Backend.threads("user-add", "", "extension" to ana.extension, "name" to "Ana", "id_device" to "another-phone")

        assertEquals(1, Backend.deliverPushes(phone))
        phone.waitFor(what = "logout notification") { phone.notification(NotificationUtil.ID_NOTIFICATION_LOGOUT) != null }
        assertNull(Logic.get(phone.app).session)
    }

    /** A new-message push without chat_id throws where the code reads it and is dropped; so is an unknown type. */
    @Test
    fun pushWithMissingFieldOrUnknownTypeIsDropped() {
        val ana = phone.signedIn("Ana")
        phone.openHome()
        val bob = Backend.register("Bob")
        fun push(body: String) = Robolectric.buildService(IncomingPushReceiver::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("app").setData(mapOf("ity_body" to body)).build())
        push("""{"action_type":0,"user_sender_id":"${bob.userId}","message_id":"m-no-chat","message":"x"}""")
        push("""{"action_type":7,"chat_id":"c0"}""")
        bob.says(ana, "After")
        Backend.deliverPushes(phone)

        phone.waitFor(what = "the valid push") { phone.notifications().isNotEmpty() }
        assertNull(Logic.get(phone.app).getChatMessage("m-no-chat"))
        assertEquals(1, phone.notifications().size)
    }
}
