package com.alretix.gui.activity

import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import com.alretix.core.Logic
import com.alretix.core.security.MessagesEncryptionHelper
import com.alretix.gui.R
import com.alretix.gui.utility.Navigator
import com.alretix.service.OfflineMessagesProcessorService
import com.alretix.testing.Backend
import com.alretix.testing.Phone
import com.alretix.testing.signedIn
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareTest {

    private lateinit var phone: Phone

    @Before
    fun setUp() {
        Backend.start()
        phone = Phone()
    }

    /** [other] opens a single chat with [me] through the backend; it reaches this phone by push. */
    private fun chatWith(other: Backend.User, me: Backend.User): String {
        val id = Backend.threads("chat-add", other.session, "user_id" to other.userId, "name_chat" to "", "type_chat" to 1,
            "photo" to "", "members" to listOf(me.userId)).getAsJsonObject("data").get("_id").asString
        Backend.threads("chat", other.session, "chat_id" to id, "message" to MessagesEncryptionHelper.encrypt(id, "Hi"),
            "message_type" to 0, "type_format_file" to "", "from_message" to "", "forward" to false)
        Backend.deliverPushes(phone)
        phone.waitFor(what = "chat stored") { Logic.getDatabase().isChatSavedInLocal(id) }
        return id
    }

    /** A signed-in phone with Home running (it prepares the local notification ids) and a chat with Bob. */
    private fun anaWithChatFromBob(): Triple<Backend.User, Backend.User, String> {
        val ana = phone.signedIn("Ana")
        val bob = Backend.register("Bob")
        phone.launch(Intent(phone.app, HomeActivity::class.java))
        return Triple(ana, bob, chatWith(bob, ana))
    }

    private fun history(user: Backend.User, chatId: String): List<JsonObject> =
        Backend.threads("chat-message-history", user.session, "chat_id" to chatId, "count" to 50, "message_id" to "")
            .getAsJsonArray("data").map { it.asJsonObject }

    /** The phone's part: the sticky CONNECTIVITY_ACTION a running phone hands to the offline sender once it listens. */
    private fun offlineSenderRuns() {
        phone.waitFor(what = "offline sender") { phone.services.any { it is OfflineMessagesProcessorService } }
        phone.app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    private fun share(type: String, fill: Intent.() -> Unit) =
        phone.launch(Intent(Intent.ACTION_SEND).setType(type).setPackage(phone.app.packageName).apply(fill))

    /** Job 39, text: another app shares text; the user picks the chat, it is sent there and the app returns to its start. */
    @Test
    fun sharedTextIsSentIntoThePickedChat() {
        val (_, bob, chatId) = anaWithChatFromBob()
        share("text/plain") { putExtra(Intent.EXTRA_TEXT, "Look at this") }
        phone.waitFor(what = "chat list") { phone.find("Bob Tester") != null }
        phone.tap("Bob Tester")
        phone.waitFor(what = "sent") { history(bob, chatId).size == 2 }
        assertEquals("Look at this", MessagesEncryptionHelper.decrypt(chatId, history(bob, chatId).last().get("message").asString))
        phone.waitFor(what = "share screen closed") { phone.top !is ShareReceiverActivity }
    }

    /** Job 39, image: a shared picture is copied into the app, queued and sent by the offline service as an image message. */
    @Test
    fun sharedImageIsQueuedAndSentIntoThePickedChat() {
        val (_, bob, chatId) = anaWithChatFromBob()
        val png = File.createTempFile("shared", ".png")
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        share("image/png") { putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png)) }
        phone.waitFor(what = "chat list") { phone.find("Bob Tester") != null }
        phone.tap("Bob Tester")
        offlineSenderRuns()
        phone.waitFor(what = "image sent") { history(bob, chatId).size == 2 }
        assertEquals(1, history(bob, chatId).last().get("message_type").asInt)
    }

    /** Job 40: a message forwarded from a chat goes, flagged as forward, into another chat picked from the list. */
    @Test
    fun forwardedMessageGoesIntoAnotherChatFlaggedAsForward() {
        val (ana, _, _) = anaWithChatFromBob()
        val carl = Backend.register("Carl")
        val carlChat = chatWith(carl, ana)
        phone.launch(Navigator.activityShareReceiverFromChat(phone.app, 0, "Forward me"))
        phone.waitFor(what = "chat list") { phone.find("Carl Tester") != null }
        phone.tap("Carl Tester")
        offlineSenderRuns()
        phone.waitFor(what = "forwarded") { history(carl, carlChat).size == 2 }
        val sent = history(carl, carlChat).last()
        assertEquals("Forward me", MessagesEncryptionHelper.decrypt(carlChat, sent.get("message").asString))
        assertTrue(sent.get("forward").asBoolean)
    }

    /** The checks before a share: without a session the app's start opens; empty shared text is refused with a message. */
    @Test
    fun withoutSessionTheAppStartsAndEmptySharedTextIsRefused() {
        share("text/plain") { putExtra(Intent.EXTRA_TEXT, "Hi") }
        phone.waitFor(what = "start screen") { phone.top is SplashActivity || phone.top is LoginActivity }

        anaWithChatFromBob()
        share("text/plain") { putExtra(Intent.EXTRA_TEXT, "") }
        assertEquals(phone.app.getString(R.string.error_share_input_invalid), ShadowToast.getTextOfLatestToast())
        phone.waitFor(what = "start screen") { phone.top !is ShareReceiverActivity }
    }
}
