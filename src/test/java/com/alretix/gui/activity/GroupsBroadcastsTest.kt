package com.alretix.gui.activity

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.alretix.core.Logic
import com.alretix.core.security.MessagesEncryptionHelper
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import com.alretix.gui.R
import com.alretix.gui.main.chat.ChatConversationActivity
import com.alretix.gui.utility.Navigator
import com.alretix.testing.Backend
import com.alretix.testing.Phone
import com.alretix.testing.signedIn
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
        if (phone.top !is HomeActivity) phone.launch(Intent(phone.app, HomeActivity::class.java))
        phone.tap("fab_open_menu")
        phone.tap("menu_create_generic")
        phone.tap(item)
        phone.waitFor(what = "make screen") { phone.top is MakeActivity }
        return phone.top as MakeActivity
    }

    /** The chats [user] is in, as the backend holds them. */
    private fun chatsOf(user: Backend.User, chatId: String): JsonObject =
        Backend.threads("chat-info", user.session, "chat_id" to chatId).getAsJsonObject("data")

    private val SINGLE = "menu_create_chat_simple"
    private val GROUP = "menu_create_chat_group"
    private val BROADCAST = "menu_create_broadcast"

    /** Types into the text field of the input dialog on screen and confirms it. */
    private fun answerDialog(text: String) {
        val field = firstEditText(phone.dialog()!!.window!!.decorView) ?: throw AssertionError("no input dialog:\n${phone.screen()}")
        field.setText(text)
        phone.tap("Confirm")
    }

    private fun firstEditText(v: View): EditText? = when (v) {
        is EditText -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { firstEditText(v.getChildAt(it)) }
        else -> null
    }

    /** [creator] makes a group with [members] through the backend; it reaches this phone by push. */
    private fun groupBy(creator: Backend.User, name: String, vararg members: Backend.User): String {
        val id = Backend.threads("chat-add", creator.session, "user_id" to creator.userId, "name_chat" to name, "type_chat" to 2,
            "photo" to "", "members" to members.map { it.userId }).getAsJsonObject("data").get("_id").asString
        Backend.deliverPushes(phone)
        phone.waitFor(what = "group stored") { Logic.getDatabase().isChatSavedInLocal(id) }
        return id
    }

    /** Makes a broadcast on this phone through Home's FAB, with members found by [search]; returns its id once it opens. */
    private fun broadcastOnPhone(name: String, description: String, private: Boolean = false, search: String? = null): String {
        make(BROADCAST)
        phone.type("et_make_broadcast_name", name)
        phone.type("et_make_broadcast_description", description)
        if (private) phone.tap("rb_make_broadcast_private")
        if (search != null) {
            phone.tap("fab_make_broadcast_add_members")
            phone.tap("menu_add_from_search")
            answerDialog(search)
            waitShown("btn_add_members_confirm")
            phone.tap(phone.texts().first { it.contains(search, true) && it.contains("Tester") }.substringAfter("] "))
            phone.tap("btn_add_members_confirm")
        }
        phone.tap("fab_make_broadcast_confirm")
        println("DEBUG " + phone.screen())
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

    /** The pushes queued for [user] (no device of theirs runs here). */
    private fun pushesOf(user: Backend.User) = Backend.call("push/take?topic=${user.extension}", null, "GET").asJsonArray
        .map { JsonParser.parseString(it.asJsonObject.get("ity_body").asString).asJsonObject }

    private fun memberIds(user: Backend.User, chatId: String) =
        chatsOf(user, chatId).getAsJsonArray("members").map { it.asJsonObject.get("_id").asString }.toSet()

    private fun waitShown(text: String) = phone.waitFor(what = "'$text' shown") { phone.find(text) != null }

    /** Job 30: business users of the same mother account are listed; a pick creates the chat, a second pick reuses it; a search finds others. */
    @Test
    fun newSingleChatWithBusinessUserIsCreatedThenReusedAndSearchFindsOthers() {
        val ana = phone.signedIn("Ana")
        val bob = Backend.register("Bob")
        Backend.register("Zoe")
        Backend.call("admin/mother-account", Backend.json("name" to "Acme", "extensions" to listOf(ana.extension, bob.extension)))
        make(SINGLE)
        waitShown("Bob Tester")
        phone.tap("Bob Tester")
        phone.waitFor(what = "conversation") { phone.top is ChatConversationActivity }
        val chatId = phone.top!!.intent.getStringExtra("extra.alretix.CHAT_ID")!!
        assertEquals(listOf(bob.userId), chatsOf(ana, chatId).getAsJsonArray("members").map { it.asJsonObject.get("_id").asString })

        make(SINGLE)
        waitShown("Bob Tester")
        phone.tap("Bob Tester")
        phone.waitFor(what = "same conversation") { phone.top is ChatConversationActivity }
        assertEquals(chatId, phone.top!!.intent.getStringExtra("extra.alretix.CHAT_ID"))

        make(SINGLE)
        waitShown("Bob Tester")
        val search = phone.top!!.findViewById<Toolbar>(R.id.toolbar_crear_chat).menu.findItem(R.id.menu_chat_make_search)
        search.expandActionView()
        (search.actionView as SearchView).setQuery("zoe", true)
        waitShown("Zoe Tester")
        phone.tap("Zoe Tester")
        phone.waitFor(what = "Zoe's conversation") { phone.top is ChatConversationActivity }
        assertTrue(phone.top!!.intent.getStringExtra("extra.alretix.CHAT_ID") != chatId)
    }

    /** Job 31, with the mistake the form checks for: a group without a name is refused with a message, then made with a searched member. */
    @Test
    fun newGroupWithoutNameIsRefusedThenCreatedWithSearchedMember() {
        val ana = phone.signedIn("Ana")
        val bob = Backend.register("Bob")
        make(GROUP)
        phone.tap("ib_make_group_search_members")
        answerDialog("bob")
        waitShown("btn_add_members_confirm")
        phone.tap("Bob Tester")
        phone.tap("btn_add_members_confirm")
        phone.tap("fab_confirm")
        assertEquals(phone.app.getString(R.string.error_field_empty), ShadowToast.getTextOfLatestToast())
        assertTrue(phone.top is MakeActivity)

        phone.type("et_make_group_name", "Team")
        phone.tap("fab_confirm")
        phone.waitFor(what = "group conversation") { phone.top is ChatConversationActivity }
        val chatId = phone.top!!.intent.getStringExtra("extra.alretix.CHAT_ID")!!
        assertEquals("Team", chatsOf(bob, chatId).get("name").asString)
        assertEquals(setOf(bob.userId), memberIds(ana, chatId))
    }

    /** Job 32: a group made by Bob is renamed from this phone, then Ana leaves it and lands on Home. */
    @Test
    fun editGroupRenamesItThenLeavingItGoesHome() {
        val ana = phone.signedIn("Ana")
        val bob = Backend.register("Bob")
        val carl = Backend.register("Carl")
        phone.launch(Intent(phone.app, HomeActivity::class.java))
        val chatId = groupBy(bob, "Crew", ana, carl)
        val edit = Navigator.activityChatEditIntent(phone.app).setInputChatId(chatId).build()
        phone.launch(edit)
        phone.waitFor(what = "group name") { phone.texts().any { it.endsWith("Crew") } }
        phone.type("et_make_group_name", "Crew 2")
        phone.tap("fab_confirm")
        phone.waitFor(what = "saved") { phone.top !is EditGroupActivity }
        assertEquals("Crew 2", chatsOf(bob, chatId).get("name").asString)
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
        val bob = Backend.register("Bob")
        val id = broadcastOnPhone("Daily", "News every day #news", search = "bob")
        val info = broadcastInfo(ana, id)
        assertEquals("Daily", info.get("name").asString)
        assertEquals(listOf("news"), info.getAsJsonArray("hashtags").map { it.asString })
        assertEquals(setOf(bob.userId), ids(info, "members"))
        assertTrue(pushesOf(bob).any { it.get("action_type").asInt == 3 && it.get("broadcast_id").asString == id })

        phone.type("et_broadcast_conversation_input_text", "First post")
        phone.tap("fab_broadcast_conversation_send")
        phone.waitFor(what = "post shown") { phone.texts().any { it.endsWith("First post") } }
        val post = pushesOf(bob).single { it.get("action_type").asInt == 5 }
        assertEquals("First post", MessagesEncryptionHelper.decrypt(id, post.get("message").asString))
    }

    /** Job 34: a member reads the creator's posts, sees the info and unsubscribes. */
    @Test
    fun broadcastMemberReadsPostsSeesInfoAndUnsubscribes() {
        val ana = phone.signedIn("Ana")
        val bob = Backend.register("Bob")
        phone.launch(Intent(phone.app, HomeActivity::class.java))
        println("DEBUG " + Backend.threads("broadcast-add", bob.session, "name_broadcast" to "Bob's news", "activity" to "What Bob does",
            "is_public" to true, "photo" to "", "hashtags" to listOf("bob"), "members" to listOf(ana.userId)))
        val id = Backend.threads("broadcast-add", bob.session, "name_broadcast" to "Bob's news", "activity" to "What Bob does",
            "is_public" to true, "photo" to "", "hashtags" to listOf("bob"), "members" to listOf(ana.userId))
            .getAsJsonObject("data").get("_id").asString
        Backend.threads("broadcast", bob.session, "broadcast_id" to id, "message" to MessagesEncryptionHelper.encrypt(id, "Hello members"),
            "message_type" to 0)
        Backend.deliverPushes(phone)
        phone.launch(Navigator.activityBroadcastConversation(phone.app).setBroadcastId(id).build())
        phone.waitFor(what = "post shown") { phone.texts().any { it.endsWith("Hello members") } }

        broadcastAction("broadcast_conv_general_info")
        assertTrue(phone.texts().any { it.endsWith("What Bob does") })
        phone.tap("btn_simple_broadcast_info_close")

        broadcastAction("broadcast_conv_suscriber_unsuscribe")
        phone.tap("Confirm")
        phone.waitFor(what = "left") { phone.top !is BroadcastNewActivity }
        assertEquals(emptySet<String>(), ids(broadcastInfo(bob, id), "members"))
    }

    /** Job 35: the creator accepts a join request, adds a searched member and renames the broadcast (broadcast-update). */
    @Test
    fun editBroadcastAcceptsRequestAddsMemberAndRenames() {
        val ana = phone.signedIn("Ana")
        val bob = Backend.register("Bob")
        val carl = Backend.register("Carl")
        val id = broadcastOnPhone("Club", "Private club", private = true)
        Backend.threads("broadcast-suscribe", bob.session, "broadcast_id" to id)
        Backend.deliverPushes(phone)
        broadcastAction("broadcast_conv_creator_edit")
        phone.waitFor(what = "request listed") { phone.find("Bob Tester") != null }
        phone.tap("Bob Tester")
        phone.tap("Confirm")
        phone.tap("fab_edit_broadcast_add_members")
        phone.tap("menu_add_from_search")
        answerDialog("carl")
        waitShown("btn_add_members_confirm")
        phone.tap("Carl Tester")
        phone.tap("btn_add_members_confirm")
        phone.type("et_edit_broadcast_name", "Club 2")
        phone.tap("fab_edit_broadcast_save")
        phone.waitFor(what = "saved") { ShadowToast.getTextOfLatestToast() == phone.app.getString(R.string.msg_update_complete) }
        val info = broadcastInfo(ana, id)
        assertEquals("Club 2", info.get("name").asString)
        assertEquals(setOf(bob.userId, carl.userId), ids(info, "members"))
        assertEquals(emptySet<String>(), ids(info, "request_users"))
    }
}
