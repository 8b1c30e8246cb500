/*
 * Exercises the SMS, call-forwarding and meeting screens under Robolectric against the test
 * backend. It covers sending an SMS now or on a picked date, refusing bad input on the device,
 * saving forwarding and reloading it online and offline, scheduling a meeting with its reminder
 * alarm, the reminder notification, and the meeting forms. Each test signs a user in, launches a
 * screen through Navigator, drives it by view id and checks the backend's records, toasts,
 * SettingsPreference or the shadow AlarmManager. The helpers string and shows match screen texts
 * against resource strings, and pickTomorrow returns the date it picked so callers can compare it
 * with what the app used.
 */
package com.alretix.gui.activity

import android.app.Notification
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.alretix.core.setting.SettingsPreference
import com.alretix.gui.R
import com.alretix.gui.utility.Navigator
import com.alretix.testing.Backend
import com.alretix.testing.Phone
import com.alretix.testing.fireAlarm
import com.alretix.testing.signedIn
import com.alretix.util.alarmsched.ScheduledMeetingAlarm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Robolectric gives shadows of AlarmManager and PendingIntent, which the meeting tests read for
 * the scheduled alarm and its saved intent.
 */
@RunWith(RobolectricTestRunner::class)
class SmsForwardMeetingsTest {

    /**
     * A new Phone per test, made in setUp after the backend has started.
     */
    private lateinit var phone: Phone

    @Before
    fun setUp() {
        Backend.start()
        phone = Phone()
    }

    /**
     * Resolves a resource string through the app, so comparisons follow the app's current
     * language.
     */
    private fun string(id: Int): String = phone.app.getString(id)

    /**
     * texts() holds entries either bare or as [id] text, so a string counts as shown when it
     * equals an entry or ends one after "] ", e.g. "[tv_x] Loading" matches Loading.
     */
    private fun shows(id: Int): Boolean = string(id).let { t -> phone.texts().any { it == t || it.endsWith("] $t") } }

    /** Picks tomorrow in the date picker the app has just opened. */
    private fun pickTomorrow(): Calendar {
        // Tomorrow is taken from now with Calendar.add, so it rolls over month and year ends, e.g.
        // 31 December gives 1 January; the time of day stays the current one.
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        // %tF formats the day as year-month-day, the form setPicker is given here.
        phone.setPicker("%tF".format(day))
        // OK confirms the picker, so the returned Calendar is the date the app received.
        phone.tap("OK")
        return day
    }

    @Test
    fun smsSentNowAndScheduledReachTheServer() {
        val ana = phone.signedIn("Ana")
        ana.topUp()
        val to = Backend.newPhone()

        // setInputData puts the number into the screen, so only the message needs typing.
        phone.launch(Navigator.activitySmsIntent(phone.app).setInputData(to).build())
        phone.type("et_sms_message", "Hello now")
        phone.tap("fab_sms_send")
        // The screen closing marks the send. single() then also asserts that exactly one SMS
        // reached that number.
        phone.waitFor(what = "SMS sent") { phone.top !is SMSActivity }
        assertEquals("Hello now", Backend.sentTo(to).single().get("text").asString)

        phone.launch(Navigator.activitySmsIntent(phone.app).setInputData(to).build())
        phone.type("et_sms_message", "Hello tomorrow")
        phone.tap("switch_sms_schedule")
        // The date button is tapped after the schedule switch is turned on, and it opens the
        // picker that pickTomorrow fills.
        phone.tap("btn_sms_date")
        val day = pickTomorrow()
        phone.tap("fab_sms_send")
        // The scheduled SMS counts as sent once the backend holds a second record for the number.
        phone.waitFor(what = "scheduled SMS sent") { Backend.sentTo(to).size == 2 }
        val text = Backend.sentTo(to)[1].get("text").asString
        // The text the backend got starts with the message and "(scheduled " plus the picked day
        // in dd-MM-yyyy, which ties it to pickTomorrow's date.
        assertTrue(text, text.startsWith("Hello tomorrow (scheduled " + SimpleDateFormat("dd-MM-yyyy", Locale.US).format(day.time)))
    }

    @Test
    fun smsWithAnEmptyMessageOrShortPhoneIsRefusedOnThePhone() {
        phone.signedIn("Ana")
        val to = Backend.newPhone()
        phone.launch(Navigator.activitySmsIntent(phone.app).setInputData(to).build())
        // With no message, the missing-message error comes first even though the phone field was
        // filled from the intent.
        phone.tap("fab_sms_send")
        assertEquals(string(R.string.msj_error_falta_mensaje), phone.toast())
        phone.type("et_sms_phone", "12345")
        phone.type("et_sms_message", "Hi")
        phone.tap("fab_sms_send")
        // Five digits: now that a message is typed, the phone check refuses the number on the
        // device.
        assertEquals(string(R.string.msj_error_falta_telefono), phone.toast())
        // 500 ms give any late send a chance to happen before checking that the screen stayed and
        // the backend got nothing.
        phone.settle(500)
        assertTrue(phone.top is SMSActivity)
        assertTrue(Backend.sentTo(to).isEmpty())
    }

    @Test
    fun forwardingIsSetThenLoadedFromServerAndFromTheLocalCopyOffline() {
        phone.signedIn("Ana")
        phone.launch(Navigator.activityForwardIntent(phone.app))
        // The screen shows a dialog while loading, so no dialog means loading has ended.
        phone.waitFor(what = "forwarding loaded") { phone.dialog() == null }
        phone.tap("sw_forward_active")
        phone.tap("chk_forward_redirect_always")
        phone.type("et_forward_phone", "5551234567")
        phone.tap("fab_forward_save")
        phone.waitFor(what = "forwarding saved") { phone.toast() == string(R.string.msj_redireccionar_exito) }
        // Saving also writes the number to SettingsPreference, the local copy the offline step
        // reads.
        assertEquals("5551234567", SettingsPreference(phone.app).forward.phone)

        phone.back()
        phone.launch(Navigator.activityForwardIntent(phone.app))
        // Reopened online, the screen waits for the number to appear from the load.
        phone.waitFor(what = "server copy") { phone.find("5551234567") != null }

        phone.back()
        phone.network(false)
        phone.launch(Navigator.activityForwardIntent(phone.app))
        // With the network off, the number shows at once, with no wait, from the local copy.
        assertTrue(phone.find("5551234567") != null)
    }

    @Test
    fun forwardingToAnExtensionAnInvalidOrAnEmptyNumberIsRefused() {
        phone.signedIn("Ana")
        phone.launch(Navigator.activityForwardIntent(phone.app))
        phone.waitFor(what = "forwarding loaded") { phone.dialog() == null }
        phone.tap("sw_forward_active")
        phone.tap("fab_forward_save")
        // An empty number is refused on the device at once, with no wait.
        assertEquals(string(R.string.incorrect_number), phone.toast())
        phone.type("et_forward_phone", "123456")
        phone.tap("fab_forward_save")
        // Six digits are refused by the server as an existing extension, and the five digits after
        // them as invalid.
        phone.waitFor(what = "extension refused") { phone.toast() == string(R.string.msj_redireccionar_existe) }
        phone.type("et_forward_phone", "12345")
        phone.tap("fab_forward_save")
        phone.waitFor(what = "invalid number refused") { phone.toast() == string(R.string.msj_redireccionar_invalido) }
        // After three refusals, nothing was stored in the local forwarding copy.
        assertEquals("", SettingsPreference(phone.app).forward.phone)
    }

    @Test
    fun meetingIsScheduledWithAParticipantAndARemindersAlarm() {
        phone.signedIn("Ana")
        phone.launch(Intent(phone.app, ScheduleMeetingActivity::class.java))
        phone.type("et_schedule_meeting_name", "Planning")
        phone.tap("btn_schedule_meeting_date")
        val day = pickTomorrow()
        phone.tap("btn_schedule_meeting_add_person")
        (phone.dialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        phone.settle()
        phone.dialogField().setText("carol@mail.test")
        (phone.dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        phone.settle()
        assertTrue(phone.find("carol@mail.test") != null)

        phone.tap("fab_schedule_meeting_confirm")
        // Confirming closes the screen, and the success toast follows once the meeting is saved.
        phone.waitFor(what = "meeting scheduled") { phone.top !is ScheduleMeetingActivity }
        assertEquals(string(R.string.success_schedule), phone.toast())
        // The backend's meeting history for the participant's email must hold exactly this one
        // meeting.
        val meeting = Backend.call("rooms/user-meet-history", Backend.json("email" to "carol@mail.test")).asJsonObject
            .getAsJsonArray("meetings").single().asJsonObject
        assertEquals("Planning", meeting.get("name").asString)

        val alarm = shadowOf(phone.app.getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager).nextScheduledAlarm!!
        // The reminder is due 600000 ms, ten minutes, before the picked time; the check allows
        // 60000 ms either way.
        assertTrue(Math.abs(alarm.triggerAtTime - (day.timeInMillis - 600_000)) < 60_000)
        // The alarm's PendingIntent carries the meeting's url under the extra read here.
        assertEquals(meeting.get("url").asString, shadowOf(alarm.operation).savedIntent.getStringExtra("com.alretix.gui_alarmMeetingUrl"))
    }

    @Test
    fun meetingReminderNotificationOpensTheLatestScheduledMeetingInTheBrowser() {
        val url = Backend.URL_BASE + "rooms/meeting/mt1"
        // Two reminders: Alpha in 30 minutes and Planning in an hour, whose url differs from
        // Alpha's by a trailing 0.
        ScheduledMeetingAlarm.schedule(phone.app, "Alpha", url + "0", System.currentTimeMillis() + 1_800_000)
        ScheduledMeetingAlarm.schedule(phone.app, "Planning", url, System.currentTimeMillis() + 3_600_000)
        assertTrue(phone.fireAlarm())
        val notification = phone.notification(999)!!
        // The notification with id 999 names Planning, the later-scheduled meeting, although Alpha
        // is due first.
        assertEquals("Planning", notification.extras.getString(Notification.EXTRA_TITLE))
        // The content intent wraps the intent to open under EXTRA_INTENT.
        val open = shadowOf(notification.contentIntent).savedIntent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, open.action)
        // A VIEW action with Planning's url, so the meeting opens in a browser.
        assertEquals(url, open.dataString)
    }

    @Test
    fun scheduledMeetingsListLogsInToRooms() {
        phone.signedIn("Ana")
        phone.launch(Navigator.activityScheduledMeetings(phone.app))
        // 1500 ms let the login to rooms and the meeting fetch finish before checking.
        phone.settle(1500)
        assertTrue(phone.top is ScheduledMeetingsActivity)
        // The loading text is still shown because the fetch came back empty.
        assertTrue(shows(R.string.loading_get_meetings))
        // The fetch after the login is empty in the app: a login refused would show an error.
        assertEquals(null, phone.toast())
    }

    @Test
    fun eventAndTalkMeetingMockUpsOpen() {
        phone.signedIn("Ana")
        // The event form is only checked for its subject field and start-date button.
        phone.launch(Navigator.activityMakeConversation(phone.app).setType(MakeActivity.MAKE_EVENT).build())
        assertTrue(phone.find("et_make_event_subject") != null && phone.find("btn_make_event_start_date") != null)
        phone.launch(Navigator.activityMakeConversation(phone.app).setType(MakeActivity.MAKE_MEETING).build())
        // Kept so the final check can tell whether this form finished or was covered by another
        // screen.
        val form = phone.top!!
        phone.tap("fab_make_meeting_confirm")
        // Confirming with an empty name shows error_field_empty on the form.
        assertTrue(shows(R.string.error_field_empty))
        phone.type("et_make_meeting_name", "Weekly talk")
        phone.tap("fab_make_meeting_confirm")
        // With a name, the form either finishes or is no longer the top screen.
        assertTrue(form.isFinishing || phone.top !== form)
    }
}
