/*
 * Robolectric tests that make a backend user or admin call act, hand the resulting pushes to a
 * simulated Phone with Backend.deliverPushes, and check what the app then stores, notifies,
 * broadcasts or starts. Each test signs Ana in, triggers server actions, asserts the number
 * deliverPushes returns, and then waits on Logic state, posted notifications or running services,
 * since the app handles pushes asynchronously.
 */
package com.alretix.receiver

import android.app.Notification
import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import com.alretix.core.Logic
import com.alretix.core.setting.MassiveNotificationPreference
import com.alretix.gui.main.chat.ChatConversationActivity
import com.alretix.service.SinchAndreeService
import com.alretix.testing.Backend
import com.alretix.testing.Phone
import com.alretix.testing.openHome
import com.alretix.testing.seal
import com.alretix.testing.signedIn
import com.alretix.testing.tapNotification
import com.alretix.util.NotificationUtil
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {

    private lateinit var phone: Phone

    /**
     * Runs before every test, so each test gets a freshly started Backend and a new Phone with no
     * user signed in.
     */
    @Before
    fun setUp() {
        Backend.start()
        phone = Phone()
    }

    @Test
    fun messageFromAnotherUserShowsInNotificationAndChatList() {
        val ana = phone.signedIn("Ana")
        // Home is opened before any push is delivered, as in the chat screen tests.
        phone.openHome()
        val bob = Backend.register("Bob")
        // says returns the chat id and the message id; passing chat on the next call keeps both
        // messages in the same chat.
        val (chat, _) = bob.says(ana, "Hola Ana")
        bob.says(ana, "¿Qué tal?", chat)

        // Two messages give exactly two pushes, yet the single() below requires them to end up in
        // one notification.
        assertEquals(2, Backend.deliverPushes(phone))
        phone.waitFor(what = "chat in list") { phone.texts().any { it.contains("¿Qué tal?") } }
        assertTrue(phone.texts().any { it.contains("Bob Tester") })
        val notification = phone.notifications().single()
        assertEquals(NotificationUtil.CHANNEL_ID_CHAT, notification.channelId)
        assertNotNull("channel built at start-up", phone.app.getSystemService(NotificationManager::class.java)
            .getNotificationChannel(NotificationUtil.CHANNEL_ID_CHAT))
        // The helper returns null when the notification has no MessagingStyle, so the !! fails the
        // test in that case; lines keeps the messages in arrival order.
        val lines = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification)!!.messages
        assertEquals(listOf("Hola Ana", "¿Qué tal?"), lines.map { it.text.toString() })
        assertEquals("Bob Tester", lines.last().person?.name.toString())

        phone.tapNotification(notification)   // a tap opens the chat
        phone.waitFor(what = "chat opened") { phone.top is ChatConversationActivity && phone.texts().any { it.contains("Hola Ana") } }
    }

    @Test
    fun groupUpdateTypingAndDeletionFromTheOthers() {
        val ana = phone.signedIn("Ana")
        phone.openHome()
        val bob = Backend.register("Bob")
        // A group of type 2 named Team with Ana and Carl as the other members.
        val group = bob.chatWith(ana, Backend.register("Carl"), type = 2, name = "Team")
        Backend.threads("chat-typing", bob.session, "chat_id" to group, "is_typing" to true)
        val (_, messageId) = bob.says(ana, "Oops", group)

        // Three backend actions above, three pushes expected before the message is looked up.
        assertEquals(3, Backend.deliverPushes(phone))
        phone.waitFor(what = "group message stored") { Logic.get(phone.app).getChatMessage(messageId) != null }
        assertEquals("Team", Logic.get(phone.app).getThreadsItem(group).title)
        // Typing reaches the rest of the app as a broadcast intent; getBooleanExtra defaults to
        // false, so a missing extra fails the check.
        assertTrue(shadowOf(phone.app).broadcastIntents.any {
            it.action == "com.alretix.gui.ACTION_PUSH_IS_TYPING" && it.getBooleanExtra("isTyping", false) })

        // The deletion is one more push; once it is handled, the stored copy of the message is
        // gone.
        Backend.threads("chat-delete-message", bob.session, "chat_id" to group, "message_id" to messageId, "delete" to 2)
        assertEquals(1, Backend.deliverPushes(phone))
        phone.waitFor(what = "message deleted") { Logic.get(phone.app).getChatMessage(messageId) == null }
    }

    @Test
    fun broadcastInvitationMessageAndRemoval() {
        val ana = phone.signedIn("Ana")
        phone.openHome()
        val bob = Backend.register("Bob")
        // The broadcast id comes back under data._id and is used below both for the message and
        // for the removal.
        val id = Backend.threads("broadcast-add", bob.session, "name_broadcast" to "News", "activity" to "daily",
            "members" to listOf(ana.userId), "is_public" to true).getAsJsonObject("data").get("_id").asString

        assertEquals(1, Backend.deliverPushes(phone))
        phone.waitFor(what = "invitation") { phone.notification(NotificationUtil.ID_NOTIFICATION_INVITATION) != null }
        // The invitation text is checked only for its ending, the broadcast's name.
        assertTrue(phone.notification(NotificationUtil.ID_NOTIFICATION_INVITATION)!!.extras
            .getCharSequence(Notification.EXTRA_TEXT).toString().endsWith(" News"))

        assertTrue(Logic.get(phone.app).threadsInvitations.any { it.id == id })

        // The message is sealed with the broadcast id, so the stored content equals Today only if
        // the app opens it with that same id.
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
        // One unread message sets the chat's counter to 1.
        assertEquals(1, Logic.get(phone.app).getThreadsItem(chat).counter)

        // Ana marks the chat read with her own session, as another device of hers would; the push
        // that follows must clear both the notification and the counter.
        Backend.threads("ChatMarkasRead", ana.session, "chat_id" to chat)
        assertEquals(1, Backend.deliverPushes(phone))
        phone.waitFor(what = "notification cleared") { phone.notifications().isEmpty() }
        assertEquals(0, Logic.get(phone.app).getThreadsItem(chat).counter)
    }

    @Test
    fun serviceMessageIsStoredAndNotified() {
        val ana = phone.signedIn("Ana")
        // The service message is an array of objects with a value field; the notification text and
        // the stored model both carry that value.
        val text = JsonArray().apply { add(JsonObject().apply { addProperty("value", "Maintenance tonight") }) }
        Backend.call("admin/service-message", Backend.json("extension" to ana.extension, "message" to text))

        assertEquals(1, Backend.deliverPushes(phone))
        phone.waitFor(what = "service notification") { phone.notification(NotificationUtil.ID_NOTIFICATION_MASIVE) != null }
        assertEquals("Maintenance tonight", phone.notification(NotificationUtil.ID_NOTIFICATION_MASIVE)!!.extras
            .getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("Maintenance tonight", Logic.getDatabase().channelMassiveModels.single().message)
        // The stored massive message also counts as one unread.
        assertEquals(1, MassiveNotificationPreference(phone.app).massiveUnread)
    }

    @Test
    fun incomingVideoCallWakesTheCallService() {
        val ana = phone.signedIn("Ana")
        val bob = Backend.register("Bob")
        // Bob calls Ana with call_type 1, the value the chat screen test sees in its video call
        // push.
        Backend.threads("call-incoming", bob.session, "origin_extension" to bob.extension,
            "destination_extension" to ana.extension, "call_type" to 1)

        assertEquals(1, Backend.deliverPushes(phone))
        phone.waitFor(what = "call service") { phone.services.any { it is SinchAndreeService } }
    }

    @Test
    fun signInOnAnotherPhoneLogsThisOneOut() {
        val ana = phone.signedIn("Ana")
        // A user-add with Ana's extension but another id_device, sent with an empty session; its
        // push must end this phone's session.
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
        // Hands a raw payload to the backend's push queue; the deliverPushes call below delivers
        // these together with Bob's real message.
        fun push(body: String) = Backend.hand(mapOf("ity_body" to body))
        push("""{"action_type":0,"user_sender_id":"${bob.userId}","message_id":"m-no-chat","message":"x"}""")
        push("""{"action_type":7,"chat_id":"c0"}""")
        // A valid message after the two bad pushes shows that handling carries on past them.
        bob.says(ana, "After")
        Backend.deliverPushes(phone)

        phone.waitFor(what = "the valid push") { phone.notifications().isNotEmpty() }
        assertNull(Logic.get(phone.app).getChatMessage("m-no-chat"))
        // Exactly one notification means neither bad push posted one of its own.
        assertEquals(1, phone.notifications().size)
    }
}
