package com.alretix.gui.activity

import android.Manifest
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import com.alretix.core.Logic
import com.alretix.gui.R
import com.alretix.gui.main.chat.ChatConversationActivity
import com.alretix.gui.utility.Navigator
import com.alretix.testing.Backend
import com.alretix.testing.Phone
import com.alretix.testing.open
import com.alretix.testing.openHome
import com.alretix.testing.readQr
import com.alretix.testing.scan
import com.alretix.testing.seal
import com.alretix.testing.signedIn
import com.alretix.testing.tapNotification
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.zxing.BarcodeFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GroupsBroadcastsTest {

    private lateinit var phone: Phone

    @Before
    fun setUp() {
        Backend.start()
        phone = Phone()
    }

    /** Home's Chats FAB → create → [item] (menu_create_chat_simple / _group / menu_create_broadcast). */
    private fun make(item: String): MakeActivity {
        if (phone.top !is HomeActivity) phone.openHome()
        phone.tap("fab_open_menu")
        phone.tap("menu_create_generic")
        phone.tap(item)
        phone.waitFor(what = "make screen") { phone.top is MakeActivity }
        return phone.top as MakeActivity
    }

    private val SINGLE = "menu_create_chat_simple"
    private val GROUP = "menu_create_chat_group"
    private val BROADCAST = "menu_create_broadcast"

    /** A chat as the backend holds it, read by [user]. */
    private fun chatInfo(user: Backend.User, chatId: String): JsonObject =
        Backend.threads("chat-info", user.session, "chat_id" to chatId).getAsJsonObject("data")

    /** A user another phone registered, with a name no earlier test used (the backend keeps users between tests). */
    private fun someone(first: String) = Backend.register(first + (1..5).map { ('a'..'z').random() }.joinToString(""))

    /** Searches [user] by name in the input dialog and checks them in the add-members sheet. */
    private fun pickFromSearch(user: Backend.User) {
        answerDialog(user.name.substringBefore(' '))
        waitShown("btn_add_members_confirm")
        phone.tap(user.name)
        phone.tap("btn_add_members_confirm")
    }

    /** Types into the text field of the input dialog on screen and confirms it. */
    private fun answerDialog(text: String) {
        phone.dialogField().setText(text)
        phone.tap("Confirm")
    }

    /** [creator] makes a group with [members] through the backend; it reaches this phone by push. */
    private fun groupBy(creator: Backend.User, name: String, vararg members: Backend.User): String {
        val id = creator.chatWith(*members, type = 2, name = name)
        Backend.deliverPushes(phone)
        phone.waitFor(what = "group stored") { Logic.getDatabase().isChatSavedInLocal(id) }
        return id
    }

    /** Makes a broadcast on this phone through Home's FAB, with [member] found by search; returns its id once it opens. */
    private fun broadcastOnPhone(name: String, description: String, private: Boolean = false, member: Backend.User? = null): String {
        make(BROADCAST)
        phone.type("et_make_broadcast_name", name)
        phone.type("et_make_broadcast_description", description)
        if (private) phone.tap("rb_make_broadcast_private")
        if (member != null) {
            phone.tap("fab_make_broadcast_add_members")
            phone.tap("menu_add_from_search")
            pickFromSearch(member)
        }
        phone.tap("fab_make_broadcast_confirm")
        phone.waitFor(what = "broadcast screen") { phone.top is BroadcastNewActivity }
        return phone.top!!.intent.getStringExtra("extra.alretix.BROADCAST_ID")!!
    }

    /** The broadcast screen's actions sheet (its toolbar photo), then [item]. */
    private fun broadcastAction(item: String) {
        phone.waitFor(what = "toolbar photo") { phone.find("civ_menu_chat") != null }
        (phone.find("civ_menu_chat")!!.parent as View).performClick()
        phone.settle()
        phone.tap(item)
    }

    private fun broadcastInfo(user: Backend.User, id: String): JsonObject =
        Backend.threads("broadcast-info", user.session, "broadcast_id" to id).getAsJsonObject("data")

    private fun ids(o: JsonObject, key: String) = o.getAsJsonArray(key).map { it.asJsonObject.get("_id").asString }.toSet()

    /** [creator] makes a broadcast through the backend with [members]; returns its id. */
    private fun broadcastBy(creator: Backend.User, name: String, public: Boolean, vararg members: Backend.User): String =
        Backend.threads("broadcast-add", creator.session, "name_broadcast" to name, "activity" to "About $name", "is_public" to public,
            "photo" to "", "hashtags" to listOf<String>(), "members" to members.map { it.userId }).getAsJsonObject("data").get("_id").asString

    private fun invitations(): InvitationsActivity =
        phone.launch(Navigator.activityInvitationsIntent(phone.app, false)) as InvitationsActivity

    private fun memberIds(user: Backend.User, chatId: String) =
        chatInfo(user, chatId).getAsJsonArray("members").map { it.asJsonObject.get("_id").asString }.toSet()

    private fun waitShown(text: String) = phone.waitFor(what = "'$text' shown") { phone.find(text) != null }

    /** Job 30: business users of the same mother account are listed; a pick creates the chat, a second pick reuses it; a search finds others. */
    @Test
    fun newSingleChatWithBusinessUserIsCreatedThenReusedAndSearchFindsOthers() {
        val ana = phone.signedIn("Ana")
        val bob = someone("Bob")
        val zoe = someone("Zoe")
        Backend.call("admin/mother-account", Backend.json("name" to "Acme", "extensions" to listOf(ana.extension, bob.extension)))
        make(SINGLE)
        waitShown(bob.name)
        phone.tap(bob.name)
        phone.waitFor(what = "conversation") { phone.top is ChatConversationActivity }
        val chatId = phone.top!!.intent.getStringExtra("extra.alretix.CHAT_ID")!!
        assertEquals(setOf(bob.userId), memberIds(ana, chatId))

        make(SINGLE)
        waitShown(bob.name)
        phone.tap(bob.name)
        phone.waitFor(what = "same conversation") { phone.top is ChatConversationActivity }
        assertEquals(chatId, phone.top!!.intent.getStringExtra("extra.alretix.CHAT_ID"))

        make(SINGLE)
        waitShown(bob.name)
        val search = phone.top!!.findViewById<Toolbar>(R.id.toolbar_crear_chat).menu.findItem(R.id.menu_chat_make_search)
        search.expandActionView()
        (search.actionView as SearchView).setQuery(zoe.name.substringBefore(' '), true)
        waitShown(zoe.name)
        phone.tap(zoe.name)
        phone.waitFor(what = "Zoe's conversation") { phone.top is ChatConversationActivity }
        assertTrue(phone.top!!.intent.getStringExtra("extra.alretix.CHAT_ID") != chatId)
    }

    /** Job 31, with the mistake the form checks for: a group without a name is refused with a message, then made with a searched member. */
    @Test
    fun newGroupWithoutNameIsRefusedThenCreatedWithSearchedMember() {
        val ana = phone.signedIn("Ana")
        val bob = someone("Bob")
        make(GROUP)
        phone.tap("ib_make_group_search_members")
        pickFromSearch(bob)
        phone.tap("fab_confirm")
        assertEquals(phone.app.getString(R.string.error_field_empty), ShadowToast.getTextOfLatestToast())
        assertTrue(phone.top is MakeActivity)

        phone.type("et_make_group_name", "Team")
        phone.tap("fab_confirm")
        phone.waitFor(what = "group conversation") { phone.top is ChatConversationActivity }
        val chatId = phone.top!!.intent.getStringExtra("extra.alretix.CHAT_ID")!!
        assertEquals("Team", chatInfo(bob, chatId).get("name").asString)
        assertEquals(setOf(bob.userId), memberIds(ana, chatId))
    }

    /** Job 32: a group made by Bob is renamed from this phone, then Ana leaves it and lands on Home. */
    @Test
    fun editGroupRenamesItThenLeavingItGoesHome() {
        val ana = phone.signedIn("Ana")
        val bob = someone("Bob")
        val carl = someone("Carl")
        phone.openHome()
        val chatId = groupBy(bob, "Crew", ana, carl)
        val edit = Navigator.activityChatEditIntent(phone.app).setInputChatId(chatId).build()
        phone.launch(edit)
        phone.waitFor(what = "group name") { phone.texts().any { it.endsWith("Crew") } }
        phone.type("et_make_group_name", "Crew 2")
        phone.tap("fab_confirm")
        phone.waitFor(what = "saved") { phone.top !is EditGroupActivity }
        assertEquals("Crew 2", chatInfo(bob, chatId).get("name").asString)
        assertEquals(setOf(ana.userId, carl.userId), memberIds(bob, chatId))

        phone.launch(edit)
        phone.tap("btn_left")
        phone.tap("Confirm")
        phone.waitFor(what = "home") { phone.top is HomeActivity }
        assertEquals(setOf(carl.userId), memberIds(bob, chatId))
        assertTrue(!Logic.getDatabase().isChatSavedInLocal(chatId))
    }

    /** Job 33 (and the creator's post of #34): name, description with a hashtag, a searched member → broadcast-add; it opens and the creator posts. */
    @Test
    fun newBroadcastWithHashtagAndMemberOpensAndCreatorPostsInIt() {
        val ana = phone.signedIn("Ana")
        val bob = someone("Bob")
        val id = broadcastOnPhone("Daily", "News every day #news #café", member = bob)
        val info = broadcastInfo(ana, id)
        assertEquals("Daily", info.get("name").asString)
        assertEquals(listOf("news", "café"), info.getAsJsonArray("hashtags").map { it.asString })
        assertEquals(setOf(bob.userId), ids(info, "members"))
        assertTrue(bob.pushes().any { it.get("action_type").asInt == 3 && it.get("broadcast_id").asString == id })

        phone.type("et_broadcast_conversation_input_text", "First post")
        phone.tap("fab_broadcast_conversation_send")
        phone.waitFor(what = "post shown") { phone.texts().any { it.endsWith("First post") } }
        val post = bob.pushes().single { it.get("action_type").asInt == 5 }
        assertEquals("First post", open(id, post.get("message").asString))
    }

    /** Job 34: a member reads the creator's posts, sees the info and unsubscribes. */
    @Test
    fun broadcastMemberReadsPostsSeesInfoAndUnsubscribes() {
        val ana = phone.signedIn("Ana")
        val bob = someone("Bob")
        phone.openHome()
        val id = broadcastBy(bob, "Bob's news", true, ana)
        Backend.threads("broadcast", bob.session, "broadcast_id" to id, "message" to seal(id, "Hello members"),
            "message_type" to 0)
        Backend.deliverPushes(phone)
        phone.launch(Navigator.activityBroadcastConversation(phone.app).setBroadcastId(id).build())
        phone.waitFor(what = "post shown") { phone.texts().any { it.endsWith("Hello members") } }

        broadcastAction("broadcast_conv_general_info")
        assertTrue(phone.texts().any { it.endsWith("About Bob's news") })
        phone.tap("btn_simple_broadcast_info_close")

        broadcastAction("broadcast_conv_suscriber_unsuscribe")
        phone.tap("Confirm")
        phone.waitFor(what = "left") { phone.top !is BroadcastNewActivity }
        assertEquals(emptySet<String>(), ids(broadcastInfo(bob, id), "members"))
    }

    /** Job 34, the creator's share: the QR dialog's bitmap decodes (ZXing) to the broadcast id the scanner hands on; share sends it. */
    @Test
    fun broadcastShareShowsAQrCodeOfItsIdAndSharesIt() {
        phone.signedIn("Ana")
        val id = broadcastOnPhone("Daily", "News")
        broadcastAction("broadcast_conv_general_share")
        waitShown("iv_qr_code")
        val bitmap = ((phone.find("iv_qr_code") as ImageView).drawable as BitmapDrawable).bitmap
        val read = readQr(bitmap)
        assertEquals(BarcodeFormat.QR_CODE, read.barcodeFormat)
        assertEquals(id, read.text)
        assertTrue(phone.texts().any { it.endsWith(id) })

        phone.tap("btn_qr_code_share")
        val shared = phone.external.last().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains(id))
    }

    /** Job 34, the creator closes the broadcast: broadcast-remove, the member gets push 4 and the screen leaves. */
    @Test
    fun creatorClosesTheBroadcastAndMembersAreTold() {
        val ana = phone.signedIn("Ana")
        val bob = someone("Bob")
        val id = broadcastOnPhone("Daily", "News", member = bob)
        broadcastAction("broadcast_conv_creator_finish")
        phone.tap("Confirm")
        phone.waitFor(what = "closed") { phone.top !is BroadcastNewActivity }
        assertTrue(bob.pushes().any { it.get("action_type").asInt == 4 && it.get("broadcast_id").asString == id })
        assertTrue(Backend.threads("broadcast-info", ana.session, "broadcast_id" to id).get("data")?.isJsonObject != true)
    }

    /** Job 35: the creator accepts a join request, adds the members of a group conversation and renames the broadcast (broadcast-update). */
    @Test
    fun editBroadcastAcceptsRequestAddsGroupMembersAndRenames() {
        val ana = phone.signedIn("Ana")
        val bob = someone("Bob")
        val carl = someone("Carl")
        val id = broadcastOnPhone("Club", "Private club", private = true)
        groupBy(carl, "Crew", ana)
        Backend.threads("broadcast-suscribe", bob.session, "broadcast_id" to id)
        Backend.deliverPushes(phone)
        broadcastAction("broadcast_conv_creator_edit")
        phone.waitFor(what = "request listed") { phone.find(bob.name) != null }
        // Re-created by the system (a rotation), the sheet of conversations has lost them and closes.
        phone.tap("fab_edit_broadcast_add_members")
        phone.tap("menu_add_from_conversations")
        waitShown("Crew")
        phone.recreate()
        assertNull(phone.find("et_search_threads_query"))
        phone.waitFor(what = "request listed") { phone.find(bob.name) != null }
        phone.tap(bob.name)
        phone.tap("Confirm")
        phone.tap("fab_edit_broadcast_add_members")
        phone.tap("menu_add_from_conversations")
        waitShown("Crew")
        phone.tap("Crew")
        phone.type("et_edit_broadcast_name", "Club 2")
        phone.type("et_edit_broadcast_description", "Private #señal")
        phone.tap("fab_edit_broadcast_save")
        phone.waitFor(what = "saved") { ShadowToast.getTextOfLatestToast() == phone.app.getString(R.string.msg_update_complete) }
        val info = broadcastInfo(ana, id)
        assertEquals("Club 2", info.get("name").asString)
        assertEquals(listOf("señal"), info.getAsJsonArray("hashtags").map { it.asString })
        assertEquals(setOf(bob.userId, carl.userId), ids(info, "members"))
        assertEquals(emptySet<String>(), ids(info, "request_users"))
    }

    /** Job 36: an invitation arrives by push, is listed, and a tap accepts it and opens the broadcast; once closed it leaves Home. */
    @Test
    fun invitationIsListedAndTappingItOpensTheBroadcast() {
        val ana = phone.signedIn("Ana")
        val bob = someone("Bob")
        phone.openHome()
        val id = broadcastBy(bob, "Bob's news", true, ana)
        Backend.deliverPushes(phone)
        invitations()
        waitShown("Bob's news")
        phone.tap("Bob's news")
        phone.waitFor(what = "broadcast") { phone.top is BroadcastNewActivity }
        assertEquals(id, phone.top!!.intent.getStringExtra("extra.alretix.BROADCAST_ID"))

        phone.back()   // opened from an invitation, Back restarts at the splash screen, which opens Home
        phone.waitFor(what = "Home") { phone.top is HomeActivity }
        waitShown("Bob's news")
        Backend.threads("broadcast-remove", bob.session, "broadcast_id" to id)
        Backend.deliverPushes(phone)
        phone.waitFor(what = "gone from Home") { phone.find("Bob's news") == null }
    }

    /** Job 36, a typed code: a public broadcast opens at once; a private one only gets a join request. */
    @Test
    fun invitationCodeOpensAPublicBroadcastAndRequestsAPrivateOne() {
        val ana = phone.signedIn("Ana")
        val carl = someone("Carl")
        phone.openHome()
        val open = broadcastBy(carl, "Open", true)
        val closed = broadcastBy(carl, "Closed", false)
        invitations()
        phone.menu("menu_invitation_write_code")
        answerDialog(open)
        phone.waitFor(what = "public broadcast") { phone.top is BroadcastNewActivity }
        assertTrue(ana.userId in ids(broadcastInfo(carl, open), "members"))

        invitations()
        phone.menu("menu_invitation_write_code")
        answerDialog(closed)
        phone.waitFor(what = "request sent") {
            ShadowToast.getTextOfLatestToast() == phone.app.getString(R.string.message_pending_accept_invitation)
        }
        assertEquals(setOf(ana.userId), ids(broadcastInfo(carl, closed), "request_users"))
    }

    /** Job 37: the scanner reads a QR holding a broadcast id and the invitations screen subscribes to it. */
    @Test
    fun scannedQrCodeSubscribesToTheBroadcast() {
        val ana = phone.signedIn("Ana")
        val carl = someone("Carl")
        phone.openHome()
        val id = broadcastBy(carl, "Open", true)
        shadowOf(phone.app).grantPermissions(Manifest.permission.CAMERA)
        invitations()
        phone.menu("menu_invitation_scan_code")
        phone.waitFor(what = "scanner") { phone.top is QRActivity }
        phone.scan(id)
        phone.waitFor(what = "broadcast") { phone.top is BroadcastNewActivity }
        assertTrue(ana.userId in ids(broadcastInfo(carl, id), "members"))
    }

    /** Job 38: a service message (push 13) posts a notification that opens the list; one arriving meanwhile is added; delete all empties it. */
    @Test
    fun serviceMessagesOpenFromTheNotificationAndAreDeleted() {
        val ana = phone.signedIn("Ana")
        phone.openHome()
        fun serviceMessage(text: String) {
            val message = JsonArray().apply { add(Backend.json("value" to text)) }
            Backend.call("admin/service-message", Backend.json("message" to message, "extension" to ana.extension))
            Backend.deliverPushes(phone)
        }
        serviceMessage("Maintenance tonight")
        fun posted() = phone.notifications().singleOrNull { shadowOf(it).contentText == "Maintenance tonight" }
        phone.waitFor(what = "notification") { posted() != null }
        phone.tapNotification(posted()!!)
        waitShown("Maintenance tonight")
        val list = phone.top!!.findViewById<View>(R.id.rv_service_notifications) as android.view.ViewGroup
        assertEquals("a row spans the list", list.width, list.getChildAt(0).width)
        serviceMessage("Back online")
        waitShown("Back online")
        assertTrue(phone.notifications().none { shadowOf(it).contentText == "Back online" })

        phone.menu("menu_service_notif_delete_messages")
        phone.tap("Confirm")
        waitShown("tv_service_notif_no_elements")
        assertTrue(phone.find("Maintenance tonight") == null)
    }
}
