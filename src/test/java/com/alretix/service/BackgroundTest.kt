package com.alretix.service

import android.content.Intent
import com.alretix.core.Logic
import com.alretix.gui.R
import com.alretix.receiver.HereIAmReceiver
import com.alretix.receiver.IncomingPushReceiver
import com.alretix.testing.Backend
import com.alretix.testing.Phone
import com.alretix.testing.open
import com.alretix.testing.openHome
import com.alretix.testing.signedIn
import com.alretix.testing.tapNotification
import com.firebase.jobdispatcher.JobParameters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {

    /**
     * A new Phone for each test, made in setUp only after the backend is running.
     */
    private lateinit var phone: Phone

    @Before
    fun setUp() {
        // Must come before Phone() so the server is listening; start also tolerates a server
        // already bound in this JVM and takes away pushes left queued for this device.
        Backend.start()
        phone = Phone()
    }

    /** Ana's phone shows Bob's message as a chat notification; returns the chat id. */
    private fun chatNotified(ana: Backend.User, bob: Backend.User, text: String): String {
        // Home is opened before the message is sent, and the push is handed over by hand right
        // after.
        phone.openHome()
        // says opens a single chat from Bob to Ana and sends the text sealed with that chat's key;
        // only the chat id is kept.
        val (chat, _) = bob.says(ana, text)
        Backend.deliverPushes(phone)
        phone.waitFor(what = "chat notification") { phone.notifications().isNotEmpty() }
        return chat
    }

    @Test
    fun refreshedTokenIsUploadedForTheSession() {
        val ana = phone.signedIn("Ana")
        val token = "refreshed-" + ana.extension
        // Calls onNewToken directly on a created IncomingPushReceiver, as Firebase would after a
        // token refresh.
        Robolectric.buildService(IncomingPushReceiver::class.java).create().get().onNewToken(token)
        // An UpdateIdDeviceService that has stopped itself is taken as the upload being finished.
        phone.waitFor(what = "upload finished") { phone.services.any { it is UpdateIdDeviceService && shadowOf(it).isStoppedBySelf } }

        Backend.register("Bob").says(ana, "new phone?")
        // Exactly one push must sit in the queue of the refreshed token, so Bob's message has to
        // be routed to the token the service uploaded.
        assertEquals(1, Backend.call("push/take?token=$token", null, "GET").asJsonArray.size())
    }

    @Test
    fun hereIAmReleasesAMessageWhosePushWasLost() {
        val ana = phone.signedIn("Ana")
        phone.openHome()
        // Home schedules HereIAmWork, which starts the service.
        phone.waitFor(what = "HereIAm work at start") { phone.services.any { it is NotificationService } }
        Backend.register("Bob").says(ana, "Are you there?")
        Backend.dropPushes()   // lost on the way

        HereIAmReceiver().onReceive(phone.app, Intent(phone.app, HereIAmReceiver::class.java))   // the alarm
        // deliverPushes returns how many pushes it handed to the app, so the wait ends once the
        // alarm's work has made the backend release the held message.
        phone.waitFor(what = "message released") { Backend.deliverPushes(phone) > 0 }
        phone.waitFor(what = "chat notification") { phone.notifications().isNotEmpty() }

        // NotificationService instances are counted first so that the job's effect is measured as
        // a difference of one.
        val started = phone.services.count { it is NotificationService }
        // onStartJob gets an empty anonymous JobParameters, and the phone is settled before
        // counting again.
        Robolectric.buildService(HereIAmJobService::class.java).create().get().onStartJob(object : JobParameters {})
        phone.settle()
        assertEquals(started + 1, phone.services.count { it is NotificationService })
    }

    @Test
    fun replyFromTheNotificationReachesTheSender() {
        val ana = phone.signedIn("Ana")
        val bob = Backend.register("Bob")
        val chat = chatNotified(ana, bob, "Coming?")

        // The reply action is found by its label from resources, and the reply text is typed into
        // it.
        phone.tapNotification(phone.notifications().single(), phone.app.getString(R.string.action_reply_chat), "On my way")
        // Size 2 means Bob's message and Ana's reply.
        phone.waitFor(what = "reply sent") { bob.history(chat).size == 2 }
        // The server keeps the sealed text, and open decrypts it with the chat's key before it is
        // compared.
        assertEquals("On my way", open(chat, bob.history(chat).last()["message"].asString))
        assertTrue(phone.notifications().isEmpty())
    }

    @Test
    fun offlineReplyIsQueuedAndSentWhenTheNetworkReturns() {
        val ana = phone.signedIn("Ana")
        val bob = Backend.register("Bob")
        val chat = chatNotified(ana, bob, "Coming?")
        phone.network(false)

        phone.tapNotification(phone.notifications().single(), phone.app.getString(R.string.action_reply_chat), "Later")
        phone.waitFor(what = "offline sender waiting") { phone.services.any { it is OfflineMessagesProcessorService } }
        // Still one entry, so the reply has not reached the server while offline.
        assertEquals(1, bob.history(chat).size)

        phone.network(true)
        phone.waitFor(what = "queued reply sent") { bob.history(chat).size == 2 }
        assertEquals("Later", open(chat, bob.history(chat).last()["message"].asString))
    }

    @Test
    fun markAsReadFromTheNotification() {
        val ana = phone.signedIn("Ana")
        val bob = Backend.register("Bob")
        val chat = chatNotified(ana, bob, "Read me")
        // A counter of 1 is the single unread message from Bob.
        assertEquals(1, Logic.get(phone.app).getThreadsItem(chat).counter)

        phone.tapNotification(phone.notifications().single(), phone.app.getString(R.string.action_mark_as_read))
        // The notification and the local counter are checked without waiting; only the server's
        // copy is waited for below.
        assertTrue(phone.notifications().isEmpty())
        assertEquals(0, Logic.get(phone.app).getThreadsItem(chat).counter)
        phone.waitFor(what = "read on the server") { bob.history(chat).single()["status"].asInt == 3 }
    }

    /** A delete that fails is kept and sent again with the offline queue, which Home starts while anything waits. */
    @Test
    fun failedDeleteIsRetriedByTheOfflineSender() {
        val ana = phone.signedIn("Ana")
        phone.openHome()
        val bob = Backend.register("Bob")
        val carl = Backend.register("Carl")
        val group = bob.chatWith(ana, carl, type = 2, name = "Team")
        val (_, messageId) = bob.says(ana, "Old news", group)
        Backend.deliverPushes(phone)
        phone.waitFor(what = "message stored") { Logic.get(phone.app).getChatMessage(messageId) != null }

        Backend.threads("chat-update", bob.session, "chat_id" to group, "members" to listOf(bob.userId, carl.userId))   // Ana out for a while
        var deleted: Boolean? = null
        Logic.get(phone.app).deleteChatMessage(group, messageId, 1, true) { deleted = it }   // as the chat screen deletes "for me"
        phone.waitFor(what = "delete answered") { deleted != null }
        // While Ana is out of the group, the delete answers false and leaves one petition queued
        // in the database.
        assertFalse(deleted!!)
        assertEquals(1, Logic.getDatabase().petitionServiceCount)

        // Ana is added back so that the retried delete can succeed.
        Backend.threads("chat-update", bob.session, "chat_id" to group, "members" to listOf(bob.userId, carl.userId, ana.userId))
        phone.openHome()
        phone.waitFor(what = "offline sender") { phone.services.any { it is OfflineMessagesProcessorService } }
        // The network is turned on only once the offline sender is running, and the test then
        // waits for the queue to empty.
        phone.network(true)
        phone.waitFor(what = "petition sent") { Logic.getDatabase().petitionServiceCount == 0 }
        assertTrue(ana.history(group).none { it["message_id"].asString == messageId })
    }

    @Test
    fun bootReceiverAndNetworkJobDoNothing() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        // A receiver for BOOT_COMPLETED must exist, so the empty result below comes from a
        // receiver that ran.
        assertTrue(shadowOf(phone.app).hasReceiverForIntent(boot))
        phone.app.sendBroadcast(boot)
        phone.settle()
        assertTrue(phone.services.isEmpty())
        assertNull(phone.top)

        val job = Robolectric.buildService(NetworkFirebaseService::class.java).create().get()
        // Both job callbacks must return false.
        assertFalse(job.onStartJob(object : JobParameters {}))
        assertFalse(job.onStopJob(object : JobParameters {}))
    }
}
