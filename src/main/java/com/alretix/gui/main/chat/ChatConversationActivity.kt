/*
 * Runs one chat conversation screen as the view half of ChatConversationContract. The presenter
 * created in onCreate loads messages and performs sends, deletes and calls, then calls back into
 * the ui* and mvp* methods to update the list, header, input bar and dialogs. Changes from
 * elsewhere arrive two ways: a broadcast receiver registered on resume, and EventProvider live
 * data for new messages. Both keep only events whose chat id is presenter.chatId. Attachments pass
 * through a chain of startActivityForResult requests whose companion codes route each result in
 * onActivityResult to the next step or to a presenter send call. Voice notes are recorded through
 * a button that is also the send button, and played back through one MediaPlayer that the screen
 * owns and releases.
 */
package com.alretix.gui.main.chat

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.ColorDrawable
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.util.Pair
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.devlomi.record_view.OnRecordClickListener
import com.devlomi.record_view.OnRecordListener
import com.devlomi.record_view.RecordButton
import com.devlomi.record_view.RecordView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textview.MaterialTextView
import com.alretix.core.Logic
import com.alretix.core.contract.ChatConversationContract
import com.alretix.core.files.FilesManager
import com.alretix.core.files.GenericFileManager
import com.alretix.core.image.ImageLoaderManager
import com.alretix.core.manager.ContactManager
import com.alretix.core.model.ChatMessageModel
import com.alretix.core.model.ChatUserModel
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.activity.FileChooserActivity
import com.alretix.gui.activity.base.BaseNetworkStatusActivity
import com.alretix.gui.custom.adapter.AdapterChatConversationNew
import com.alretix.gui.custom.dialog.ChatNotificationConfigDialogFragment
import com.alretix.gui.custom.dialog.ConfirmGifDialog
import com.alretix.gui.custom.dialog.Dialogs
import com.alretix.gui.custom.dialog.ShowUserInfoDialogFragment
import com.alretix.gui.custom.widget.ImageKeyboardEditText
import com.alretix.gui.custom.widget.MaddogCircleImageView
import com.alretix.gui.custom.widget.SheetMenu
import com.alretix.gui.utility.Navigator
import com.alretix.service.OfflineMessagesProcessorService
import com.alretix.service.UploadVideoChatService
import com.alretix.util.AppUtil
import com.alretix.util.Checker
import com.alretix.util.ImageUtil
import com.alretix.util.PermissionUtil
import com.alretix.util.Strings
import com.alretix.util.TimeUtil
import com.alretix.util.audiorecord.AudioRecording
import com.alretix.util.cropimage.CropImage
import com.alretix.util.cropimage.CropImageView
import com.alretix.util.file.FilePicker
import com.alretix.util.file.FileUtils
import com.alretix.util.intentfilter.BroadcasterKt
import com.alretix.util.livedata.EventProvider
import com.alretix.util.livedata.PackChatMessageEntity
import com.alretix.util.video.VideoRecordActivity

import es.dmoral.toasty.Toasty

import java.io.File
import java.io.IOException

/**
 * Every method that touches presenter assumes onCreate has run. presenter is lateinit and is
 * assigned there before any listener that uses it is attached.
 */
class ChatConversationActivity : BaseNetworkStatusActivity(),
        ChatConversationContract.View {

    /**
     * Assigned once in onCreate. The broadcast receiver, the live data observer and the message
     * actions read its chatId to decide whether an event belongs to this screen.
     */
    lateinit var presenter: ChatConversationContract.Presenter

    /**
     * Content URI handed to the camera as its output target. It must survive a recreation of this
     * activity while the camera is open, so it is saved in onSaveInstanceState and read back in
     * onCreate. It is cleared once the crop step has been started.
     */
    private var currentUri: Uri? = null

    /**
     * Stores currentUri under the same key that onCreate reads, so a camera result that arrives
     * after recreation still finds the photo to crop.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("state.CURRENT_PHOTO_PATH", currentUri)
    }

    /**
     * File the current voice note is recorded into. It is non-null only between a successful
     * uiAudioRecordStart and the stop or cancel path, and both of those reset it.
     */
    private var audioTemp: File? = null
    /**
     * Recorder for the current voice note. It is paired with audioTemp: the two are set together
     * and cleared together.
     */
    private var audioRecording: AudioRecording? = null

    private lateinit var loadingPBar: ProgressBar
    private lateinit var loadingTextPbar: ProgressBar
    private lateinit var inputConversationLayout: RelativeLayout
    private lateinit var searchMessageNextBtn: AppCompatImageButton
    private lateinit var searchMessagePrevBtn: AppCompatImageButton
    private lateinit var searchMessagesLayout: RelativeLayout
    private lateinit var inputReplyMessage: RelativeLayout
    private lateinit var photoIv: MaddogCircleImageView
    private lateinit var replyCloseBtn: AppCompatImageButton
    private lateinit var replyPreviewIv: AppCompatImageView
    private lateinit var replyTitleTv: AppCompatTextView
    private lateinit var replyDescriptionTv: AppCompatTextView
    private lateinit var scrollFab: FloatingActionButton
    private lateinit var conversationRv: RecyclerView
    private lateinit var messageEt: ImageKeyboardEditText
    private lateinit var searchMessageCounterTv: AppCompatTextView

    var searchView: SearchView? = null
    private var actionMode: ActionMode? = null

    /**
     * Changed only by networkAvailable and networkUnavailable, and exposed to the presenter
     * through getIsInternetAvailable. It stays false until the first network callback arrives.
     */
    private var isInternetAvailable = false
    /**
     * True when the list cannot scroll further down, meaning the last row is shown. uiAddMessage
     * uses it to choose between scrolling a new message into view and only showing the scroll
     * button.
     */
    private var isBottonRvReached = false
    /**
     * True between onPause and onResume. While it is set, new messages neither clear the unread
     * counter or notification nor auto-scroll. onActivityResult resets it for image edits and
     * files, because that callback runs before onResume.
     */
    private var isScreenMinimized = false
    private var activityOnResultWasActivared = false

    /**
     * The single adapter for the list. It is built in init so onCreate can attach its callbacks
     * before uiSetMessages sets it on the RecyclerView.
     */
    private var adapterNew: AdapterChatConversationNew
    /**
     * Stays true until the first character of a non-empty stretch of input, so the typing signal
     * reaches the presenter once per stretch rather than on every keystroke. Emptying the field
     * sets it back to true.
     */
    private var isFirstTime = true

    /**
     * Main-thread handler used only to delay the start of voice recording. The cancel paths remove
     * every pending callback from it.
     */
    private val handler : android.os.Handler = android.os.Handler()
    /**
     * Posted 500 ms after the record gesture starts. A press that is cancelled or too short is
     * removed from the handler before any recording begins.
     */
    private val startAudioRecordingRunnable = Runnable { uiAudioRecordStart() }

    /**
     * Every branch ignores events for chats other than presenter.chatId. The receiver is
     * registered in onResume and unregistered in onDestroy.
     */
    private val chatConversationReceiver = object : BroadcastReceiver() {
        // Dispatches on the action string. A missing action becomes an empty string, which matches
        // no branch, and any payload that decodes to null is ignored.
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action ?: ""
            Log.d("#Chat3", "action is " + action)
            when(action){
                "com.alretix.gui.ACTION_PUSH_IS_TYPING" -> {
                    // The typing subtitle uses the contact name stored on the device for the
                    // sender's user id. When that lookup returns an empty string it falls back to
                    // the name carried in the broadcast. An event with isTyping false sends an
                    // empty subtitle, which isTyping then hides.
                    val typing = BroadcasterKt.decodeIsTyping(intent)
                    if(typing != null && typing.chatId == presenter.chatId){
                        var sender = ContactManager(this@ChatConversationActivity)
                                .findContactNameDeviceByThreadsUserId(typing.userId)
                        if(sender.isEmpty()) sender = typing.userName
                        val subtitle = if(typing.isTyping) getString(R.string.is_typing_message, sender) else ""
                        isTyping(subtitle)
                    }
                }
                "com.alretix.gui.ACTION_PUSH_USER_CHAT_UPDATED" -> {
                    // An update whose single-chat id is this chat reloads the whole chat through
                    // presenter.setupData. Any other user update, including one with an empty
                    // single-chat id, only refreshes that user's extension, name and thumbnail on
                    // messages already in the adapter.
                    val updated = BroadcasterKt.decodeUserUpdate(intent)
                    if(updated != null){
                        if (updated.singleChatId.isNotEmpty() && updated.singleChatId == presenter.chatId) {
                            presenter.setupData()
                        } else {
                            adapterNew.updateNewOwnerMessagePhoto(updated.userExtension, updated.userName, updated.userThumb)
                        }
                    }
                }
                "actionChatMessageDeleted" -> {
                    val deleted = BroadcasterKt.decodeChatMessageDeleted(intent)
                    if(deleted != null) {
                        if(deleted.chatId == presenter.chatId){
                            // A logical delete keeps the row: the stored message is read again
                            // from the presenter and replaces the old row. Otherwise the row is
                            // removed outright. If the read returns null, the list is left
                            // unchanged.
                            if(deleted.applyLogicDelete) {
                                val message = presenter.getMessage(deleted.messageId)
                                if(message != null){
                                    adapterNew.updateMessage(message, deleted.messageId)
                                }
                            } else {
                                adapterNew.deleteMessage(deleted.messageId)
                            }
                        }
                    }
                }
                "actionChatConvUpdated" -> {
                    val updated = BroadcasterKt.decodeChatUpdated(intent)
                    if(updated != null) {
                        if(updated.chatId == presenter.chatId){
                            presenter.setupData()
                        }
                    }
                }
                "actionChatMessageUpdated" -> {
                    val updated = BroadcasterKt.decodeChatMessageUpdated(intent)
                    if(updated != null){
                        if(updated.chatId == presenter.chatId){
                            // The stored message is fetched by its new id and placed at the row
                            // that is still keyed by the old id. A null result leaves the row as
                            // it was.
                            val message = presenter.getMessage(updated.newMessageId)
                            if(message != null){
                                adapterNew.updateMessage(message, updated.oldMessageId)
                            }
                        }
                    }
                }
            }
        }
    }

    private var photo = ""
    /**
     * Placeholder shown in the header before the remote photo loads and when it cannot load.
     * uiSetPhoto replaces it with the group or single-chat icon.
     */
    private var defaultIconRes = R.drawable.ic_person_support_night
    /**
     * Passed to every AudioRecording that uiAudioRecordStart creates.
     */
    private val audioRecordListener = ChatConversationActivityAudioRecordListener()

    init {
        adapterNew = AdapterChatConversationNew()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the camera target saved by onSaveInstanceState. It is null on a fresh start.
        currentUri = savedInstanceState?.getParcelable("state.CURRENT_PHOTO_PATH")
        setContentView(R.layout.activity_chat_conversation)

        // Created before any listener below is set, because the adapter callbacks, the text
        // watcher and the record button all call into it.
        presenter = ChatConversationContract.Presenter(this)

        findViewById<AppCompatImageButton>(R.id.btn_chat_conversation_header_back)?.setOnClickListener {
            onBackPressed()
        }

        // Adapter callbacks. A tapped user extension asks the presenter for that user's info, a
        // tapped quoted reply scrolls to the quoted message, and a tapped message opens its
        // content by type.
        adapterNew.setCallbackExtension(object: Callback<String> {
            override fun done(data: String) {
                presenter.getUserInfo(data)
            }
        })
        adapterNew.setCallbackPreviousMessage(object: Callback<ChatMessageModel> {
            override fun done(data: ChatMessageModel) {
                searchPreviousMessage(data)
            }
        })
        adapterNew.onMessageClickListener = object: Callback<Pair<ChatMessageModel, ImageView>> {
            override fun done(data: Pair<ChatMessageModel, ImageView>) {
                // data.first!! throws if the adapter passes a pair without a message. The image
                // view may be null; processOnMessageClickListener checks it per content type.
                processOnMessageClickListener(data.first!!, data.second)
            }
        }

        conversationRv = findViewById(R.id.rv_chat)
        conversationRv.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        conversationRv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(1) is false once the list cannot move further down. At that
                // point the scroll-to-last button has nothing to do, so it is hidden.
                isBottonRvReached = !recyclerView.canScrollVertically(1)
                if (isBottonRvReached) setScrollToLastVisible(false)
            }
        })

        // Swipe-only helper. Dragging is off: there are no drag flags and onMove returns false.
        // Both horizontal swipe directions are on.
        val swipeController = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT or ItemTouchHelper.LEFT) {

            // Two icons are drawn behind a row while it is swiped: this one at the right edge and
            // actionsIcon at the left edge, each inset by the horizontal activity margin. The !!
            // fails when the callback is built if either drawable is missing.
            private val deleteIcon = ContextCompat.getDrawable(this@ChatConversationActivity, R.drawable.ic_chat_conversation_message_action_reply)!!
            private val actionsIcon = ContextCompat.getDrawable(this@ChatConversationActivity, R.drawable.ic_chat_conversation_message_action_more)!!
            private val intrinsicWidthDelete = deleteIcon.intrinsicWidth
            private val intrinsicHeightDelete = deleteIcon.intrinsicHeight
            private val intrinsicWidthActions = actionsIcon.intrinsicWidth
            private val intrinsicHeightActions = actionsIcon.intrinsicHeight
            private val marginToSeparate = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
            // Reused on every frame. Its color is the platform transparent color, so the uncovered
            // strip stays see-through apart from the icons.
            private val background = ColorDrawable()
            private val backgroundColor = ContextCompat.getColor(this@ChatConversationActivity, android.R.color.transparent)
            // CLEAR mode erases whatever was drawn inside a rectangle. It is used when a swipe is
            // released back to rest.
            private val clearPaint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            // A swipe never removes the row: notifyItemChanged rebinds it, so ItemTouchHelper puts
            // it back, and the swipe only triggers an action. A left swipe asks the presenter to
            // start a reply, except for offline messages and content type 8, which show an error.
            // A right swipe opens the message options sheet.
            override fun onSwiped(holder: RecyclerView.ViewHolder, direction: Int) {

                val position = holder.adapterPosition
                val message = adapterNew.messages[position]

                adapterNew.notifyItemChanged(position)
                if (direction == ItemTouchHelper.LEFT) {
                    if(message.isOfflineMessage || message.contentType == 8){
                        errorGeneric(getString(R.string.error_delete_message_reply_not_allowed))
                    } else {
                        presenter.askReplyMessage(message)
                    }
                } else {
                    uiDialogMessageOptions(message)
                }
            }

            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {

                val itemView = viewHolder.itemView
                val itemHeight = itemView.bottom - itemView.top
                // A released swipe that has returned to rest has dX 0 and is no longer active. It
                // is handled separately: nothing new is drawn, and the superclass does the default
                // drawing.
                val isCanceled = dX == 0f && !isCurrentlyActive

                if (isCanceled) {
                    clearCanvas(c, itemView.right +dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    return
                }

                // Draw the swipe background
                background.color = backgroundColor
                // The strip starts at the row's right edge and runs back by the swipe offset. A
                // left swipe has a negative dX, so dX = -200 covers the last 200 pixels of the
                // row.
                background.setBounds(itemView.right + dX.toInt(), itemView.top, itemView.right, itemView.bottom)
                background.draw(c)

                // Calculate position of delete icon
                val deleteIconTop = itemView.top + (itemHeight - intrinsicHeightDelete) / 2
                val deleteIconMargin = (itemHeight - intrinsicHeightDelete) / 2
                // The right icon sits one margin in from the row's right edge and is centred
                // vertically. For a 120 px row and a 48 px icon, the top is row top + 36 and the
                // bottom is row top + 84. With a 16 px margin on a row ending at 1080, it spans x
                // 1016 to 1064.
                val deleteIconLeft = itemView.right - marginToSeparate - intrinsicWidthDelete
                val deleteIconRight = itemView.right - marginToSeparate
                val deleteIconBottom = deleteIconTop + intrinsicHeightDelete

                // Calculate position of actions icon
                val replyIconTop = itemView.top + (itemHeight - intrinsicHeightActions) / 2
                val replyIconMargin = (itemHeight - intrinsicHeightActions) / 2
                // The left icon is placed one margin from x = 0 of the canvas, not from
                // itemView.left. For rows that start at the list's left edge these are the same.
                val replyIconLeft =  marginToSeparate
                val replyIconRight = marginToSeparate+intrinsicWidthActions
                val replyIconBottom = replyIconTop + intrinsicHeightActions

                // Draw the delete icon
                deleteIcon.setBounds(deleteIconLeft, deleteIconTop, deleteIconRight, deleteIconBottom)
                deleteIcon.draw(c)

                // Draw the actions icon
                actionsIcon.setBounds(replyIconLeft, replyIconTop, replyIconRight, replyIconBottom)
                actionsIcon.draw(c)

                // The superclass call moves the row by dX after the icons are drawn, so the icons
                // show in the strip the row uncovers.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }

            private fun clearCanvas(c: Canvas?, left: Float, top: Float, right: Float, bottom: Float) {
                c?.drawRect(left, top, right, bottom, clearPaint)
            }

        }

        // Attaching wires both the swipe handling and the onChildDraw decoration to the
        // conversation list.
        val itemTouchhelper = ItemTouchHelper(swipeController)
        itemTouchhelper.attachToRecyclerView(conversationRv)

        scrollFab = findViewById(R.id.fab_scroll_to_last)
        messageEt = findViewById(R.id.tv_chat_input_text)
        // Content that the keyboard commits into messageEt is handed to MediaSelectionCallback,
        // built with this activity.
        messageEt.callbackMediaSelection = MediaSelectionCallback(this)

        loadingPBar = findViewById(R.id.pbar)
        loadingTextPbar = findViewById(R.id.pbar_text)
        searchMessageNextBtn = findViewById(R.id.ib_conversation_message_next)
        searchMessagePrevBtn = findViewById(R.id.ib_conversation_message_prev)
        searchMessagesLayout = findViewById(R.id.layout_chat_conversation_search_messages)
        inputConversationLayout = findViewById(R.id.layout_chat_conversation_input)
        searchMessageCounterTv = findViewById(R.id.tv_conversation_message_counter)

        inputReplyMessage = findViewById(R.id.layout_reply)
        replyCloseBtn = findViewById(R.id.btn_reply_close)
        replyPreviewIv = findViewById(R.id.iv_reply_preview)
        replyTitleTv = findViewById(R.id.tv_reply_title)
        replyDescriptionTv = findViewById(R.id.tv_reply_description)

        val chatAttach = findViewById<AppCompatImageButton>(R.id.ib_chat_attach)
        chatAttach.setOnClickListener {
            presenter.attachFile()
        }
        // Closing the reply bar hides it and clears the pending reply on the presenter, so the
        // next send is a plain message.
        replyCloseBtn.setOnClickListener {
            showReplyLayout(false)
            presenter.clearPreviewMessage()
        }
        // With at least two rows, the list scrolls smoothly to the last one. The button is hidden
        // in every case.
        scrollFab.setOnClickListener {
            val size = adapterNew.itemCount
            if (size > 1) {
                recyclerSmoothScroll(size - 1)
            }
            setScrollToLastVisible(false)
        }
        // Moves to the next match only if one exists. With 3 matches and index 1, the index
        // becomes 2, the list jumps to positionsMessagesQuery[2] and the counter reads 3 of 3. At
        // index 2 a further press does nothing.
        searchMessageNextBtn.setOnClickListener {
            if((currentMessagePositionQuery + 1) < positionsMessagesQuery.size){
                currentMessagePositionQuery += 1
                val position = getPositionScrollToSearch()
                if(position > -1){
                    recyclerScrollTo(position)
                    setTextSearchMessagesCounter()
                }
            }
        }
        // The mirror of next, stopping at index 0. From index 2 of 3 it goes to 1, and the counter
        // reads 2 of 3.
        searchMessagePrevBtn.setOnClickListener {
            if((currentMessagePositionQuery - 1) >= 0){
                currentMessagePositionQuery -= 1
                val position = getPositionScrollToSearch()
                if(position > -1){
                    recyclerScrollTo(position)
                    setTextSearchMessagesCounter()
                }
            }
        }
        messageEt.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // An empty field turns the record button back into a microphone and reports that
            // typing stopped. A non-empty field turns it into send and reports typing started
            // once, guarded by isFirstTime.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if(s.isEmpty()){
                    enableSendFab(false)
                    presenter.serviceIsTyping(false)
                    isFirstTime = true
                } else {
                    enableSendFab(true)
                    if(isFirstTime){
                        presenter.serviceIsTyping(true)
                        isFirstTime = false
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        // The header photo opens the chat options sheet.
        val photoButton = findViewById<MaddogCircleImageView>(R.id.iv_chat_conversation_header_photo)
        photoButton?.setOnClickListener {
            uiDialogChatOptions()
        }

        val buttonRecord : RecordButton = findViewById(R.id.record_controller_button)
        val recordView : RecordView = findViewById(R.id.record_controller_view)
        recordView.setSmallMicColor(ContextCompat.getColor(this, R.color.my_red))
        recordView.setSlideToCancelTextColor(ContextCompat.getColor(this, R.color.daynight_item_title_text_color))
        recordView.setSlideToCancelArrowColor(ContextCompat.getColor(this, R.color.daynight_item_title_text_color))

        // Links the button to the record view that shows the recording gesture. The gesture's
        // outcomes arrive through the listener set below.
        buttonRecord.setRecordView(recordView)

        // The text row is hidden for the whole gesture and shown again whichever way the gesture
        // ends. Finish stops the recording and sends it. Cancel and too-short presses drop the
        // delayed start and discard anything already recorded.
        recordView.setOnRecordListener(object : OnRecordListener {
            override fun onFinish(recordTime: Long) {
                findViewById<LinearLayout>(R.id.ll_chat_input_text).visibility = View.VISIBLE
                uiAudioRecordStop()
            }

            override fun onCancel() {
                findViewById<LinearLayout>(R.id.ll_chat_input_text).visibility = View.VISIBLE
                handler.removeCallbacksAndMessages(null)
                uiAudioRecordCancel()
            }
            override fun onLessThanSecond() {
                findViewById<LinearLayout>(R.id.ll_chat_input_text).visibility = View.VISIBLE
                handler.removeCallbacksAndMessages(null)
                uiAudioRecordCancel()
            }

            override fun onStart() {
                findViewById<LinearLayout>(R.id.ll_chat_input_text).visibility = View.INVISIBLE
                handler.postDelayed(startAudioRecordingRunnable, 500)
            }

        })

        // A plain click sends the typed text. enableSendFab turns record listening off whenever
        // the field has text, and that is the state in which this click path applies.
        buttonRecord.setOnRecordClickListener(object : OnRecordClickListener {
            override fun onClick(v: View?) {
                presenter.actionSendText()
            }
        })

        // New messages for this chat pushed through EventProvider are added to the list. The
        // unread counter is cleared only while the screen is in front. The notification is cleared
        // only when, in addition, the device screen is on. Events for other chats and other
        // payload types are ignored.
        EventProvider.eventLiveData.observe(this, Observer<EventProvider.Event> { t ->
            if (t != null) {
                val data = t.value
                if(data != null){
                    if(data is PackChatMessageEntity){
                        if(data.chatId == presenter.chatId){
                            val message = data.message
                            if (!isScreenMinimized) {
                                presenter.clearChatCounter()
                            }
                            uiAddMessage(message, false)
                            if (AppUtil.checkScreenOn(this@ChatConversationActivity)) {
                                if (!isScreenMinimized) {
                                    AppUtil.clearNotification(this@ChatConversationActivity, presenter.notificationId)
                                }
                            }
                        }
                    }
                }
            }
        })

        // Subscribing last means every view the presenter may call back into is already bound.
        presenter.subscribe()
    }

    override fun onResume() {
        isScreenMinimized = false
        // Listens for the chat, typing and user-update actions built by BroadcasterKt, plus the
        // delete action added by hand.
        val filter = BroadcasterKt().listenChat()
                .listenIsTyping()
                .listenUserUpdate()
                .buildListener().also {
                    it.addAction("actionChatMessageDeleted")
                }
        // Unregistering first keeps repeated onResume calls from registering the receiver twice.
        // When it is not registered, unregisterReceiverPresenter swallows the exception.
        unregisterReceiverPresenter(chatConversationReceiver)
        registerReceiverPresenter(chatConversationReceiver, filter)
        // While the screen is in front, messages count as seen, so the chat's notification and
        // unread counter are cleared on every resume.
        AppUtil.clearNotification(this, presenter.notificationId)
        presenter.clearChatCounter()
        super.onResume()
    }

    override fun onPause() {
        // Marks the screen as away for the live data observer and for uiAddMessage.
        isScreenMinimized = true
        super.onPause()
    }

    override fun onDestroy() {
        // Before the activity goes, this hides the keyboard, stops receiving broadcasts, stops the
        // playback progress loop and releases the player.
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(messageEt.windowToken, 0)
        unregisterReceiverPresenter(chatConversationReceiver)
        handlerAudioProgress.removeCallbacks(runnableAudioProgress)
        mediaPlayer?.release()
        mediaPlayer = null
        // Messages the presenter still holds in its queue are handed to the offline processor
        // service.
        if(presenter.getIsEnqueuedMessagesAvailable()){
            startOfflineMessagesProcessorService()
        }
        // Reports that typing stopped, in case the screen closes with text still in the field.
        presenter.serviceIsTyping(false)
        super.onDestroy()
    }

    override fun onBackPressed() {
        // When opened from a notification, back goes to the splash screen, and finishAffinity
        // closes this activity and those below it in the task.
        if (getInputIsFromNotification()) {
            startActivity(Navigator.activitySplashIntent(this))
            finishAffinity()
            return
        }
        super.onBackPressed()
    }

    /** ---------------------------------------------------------------------------------------------
     * @section MVP CONTROLLERS
     * ----------------------------------------------------------------------------------------------
     */

    override fun getInputChatId(): String = intent.extras!!.getString("extra.alretix.CHAT_ID",  "")

    /**
     * The input getters read the launching intent's extras and need them to exist: extras!! throws
     * if the activity was started without any. Missing keys fall back to false, -1 or an empty
     * string.
     */
    override fun getInputIsFromNotification(): Boolean = intent.extras!!.getBoolean("extra.alretix.CHAT_IS_FROM_NOTIF", false)

    override fun getInputIsSharingContent(): Boolean = intent.extras!!.getBoolean("extra.alretix.SHARE_IS_SHARING", false)

    override fun getInputShareType(): Int = intent.extras!!.getInt("extra.alretix.SHARE_TYPE", -1)

    override fun getInputShareTypeValue(): String = intent.extras!!.getString("extra.alretix.SHARE_CONTENT",  "")

    /**
     * Used when the presenter moves to another flow: the new activity starts, and this one and
     * those below it in the task are finished.
     */
    override fun mvpStartActivity(intent: Intent) {
        startActivity(intent)
        finishAffinity()
    }

    /**
     * Plain start for external actions. If no app can handle the intent, the user sees an error
     * instead of a crash.
     */
    override fun mvpStartActivityBasic(intent: Intent) {
        try {
            startActivity(intent)
        } catch (e : ActivityNotFoundException){
            errorGeneric(getString(R.string.error_action_view_not_available))
        }
    }

    /**
     * Keeps the returned mode so mvpFinishActionMode can end it.
     */
    override fun mvpStartActionMode(actionModeCallback: ActionMode.Callback) {
        actionMode = startSupportActionMode(actionModeCallback)
    }

    /**
     * Finishing also clears the field, so a second call does nothing.
     */
    override fun mvpFinishActionMode() {
        if(actionMode != null){
            actionMode!!.finish()
            actionMode = null
        }
    }

    override fun mvpOnBackPressed() {
        onBackPressed()
    }

    override fun showErrorDeleteMessageInternet() {
        Toasty.error(this, getString(R.string.error_delete_message_service_internet), Toast.LENGTH_LONG).show()
    }

    /** ---------------------------------------------------------------------------------------------
     * @section UI CONTROLLERS
     * ----------------------------------------------------------------------------------------------
     */

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Each request code continues one attachment flow. Gallery and camera images pass through
        // the crop screen (RESULT_EDIT_IMAGE) before sending. Recorded and picked videos pass
        // through a preview screen (RESULT_CONFIRM_VIDEO). GIFs are copied and confirmed in a
        // dialog, and documents arrive already chosen. Any other code goes to the superclass.
        when (requestCode) {
            RESULT_LOAD_GALLERY -> {
                if (resultCode == Activity.RESULT_OK && data != null && data.data != null) {
                    val uri = data.data!!
                    // A picked image is cropped first. The cropped file comes back under
                    // RESULT_EDIT_IMAGE.
                    CropImage.activity(uri)
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setInitialCropWindowPaddingRatio(0f)
                            .start(this, RESULT_EDIT_IMAGE)
                }
            }
            RESULT_LOAD_CAMERA -> {
                if (resultCode == Activity.RESULT_OK) {
                    // The camera wrote the photo to currentUri, so the returned intent is not
                    // read. If currentUri is null, the result is dropped.
                    currentUri?.let {
                        CropImage.activity(it)
                                .setGuidelines(CropImageView.Guidelines.ON)
                                // turn off padding = zero = full image to edit
                                .setInitialCropWindowPaddingRatio(0f)
                                .start(this, RESULT_EDIT_IMAGE)
                        currentUri = null
                    }
                }
            }
            RESULT_EDIT_IMAGE -> {
                // onActivityResult runs before onResume, so the away flag is reset here for the
                // send that follows.
                isScreenMinimized = false
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val activityResult = CropImage.getActivityResult(data)
                    // The crop result URI is a file URI, and its path becomes the File that is
                    // sent. The !! throws if the crop library returns no URI or no path.
                    val uri =  activityResult.uri!!
                    val path = uri.path
                    val file = File(path!!)
                    presenter.actionSendImage(file)
                } else {
                    // A cancelled crop and a missing result intent both show the crop error.
                    errorGeneric(getString(R.string.error_image_crop_not_valid))
                }
            }
            RESULT_LOAD_GIF -> {
                if (resultCode == Activity.RESULT_OK && data != null && data.data != null) {
                    val fileManager = GenericFileManager()
                    val gifFileManager = FilesManager.withGifs()
                    val gifUri = data.data!!
                    // The chosen GIF is copied from its content URI into a new file in the GIF
                    // store, named after the converted current time, so the send and the confirm
                    // dialog work on a local file.
                    val inputStream = contentResolver.openInputStream(gifUri)!!
                    val destFile = gifFileManager
                            .createFile(TimeUtil.setTimeInThreads(TimeUtil.now()).toString(), true)
                    fileManager.fromInputString(inputStream, destFile)
                    // Confirming sends the copy. Declining deletes it, so no unsent copy stays in
                    // the GIF store.
                    ConfirmGifDialog.with(destFile, object : Callback<Boolean>{
                        override fun done(ok: Boolean) {
                            if(ok) {
                                presenter.actionSendGif(destFile)
                            } else {
                                destFile.delete()
                            }
                        }
                    }).show(supportFragmentManager, "confirmGif")
                }
            }
            RESULT_LOAD_VIDEO -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The recorder returns only a file name. The preview screen shows that file
                    // with a confirm action and reports back under RESULT_CONFIRM_VIDEO with the
                    // same name.
                    val fileName = data.getStringExtra("fileName")
                    startActivityForResult(Navigator.activityPreviewVideoIntent(this,
                            "",
                            fileName, getString(R.string.action_confirm),
                            "",
                            true), RESULT_CONFIRM_VIDEO)
                }
            }
            RESULT_LOAD_VIDEO_FROM_GALLERY -> {
                if (resultCode == Activity.RESULT_OK && data != null && data.data != null) {
                    // FileUtils checks the picked video. Too-large, unsupported and failed picks
                    // each show their own error. On success the video is copied into the video
                    // store under a time-based name, and that name goes to the same preview step
                    // as a recorded video.
                    FileUtils.processFileResultForVideo(applicationContext, data.data!!, object : FilePicker.OnPickFileListener{
                        override fun onPickFileSuccess(file: File) {
                            val fileName = TimeUtil.setTimeInThreads(TimeUtil.now()).toString()
                            val videoManager = FilesManager.videos()
                            val newFile = videoManager.createFile(fileName, true)

                            GenericFileManager().copyFile(file, newFile)

                            startActivityForResult(Navigator.activityPreviewVideoIntent(this@ChatConversationActivity,
                                    "",
                                    fileName, getString(R.string.action_confirm),
                                    "",
                                    true), RESULT_CONFIRM_VIDEO)
                        }

                        override fun onPickFileTooLarge() {
                            errorGeneric(getString(R.string.error_file_too_large))
                        }

                        override fun onPickFileFormatUnsupported() {
                            errorGeneric(getString(R.string.error_file_type_not_allowed))
                        }

                        override fun onPickFileFail() {
                            errorGeneric(getString(R.string.error_file_pick))
                        }
                    })
                }
            }
            RESULT_CONFIRM_VIDEO -> {
                // When confirmed, the named file from the video store is sent. Otherwise the file
                // is deleted from the store. In both branches an empty name shows the pick error,
                // and a null intent does nothing.
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        val fileName = data.getStringExtra("fileName") ?: ""
                        if(fileName.isNotEmpty()){
                            presenter.actionSendVideo(FilesManager.videos().getFile(fileName))
                        } else {
                            errorGeneric(getString(R.string.error_file_pick))
                        }
                    }
                } else {
                    if(data != null) {
                        val fileName = data.getStringExtra("fileName") ?: ""
                        if(fileName.isNotEmpty()){
                            FilesManager.videos().deleteFile(fileName)
                        } else {
                            errorGeneric(getString(R.string.error_file_pick))
                        }
                    }
                }
            }
            RESULT_CONFIRM_FILE -> {
                isScreenMinimized = false
                // The file chooser returns the path, MIME type and original name in extras, and
                // these go to the presenter. Missing keys default to empty strings, and a result
                // without extras is ignored.
                if(resultCode == Activity.RESULT_OK && data != null){
                    val extras = data.extras
                    if(extras != null){
                        val fileName = extras.getString("con.alretix.gui_uploadFileName", "")
                        val filePath = extras.getString("con.alretix.gui_uploadFilePath", "")
                        val mimeType = extras.getString("con.alretix.gui_uploadFileMimeType", "")
                        val originalName = extras.getString("con.alretix.gui_uploadFileOriginalName", "")
                        val file = File(filePath)
                        presenter.actionSendFile(file, mimeType, originalName)
                    }
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Presenter requests use the same request codes as the activity's own checks, so the answers
     * come back through onRequestPermissionsResult.
     */
    override fun requestPermissionsPresenter(requestCode: Int, permissions: Array<String>) {
        ActivityCompat.requestPermissions(this, permissions, requestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // A grant for a known code only shows a success toast. The action that needed the
        // permission is not run again, so the user repeats it. A grant for an unknown code is
        // ignored, while a denial shows the denied message whatever the code.
        if (PermissionUtil.isPermissionsGranted(grantResults)) {
            when (requestCode) {
                PERMISSION_ATTACH_FILE -> {}
                PERMISSION_CALL_AUDIO -> {}
                PERMISSION_CALL_VIDEO -> {}
                PERMISSION_RECORD_VOICE -> {}
                PERMISSION_DOWNLOAD_VOICE -> {}
                PERMISSION_DOWNLOAD_FILE -> {}
                else -> return
            }
            Toasty.success(this, getString(R.string.permission_request_granted)).show()
        } else {
            errorGeneric(getString(R.string.permission_denied_message))
        }
    }

    override fun context(): Context {
        return this
    }

    /**
     * FLAG_SECURE blocks screenshots and screen recording of this window and hides its content in
     * the recent-apps preview.
     */
    override fun lockScreenCaptures() {
        window?.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
    }

    /**
     * Register and unregister both swallow every exception. This lets onResume unregister without
     * knowing whether the receiver is registered, and lets onDestroy unregister after a failed
     * registration.
     */
    override fun registerReceiverPresenter(receiver: BroadcastReceiver, filter: IntentFilter){
        try{
            registerReceiver(receiver, filter)
        } catch (e : Exception)
        {}
    }

    override fun unregisterReceiverPresenter(receiver: BroadcastReceiver){
        try{
            unregisterReceiver(receiver)
        } catch (e : Exception)
        {}
    }

    /**
     * Stores the URL and the default icon for a group or single chat, then redraws the header
     * photo.
     */
    override fun uiSetPhoto(url: String, isGroup: Boolean) {
        photo = url
        defaultIconRes = getIconDefaultPhoto(isGroup)
        setupPhoto()
    }

    override fun loadingConversation(wantVisible: Boolean) {
        loadingPBar.visibility = if(wantVisible) View.VISIBLE else View.GONE
    }

    override fun showLoadingText(wantVisible: Boolean) {
        loadingTextPbar.visibility = if(wantVisible) View.VISIBLE else View.INVISIBLE
    }

    override fun uiSetTitle(text: String) {
        findViewById<MaterialTextView>(R.id.tv_chat_conversation_header_title)?.text = text
    }

    /**
     * A blank subtitle, including the one sent when typing stops, hides the line instead of
     * leaving empty space.
     */
    override fun isTyping(subtitle: String) {
        findViewById<MaterialTextView>(R.id.tv_chat_conversation_header_is_typing)?.text = subtitle
        findViewById<MaterialTextView>(R.id.tv_chat_conversation_header_is_typing)?.visibility = if(subtitle.trim().isNotEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Jumps without animation, as used for the initial load and for search. recyclerSmoothScroll
     * is the animated form, used by the scroll button and for new messages.
     */
    override fun recyclerScrollTo(position: Int) {
        conversationRv.scrollToPosition(position)
    }

    override fun recyclerSmoothScroll(position: Int) {
        conversationRv.smoothScrollToPosition(position)
    }

    /**
     * The default icon is set first, so the header never keeps an old photo while loading. Only
     * strings that Strings.isStringImageUrl accepts are loaded, and a failed load returns to the
     * default icon.
     */
    private fun setupPhoto(){
        findViewById<MaddogCircleImageView>(R.id.iv_chat_conversation_header_photo)?.setImageDrawable(AppCompatResources.getDrawable(this, defaultIconRes))
        if(Strings.isStringImageUrl(photo)){
            ImageLoaderManager(applicationContext)
                    .setSource(photo)
                    .loadImageAsyncWithFitCenter(object : ImageLoaderManager.OnImageLoaded {
                        override fun onLoaded(bitmap: Bitmap?) {
                            if (bitmap != null) {
                                findViewById<MaddogCircleImageView>(R.id.iv_chat_conversation_header_photo)?.setImageBitmap(bitmap)
                            } else {
                                findViewById<MaddogCircleImageView>(R.id.iv_chat_conversation_header_photo)?.setImageDrawable(AppCompatResources.getDrawable(
                                        this@ChatConversationActivity, defaultIconRes))
                            }
                        }
                    })
        }
    }

    /**
     * The same button is both microphone and send. With text in the field, record listening is off
     * and the send icon shows. With an empty field, listening is on and the voice icon shows.
     */
    override fun enableSendFab(wantEnabled: Boolean) {
        findViewById<RecordButton>(R.id.record_controller_button).setListenForRecord(!wantEnabled)
        findViewById<RecordButton>(R.id.record_controller_button).setImageDrawable(AppCompatResources.getDrawable(this,
                if(!wantEnabled) R.drawable.ic_voice_recorder else R.drawable.ic_send_white_andree))
    }

    override fun getInputText(): String = messageEt.text.toString()

    override fun getIsInternetAvailable(): Boolean = isInternetAvailable

    /**
     * Non-blank text replaces the input. Blank text clears it and asks for the soft keyboard.
     */
    override fun setInputText(text: String) {
        if(text.trim().isNotEmpty()){
            messageEt.setText(text)
        } else {
            messageEt.text?.clear()
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(messageEt, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * Turns a local path into a content URI through the app's FileProvider authority so the crop
     * screen can read it. The crop result comes back under RESULT_EDIT_IMAGE, like a gallery
     * image.
     */
    override fun setInputImage(path: String) {
        val file = File(path)
        val uri = FileProvider.getUriForFile(this, "com.alretix.fileprovider", file)
        CropImage.activity(uri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setInitialCropWindowPaddingRatio(0f)
                .start(this, RESULT_EDIT_IMAGE)
    }

    /**
     * The button is disabled as well as hidden, so it cannot be clicked while hidden.
     */
    override fun setScrollToLastVisible(wantVisible: Boolean) {
        scrollFab.isEnabled = wantVisible
        scrollFab.visibility = when(wantVisible){
            true -> View.VISIBLE
            else -> View.GONE
        }
    }

    /**
     * Search mode swaps the input bar for the next and previous controls. The two layouts are
     * never shown together.
     */
    override fun showSearchMessagesControls(wantVisible: Boolean) {
        inputConversationLayout.visibility = if(wantVisible) View.GONE else View.VISIBLE
        searchMessagesLayout.visibility = if(wantVisible) View.VISIBLE else View.GONE
    }

    /**
     * Takes a one-based position and the total, for example (2, 5) for the second of five matches.
     */
    override fun setTextSearchMessagesCounter(positionCurrentSelected: Int, countResults: Int) {
        searchMessageCounterTv.text = getString(R.string.counter_search_messages, positionCurrentSelected.toString(), countResults.toString())
    }

    /**
     * The dialog starts from the current setting and reports a new value through callback, which
     * the presenter supplies.
     */
    override fun uiDialogNotificationsEnabled(isEnabled: Boolean, callback: Callback<Boolean>) {
        ChatNotificationConfigDialogFragment()
                .setInitialValue(isEnabled)
                .setCallbackEnabledNewValue(callback)
                .show(supportFragmentManager, "chatNotifConfig")
    }

    var progressDialogSendFile: ProgressDialog? = null
    /**
     * Shows a spinner that the user cannot cancel while a file is sent. Hiding dismisses and
     * forgets the dialog only if it is still showing; with no dialog, the call does nothing.
     */
    override fun loadingSendFile(wantVisible: Boolean) {
        if(wantVisible){
            progressDialogSendFile = ProgressDialog(this).also { dialog ->
                dialog.setCancelable(false)
                dialog.isIndeterminate = true
                dialog.setMessage(getString(R.string.indicator_send_file))
                dialog.show()
            }
        } else {
            if(progressDialogSendFile != null){
                progressDialogSendFile!!.let { dialog ->
                    if(dialog.isShowing){
                        dialog.dismiss()
                        progressDialogSendFile = null
                    }
                }
            }
        }
    }

    override fun loadingCheckRooms() {
        Toasty.info(this, getString(R.string.loading_check_rooms), Toast.LENGTH_LONG).show()
    }

    var progressDialogDownloadFile: ProgressDialog? = null
    /**
     * Same pattern as loadingSendFile, for downloads. ImageDownloadConfirmListener and the video
     * branch of openImageViewer use it.
     */
    override fun loadingDownloadFile(wantVisible: Boolean) {
        if(wantVisible){
            progressDialogDownloadFile = ProgressDialog(this).also { dialog ->
                dialog.setCancelable(false)
                dialog.isIndeterminate = true
                dialog.setMessage(getString(R.string.indicator_download_file))
                dialog.show()
            }
        } else {
            if(progressDialogDownloadFile != null){
                progressDialogDownloadFile!!.let { dialog ->
                    if(dialog.isShowing){
                        dialog.dismiss()
                        progressDialogDownloadFile = null
                    }
                }
            }
        }
    }

    /**
     * Each time the bar opens, the preview is reset to a generic photo icon, so an earlier reply's
     * image is not shown before showReplyDataInput loads the new one.
     */
    override fun showReplyLayout(wantVisible: Boolean) {
        inputReplyMessage.visibility = if(wantVisible) View.VISIBLE else View.GONE
        if(wantVisible){
            replyPreviewIv.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_image_photo_black))
        }
    }

    /**
     * Fills the reply bar. Only images (1) and GIFs (5) get a preview; other types hide it. An
     * image whose content ends in .png is fetched through FilesManager.images for that message id.
     * Any other image is shown only if already stored, and the preview is hidden otherwise. GIFs
     * split the same way on a .gif ending, and a stored GIF that does not finish loading hides the
     * preview.
     */
    override fun showReplyDataInput(message: ChatMessageModel) {
        replyTitleTv.text = message.nameOwner
        replyDescriptionTv.text = Strings.getLabelChatMessageContent(this, message)

        if(message.contentType != 1 && message.contentType != 5){
            replyPreviewIv.visibility = View.GONE
            return
        } else {
            replyPreviewIv.visibility = View.VISIBLE
        }

        if(message.contentType == 1){
            if(message.content.endsWith(".png")){
                FilesManager.images(message.idMessage)
                        .callbackBitmap(object : Callback<Bitmap>{
                            override fun done(data: Bitmap) {
                                replyPreviewIv.setImageBitmap(data)
                            }
                        })
                        .source(message.content)
                        .start(applicationContext)
            } else {
                val fileManager = FilesManager.images("")
                if(fileManager.isImageInStorage(message.content)){
                    val file = fileManager.getFile(message.content)
                    ImageLoaderManager(applicationContext)
                            .setDefaultImage(R.drawable.ic_photo_chat_conversation_default)
                            .setSource(file.absolutePath)
                            .loadImageAsyncWithFitCenter(object : ImageLoaderManager.OnImageLoaded {
                                override fun onLoaded(bitmap: Bitmap?) {
                                    if (bitmap != null) {
                                        replyPreviewIv.setImageBitmap(bitmap)
                                    }
                                }
                            })
                } else {
                    replyPreviewIv.visibility = View.GONE
                }
            }
        } else if(message.contentType == 5){
            if(message.content.endsWith(".gif")){
                FilesManager.withGifs().loadToImageView(applicationContext, message.idMessage, message.content, replyPreviewIv, ShowReplyDataInputCallback)
            } else {
                val fileManager = FilesManager.withGifs()
                if(fileManager.isGifInStorage(message.content)){
                    val file = fileManager.getFile(message.content)
                    ImageLoaderManager(applicationContext)
                            .setDefaultImage(R.drawable.ic_photo_chat_conversation_default)
                            .loadGifInImageViewAsync(file.absolutePath, replyPreviewIv, object : ImageLoaderManager.OnGifLoaded {
                                override fun onSuccess(isCompleted: Boolean) {
                                    if(!isCompleted){
                                        replyPreviewIv.visibility = View.GONE
                                    }
                                }
                            })
                }
            }
        }
    }

    override fun errorGeneric(text: String) {
        Toasty.error(this, text, Toast.LENGTH_SHORT).show()
    }

    override fun errorEmptyMessage() {
        errorGeneric(getString(R.string.error_field_empty))
    }

    override fun errorInternet() {
        errorGeneric(getString(R.string.error_no_internet))
    }

    override fun errorReplyOfflineMessage() {
        errorGeneric(getString(R.string.error_offline_message_reply_denied))
    }

    override fun errorSipNotConfigured() {
        errorGeneric(getString(R.string.error_no_sip_configured))
    }

    override fun errorNoRoomsAvailable() {
        errorGeneric(getString(R.string.error_rooms_not_allowed))
    }

    /**
     * For a group, the user picks a member from a list labelled extension(name), and the tapped
     * index selects from users. For a single chat, the first user is called. An empty list does
     * nothing.
     */
    override fun uiAskCall(isAudio: Boolean, users: List<ChatUserModel>, isGroup: Boolean) {
        if(isGroup){
            AlertDialog.Builder(this)
                    .setIcon(R.mipmap.ic_launcher)
                    .setTitle(R.string.title_menu_choose_annex)
                    .setAdapter(ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice).also { adapter ->
                        users.forEach {
                            adapter.add("${it.extension}(${it.name})")
                        }
                    }, DialogInterface.OnClickListener { _, which ->
                        makeCall(isAudio, users[which])
                    }).show()
        } else {
            if(users.isNotEmpty()){
                makeCall(isAudio, users[0])
            }
        }
    }

    /**
     * Offers audio or video. Either choice goes back to the presenter's makeCall with the matching
     * flag.
     */
    private fun askCallType(){
        SheetMenu.with(this)
                .setTitle(R.string.choose_generic)
                .setMenu(R.menu.menu_call_type)
                .setAutoCancel(true)
                .setClick(object : MenuItem.OnMenuItemClickListener{
                    override fun onMenuItemClick(item: MenuItem?): Boolean {
                        if(item != null){
                            when(item.itemId){
                                R.id.menu_call_type_audio -> presenter.makeCall(true)
                                R.id.menu_call_type_video -> presenter.makeCall(false)
                            }
                        }
                        return true
                    }
                })
                .show()
    }

    /**
     * Audio needs microphone and phone permissions; video needs camera and microphone. Without
     * them, the missing ones are requested under the call request code and no call starts. An
     * audio call opens the outgoing call screen directly. A video call is first launched through
     * Logic, and only an empty reply message opens the video call screen; any other text is shown
     * as the error.
     */
    private fun makeCall(isAudio: Boolean, user: ChatUserModel){
        val checker = PermissionUtil.Checker(this)
        if(isAudio) {
            checker.addPermission(Manifest.permission.RECORD_AUDIO)
                    .addPermission(Manifest.permission.CALL_PHONE)
        } else {
            checker.addPermission(Manifest.permission.CAMERA)
                    .addPermission(Manifest.permission.RECORD_AUDIO)
        }
        if(checker.isPermissionsGranted) {
            if (isAudio) {
                startActivity(Navigator.activityAudioCallIntent(this, false)
                        .number(user.extension.toString())
                        .isIncoming(false)
                        .userName(user.name)
                        .build())
            } else {
                // 1 = video call
                Logic.get(this).launchCallIncoming(1, user.extension.toString(), object : Callback<String>{
                    override fun done(message: String) {
                        if(message.isEmpty()){
                            val intent = Navigator.activityVideoCallIntent(this@ChatConversationActivity)
                                    .setInputData(user.extension.toString(), false)
                                    .build()
                            startActivity(intent)
                        } else {
                            errorGeneric(message)
                        }
                    }
                })
            }
        } else {
            ActivityCompat.requestPermissions(this, checker.getPermissionsToRequest(), if(isAudio) PERMISSION_CALL_AUDIO else PERMISSION_CALL_VIDEO)
        }
    }

    /**
     * The actions sheet opens only with storage and camera granted, even for the call and meeting
     * items. Otherwise those permissions are requested under PERMISSION_ATTACH_FILE.
     */
    override fun uiDialogAttachFile() {
        val checker = PermissionUtil.Checker(this)
        checker.addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .addPermission(Manifest.permission.CAMERA)
        if(checker.isPermissionsGranted){
            SheetMenu.with(this).setTitle(R.string.title_chat_conv_actions)
                    .setAutoCancel(true)
                    .setMenu(R.menu.menu_chat_conversation_three_dot_options)
                    .setClick(object : MenuItem.OnMenuItemClickListener{
                        override fun onMenuItemClick(item: MenuItem?): Boolean = when(item!!.itemId){
                            R.id.menu_chat_conv_three_dot_call -> {
                                askCallType()
                                true
                            }
                            R.id.menu_chat_conv_three_dot_file -> {
                                chooseOptionAttachFile()
                                true
                            }
                            R.id.menu_chat_conv_three_dot_meeting -> {
                                // The rooms check runs only with a connection; without one, the
                                // no-internet error shows at once.
                                if(Checker.isInternetAvailable(applicationContext)){
                                    presenter.checkRoomsAvailable()
                                } else {
                                    errorGeneric(getString(R.string.error_no_internet))
                                }
                                true
                            }
                            else -> {
                                true
                            }
                        }
                    }).show()
        } else {
            requestPermissionsPresenter(PERMISSION_ATTACH_FILE, checker.permissionsToRequest)
        }
    }

    /**
     * Each item starts a flow that ends in onActivityResult: documents under RESULT_CONFIRM_FILE,
     * GIFs under RESULT_LOAD_GIF, gallery images under RESULT_LOAD_GALLERY and camera photos under
     * RESULT_LOAD_CAMERA. Videos first go through a source choice.
     */
    private fun chooseOptionAttachFile(){
        SheetMenu.with(this)
                .setTitle(R.string.action_chat_conv_attach_file)
                .setAutoCancel(true)
                .setMenu(R.menu.menu_chat_conversation_attach_file)
                .setClick(object : MenuItem.OnMenuItemClickListener{
                    override fun onMenuItemClick(item: MenuItem?): Boolean {
                        if (item != null) {
                            when(item.itemId){
                                R.id.menu_chat_conv_attach_file_doc -> {
                                    startActivityForResult(Intent(this@ChatConversationActivity, FileChooserActivity::class.java),
                                            RESULT_CONFIRM_FILE)
                                }
                                R.id.menu_chat_conv_attach_file_gif -> {
                                    startActivityForResult(Navigator.intentGifGallery(this@ChatConversationActivity), RESULT_LOAD_GIF)
                                }
                                R.id.menu_chat_conv_attach_file_image -> {
                                    val intent = Navigator.intentPictureGallery(this@ChatConversationActivity)
                                    startActivityForResult(intent, RESULT_LOAD_GALLERY)
                                }
                                R.id.menu_chat_conv_attach_file_photo -> {
                                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                    // resolveActivity returns null when no app handles
                                    // ACTION_IMAGE_CAPTURE. In that case nothing starts, since
                                    // startActivityForResult would otherwise throw.
                                    if(intent.resolveActivity(packageManager) != null) {
                                        val result = ImageUtil.getInputActivityResultCamera(this@ChatConversationActivity)
                                        if(result.uri != null){
                                            currentUri = result.uri!!
                                            // The camera writes the photo to this URI. The
                                            // RESULT_LOAD_CAMERA branch then reads currentUri
                                            // instead of the returned intent.
                                            intent.putExtra(MediaStore.EXTRA_OUTPUT, currentUri!!)
                                            startActivityForResult(intent, RESULT_LOAD_CAMERA)
                                        }
                                    }
                                }
                                R.id.menu_chat_conv_attach_file_video -> {
                                    chooseOptionVideo()
                                }
                            }
                        }
                        return true
                    }
                }).show()
    }

    /**
     * Gallery picks are limited to video/mp4 and continue under RESULT_LOAD_VIDEO_FROM_GALLERY.
     * Recordings continue under RESULT_LOAD_VIDEO. Any other choice, or null, does nothing.
     */
    private fun chooseOptionVideo(){
        Dialogs.showDialogVideoSource(this, object : Callback<Int>{
            override fun done(type: Int?) {
                // 5 = pick from gallery, 6 = record a new video
                if(type != null && type == 5){
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    intent.type = "video/mp4"
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.title_choose_app)),
                            RESULT_LOAD_VIDEO_FROM_GALLERY)
                } else if(type != null && type == 6){
                    startActivityForResult(Intent(this@ChatConversationActivity, VideoRecordActivity::class.java), RESULT_LOAD_VIDEO)
                }
            }
        })
    }

    /**
     * Builds three lines, each a bold label and a value (name, formatted extension, phone),
     * separated by the platform line separator. A non-empty prefix gains a leading +, so prefix 51
     * with number 999 reads +51999. A null or empty prefix leaves the number bare.
     */
    override fun uiDialogChatInfoSimple(user: ChatUserModel) {
        val nameLabel = getString(R.string.user_info_name_label)
        val annexLabel = getString(R.string.user_info_extension_label)
        val phoneLabel = getString(R.string.user_info_phone_label)
        var prefix = user.prefix ?: ""
        if(prefix.isNotEmpty()){
            prefix = "+$prefix"
        }
        val strings = Strings.CharSequenceStyle()
                .addBold(nameLabel)
                .addBold(" ")
                .addNormal(user.name)
                .addNormal(System.getProperty("line.separator"))
                .addBold(annexLabel)
                .addBold(" ")
                .addNormal(AppUtil.formatAnnexLong(user.extension))
                .addNormal(System.getProperty("line.separator"))
                .addBold(phoneLabel)
                .addBold(" ")
                .addNormal(prefix + user.phoneNumber)
                .build()
        val photo = Strings.getChatUserPhoto(user, "original")
        val dialog = ShowUserInfoDialogFragment
                .newInstance(photo, strings)
        dialog.show(supportFragmentManager, "show_chat_user_info")
    }

    /**
     * Group info opens the chat edit screen for this chat id instead of a dialog.
     */
    override fun uiDialogChatInfoGroup(chatId: String) {
        startActivity(Navigator.activityChatEditIntent(this)
                .setInputChatId(chatId)
                .build())
    }

    override fun uiDialogChatOptions() {
        SheetMenu.with(this)
                .setTitle(R.string.choose_generic)
                .setAutoCancel(true)
                .setMenu(R.menu.menu_dialog_chat_conversation)
                .setClick(object : MenuItem.OnMenuItemClickListener{
                    // Every item, and any unknown id, reports the click as handled. item!! throws
                    // if the sheet passes null.
                    override fun onMenuItemClick(item: MenuItem?): Boolean = when(item!!.itemId){
                        R.id.menu_chat_messages_search -> {
                            uiOpenSearchMessages()
                            true
                        }
                        R.id.menu_chat_notifications -> {
                            presenter.openNotificationConfig()
                            true
                        }
                        R.id.menu_schedule_rooms_meeting -> {
                            if(Checker.isInternetAvailable(applicationContext)){
                                presenter.checkRoomsAvailable()
                            } else {
                                errorGeneric(getString(R.string.error_no_internet))
                            }
                            true
                        }
                        R.id.menu_show_chat_info -> {
                            presenter.actionShowChatInfo()
                            true
                        }
                        else -> {
                            true
                        }
                    }
                }).show()
    }

    override fun uiDialogMessageOptions(message: ChatMessageModel) {
        // Only contentType 1 gets the menu that includes viewing the image in an external app, and
        // only text (0), which the share screen forwards as it is, the one that includes forwarding.
        val resourceMenu = when(message.contentType){
            0 -> R.menu.menu_dialog_chat_message_options_text
            1 -> R.menu.menu_dialog_chat_message_options_image
            else -> R.menu.menu_dialog_chat_message_options
        }
        SheetMenu.with(this)
                .setTitle(R.string.choose_generic)
                .setAutoCancel(true)
                .setMenu(resourceMenu)
                .setClick(object : MenuItem.OnMenuItemClickListener{
                    override fun onMenuItemClick(item: MenuItem?): Boolean {
                        if(item != null){
                            when(item.itemId){
                                // Content type 8 cannot be deleted. A message whose id equals its
                                // date as text counts as temporary and is only removed for this
                                // user. Deleting for everyone is offered only when the session's
                                // extension owns the message.
                                R.id.menu_message_delete -> {
                                    if(message.contentType == 8){
                                        errorGeneric(getString(R.string.error_delete_message_when_og_is_del))
                                    } else {
                                        val isTempMessage = message.idMessage == message.date.toString()
                                        val allowDeleteAll = presenter.extensionSession == message.extensionOwner
                                        deleteMessageMeOrAll(message, isTempMessage, allowDeleteAll)
                                    }
                                }
                                R.id.menu_message_view_external -> {
                                    imageShowInGallery(message)
                                }
                                R.id.menu_message_forward -> {
                                    // Forwarding passes the content type and the raw content to
                                    // the share screen.
                                    startActivity(Navigator.activityShareReceiverFromChat(this@ChatConversationActivity, message.contentType, message.content))
                                }
                            }
                        }
                        return true
                    }
                }).show()
    }

    /**
     * A temporary message is deleted for this user at once, without a dialog. Otherwise a dialog
     * offers delete for me, delete for everyone when allowed, and cancel.
     */
    private fun deleteMessageMeOrAll(message: ChatMessageModel, isTempMessage: Boolean, allowDeleteAll: Boolean){
        if(isTempMessage){
            deleteMessageWithAction(message, isTempMessage, true)
        } else {
            val builder = AlertDialog.Builder(this)
                    .setMessage(R.string.dialog_delete_message_option)
                    .setPositiveButton(R.string.action_delete_me, object : DialogInterface.OnClickListener{
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            deleteMessageWithAction(message, isTempMessage, true)
                            dialog!!.dismiss()
                        }
                    })
            if(allowDeleteAll){
                builder.setNegativeButton(R.string.action_delete_all_users, object : DialogInterface.OnClickListener{
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        deleteMessageWithAction(message, isTempMessage, false)
                        dialog!!.dismiss()
                    }
                })
            }
            builder.setNeutralButton(R.string.action_cancel, DeleteMessageCancelListener)
            builder.show()
        }
    }

    /**
     * The presenter acts first. A temporary message or one deleted only for me is then removed from
     * the list; any other message is re-read from storage and its row replaced.
     */
    private fun deleteMessageWithAction(message: ChatMessageModel, isTempMessage: Boolean, deleteOnlyForMe: Boolean){
        presenter.actionDeleteMessage(message.idMessage, isTempMessage, deleteOnlyForMe)
        if(isTempMessage || deleteOnlyForMe){
            adapterNew.deleteMessage(message.idMessage)
        } else {
            val dbMessage = presenter.getMessage(message.idMessage)
            if(dbMessage != null) {
                adapterNew.updateMessage(dbMessage, message.idMessage)
            }
        }
    }

    /**
     * Stateless dismiss listener shared by every delete dialog.
     */
    internal object DeleteMessageCancelListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            dialog!!.dismiss()
        }
    }

    /**
     * Opens a stored image in another app through a chooser. It grants read access to the
     * FileProvider URI and takes the MIME type from the file extension. If the image is not stored
     * yet, it first asks to download it. The confirm listener downloads the image and calls this
     * method again, which then finds the file.
     */
    fun imageShowInGallery(message: ChatMessageModel) {
        val fileManager = FilesManager.images("")
        if (fileManager.isImageInStorage(message.content)) {
            val imageFile = fileManager.getFile(message.content)
            val photoURI = FileProvider.getUriForFile(this, "com.alretix.fileprovider", imageFile)
            val intentShare = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(photoURI, MimeTypeMap.getSingleton().getMimeTypeFromExtension(imageFile.extension))
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(Intent.createChooser(intentShare, getString(R.string.title_choose_app)))

        } else {
            AlertDialog.Builder(this)
                    .setMessage(R.string.dialog_downlad_file)
                    .setPositiveButton(R.string.action_confirm, ImageDownloadConfirmListener(this, message))
                    .setNegativeButton(R.string.action_cancel, ImageDownloadCancelListener)
                    .show()
        }
    }

    /**
     * Stateless dismiss listener for the download question.
     */
    internal object ImageDownloadCancelListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            dialog!!.dismiss()
        }
    }

    /**
     * Holds the activity and the message so the download callback can reopen the image. The reply
     * pair's first value is an error message that is empty on success; any other text is shown as
     * the error. The loading dialog opens before the download and closes once a reply arrives.
     */
    internal class ImageDownloadConfirmListener(private val activity: ChatConversationActivity,
                                                private val message: ChatMessageModel) : DialogInterface.OnClickListener{
        override fun onClick(dialog: DialogInterface?, which: Int) {
            activity.loadingDownloadFile(true)
            Logic.get(activity).downloadFile(message.content, object : Callback<Pair<String,String>>{
                override fun done(data: Pair<String, String>?) {
                    if(data != null){
                        val errorMessage = data.first
                        if(errorMessage.isEmpty()){
                            activity.imageShowInGallery(message)
                        } else {
                            activity.errorGeneric(errorMessage)
                        }
                        activity.loadingDownloadFile(false)
                    }
                }
            })
        }
    }

    /**
     * A new message scrolls into view when the caller asks or when the user was already at the
     * bottom, and only while the screen is in front. Otherwise the scroll button appears, so the
     * user stays where they were reading. Each added message also sends a chat-read broadcast for
     * this chat.
     */
    override fun uiAddMessage(message: ChatMessageModel, wantScrollToLast: Boolean) {
        Log.d("#Andree", "uiAddMessage: " + message.content + " from " + message.date)
        val doScroll = wantScrollToLast || isBottonRvReached
        Log.d("#Chat", "doScroll  is " + doScroll)
        // The adapter receives the chat id from the launching intent together with the message.
        adapterNew.addMessage(getInputChatId(), message)
        if (doScroll && !isScreenMinimized) {
            Log.d("#Chat", "smoothScrollToLastPosition")
            smoothScrollToLastPosition()
        } else {
            Log.d("#Chat", "setScrollToLastVisible")
            setScrollToLastVisible(true)
        }
        BroadcasterKt.Sender(applicationContext).sendChatRead(presenter.chatId)
    }

    /**
     * Video sends go to UploadVideoChatService, started as a foreground service, with the chat id,
     * file name and reply id under the keys paramChatId, paramVideoName and paramReplyId.
     */
    override fun uiAddMessageWithService(chatId: String, fileName: String, replyId: String) {
        val intentService = Intent(this, UploadVideoChatService::class.java)
        val bundle = Bundle().apply {
            putString("paramChatId", chatId)
            putString("paramVideoName", fileName)
            putString("paramReplyId", replyId)
        }
        intentService.putExtras(bundle)
        ContextCompat.startForegroundService(this, intentService)
    }

    /**
     * With zero or one row, nothing scrolls. With 10 rows, it scrolls smoothly to index 9.
     */
    private fun smoothScrollToLastPosition(){
        val size = adapterNew.itemCount
        if (size > 1) {
            recyclerSmoothScroll(size - 1)
        }
    }

    /**
     * Runs 500 ms into the record gesture. Without microphone and storage permission, it requests
     * them and records nothing, so that press produces no voice note.
     */
    override fun uiAudioRecordStart() {
        val checker = PermissionUtil.Checker(this)
        checker.addPermission(Manifest.permission.RECORD_AUDIO)
                .addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (checker.isPermissionsGranted) {
            // The temporary file is named after TimeUtil.now(). Start failures are printed and
            // clear audioTemp and audioRecording, so the stop path sends nothing.
            audioRecording = AudioRecording()
            audioTemp = FilesManager.audios().createFile(TimeUtil.now().toString(), false)
            try {
                audioRecording?.setOnAudioRecordListener(audioRecordListener)
                audioRecording?.setFile(audioTemp!!.absolutePath)
                audioRecording?.startRecording()
            } catch (e: RuntimeException) {
                e.printStackTrace()
                audioTemp?.delete()
                audioTemp = null
                audioRecording = null
            } catch (e: IOException) {
                e.printStackTrace()
                audioTemp?.delete()
                audioTemp = null
                audioRecording = null
            }

        } else {
            requestPermissionsPresenter(PERMISSION_RECORD_VOICE, checker.permissionsToRequest)
        }
    }

    /**
     * stopRecording(false) keeps the recording, and the file is sent. If the start had failed,
     * audioTemp is null and nothing is sent. Both fields are reset so the next gesture starts
     * clean.
     */
    override fun uiAudioRecordStop() {
        audioRecording?.stopRecording(false)
        if(audioTemp != null) {
            presenter.actionSendAudio(audioTemp!!)
        }
        audioTemp = null
        audioRecording = null
    }

    override fun uiNavigateCreateMeeting() {
        startActivity(Navigator.activityScheduleMeetingFromChat(this, getInputChatId()))
    }

    /**
     * stopRecording(true) plus deleting the file discards the note. It also runs when nothing was
     * recorded, since both fields are null-checked.
     */
    override fun uiAudioRecordCancel() {
        audioRecording?.stopRecording(true)
        if(audioTemp != null) {
            if (audioTemp!!.exists()) {
                audioTemp!!.delete()
            }
        }
        audioTemp = null
        audioRecording = null
    }

    /**
     * Reads the stored message and looks up messageDb.contentSizeOriginal in the downloads folder.
     * A found file can be opened with a viewer through a FileProvider URI, downloaded again, or
     * left alone. A missing file prompts a download. Without storage permission, it is requested
     * under PERMISSION_DOWNLOAD_FILE and nothing opens.
     */
    override fun uiOpenFile(message: ChatMessageModel){
        val messageDb = Logic.getDatabase().getChatMessage(message.idMessage)
        val checker = PermissionUtil.Checker(this)
                .addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if(checker.isPermissionsGranted) {
            val fileManager = GenericFileManager()
            val fileFounded = fileManager.getFileInDownloadsFolder(messageDb.contentSizeOriginal)
            if (fileFounded != null) {
                AlertDialog.Builder(this)
                        .setMessage(R.string.dialog_file_view_redownload)
                        .setPositiveButton(R.string.action_open, object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                dialog!!.dismiss()
                                // The viewer receives a content URI with read permission granted,
                                // and the MIME type comes from the file extension. If no app can
                                // view it, the user sees an error.
                                val photoURI = FileProvider.getUriForFile(this@ChatConversationActivity, "com.alretix.fileprovider", fileFounded)
                                val intent = Intent(Intent.ACTION_VIEW).apply {
                                    setDataAndType(photoURI, MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileFounded.extension))
                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                }
                                try {
                                    startActivity(intent)
                                } catch (e: ActivityNotFoundException) {
                                    errorGeneric(getString(R.string.error_action_view_not_available))
                                }
                            }
                        })
                        .setNegativeButton(R.string.action_download, UiOpenFileDeleteDownloadListener(this, fileFounded, messageDb))
                        .setNeutralButton(R.string.action_cancel, UiOpenFileDismissListener)
                        .show()
            } else {
                AlertDialog.Builder(this)
                        .setMessage(R.string.dialog_downlad_file)
                        .setPositiveButton(R.string.action_confirm, UiOpenFileDownloadListener(this, messageDb))
                        .setNegativeButton(R.string.action_cancel, OpenFileDismissListener)
                        .show()
            }
        } else {
            requestPermissionsPresenter(PERMISSION_DOWNLOAD_FILE, checker.permissionsToRequest)
        }
    }

    /**
     * Search runs inside an action mode built from SearchMessagesActionModeCallback with this
     * activity.
     */
    override fun uiOpenSearchMessages(){
        mvpStartActionMode(SearchMessagesActionModeCallback(this))
    }

    /**
     * Adapter positions of the messages that match the current query, in the order the adapter
     * returned them. currentMessagePositionQuery indexes into this list and is -1 when there is no
     * match.
     */
    private val positionsMessagesQuery = mutableListOf<Int>()
    private var currentMessagePositionQuery = -1

    /**
     * The adapter applies the query to the message texts and returns the matching positions. A
     * blank query resets search to no matches and shows 0 of 0.
     */
    fun processQueryMessages(query: String){
        val results = adapterNew.updateMessagesTextWithQuery(query)
        if(query.trim().isNotEmpty()){
            // The match list is rebuilt only when it is empty or the matched positions changed.
            // Identical results keep the previous positions and index.
            if(positionsMessagesQuery.isEmpty() || results.toList() != positionsMessagesQuery){
                positionsMessagesQuery.clear()
                positionsMessagesQuery.addAll(results)
                // Navigation starts at the last match. With 3 matches the index is 2 and the
                // counter receives (3, 3); "previous" then walks toward earlier matches. No match
                // gives -1 and (0, 0).
                currentMessagePositionQuery = positionsMessagesQuery.size - 1
                if(positionsMessagesQuery.isNotEmpty()){
                    recyclerScrollTo(positionsMessagesQuery[currentMessagePositionQuery])
                }
                setTextSearchMessagesCounter()
            }
        } else {
            restartSearchMessagesCounter()
            setTextSearchMessagesCounter()
        }
    }

    /**
     * Empties the match list and sets the index to -1, which the counter shows as 0 of 0.
     */
    fun restartSearchMessagesCounter(){
        positionsMessagesQuery.clear()
        currentMessagePositionQuery = -1
    }

    /**
     * Turns the zero-based index into a one-based count: index 0 of 4 matches reads 1 of 4.
     */
    fun setTextSearchMessagesCounter(){
        setTextSearchMessagesCounter(currentMessagePositionQuery + 1, positionsMessagesQuery.size)
    }

    /**
     * Returns the adapter position for the current index, or -1 when the index is past the end of
     * the list. The next and previous buttons keep the index in bounds before calling this.
     */
    private fun getPositionScrollToSearch() : Int {
        return if(positionsMessagesQuery.size > currentMessagePositionQuery){
            positionsMessagesQuery[currentMessagePositionQuery]
        } else {
            -1
        }
    }

    /**
     * Opens a tapped message by content type. Images (1) and GIFs (5) open the viewer with a
     * shared-element transition from the tapped view. Videos (4) open the preview screen, audio
     * (6) plays, and files (7) open through uiOpenFile. Media not stored locally first asks to
     * download. The title is the own-message label when the session owns the message, otherwise
     * the owner's name. Types 1, 4 and 5 need a non-null image view.
     */
    fun processOnMessageClickListener(message: ChatMessageModel, imageView: ImageView?){
        val senderName = if(presenter.extensionSession == message.extensionOwner){
            getString(R.string.indicator_your_message)
        } else {
            message.nameOwner
        }
        when(message.contentType){
            1 -> {
                if(imageView != null){
                    val fileManager = FilesManager.images("")
                    if(fileManager.isImageInStorage(message.content)){
                        val intent = Navigator.activityViewerImageGif(this)
                                .setMessageId(message.idMessage)
                                .setFileId(message.content)
                                .setTitle(senderName)
                                .setSubtitle(Strings.parsePreviewImageDate(this, message.date))
                                .setIsGif(false)
                                .build()
                        val options = ActivityOptionsCompat
                                .makeSceneTransitionAnimation(this, imageView, "openPreviewImage")
                        ActivityCompat.startActivity(this, intent, options.toBundle())
                    } else {
                        AlertDialog.Builder(this)
                                .setMessage(R.string.dialog_downlad_file)
                                .setPositiveButton(R.string.action_confirm, ProcessOnMessageFirstDownloadListener(this, message, imageView))
                                .setNegativeButton(R.string.action_cancel, ProcessOnMessageFirstDismissListener)
                                .show()
                    }
                }
            }
            4 -> {
                if(imageView != null){
                    val fileManager = FilesManager.videos()
                    if(fileManager.isVideoInStorage(message.content)){
                        startActivity(Navigator.activityPreviewVideoIntent(this,
                                message.idMessage,
                                message.content,
                                senderName,
                                Strings.parsePreviewImageDate(this, message.date),
                                false))
                    } else {
                        AlertDialog.Builder(this)
                                .setMessage(R.string.dialog_downlad_file)
                                .setPositiveButton(R.string.action_confirm, ProcessOnMessageSecondDownloadListener(this, message, imageView))
                                .setNegativeButton(R.string.action_cancel, ProcessOnMessageSecondDismissListener)
                                .show()
                    }
                }
            }
            5 -> {
                if(imageView != null){
                    val fileManager = FilesManager.withGifs()
                    if(fileManager.isGifInStorage(message.content)){
                        val intent = Navigator.activityViewerImageGif(this)
                                .setMessageId(message.idMessage)
                                .setFileId(message.content)
                                .setTitle(senderName)
                                .setSubtitle(Strings.parsePreviewImageDate(this, message.date))
                                .setIsGif(true)
                                .build()
                        val options = ActivityOptionsCompat
                                .makeSceneTransitionAnimation(this, imageView, "openPreviewImage")
                        ActivityCompat.startActivity(this, intent, options.toBundle())
                    } else {
                        AlertDialog.Builder(this)
                                .setMessage(R.string.dialog_downlad_file)
                                .setPositiveButton(R.string.action_confirm, ProcessOnMessageThirdDownloadListener(this, message, imageView))
                                .setNegativeButton(R.string.action_cancel, ProcessOnMessageThirdDismissListener)
                                .show()
                    }
                }
            }
            6 -> {
                uiPlayAudio(message)
            }
            7 -> {
                uiOpenFile(message)
            }
        }
    }

    /**
     * Needs storage permission, requested under PERMISSION_DOWNLOAD_VOICE when missing. A stored
     * note asks where to play it; a note not yet stored asks to download first.
     */
    override fun uiPlayAudio(message: ChatMessageModel){
        val checker = PermissionUtil.Checker(this)
                .addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if(checker.isPermissionsGranted){
            val fileManager = FilesManager.audios()
            if(fileManager.isAudioInStorage(message.content)){
                Dialogs.showDialogAudioPlaySource(this, object : Callback<Int> {
                    override fun done(type: Int?) {
                        // 7 = play through the loudspeaker
                        val inSpeaker = if (type != null && type == 7) true else false
                        uiPlayAudio(message, inSpeaker)
                    }
                })
            } else {
                AlertDialog.Builder(this)
                        .setMessage(R.string.dialog_downlad_file)
                        .setPositiveButton(R.string.action_confirm, PlayAudioClickListener(this, message))
                        .setNegativeButton(R.string.action_cancel, PlayAudioDismissListener)
                        .show()
            }
        } else {
            requestPermissionsPresenter(PERMISSION_DOWNLOAD_VOICE, checker.permissionsToRequest)
        }
    }

    /**
     * Content id of the note loaded in mediaPlayer, empty when none. A second tap on the same note
     * does not restart it.
     */
    private var currentFileIdPlaying = ""
    /**
     * The only player for this screen. Closing, completion and onDestroy release it; closing and
     * completion also set it to null.
     */
    private var mediaPlayer : MediaPlayer? = null
    private val handlerAudioProgress = Handler()
    /**
     * Moves the progress bar to the player's position every 50 ms. It stops rescheduling itself
     * once mediaPlayer is null.
     */
    private val runnableAudioProgress = object : Runnable{
        override fun run() {
            if(mediaPlayer != null){
                findViewById<ProgressBar>(R.id.pbar_chat_conversation_audio_player).progress = mediaPlayer!!.currentPosition
                handlerAudioProgress.postDelayed(this, 50)
            }
        }
    }

    /**
     * Rebinds the close and play/pause buttons on every call, so they act on whatever player is
     * current. A new stored note stops and releases any previous player, then prepares a new one
     * asynchronously. Playback, the bar and the progress loop start only when preparation
     * completes.
     */
    private fun uiPlayAudio(message: ChatMessageModel, inSpeaker: Boolean){
        val senderName = if(presenter.extensionSession == message.extensionOwner){
            getString(R.string.indicator_your_message)
        } else {
            message.nameOwner
        }
        val fileManager = FilesManager.audios()
        findViewById<AppCompatImageButton>(R.id.btn_chat_conversation_audio_player_close).setOnClickListener {
            if(mediaPlayer != null){
                findViewById<RelativeLayout>(R.id.layout_chat_conversation_audio_player).visibility = View.GONE
                mediaPlayer!!.stop()
                mediaPlayer!!.release()
                currentFileIdPlaying = ""
                mediaPlayer = null
            }
        }
        findViewById<AppCompatImageButton>(R.id.btn_chat_conversation_audio_player_play).setOnClickListener {
            if(mediaPlayer != null){
                if(mediaPlayer!!.isPlaying){
                    mediaPlayer!!.pause()
                    findViewById<AppCompatImageButton>(R.id.btn_chat_conversation_audio_player_play)
                            .setImageDrawable(AppCompatResources.getDrawable(this,  R.drawable.ic_play_black))
                } else {
                    mediaPlayer!!.start()
                    findViewById<AppCompatImageButton>(R.id.btn_chat_conversation_audio_player_play)
                            .setImageDrawable(AppCompatResources.getDrawable(this,  R.drawable.ic_pause_black_24dp))
                }
            }
        }
        findViewById<AppCompatTextView>(R.id.tv_chat_conversation_audio_player_title).text = senderName
        // Nothing more happens when the file is not stored or is already the loaded note. The
        // title above is still updated.
        if(fileManager.isAudioInStorage(message.content) && currentFileIdPlaying != message.content){
            currentFileIdPlaying = message.content
            findViewById<ProgressBar>(R.id.pbar_chat_conversation_audio_player).progress = 0
            // A playing player is stopped and its bar hidden before release. A paused or idle
            // player is only released.
            if(mediaPlayer != null && mediaPlayer!!.isPlaying){
                findViewById<RelativeLayout>(R.id.layout_chat_conversation_audio_player).visibility = View.GONE
                mediaPlayer!!.stop()
                mediaPlayer!!.release()
            } else {
                mediaPlayer?.release()
            }
            val audioFile = fileManager.getFile(currentFileIdPlaying)
            mediaPlayer = MediaPlayer()
            mediaPlayer?.setDataSource(this, Uri.fromFile(audioFile))
            // Earpiece playback uses the voice-call stream and speaker playback the music stream.
            // On API 25 and lower the stream type is set directly; newer versions use audio
            // attributes with speech content.
            if(!inSpeaker){
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1){
                    mediaPlayer?.setAudioStreamType(AudioManager.STREAM_VOICE_CALL)
                } else {
                    mediaPlayer?.setAudioAttributes(
                            AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                }
            } else {
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                    mediaPlayer?.setAudioStreamType(AudioManager.STREAM_MUSIC)
                } else {
                    mediaPlayer?.setAudioAttributes(AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                }
            }
            // The volume check reads the same stream chosen above. A muted stream shows a hint,
            // but playback still starts.
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val streamType = if(inSpeaker) AudioManager.STREAM_MUSIC else AudioManager.STREAM_VOICE_CALL
            val currentVolume = audioManager.getStreamVolume(streamType)
            if(currentVolume == 0){
                Toasty.info(this, getString(R.string.indicator_volume_low), Toast.LENGTH_LONG).show()
            }
            // Completion hides the bar and frees the player. Setting mediaPlayer to null then
            // stops the progress runnable.
            mediaPlayer?.setOnCompletionListener{ mp ->
                findViewById<RelativeLayout>(R.id.layout_chat_conversation_audio_player).visibility = View.GONE
                mp.release()
                currentFileIdPlaying = ""
                mediaPlayer = null
            }
            mediaPlayer?.setOnPreparedListener { mp ->
                findViewById<RelativeLayout>(R.id.layout_chat_conversation_audio_player).visibility = View.VISIBLE
                // The bar's max is the duration in milliseconds, the same unit as currentPosition
                // in the progress loop.
                findViewById<ProgressBar>(R.id.pbar_chat_conversation_audio_player).max = mp.duration
                mp.start()
                handlerAudioProgress.postDelayed(runnableAudioProgress, 0)
                findViewById<AppCompatImageButton>(R.id.btn_chat_conversation_audio_player_play)
                        .setImageDrawable(AppCompatResources.getDrawable(this,  R.drawable.ic_pause_black_24dp))
                mp.isLooping = false
            }
            // prepareAsync returns at once; the prepared listener above does the rest.
            mediaPlayer?.prepareAsync()
        }
    }

    /**
     * Attaches the adapter, loads the full message list with the group and own-extension settings,
     * and jumps without animation to the last row when there are at least two.
     */
    override fun uiSetMessages(messages: List<ChatMessageModel>, isGroup: Boolean, meExtension: String, isUsingNewUi: Boolean) {
        adapterNew.isUsingNewUi = isUsingNewUi
        conversationRv.adapter = adapterNew
        adapterNew.setMessages(messages)
        adapterNew.isGroup(isGroup)
        adapterNew.setMyExtension(meExtension)
        adapterNew.notifyDataSetChanged()
        val size = adapterNew.itemCount
        if (size > 1) {
            recyclerScrollTo(size - 1)
        }
    }

    /**
     * Replaces the row keyed by oldMessageId and sends a chat-read broadcast for this chat.
     */
    override fun uiUpdateMessage(message: ChatMessageModel, oldMessageId: String) {
        Log.d("#Andree", "uiUpdateMessage: " + message.content + " from " + message.date + " oldId is " + oldMessageId)
        adapterNew.updateMessage(message, oldMessageId)
        BroadcasterKt.Sender(applicationContext).sendChatRead(presenter.chatId)
    }

    /**
     * Passes the message and a date, not an old id, to updateMessageAlternative. It also sends a
     * chat-read broadcast for this chat.
     */
    override fun uiUpdateMessageFromSendMsg(message: ChatMessageModel, date: Long) {

        Log.d("#Andree", "uiUpdateMessageFromSendMsg: " + message.content + " from " + message.date + " date is " + date)
        adapterNew.updateMessageAlternative(message, date)
        BroadcasterKt.Sender(applicationContext).sendChatRead(presenter.chatId)
    }


    /**
     * Opens images, videos and GIFs as processOnMessageClickListener does, but downloads missing
     * media without asking. It calls itself again once the download reports no error. Only the
     * video branch shows the download dialog. A null message or view does nothing, and the
     * download reply and its first value must be non-null for the !! to pass.
     */
    private fun openImageViewer(message: ChatMessageModel?, imageView: ImageView?) {
        if(message != null && imageView != null){
            val senderName = if (presenter.extensionSession == message.extensionOwner) getString(R.string.indicator_your_message) else message.nameOwner
            when (message.contentType) {
                1 -> {
                    val fileManager = FilesManager.images("")
                    if (fileManager.isImageInStorage(message.content)) {
                        val intent = Navigator.activityViewerImageGif(this)
                                .setMessageId(message.idMessage)
                                .setFileId(message.content)
                                .setTitle(senderName)
                                .setSubtitle(Strings.parsePreviewImageDate(this, message.date))
                                .setIsGif(false)
                                .build()
                        val options = ActivityOptionsCompat
                                .makeSceneTransitionAnimation(this, imageView, "openPreviewImage")
                        ActivityCompat.startActivity(this, intent, options.toBundle())
                    } else {
                        Logic.get(this).downloadFile(message.content, object : Callback<Pair<String, String>> {
                            override fun done(response: Pair<String, String>?) {
                                val error = response!!.first!!
                                if (error.isEmpty()) {
                                    openImageViewer(message, imageView)
                                } else {
                                    errorGeneric(error)
                                }
                            }
                        })
                    }
                }
                4 -> {
                    val fileManager = FilesManager.videos()
                    if (fileManager.isVideoInStorage(message.content)) {
                        startActivity(Navigator.activityPreviewVideoIntent(this,
                                message.idMessage,
                                message.content,
                                senderName,
                                Strings.parsePreviewImageDate(this, message.date),
                                false))
                    } else {
                        val logic = Logic.get(this)
                        loadingDownloadFile(true)
                        logic.downloadFile(message.content, object : Callback<Pair<String, String>> {
                            override fun done(response: Pair<String, String>?) {
                                loadingDownloadFile(false)
                                val error = response!!.first!!
                                if (error.isEmpty()) {
                                    openImageViewer(message, imageView)
                                } else {
                                    errorGeneric(error)
                                }
                            }
                        })
                    }
                }
                5 -> {
                    val fileManager = FilesManager.withGifs()
                    if (fileManager.isGifInStorage(message.content)) {
                        val intent = Navigator.activityViewerImageGif(this)
                                .setMessageId(message.idMessage)
                                .setFileId(message.content)
                                .setTitle(senderName)
                                .setSubtitle(Strings.parsePreviewImageDate(this, message.date))
                                .setIsGif(true)
                                .build()
                        val options = ActivityOptionsCompat
                                .makeSceneTransitionAnimation(this, imageView, "openPreviewImage")
                        ActivityCompat.startActivity(this, intent, options.toBundle())
                    } else {
                        Logic.get(this).downloadFile(message.content, object : Callback<Pair<String, String>> {
                            override fun done(response: Pair<String, String>?) {
                                val error = response!!.first!!
                                if (error.isEmpty()) {
                                    openImageViewer(message, imageView)
                                } else {
                                    errorGeneric(error)
                                }
                            }
                        })
                    }
                }
            }
        }
    }

    /**
     * Loads params[0] as a file on a background thread. The result, which may be null, goes to
     * callback on the main thread. A missing first parameter throws at the !!.
     */
    internal class GifLoaderAsyncTask(val context: Context, val callback: Callback<File>) : AsyncTask<String, Void, File>(){

        override fun doInBackground(vararg params: String?): File? {
            return ImageLoaderManager(context).loadAsFileSync(params[0]!!)
        }

        override fun onPostExecute(result: File?) {
            callback.done(result)
        }

    }

    /**
     * Scans the adapter's messages for the quoted message's id and scrolls to the first one found.
     * Nothing happens if it is no longer in the list.
     */
    private fun searchPreviousMessage(dateMessage: ChatMessageModel){
        val size = adapterNew.messages.size
        for(i in 0 until size){
            if(dateMessage.idMessage == adapterNew.messages[i].idMessage){
                recyclerScrollTo(i)
                break
            }
        }
    }

    /**
     * Starts the service that processes queued offline messages; onDestroy also calls it.
     */
    override fun startOfflineMessagesProcessorService(){
        startService(Intent(applicationContext, OfflineMessagesProcessorService::class.java))
    }

    override fun successPermissionGranted() {
        Toasty.success(this, getString(R.string.permission_request_granted), Toast.LENGTH_SHORT).show()
    }

    /**
     * Called by the base activity when the network returns. Regaining the network lets the
     * presenter continue sending queued messages.
     */
    override fun networkAvailable() {
        Log.d("#Chat2", "---networkAvailable---")
        isInternetAvailable = true
        presenter.continueEnqueueMessage()
    }

    override fun networkUnavailable() {
        Log.d("#Chat2", "---networkUnavailable---")
        isInternetAvailable = false
    }

    /**
     * Starts the same offline processor service as startOfflineMessagesProcessorService, from the
     * activity context.
     */
    override fun wrapperAndree() {
        startService(Intent(this, OfflineMessagesProcessorService::class.java))
    }

    /**
     * Group and single chats get different placeholder icons.
     */
    private fun getIconDefaultPhoto(isGroup: Boolean) = if(isGroup) R.drawable.ic_inbox_create_chat_group else R.drawable.ic_inbox_create_chat_simple

    /**
     * Request codes. RESULT_* values come back to onActivityResult and PERMISSION_* values to
     * onRequestPermissionsResult. Because the two families are matched in different callbacks,
     * RESULT_LOAD_GIF and PERMISSION_RECORD_VOICE having the same value never meet in one when.
     */
    companion object {

        const val RESULT_LOAD_GALLERY: Int = 0x7f
        const val RESULT_LOAD_CAMERA: Int = 0x81
        const val RESULT_LOAD_GIF: Int = 0x85
        const val RESULT_LOAD_VIDEO: Int = 0x87
        const val RESULT_CONFIRM_VIDEO: Int = 0x88
        const val RESULT_CONFIRM_FILE: Int = 0x89
        const val RESULT_EDIT_IMAGE: Int = 0x8b
        const val RESULT_LOAD_VIDEO_FROM_GALLERY: Int = 0x8c

        const val PERMISSION_ATTACH_FILE: Int = 0x82
        const val PERMISSION_CALL_AUDIO: Int = 0x83
        const val PERMISSION_CALL_VIDEO: Int = 0x84
        const val PERMISSION_RECORD_VOICE: Int = 0x85
        const val PERMISSION_DOWNLOAD_VOICE: Int = 0x86
        const val PERMISSION_DOWNLOAD_FILE: Int = 0x8a
    }

}
