/*
 * Robolectric tests that drive the home screen the way a user would, through a Phone helper for
 * taps, typing, scrolling and waits, against a Backend test server that is started before each
 * test. Each test signs a user in and opens home. It then checks one area: the drawer header, the
 * three view-pager pages, the chat list's long-press actions, the floating action button's menus,
 * search or the archive. A chat row shows only after Backend.deliverPushes runs, so tests deliver
 * pushes before waiting for a row. The helpers homeWithChatsFrom, page and openDrawer end by
 * settling the phone, so the next lookup sees the new state.
 */
package com.alretix.gui.activity

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.alretix.core.Logic
import com.alretix.core.model.beans.BeanLlamada
import com.alretix.core.model.controladores.LogicHistory
import com.alretix.gui.R
import com.alretix.gui.custom.viewholder.ViewHolderChatListClassic
import com.alretix.gui.main.chat.ChatConversationActivity
import com.alretix.testing.Backend
import com.alretix.testing.Phone
import com.alretix.testing.openHome
import com.alretix.testing.signedIn
import com.alretix.util.AppUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Robolectric runs the activities, views and shadows on the JVM, so no device or emulator is
 * needed.
 */
@RunWith(RobolectricTestRunner::class)
class HomeTest {

    /**
     * A new Phone is made in setUp before every test, so each test drives its own instance.
     */
    private lateinit var phone: Phone

    @Before
    fun setUp() {
        // The backend is started before the Phone is created, because every test then registers
        // users and sends messages through it.
        Backend.start()
        phone = Phone()
    }

    /** Home with one chat per other user, each already delivered by push. */
    private fun homeWithChatsFrom(vararg names: String): HomeActivity {
        // Ana is the signed-in user, and each name passed in registers a user who sends her one
        // message, so home ends up with one chat per name.
        val me = phone.signedIn("Ana")
        for (name in names) Backend.register(name).says(me, "Hi from $name")
        // Pushes are delivered only after home is open, so the chats arrive while the list is on
        // screen.
        val home = phone.openHome()
        Backend.deliverPushes(phone)
        // Rows are found by the name with " Tester" appended, the way registered users appear
        // throughout these tests, and every chat must be on screen before the helper returns.
        for (name in names) phone.waitFor(what = "$name's chat") { phone.find("$name Tester") != null }
        return home
    }

    /**
     * The tests use index 1 for the Calls page and 2 for the Rooms page, and settle afterwards so
     * the page's content can load.
     */
    private fun page(home: HomeActivity, index: Int) {
        home.findViewById<ViewPager>(R.id.container_view_pager).currentItem = index
        phone.settle()
    }

    private fun openDrawer(home: HomeActivity) {
        // Passing false opens the drawer without animation, so it is fully open once settle
        // returns.
        home.findViewById<DrawerLayout>(R.id.drawer_vista_principal).openDrawer(GravityCompat.START, false)
        phone.settle()
    }

    @Test
    fun homeShowsUserInDrawerThreeTabsAndChatOpenedByAnotherUser() {
        val ana = phone.signedIn("Ana")
        // Bob registers and messages Ana before home opens, but his row can appear only after the
        // pushes are delivered below.
        Backend.register("Bob").says(ana, "Hello Ana")
        val home = phone.openHome()
        Backend.deliverPushes(phone)
        phone.waitFor(what = "Bob's chat") { phone.find("Bob Tester") != null }
        // phone.screen() is passed as the JUnit message, so a failing check prints what was on
        // screen.
        assertTrue(phone.screen(), phone.texts().any { it.contains("Hello Ana") })
        for (tab in listOf("Chats", "Calls", "Rooms")) assertNotNull(tab, phone.find(tab))

        openDrawer(home)
        // The balance is read straight from the backend so the header can be compared with the
        // same value formatted by AppUtil.formatoSaldo.
        val balance = Backend.ity("getBalance", "extension" to ana.extension).getAsJsonObject("data").get("balance").asString
        phone.waitFor(what = "drawer header") {
            // Entries of texts() take the form "[view id] text", so each expected line ties a
            // value to one header view.
            phone.texts().containsAll(listOf("[tv_header_navview_usuario] Ana Tester",
                "[tv_header_navview_extension] " + AppUtil.formatAnnex(ana.extension),
                "[tv_header_navview_saldo] " + AppUtil.formatoSaldo(balance)))
        }
    }

    @Test
    fun chatListInMiniStyleRefreshReleasesQueuedMessagesAndTapOpensChat() {
        val ana = phone.signedIn("Ana")
        // The style is set before home opens so the chat list is built with it from the start.
        Logic.get(phone.app).settingChatStyle = 2
        val home = phone.openHome()
        Backend.register("Bob").says(ana, "Are you there?")
        // The push is lost on the way: the server keeps the message undelivered.
        Backend.dropPushes()
        phone.settle()
        // Without the push, no row appears even after the screen settles.
        assertNull(phone.find("Bob Tester"))

        // The refresh makes the app contact the server again, which must lead to the undelivered
        // message being pushed.
        phone.refresh()
        // deliverPushes returns how many pushes it delivered, so the wait ends once at least one
        // was sent again.
        phone.waitFor(what = "HereIAm re-queues the message") { Backend.deliverPushes(phone) > 0 }
        phone.waitFor(what = "Bob's chat") { phone.find("Bob Tester") != null }
        // Mini style: the classic rows.
        val row = home.findViewById<RecyclerView>(R.id.recycler_inbox).findViewHolderForAdapterPosition(0)
        assertTrue(row.toString(), row is ViewHolderChatListClassic)

        phone.tap("Bob Tester")
        // The tap is expected to bring ChatConversationActivity to the top.
        phone.waitFor(what = "chat opened") { phone.top is ChatConversationActivity }
    }

    @Test
    fun longPressArchivesOneChatAndDeletesAnother() {
        homeWithChatsFrom("Bob", "Carl")
        phone.longPress("Bob Tester")
        phone.tap("Archive")
        phone.longPress("Carl Tester")
        phone.tap("Delete")
        // Archive and Delete both remove a row from the main list, so one wait covers both
        // actions.
        phone.waitFor(what = "both gone") { phone.find("Bob Tester") == null && phone.find("Carl Tester") == null }
        // With no rows left, the empty-list view tv_inbox_no_elements is expected.
        assertNotNull(phone.screen(), phone.find("tv_inbox_no_elements"))

        // Only the archived chat goes to Logic's archived threads and Carl's deleted chat does
        // not, so the list must be exactly ["Bob Tester"].
        val archived = Logic.get(phone.app).threadsArchiveds.map { it.title }
        assertEquals(listOf("Bob Tester"), archived)
    }

    /** [user] signs in to Rooms through the backend and schedules a meeting that invites [invited]; returns its topic. */
    private fun scheduleMeeting(user: Backend.User, invited: Backend.User, topic: String): String {
        // The user signs in to Rooms with their mail and password to get a token for the next
        // request.
        val token = Backend.call("rooms/login", Backend.json("email" to mail(user), "password" to user.password))
            .asJsonObject.get("token").asString
        // The token is sent unchanged as the Authorization header, and the participants list holds
        // the invited user's mail, so the meeting shows in their Rooms tab.
        val c = Backend.connect("rooms/meeting", Backend.json("topic" to topic, "start" to "2030-01-01T10:00:00.000Z",
            "duration" to 30, "participants" to listOf(mail(invited))), headers = mapOf("Authorization" to token))
        // A failed request stops the test here instead of later, at a meeting row that never
        // appears.
        assertEquals(200, c.responseCode)
        return topic
    }

    /**
     * Rooms works with mail addresses, so the mail is looked up through user-get-by-extension
     * using the user's own session.
     */
    private fun mail(user: Backend.User): String = Backend.threads("user-get-by-extension", user.session, "user_id" to user.userId,
        "extension" to user.extension).getAsJsonObject("data").get("mail").asString

    @Test
    fun roomsTabListsInvitedMeetingOpensItAndFabSchedulesOne() {
        val ana = phone.signedIn("Ana")
        val topic = scheduleMeeting(Backend.register("Bob"), ana, "Budget review")
        val home = phone.openHome()
        // Index 2 is the Rooms page.
        page(home, 2)
        phone.waitFor(what = "meeting row") { phone.find(topic) != null }

        phone.tap(topic)
        // The last entry of phone.external is read as a chooser-style wrapper whose EXTRA_INTENT
        // carries the address to open.
        val target = phone.external.last().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The meeting opens as a web page under the backend's rooms/meeting/ path.
        assertTrue(target.dataString, target.dataString!!.startsWith(Backend.URL_BASE + "rooms/meeting/"))
        // Ana's own Rooms sign-in worked, so the FAB schedules a meeting.
        phone.waitFor(what = "rooms FAB") { phone.find("fab_open_menu") != null }
        phone.tap("fab_open_menu")
        phone.waitFor(what = "schedule screen") { phone.top is ScheduleMeetingActivity }
    }

    @Test
    fun roomsTabWithoutRoomsSignInSaysSoAndHidesFab() {
        val ana = phone.signedIn("Ana")
        // The password changed on another device: Rooms no longer takes the one this phone keeps.
        Backend.ity("changePassword", "extension" to ana.extension, "passwordOld" to Backend.sha256(ana.password),
            "passwordNew" to Backend.sha256("other1"), "passwordNewConfirmation" to Backend.sha256("other1"))
        val home = phone.openHome()
        page(home, 2)
        // The Rooms sign-in with the password the phone keeps now fails, so the tab shows its
        // error.
        phone.waitFor(what = "rooms error") { phone.find("Could not sign in to Rooms") != null }
        // The FAB stays in the layout but must be INVISIBLE.
        assertEquals(View.INVISIBLE, home.findViewById<View>(R.id.fab_open_menu).visibility)
    }

    @Test
    fun chatsFabSheetCreatesSingleChatAndOpensInvitations() {
        phone.signedIn("Ana")
        phone.openHome()
        // The FAB opens a sheet, menu_create_generic leads to the create options, and the simple
        // chat item starts MakeActivity.
        phone.tap("fab_open_menu")
        phone.tap("menu_create_generic")
        phone.tap("menu_create_chat_simple")
        phone.waitFor(what = "make screen") { phone.top is MakeActivity }
        // Tapping the simple chat item passes MCA_makeType 0, and the default of -1 makes a
        // missing extra fail the check.
        assertEquals(0, phone.top!!.intent.getIntExtra("MCA_makeType", -1))
        // Back must return to home before the FAB is used again.
        phone.back()
        phone.waitFor(what = "home again") { phone.top is HomeActivity }

        phone.tap("fab_open_menu")
        phone.tap("menu_create_invitations")
        phone.waitFor(what = "invitations") { phone.top is InvitationsActivity }
    }

    @Test
    fun callsFabSheetOpensDialPadContactsSmsAndDeletesHistory() {
        val ana = phone.signedIn("Ana")
        // A call record is written straight into the local history, so the Calls page has a row
        // without any call being placed.
        LogicHistory.insertHistoryIO(phone.app, BeanLlamada().apply {
            nro_Origen = ana.extension; nombre_Origen = ana.name; nro_Destino = "555123"; nombre_Destino = "Zed"; tipo_Llamada = "8"
        })
        val home = phone.openHome()
        page(home, 1)
        // Either the name or the number may be shown, so either one counts.
        phone.waitFor(what = "call row") { phone.texts().any { it.contains("Zed") || it.contains("555123") } }

        phone.tap("fab_open_menu")
        phone.tap("menu_call")
        // The dial pad's number view is checked at once, with no wait.
        assertNotNull(phone.screen(), phone.find("tvNumeroMarcado"))
        phone.back()
        phone.tap("fab_open_menu")
        phone.tap("menu_contacts")
        phone.waitFor(what = "contacts") { phone.top is ContactActivity }
        phone.back()
        phone.tap("fab_open_menu")
        phone.tap("menu_sms")
        phone.waitFor(what = "sms") { phone.top is SMSActivity }
        phone.back()

        // Each back step returns toward home, and this wait makes sure home is on top before the
        // last menu is used.
        phone.waitFor(what = "home again") { phone.top is HomeActivity }
        phone.tap("fab_open_menu")
        phone.tap("menu_history")
        // Deleting the history asks for confirmation first.
        phone.tap("Confirm")
        phone.waitFor(what = "history emptied") { phone.texts().none { it.contains("Zed") || it.contains("555123") } }
        // Both the screen and the stored history must be empty.
        assertTrue(LogicHistory.getHistoryList(phone.app).isEmpty())
    }

    @Test
    fun searchFiltersConversationsByTitleAndOpensOne() {
        homeWithChatsFrom("Bob", "Carl")
        phone.tap("btn_home_search")
        // The search screen first lists every conversation, before any query is typed.
        phone.waitFor(what = "search screen") { phone.top is SearchConversationActivity }
        phone.waitFor(what = "all conversations") { phone.find("Bob Tester") != null && phone.find("Carl Tester") != null }

        // A query that matches no title shows the no-result layout.
        phone.type("search_src_text", "nobody")
        assertNotNull(phone.find("layout_search_conversation_no_result"))
        // The lower-case "carl" still matches "Carl Tester", so the filter is expected to ignore
        // case.
        phone.type("search_src_text", "carl")
        phone.waitFor(what = "filtered") { phone.find("Bob Tester") == null && phone.find("Carl Tester") != null }
        phone.tap("Carl Tester")
        phone.waitFor(what = "chat opened") { phone.top is ChatConversationActivity }
    }

    @Test
    fun archivedChatsCanBeUnarchivedDeletedAndOpened() {
        // All three chats are archived, leaving the home list empty before the archive screen
        // opens.
        homeWithChatsFrom("Bob", "Carl", "Dan")
        for (name in listOf("Bob", "Carl", "Dan")) {
            phone.longPress("$name Tester")
            phone.tap("Archive")
        }
        phone.tap("fab_open_menu")
        phone.tap("menu_create_archive")
        // The archive screen counts as ready once Dan's row, the last one archived, is shown.
        phone.waitFor(what = "archive screen") { phone.top is ArchivedChatActivity && phone.find("Dan Tester") != null }

        phone.longPress("Bob Tester")
        phone.tap("Unarchive")
        phone.longPress("Carl Tester")
        phone.tap("Delete")
        // Unarchive and Delete both take a row off the archive list.
        phone.waitFor(what = "two left the archive") { phone.find("Bob Tester") == null && phone.find("Carl Tester") == null }
        phone.tap("Dan Tester")
        phone.waitFor(what = "chat opened") { phone.top is ChatConversationActivity }

        phone.back()
        phone.waitFor(what = "home again") { phone.top is HomeActivity }
        // The unarchived Bob returns to the home list, while the deleted Carl does not.
        phone.waitFor(what = "Bob back in the list") { phone.find("Bob Tester") != null }
        assertNull(phone.find("Carl Tester"))
    }

    /**
     * The tall screen qualifier keeps every drawer item on screen, so they can be tapped without
     * scrolling.
     */
    @Test
    @Config(qualifiers = "h1200dp")   // the whole drawer menu on one screen
    fun drawerOpensBusinessPageInBrowserAndShareDialog() {
        phone.signedIn("Ana")
        val home = phone.openHome()
        openDrawer(home)
        phone.tap("Business")
        // Business opens in a browser through a chooser, and the wrapped intent carries the page
        // address.
        val target = phone.external.last().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://business.example/", target.dataString)

        // Invite friends opens the share dialog, and its code view is filled once the code
        // arrives, which the wait below allows for.
        phone.tap("Invite friends")
        phone.waitFor(what = "invitation code") {
            (phone.find("tv_dialog_compartir_codigo") as? TextView)?.text?.isNotBlank() == true
        }
    }
}
