package com.alretix.gui.main.chat

import android.Manifest
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.view.MotionEvent
import android.view.View
import android.provider.MediaStore
import android.text.SpannableString
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.URLSpan
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alretix.core.Logic
import com.alretix.gui.R
import com.alretix.gui.activity.ExperimentalOptionsActivity
import com.alretix.gui.activity.FileChooserActivity
import com.alretix.gui.activity.PreviewImageActivity
import com.alretix.gui.activity.PreviewVideoActivity
import com.alretix.gui.activity.ScheduleMeetingActivity
import com.alretix.gui.activity.ShareReceiverActivity
import com.alretix.gui.activity.VideoCallAndreeActivity
import com.alretix.service.OfflineMessagesProcessorService
import com.alretix.testing.Backend
import com.alretix.testing.Phone
import com.alretix.testing.VideoPhone
import com.alretix.testing.open
import com.alretix.testing.openHome
import com.alretix.testing.seal
import com.alretix.testing.signedIn
import com.alretix.util.AppUtil
import com.alretix.util.cropimage.CropImageActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class ChatConversationTest {

    private lateinit var phone: Phone
    private lateinit var ana: Backend.User
    private lateinit var bob: Backend.User
    private lateinit var chatId: String

    @Before
    fun setUp() {
        Backend.start()
        phone = Phone()
        shadowOf(phone.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE)
        ana = phone.signedIn("Ana")
        bob = Backend.register("Bob")
        chatId = bob.chatWith(ana)
    }

    // ---- the phone's and Bob's part ----

    private fun bobSends(type: Int, content: String) {
        bob.send(chatId, content, type)
        Backend.deliverPushes(phone)
    }

    /** Home is open (it prepares the notification ids), Bob's first message arrives and Ana opens his chat from the list. */
    private fun openChatAfter(type: Int = 0, content: String = seal(chatId, "Hola Ana")): ChatConversationActivity {
        phone.openHome()
        bobSends(type, content)
        phone.waitFor(what = "Bob's chat in the list") { phone.find("Bob Tester") != null }
        phone.tap("Bob Tester")
        phone.waitFor(what = "chat opened") { phone.top is ChatConversationActivity }
        return phone.top as ChatConversationActivity
    }

    private fun sendText(text: String) {
        phone.type("tv_chat_input_text", text)
        phone.tap("record_controller_button")
    }

    private fun pngBytes(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** Bob uploads a file to the chat; returns its key. */
    private fun bobUploads(bytes: ByteArray, extension: String, mime: String, name: String): String =
        Backend.threads("chat-upload-file", bob.session, "user_id" to bob.userId, "chat_id" to chatId, "extension" to extension,
            "mime_type" to mime, "file" to Base64.getEncoder().encodeToString(bytes), "name" to name).getAsJsonObject("data").get("file_id").asString

    /** A file as Bob downloads it from the backend by its key. */
    private fun download(key: String): ByteArray {
        val body = Backend.json("api_key" to "YOUR_API_KEY", "session_key" to bob.session, "data" to Backend.json("file_id" to key))
        return Backend.connect("api/v1/download-file", body).inputStream.readBytes()
    }

    // ---- jobs ----

    /** Job 19: Bob's message arrives, the chat opens with it decrypted, and his copy is marked read. */
    @Test
    fun openChatShowsMessagesAndMarksThemRead() {
        openChatAfter(content = seal(chatId, "Hola Ana"))
        phone.waitFor(what = "message shown") { phone.texts().contains("[tv_chat_conv_bubble_message_text] Hola Ana") }
        assertTrue(phone.texts().contains("[tv_chat_conversation_header_title] Bob Tester"))
        phone.waitFor(what = "read mark") { bob.history(chatId).single().get("status").asInt == 3 }
    }

    /** Job 19: a web address in a message is a link. */
    @Test
    fun webAddressInAMessageIsALink() {
        openChatAfter(content = seal(chatId, "See https://example.test/a"))
        phone.waitFor(what = "message shown") { phone.texts().contains("[tv_chat_conv_bubble_message_text] See https://example.test/a") }
        val text = SpannableString((phone.find("tv_chat_conv_bubble_message_text") as TextView).text)
        assertEquals(listOf("https://example.test/a"), text.getSpans(0, text.length, URLSpan::class.java).map { it.url })
    }

    /** Job 20: a typed text reaches Bob encrypted with the chat id; the local copy takes the server's id. */
    @Test
    fun sendTextReachesTheOtherUser() {
        openChatAfter()
        sendText("Hi Bob")
        phone.waitFor(what = "Bob gets it") { bob.history(chatId).size == 2 }
        val sent = bob.history(chatId).last()
        assertEquals("Hi Bob", open(chatId, sent.get("message").asString))
        phone.waitFor(what = "id swapped") { Logic.getDatabase().getChatMessage(sent.get("message_id").asString) != null }
        assertTrue(phone.texts().contains("[tv_chat_conv_bubble_message_text] Hi Bob"))
    }

    /** Job 20 (queue) and the mistake the send checks for: blank text is refused; offline text waits for the network. */
    @Test
    fun blankTextIsRefusedAndOfflineTextIsSentByTheServiceWhenOnline() {
        openChatAfter()
        sendText("   \n  ")
        assertEquals(phone.app.getString(R.string.error_field_empty), ShadowToast.getTextOfLatestToast())
        phone.network(false)
        sendText("Sent later")
        assertTrue(phone.texts().contains("[tv_chat_conv_bubble_message_text] Sent later"))
        phone.settle(500)
        assertEquals(1, bob.history(chatId).size)
        phone.back()
        assertTrue(phone.services.any { it is OfflineMessagesProcessorService })
        phone.network(true)
        phone.waitFor(what = "queue released") { bob.history(chatId).size == 2 }
        assertEquals("Sent later", open(chatId, bob.history(chatId).last().get("message").asString))
    }

    /** Job 21: a document picked in FileChooserActivity is uploaded and sent as type 7 with its name. */
    @Test
    fun sendDocumentFromFileChooser() {
        val doc = File(Environment.getExternalStorageDirectory(), "report.pdf").apply { parentFile!!.mkdirs(); writeText("%PDF-1.4 report") }
        // The phone's media index, which FileChooserActivity queries for documents.
        val media = object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = MatrixCursor(p).apply {
                addRow(arrayOf<Any>("report.pdf", "application/pdf", doc.absolutePath, doc.length(), doc.lastModified() / 1000))
            }
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
            override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        }
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media)
        openChatAfter()
        phone.tap("ib_chat_attach")
        phone.tap("menu_chat_conv_three_dot_file")
        phone.tap("menu_chat_conv_attach_file_doc")
        phone.waitFor(what = "file chooser") { phone.top is FileChooserActivity && phone.find("report.pdf") != null }
        phone.tap("report.pdf")
        phone.tap(phone.app.getString(R.string.action_send))
        phone.waitFor(what = "document sent") { phone.top is ChatConversationActivity && bob.history(chatId).size == 2 }
        val sent = bob.history(chatId).last()
        assertEquals(7, sent.get("message_type").asInt)
        assertEquals("report.pdf", sent.get("size").asString)
    }

    /** Job 21: a gallery picture goes through the crop screen and reaches Bob as an image (type 1) he can download. */
    @Test
    fun sendGalleryImageThroughCrop() {
        val png = File(phone.app.cacheDir, "pic.png").apply { writeBytes(pngBytes()) }
        openChatAfter()
        phone.tap("ib_chat_attach")
        phone.tap("menu_chat_conv_three_dot_file")
        phone.tap("menu_chat_conv_attach_file_image")
        phone.pick(png)
        phone.waitFor(what = "crop screen") { phone.top is CropImageActivity }
        phone.tap("crop_image_done")
        phone.waitFor(what = "image sent") { phone.top is ChatConversationActivity && bob.history(chatId).size == 2 }
        assertEquals(1, bob.history(chatId).last().get("message_type").asInt)
        val img = download(bob.history(chatId).last().get("message").asString)
        assertTrue(android.graphics.BitmapFactory.decodeByteArray(img, 0, img.size) != null)
    }

    /** Job 21: a GIF picked from the gallery is confirmed in ConfirmGifDialog and reaches Bob unchanged as type 5. */
    @Test
    fun sendGifAfterConfirm() {
        val gifBytes = Base64.getDecoder().decode("R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==")
        val gif = File(phone.app.cacheDir, "fun.gif").apply { writeBytes(gifBytes) }
        openChatAfter()
        phone.tap("ib_chat_attach")
        phone.tap("menu_chat_conv_three_dot_file")
        phone.tap("menu_chat_conv_attach_file_gif")
        phone.pick(gif)
        phone.tap("lay_chat_confirm_send")
        phone.waitFor(what = "gif sent") { bob.history(chatId).size == 2 }
        assertEquals(5, bob.history(chatId).last().get("message_type").asInt)
        assertArrayEquals(gifBytes, download(bob.history(chatId).last().get("message").asString))
    }

    /** Job 22: a gallery mp4 is previewed in PreviewVideoActivity, confirmed and sent as type 4. */
    @Test
    fun sendVideoFromGalleryAfterPreview() {
        val mp4 = File(phone.app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        openChatAfter()
        phone.tap("ib_chat_attach")
        phone.tap("menu_chat_conv_three_dot_file")
        phone.tap("menu_chat_conv_attach_file_video")
        phone.tap(phone.app.getString(R.string.dialog_source_gallery))
        // The gallery app (another app) answers with the picked file.
        phone.pick(mp4)
        phone.waitFor(what = "video preview") { phone.top is PreviewVideoActivity }
        phone.tap("fab_video_viewer_send")
        phone.waitFor(what = "video sent") { bob.history(chatId).size == 2 }
        val sent = bob.history(chatId).last()
        assertEquals(4, sent.get("message_type").asInt)
        assertArrayEquals(mp4.readBytes(), download(sent.get("message").asString))
    }

    /** Job 23: holding the record button records a voice note, which is sent as type 6 ("Audio") on release. */
    @Test
    fun holdToRecordSendsVoiceMessage() {
        val chat = openChatAfter()
        val button = chat.findViewById<View>(R.id.record_controller_button)!!
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        phone.settle(700)
        // The microphone: audio lands in the file the recorder writes to.
        val out = ChatConversationActivity::class.java.getDeclaredField("audioTemp").apply { isAccessible = true }.get(chat) as File
        out.writeBytes(ByteArray(256) { it.toByte() })
        phone.settle(600)
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
        phone.waitFor(what = "voice note sent") { bob.history(chatId).size == 2 }
        assertEquals(6, bob.history(chatId).last().get("message_type").asInt)
        assertEquals("Audio", bob.history(chatId).last().get("size").asString)
    }

    /** Job 24: Bob's image is downloaded on tap, shown in PreviewImageActivity and saved to Downloads. */
    @Test
    fun viewReceivedImageAndSaveIt() {
        openChatAfter(type = 1, content = bobUploads(pngBytes(), ".png", "image/png", "photo"))
        phone.waitFor(what = "image row") { phone.find("layout_chat_conv_bubble_content") != null }
        phone.tap("layout_chat_conv_bubble_content")
        if (phone.top !is PreviewImageActivity) phone.dialog()?.let { phone.tap(phone.app.getString(R.string.action_confirm)) }
        phone.waitFor(what = "image viewer") { phone.top is PreviewImageActivity }
        phone.menu("menu_preview_image_save")
        val downloads = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS)
        phone.waitFor(what = "saved image") { downloads.listFiles().orEmpty().any { it.name.startsWith("alretix_image_") && it.length() > 0 } }
    }

    /** Job 24: Bob's document arriving by push is downloaded once, saved under its name, and then offered to open. */
    @Test
    fun receivedDocumentOpensAfterOneDownload() {
        openChatAfter(type = 7, content = bobUploads("Minutes".toByteArray(), ".txt", "text/plain", "notes.txt"))
        phone.tap("layout_chat_conv_bubble_content")
        phone.tap(phone.app.getString(R.string.action_confirm))
        phone.waitFor(what = "open offered") { phone.find(phone.app.getString(R.string.action_open)) != null }
        val downloads = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS)
        assertEquals("Minutes", File(downloads, "notes.txt").readText())
    }

    /** Job 25: a message Ana deletes for herself leaves the screen at once; one deleted for everyone becomes a deleted message in Bob's copy. */
    @Test
    fun deleteOwnMessageForMeAndForEveryone() {
        openChatAfter()
        fun sendAndSwipe(text: String, count: Int) {
            sendText(text)
            phone.waitFor(what = "sent") { bob.history(chatId).size == count && Logic.getDatabase().getChatMessage(bob.history(chatId).last().get("message_id").asString) != null }
            phone.swipe(text, left = false)
            phone.tap("menu_message_delete")
        }
        sendAndSwipe("Mine", 2)
        phone.tap(phone.app.getString(R.string.action_delete_me))
        assertTrue(phone.screen(), phone.texts().none { it.endsWith("] Mine") })
        sendAndSwipe("Oops", 3)
        phone.tap(phone.app.getString(R.string.action_delete_all_users))
        phone.waitFor(what = "deleted on the server") { bob.history(chatId).last().get("message_type").asInt == 8 }
        assertTrue(phone.texts().none { it.endsWith("] Oops") })
    }

    /** Job 40 from the chat: a text's options sheet forwards it; the chat picked on the share screen gets it flagged as forward. */
    @Test
    fun textForwardedFromItsOptionsReachesAnotherChatFlaggedAsForward() {
        val carl = Backend.register("Carl")
        val (carlChat, _) = carl.says(ana, "Hi Ana")
        openChatAfter(content = seal(chatId, "Forward me"))
        phone.swipe("Forward me", left = false)
        phone.tap("menu_message_forward")
        phone.waitFor(what = "chat list") { phone.top is ShareReceiverActivity && phone.find("Carl Tester") != null }
        phone.tap("Carl Tester")
        phone.waitFor(what = "offline sender") { phone.services.any { it is OfflineMessagesProcessorService } }
        phone.network(true)
        phone.waitFor(what = "forwarded") { carl.history(carlChat).size == 2 }
        assertEquals("Forward me", open(carlChat, carl.history(carlChat).last().get("message").asString))
        assertTrue(carl.history(carlChat).last().get("forward").asBoolean)
    }

    /** Job 26: typing is sent to Bob, Bob's typing shows in the header, and search finds a message. */
    @Test
    fun typingGoesBothWaysAndSearchFindsAMessage() {
        openChatAfter(content = seal(chatId, "Meet at noon"))
        bob.pushes()
        phone.type("tv_chat_input_text", "h")
        phone.waitFor(what = "typing push to Bob") { bob.pushes().any { it.get("action_type").asInt == 1 && it.get("is_typing").asBoolean } }
        Backend.threads("chat-typing", bob.session, "user_id" to bob.userId, "chat_id" to chatId, "is_typing" to true)
        Backend.deliverPushes(phone)
        phone.waitFor(what = "typing shown") { phone.texts().contains("[tv_chat_conversation_header_is_typing] Bob Tester is typing…") }

        phone.tap("iv_chat_conversation_header_photo")
        phone.tap("menu_chat_messages_search")
        (phone.top as ChatConversationActivity).searchView!!.setQuery("noon", false)
        phone.settle()
        assertTrue(phone.screen(), phone.texts().contains("[tv_conversation_message_counter] 1/1"))
        (phone.top as ChatConversationActivity).searchView!!.setQuery("qqq", false)
        phone.settle()
        assertTrue(phone.screen(), phone.texts().contains("[tv_conversation_message_counter] 0/0"))
        val row = (phone.find("tv_chat_conv_bubble_message_text") as TextView).text as Spanned
        assertEquals(0, row.getSpans(0, row.length, BackgroundColorSpan::class.java).size)
    }

    /** Job 26: switching a chat's notifications off is stored, and Bob's next message then posts no notification. */
    @Test
    fun chatNotificationsOffSilencesNewMessages() {
        phone.openHome()
        bobSends(0, seal(chatId, "First"))
        phone.waitFor(what = "first notification") { phone.notifications().isNotEmpty() }
        phone.tap("Bob Tester")
        phone.waitFor(what = "chat opened") { phone.top is ChatConversationActivity }
        phone.tap("iv_chat_conversation_header_photo")
        phone.tap("menu_chat_notifications")
        phone.tap("sw_chat_notifications_enabled")
        phone.tap("btn_chat_notification_confirm")
        assertEquals(false, Logic.getDatabase().getIsChatNotificationsEnabled(chatId))
        phone.back()
        phone.app.getSystemService(NotificationManager::class.java).cancelAll()
        bobSends(0, seal(chatId, "Second"))
        phone.waitFor(what = "second message stored") { bob.history(chatId).size == 2 && Logic.getDatabase().getChatMessage(bob.history(chatId).last().get("message_id").asString) != null }
        phone.settle(500)
        assertTrue(phone.notifications().isEmpty())
    }

    /** Job 27: a video call from the chat wakes Bob with a call push and opens the video call screen. */
    @Test
    fun videoCallFromChat() {
        openChatAfter()
        bob.pushes()
        val bobVideo = VideoPhone(phone.app, bob.extension)   // else the call rings out at once and the screen closes
        phone.tap("ib_chat_attach")
        phone.tap("menu_chat_conv_three_dot_call")
        phone.tap("menu_call_type_video")
        phone.waitFor(what = "video call screen") { phone.top is VideoCallAndreeActivity && bobVideo.call != null }
        val push = bob.pushes().single { it.get("action_type").asInt == 10 }
        assertEquals(1, push.get("call_type").asInt)
        assertEquals(ana.extension, push.get("origin_extension").asString)
    }

    /** Job 28: scheduling a meeting from the chat signs in to Rooms and opens the schedule screen for this chat. */
    @Test
    fun scheduleMeetingFromChat() {
        openChatAfter()
        phone.tap("iv_chat_conversation_header_photo")
        phone.tap("menu_schedule_rooms_meeting")
        phone.waitFor(what = "schedule screen") { phone.top is ScheduleMeetingActivity }
        assertEquals(chatId, phone.top!!.intent.getStringExtra("extra.alretix.CHAT_ID"))
    }

    /** Job 29: chat info shows Bob's card: name, extension and phone. */
    @Test
    fun chatInfoShowsTheOtherUser() {
        openChatAfter()
        phone.tap("iv_chat_conversation_header_photo")
        phone.tap("menu_show_chat_info")
        phone.waitFor(what = "user card") { phone.find("tv_message") != null }
        val card = phone.texts().single { it.startsWith("[tv_message]") }
        assertTrue(card, card.contains("Bob Tester") && card.contains(AppUtil.formatAnnexLong(bob.extension.toLong())))
    }

    /** Experimental options: the "new chat UI" switch makes the chat draw its rows with the new layouts; a reply still goes out;
     *  scrolled back up, the first of Bob's run of messages still shows his name. */
    @Test
    fun newChatUiSwitchDrawsNewRowsAndSends() {
        phone.launch(Intent(phone.app, ExperimentalOptionsActivity::class.java))
        phone.tap("switch_test_new_chat_ui")
        phone.back()
        repeat(20) { bob.send(chatId, seal(chatId, "Line $it")) }
        val chat = openChatAfter(content = seal(chatId, "Hola Ana"))
        phone.waitFor(what = "new-UI row") { chat.findViewById<View>(R.id.layout_item_chat_conversation_text)?.isShown == true }
        assertTrue(phone.screen(), phone.texts().contains("[tv_item_content] Hola Ana"))
        sendText("Hi Bob")
        phone.waitFor(what = "Bob gets it") { bob.history(chatId).size == 22 }
        assertEquals("Hi Bob", open(chatId, bob.history(chatId).last().get("message").asString))
        phone.waitFor(what = "reply row") { phone.texts().contains("[tv_item_content] Hi Bob") }
        chat.findViewById<RecyclerView>(R.id.rv_chat).scrollToPosition(0)
        phone.settle()
        assertTrue(phone.screen(), phone.texts().containsAll(listOf("[tv_item_owner_name] Bob Tester", "[tv_item_content] Line 0")))
    }
}
