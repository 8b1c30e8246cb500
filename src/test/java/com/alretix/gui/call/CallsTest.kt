/*
 * Tests the calling features end to end under Robolectric. It covers the history tab, the dial
 * pad, outgoing and incoming SIP audio calls, transfer, and video calls through the two Sinch
 * services. Remote parties are SipPhone and VideoPhone objects registered under a user's
 * extension; the tests drive the app by view id and wait on the remote call states, calling
 * core.iterate inside waits so the remote SIP core handles its events. History rows are either
 * inserted directly by row or read back through LogicHistory to check the type and numbers stored.
 * Incoming calls begin with callPush, whose type 0 leads to SipService and type 1 to
 * SinchAndreeService, and go on through the notification with id 6789.
 */
package com.alretix.gui.call

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import androidx.viewpager.widget.ViewPager
import com.alretix.core.model.beans.BeanLlamada
import com.alretix.core.model.controladores.LogicHistory
import com.alretix.gui.R
import com.alretix.gui.activity.HomeActivity
import com.alretix.gui.activity.VideoCallAndreeActivity
import com.alretix.gui.call.audio.CallActivity
import com.alretix.gui.call.audio.IncomingCallActivity
import com.alretix.gui.call.video.VideoCallActivity
import com.alretix.gui.call.video.VideoIncomingCallActivity
import com.alretix.gui.utility.Navigator
import com.alretix.service.SipService
import com.alretix.testing.Backend
import com.alretix.testing.Phone
import com.alretix.testing.SipPhone
import com.alretix.testing.VideoPhone
import com.alretix.testing.callPush
import com.alretix.testing.openHome
import com.alretix.testing.signedIn
import com.alretix.testing.tapNotification
import com.alretix.util.Const
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.LinphoneCall
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Robolectric runs the app and services in one process, with shadows for toasts, services and
 * PendingIntents.
 */
@RunWith(RobolectricTestRunner::class)
class CallsTest {

    /**
     * A new Phone per test, made in setUp after the backend has started.
     */
    private lateinit var phone: Phone

    @Before
    fun setUp() {
        Backend.start()
        phone = Phone()
        // A fresh process: no call in progress.
        Const.isInCall = false
        // Audio and camera are granted beforehand, so no call screen stops to ask for them.
        shadowOf(phone.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    }

    /**
     * Page 1 of the home view pager is the history tab; settle lets it show before rows are looked
     * for.
     */
    private fun historyTab(home: HomeActivity) {
        home.findViewById<ViewPager>(R.id.container_view_pager).currentItem = 1
        phone.settle()
    }

    /**
     * Builds a history entry, stores it with insertHistoryIO and returns it. Types 8 and 12 count
     * as outgoing, with me as origin; any other type runs from the other party to me, e.g. type 10
     * gives the other extension as origin.
     */
    private fun row(me: Backend.User, type: String, other: String, otherName: String) = BeanLlamada().apply {
        val out = type == "8" || type == "12"
        nro_Origen = if (out) me.extension else other; nombre_Origen = if (out) me.name else otherName
        nro_Destino = if (out) other else me.extension; nombre_Destino = if (out) otherName else me.name
        tipo_Llamada = type
    }.also { LogicHistory.insertHistoryIO(phone.app, it) }

    /**
     * Home on the history tab, then the menu's call item opens the dial pad.
     */
    private fun openDialPad() {
        historyTab(phone.openHome())
        phone.tap("fab_open_menu")
        phone.tap("menu_call")
    }

    /**
     * Types the number into the dial field and taps the dial button.
     */
    private fun dial(number: String) {
        phone.type("tvNumeroMarcado", number)
        phone.tap("fab_dialer")
    }

    @Test
    fun historyTabMarksMissedCallsSeenDeletesARowAndCallsBack() {
        val ana = phone.signedIn("Ana")
        val bob = Backend.register("Bob")
        val bobPhone = SipPhone(bob.extension)
        row(ana, "10", bob.extension, bob.name)
        row(ana, "8", "555123", "Zed")
        val home = phone.openHome()
        val tab = home.findViewById<TabLayout>(R.id.indicator_tab_layout).getTabAt(1)!!
        // One type-10 row and one type-8 row give a badge of 1, so only the type-10 row counts
        // toward it.
        assertEquals(1, tab.badge?.number)

        historyTab(home)
        phone.waitFor(what = "both rows") { phone.find("Zed") != null && phone.find("Bob Tester") != null }
        // Showing the history tab marks missed calls seen: the count falls to zero and the badge
        // is removed.
        assertEquals(0, LogicHistory.countMissedCalls(phone.app))
        assertNull(tab.badge)

        phone.tap("Zed")
        // Tapping a row opens its actions, and Delete removes that row from the list.
        phone.tap("Delete")
        phone.waitFor(what = "row deleted") { phone.find("Zed") == null }
        phone.tap("Bob Tester")
        // Call on the other row dials its extension, ringing the registered SipPhone and opening
        // CallActivity.
        phone.tap("Call")
        phone.waitFor(what = "Bob's phone rings") { bobPhone.has(LinphoneCall.State.IncomingReceived) }
        assertTrue(phone.top is CallActivity)
    }

    @Test
    fun dialPadCallsAnExtensionAtOnceAndAnOutsideNumberOncePaid() {
        val ana = phone.signedIn("Ana")
        val bob = Backend.register("Bob")
        val bobPhone = SipPhone(bob.extension)
        // The SIP server's line to outside numbers.
        val outside = SipPhone("15551234567")
        openDialPad()
        // Bob's name answers after the call is placed, as on a slow network: while the test holds the main thread's
        // queue, the lookup's answer cannot be posted to it.
        synchronized(Looper.getMainLooper().queue) {
            // Dialing happens inside the lock, so the call is placed and rings before the name
            // lookup's answer can reach the screen.
            dial(bob.extension)
            phone.waitFor(what = "Bob's phone rings") { bobPhone.has(LinphoneCall.State.IncomingReceived) }
        }
        // The lock is released, so the lookup's answer now reaches the screen and shows the
        // callee's name.
        phone.waitFor(what = "callee's name") { phone.find("Bob Tester") != null }
        phone.tap("fab_call_hangup")
        phone.waitFor(what = "home again") { phone.top is HomeActivity }
        // The history row also ends up with the callee's name.
        phone.waitFor(what = "Bob's name in the history") { phone.find("Bob Tester") != null }

        // Balance is added first; the next test shows an outside number refused without it.
        ana.topUp()
        phone.tap("fab_open_menu")
        phone.tap("menu_call")
        // Spaces and +1 are typed as shown, yet the SipPhone registered as 15551234567 rings, so
        // the dialed text reaches the server as those digits.
        dial("+1 555 123 4567")
        phone.waitFor(what = "outside line rings") { outside.has(LinphoneCall.State.IncomingReceived) }
        // The outside line sees the caller's extension as the remote user.
        assertEquals(ana.extension, outside.call!!.remoteAddress.userName)
    }

    @Test
    fun dialPadRefusesEmptyAndShortNumbersAndAnOutsideCallWithoutBalance() {
        phone.signedIn("Ana")
        openDialPad()
        for (number in listOf("", "12345")) {
            dial(number)
            // The empty and the five-digit number both get Incorrect number on the device.
            assertEquals("Incorrect number", ShadowToast.getTextOfLatestToast())
        }
        dial("5551234567")
        // Without balance, a ten-digit outside number is refused after a wait.
        phone.waitFor(what = "refusal") { ShadowToast.getTextOfLatestToast() == "Insufficient balance" }
        phone.settle()
        assertTrue(phone.top is HomeActivity)
        // The refusal leaves home on top with the dial field still there.
        assertNotNull(phone.find("tvNumeroMarcado"))
    }

    @Test
    fun outgoingCallRingsTheOtherPhoneConnectsSendsKeysAndHangsUp() {
        val ana = phone.signedIn("Ana")
        val bob = Backend.register("Bob")
        val bobPhone = SipPhone(bob.extension)
        // The call screen is started directly with an empty user name, so the name that appears
        // must come from the lookup.
        phone.launch(Navigator.activityAudioCallIntent(phone.app, false).number(bob.extension).userName("")
            .isIncoming(false).build())
        phone.waitFor(what = "Bob's phone rings") { bobPhone.has(LinphoneCall.State.IncomingReceived) }
        phone.waitFor(what = "callee's name") { phone.find("Bob Tester") != null }
        assertEquals(ana.extension, bobPhone.call!!.remoteAddress.userName)

        bobPhone.core.acceptCall(bobPhone.call)
        // The status shows a running time once connected; iterate keeps the remote core handling
        // the accept.
        phone.waitFor(what = "call time") { bobPhone.core.iterate(); phone.texts().any { it.startsWith("[tv_call_status] 00:0") } }
        phone.tap("btn_call_keypad")
        phone.tap("num_5")
        // The keypad's 5 is sent as a tone, which the remote phone collects in dtmf.
        phone.waitFor(what = "key heard") { bobPhone.core.iterate(); bobPhone.dtmf.toString() == "5" }
        // Back closes the keypad and returns to the call screen with the hang-up button.
        phone.back()

        phone.tap("fab_call_hangup")
        phone.waitFor(what = "Bob's call ended") { bobPhone.has(LinphoneCall.State.CallEnd) }
        phone.waitFor(what = "call screen closed") { phone.top !is CallActivity }
        val made = LogicHistory.getHistoryList(phone.app).single()
        // Exactly one row: type 8 from the caller's extension to the callee's.
        assertEquals(listOf("8", ana.extension, bob.extension), listOf(made.tipo_Llamada, made.nro_Origen, made.nro_Destino))
    }

    @Test
    fun transferDuringACallHandsTheOtherPartyToAUserFoundByName() {
        phone.signedIn("Ana")
        val bob = Backend.register("Bob")
        // A suffix of System.nanoTime modulo 100000 makes the name unlikely to clash, e.g.
        // Carl42817, so the search by first name finds this user.
        val carl = Backend.register("Carl" + (System.nanoTime() % 100_000))
        val bobPhone = SipPhone(bob.extension)
        val carlPhone = SipPhone(carl.extension)
        phone.launch(Navigator.activityAudioCallIntent(phone.app, false).number(bob.extension).userName("Bob")
            .isIncoming(false).build())
        phone.waitFor(what = "Bob's phone rings") { bobPhone.has(LinphoneCall.State.IncomingReceived) }
        bobPhone.core.acceptCall(bobPhone.call)
        phone.waitFor(what = "connected") { bobPhone.has(LinphoneCall.State.StreamsRunning) }

        phone.tap("btn_call_transfer")
        // Transfer then ib_info opens a dialog whose focused field takes the search text.
        phone.tap("ib_info")
        (phone.dialog()!!.window!!.decorView.findFocus() as EditText).setText(carl.name.substringBefore(' '))
        // The search uses only the part before the first space, the first name with its suffix.
        phone.tap("Confirm")
        phone.waitFor(what = "search result") { phone.find(carl.name) != null }
        phone.tap(carl.name)
        // The callee's core is iterated so it handles the transfer. The new phone then sees the
        // callee's extension as caller, so the callee placed the transferred call.
        phone.waitFor(what = "Carl's phone rings") { bobPhone.core.iterate(); carlPhone.has(LinphoneCall.State.IncomingReceived) }
        assertEquals(bob.extension, carlPhone.call!!.remoteAddress.userName)
        // The transfer ends this phone's part, so its call screen closes.
        phone.waitFor(what = "call screen closed") { phone.top !is CallActivity }
    }

    /** The incoming-call notification the SIP or Sinch service posted (id 6789), or null. */
    private fun incomingNotification(): Notification? = phone.notification(6789)

    /** A call push on a phone nobody is signed in on: the SIP service stops itself. */
    @Test
    fun sipServiceWithoutASessionStopsItself() {
        // Started with no one signed in; startCommand passes flags 0 and start id 1.
        val sip = Robolectric.buildService(SipService::class.java).create().startCommand(0, 1)
        // The service stopped itself; destroy then ends the controller.
        assertTrue(shadowOf(sip.get()).isStoppedBySelf)
        sip.destroy()
    }

    @Test
    fun callPushStartsTheSipServiceWhichRegistersAndAnnouncesAnIncomingCall() {
        val ana = phone.signedIn("Ana")
        val bob = Backend.register("Bob")
        val bobPhone = SipPhone(bob.extension)
        // A push of type 0 for the signed-in extension starts SipService.
        phone.callPush(bob, ana.extension, 0)
        phone.waitFor(what = "SIP service") { phone.services.any { it is com.alretix.service.SipService } }

        bobPhone.call(ana.extension)
        // Iterating the caller's core lets its call reach the app until the notification appears.
        phone.waitFor(what = "incoming call notification") { bobPhone.core.iterate(); incomingNotification() != null }
        assertTrue(bobPhone.has(LinphoneCall.State.OutgoingRinging))
        // The caller hears ringing, and the notification text is the caller's extension.
        assertEquals(bob.extension, incomingNotification()!!.extras.getString(Notification.EXTRA_TEXT))
        // Tapping the notification with full opens IncomingCallActivity.
        phone.tapNotification(incomingNotification()!!, "full")
        assertTrue(phone.top is IncomingCallActivity)
    }

    /**
     * Shared start for incoming-call tests: it pushes, calls, taps the notification and waits for
     * the caller's name, returning the calling SipPhone.
     */
    private fun ringing(ana: Backend.User, bob: Backend.User): SipPhone {
        val bobPhone = SipPhone(bob.extension)
        phone.callPush(bob, ana.extension, 0)
        bobPhone.call(ana.extension)
        phone.waitFor(what = "incoming call notification") { bobPhone.core.iterate(); incomingNotification() != null }
        phone.tapNotification(incomingNotification()!!, "full")
        phone.waitFor(what = "caller's name") { phone.find("Bob Tester") != null }
        return bobPhone
    }

    @Test
    fun incomingAudioCallAnsweredOpensTheCallScreenConnected() {
        val ana = phone.signedIn("Ana")
        val bob = Backend.register("Bob")
        val bobPhone = ringing(ana, bob)
        phone.tap("call_accept_floating_button")
        phone.waitFor(what = "connected") { bobPhone.has(LinphoneCall.State.StreamsRunning) }
        // Accepting connects the call and moves on to the call screen.
        phone.waitFor(what = "call screen") { phone.top is CallActivity }
        val received = LogicHistory.getHistoryList(phone.app).single()
        // Type 9 runs from the caller's extension to this user's.
        assertEquals(listOf("9", bob.extension, ana.extension), listOf(received.tipo_Llamada, received.nro_Origen, received.nro_Destino))

        bobPhone.core.terminateAllCalls()
        // The caller ends the call, and iterate lets its core send the end so the screen closes.
        phone.waitFor(what = "call screen closed") { bobPhone.core.iterate(); phone.top !is CallActivity }
    }

    @Test
    fun incomingAudioCallDeclinedOrGivenUpIsStoredAsMissedAndOnlyTheLatterNotified() {
        val ana = phone.signedIn("Ana")
        val bob = Backend.register("Bob")
        val declined = ringing(ana, bob)
        phone.tap("call_hangout_floating_button")
        phone.waitFor(what = "Bob hears the decline") { declined.has(LinphoneCall.State.CallEnd) }
        phone.waitFor(what = "home") { phone.top is HomeActivity }
        // A declined call raises no Missed call notification.
        assertTrue(phone.notifications().none { it.extras.getString(Notification.EXTRA_TEXT) == "Missed call" })

        val gaveUp = ringing(ana, bob)
        gaveUp.core.terminateAllCalls()
        // The caller gives up while ringing, so the app goes back to home.
        phone.waitFor(what = "home") { gaveUp.core.iterate(); phone.top is HomeActivity }
        phone.waitFor(what = "missed call notification") {
            // Unlike a decline, giving up posts a Missed call notification.
            phone.notifications().any { it.extras.getString(Notification.EXTRA_TEXT) == "Missed call" }
        }
        // Both are stored as missed ("10"), once each.
        phone.waitFor(what = "history rows") { LogicHistory.getHistoryList(phone.app).size >= 2 }
        // settle before the exact count, so a late second write of either call would show as a
        // third row.
        phone.settle()
        assertEquals(2, LogicHistory.getHistoryList(phone.app).size)
        assertTrue(LogicHistory.getHistoryList(phone.app).all { it.tipo_Llamada == "10" && it.nro_Origen == bob.extension })
    }

    @Test
    fun videoCallBackFromHistoryWakesTheOtherUserConnectsAndHangsUp() {
        val ana = phone.signedIn("Ana")
        val bob = Backend.register("Bob")
        val bobVideo = VideoPhone(phone.app, bob.extension)
        // A type-12 row; calling it back from history opens the video call screen.
        row(ana, "12", bob.extension, bob.name)
        historyTab(phone.openHome())
        phone.tap("Bob Tester")
        phone.tap("Call")
        phone.waitFor(what = "video screen") { phone.top is VideoCallAndreeActivity }
        // bobVideo.call becomes non-null once the call reaches the other user.
        phone.waitFor(what = "Bob's phone rings") { bobVideo.call != null }

        bobVideo.call!!.answer()
        // The status reads Ongoing call once the other side answers.
        phone.waitFor(what = "connected") { phone.texts().contains("[tv_video_call_status] Ongoing call") }
        assertTrue(bobVideo.established)
        phone.tap("btn_video_call_mute")
        // Mute is tapped before hang-up; then the other side must see the end.
        phone.tap("fab_video_call_hangup")
        phone.waitFor(what = "Bob's call ended") { bobVideo.ended }
        // Two rows: the inserted one and the newly made video call.
        phone.waitFor(what = "made call stored") { LogicHistory.getHistoryList(phone.app).size == 2 }
    }

    @Test
    fun incomingVideoCallPushStartsSinchAndTheCallIsAnswered() {
        val ana = phone.signedIn("Ana")
        val bob = Backend.register("Bob")
        val bobVideo = VideoPhone(phone.app, bob.extension)
        // A push of type 1 starts SinchAndreeService; settle lets it come up before the call.
        phone.callPush(bob, ana.extension, 1)
        phone.waitFor(what = "Sinch service") { phone.services.any { it is com.alretix.service.SinchAndreeService } }
        phone.settle()

        bobVideo.call(ana.extension)
        phone.waitFor(what = "incoming video notification") { incomingNotification() != null }
        phone.tapNotification(incomingNotification()!!, "full")
        phone.waitFor(what = "caller's name") { phone.find("Bob Tester") != null }
        // The video accept button connects; both sides must show the call as established.
        phone.tap("fab_video_call_accept")
        phone.waitFor(what = "connected") { bobVideo.established && phone.texts().contains("[tv_video_call_status] Ongoing call") }
        // A received video call is stored with type 13.
        phone.waitFor(what = "received call stored") { LogicHistory.getHistoryList(phone.app).any { it.tipo_Llamada == "13" } }

        bobVideo.call!!.hangup()
        // The remote hang-up closes the video screen.
        phone.waitFor(what = "video screen closed") { phone.top !is VideoCallAndreeActivity }
    }

    @Test
    fun legacyVideoScreensAnswerACallReachingTheSinchServiceAndHangUp() {
        val ana = phone.signedIn("Ana")
        val bob = Backend.register("Bob")
        val bobVideo = VideoPhone(phone.app, bob.extension)
        // The tree has no sender of this start any more (it was a call push); these are the extras the service reads.
        phone.app.startService(Intent(phone.app, com.alretix.service.SinchService::class.java).putExtra("isFromPush", true)
            .putExtra("extra.alretix.com.VIDEO_CHAT_ME_NUMBER", ana.extension))
        // settle lets the started service come up before the remote call arrives.
        phone.settle()

        bobVideo.call(ana.extension)
        phone.waitFor(what = "incoming video screen") { phone.top is VideoIncomingCallActivity && phone.find("Bob Tester") != null }
        // The older incoming screen's accept leads to VideoCallActivity once both sides are
        // connected.
        phone.tap("iv_video_accept_incoming")
        phone.waitFor(what = "in-call screen") { phone.top is VideoCallActivity && bobVideo.established }
        phone.waitFor(what = "received call stored") { LogicHistory.getHistoryList(phone.app).any { it.tipo_Llamada == "13" } }
        phone.tap("iv_end_call")
        // The end button ends the call on the other side as well.
        phone.waitFor(what = "Bob's call ended") { bobVideo.ended }
    }
}
