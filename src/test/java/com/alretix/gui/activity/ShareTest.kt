package com.alretix.gui.activity

import android.graphics.Bitmap
import com.alretix.core.Logic
import com.alretix.gui.R
import com.alretix.gui.utility.Navigator
import com.alretix.testing.Backend
import com.alretix.testing.Phone
import com.alretix.testing.open
import com.alretix.testing.openHome
import com.alretix.testing.signedIn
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
        val (id, _) = other.says(me, "Hi")
        Backend.deliverPushes(phone)
        phone.waitFor(what = "chat stored") { Logic.getDatabase().isChatSavedInLocal(id) }
        return id
    }

    /** A signed-in phone with Home running (it prepares the local notification ids) and a chat with Bob. */
    private fun anaWithChatFromBob(): Triple<Backend.User, Backend.User, String> {
        val ana = phone.signedIn("Ana")
        val bob = Backend.register("Bob")
        phone.openHome()
        return Triple(ana, bob, chatWith(bob, ana))
    }

    /** Job 39, text: another app shares text; the user picks the chat, it is sent there and the app returns to its start. */
    @Test
    fun sharedTextIsSentIntoThePickedChat() {
        val (_, bob, chatId) = anaWithChatFromBob()
        phone.share("Look at this")
        phone.waitFor(what = "chat list") { phone.find("Bob Tester") != null }
        phone.tap("Bob Tester")
        phone.waitFor(what = "sent") { bob.history(chatId).size == 2 }
        assertEquals("Look at this", open(chatId, bob.history(chatId).last().get("message").asString))
        phone.waitFor(what = "share screen closed") { phone.top !is ShareReceiverActivity }
    }

    /** Job 39, image: a shared picture is copied into the app, queued and sent by the offline service as an image message. */
    @Test
    fun sharedImageIsQueuedAndSentIntoThePickedChat() {
        val (_, bob, chatId) = anaWithChatFromBob()
        val png = File.createTempFile("shared", ".png")
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        phone.share(null, png)
        phone.waitFor(what = "chat list") { phone.find("Bob Tester") != null }
        phone.tap("Bob Tester")
        phone.waitFor(what = "image sent") { bob.history(chatId).size == 2 }
        assertEquals(1, bob.history(chatId).last().get("message_type").asInt)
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
        phone.waitFor(what = "forwarded") { carl.history(carlChat).size == 2 }
        val sent = carl.history(carlChat).last()
        assertEquals("Forward me", open(carlChat, sent.get("message").asString))
        assertTrue(sent.get("forward").asBoolean)
    }

    /** The checks before a share: without a session the app's start opens; empty shared text is refused with a message. */
    @Test
    fun withoutSessionTheAppStartsAndEmptySharedTextIsRefused() {
        phone.share("Hi")
        phone.waitFor(what = "start screen") { phone.top is SplashActivity || phone.top is LoginActivity }

        anaWithChatFromBob()
        phone.share("")
        assertEquals(phone.app.getString(R.string.error_share_input_invalid), ShadowToast.getTextOfLatestToast())
        phone.waitFor(what = "start screen") { phone.top !is ShareReceiverActivity }
    }
}
