package com.alretix.receiver

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.alretix.gui.activity.HomeActivity
import com.alretix.gui.utility.Navigator
import com.alretix.testing.Backend
import com.alretix.testing.Phone
import com.alretix.testing.signedIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class PushTest {

    private lateinit var phone: Phone

    @Before
    fun setUp() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        Backend.start()
        phone = Phone()
    }

    /** Text sealed as the other phone's app seals it (server-api.md §6): AES/CBC, key from SHA-256 of the chat id. */
    private fun seal(chatId: String, text: String): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(Backend.sha256(chatId).substring(0, 32).toByteArray(), "AES"),
            IvParameterSpec("1234567890123456".toByteArray()))
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.toByteArray()))
    }

    private fun notifications() =
        shadowOf(phone.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Test
    fun messageFromAnotherUserShowsInNotificationAndChatList() {
        val ana = phone.signedIn("Ana")
        phone.launch(Navigator.activityMainIntent(phone.app).build())
        val bob = Backend.register("Bob")
        val chatId = Backend.threads("chat-add", bob.session, "type_chat" to 1, "members" to listOf(ana.userId))
            .getAsJsonObject("data").get("_id").asString
        Backend.threads("chat", bob.session, "chat_id" to chatId, "message" to seal(chatId, "Hola Ana"), "message_type" to 0)

        assertEquals(1, Backend.deliverPushes(phone))
        phone.waitFor(what = "chat notification") { notifications().isNotEmpty() }
        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notifications().single())!!
        assertEquals("Hola Ana", style.messages.last().text.toString())
        assertEquals("Bob Tester", style.messages.last().person?.name.toString())
        phone.waitFor(what = "chat in list") { phone.texts().any { it.contains("Hola Ana") } }
        assertTrue(phone.texts().any { it.contains("Bob Tester") })
    }
}
