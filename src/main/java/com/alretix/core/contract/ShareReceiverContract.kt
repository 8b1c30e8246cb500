/*
 * Presenter for a screen that receives shared content, either from another app or forwarded from a
 * chat conversation, and lets the user pick a thread to send it to. onCreate loads the thread
 * list. When that list arrives, the intent decides which share state is recorded: forwarded
 * content, plain text, or an image URI with a GIF flag. A later click on a thread reads that state
 * and sends it through a chat (online or offline) or a broadcast. Each successful send ends in
 * finishSharingProcess, which opens the splash screen and closes this one. The search action mode
 * filters the same list through a snapshot.
 */
package com.alretix.core.contract

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.SearchView
import androidx.core.util.Pair
import androidx.recyclerview.widget.RecyclerView
import com.alretix.core.Logic
import com.alretix.core.LogicAlreTix
import com.alretix.core.files.FilesManager
import com.alretix.core.files.GenericFileManager
import com.alretix.core.image.ImageLoaderManager
import com.alretix.core.model.ChatMessageModel
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.custom.adapter.AdapterChatList
import com.alretix.gui.entity.ThreadsItem
import com.alretix.gui.utility.Broadcaster
import com.alretix.gui.utility.Navigator
import com.alretix.util.Checker
import com.alretix.util.ImageUtil
import com.alretix.util.Strings
import com.alretix.util.TimeUtil
import java.io.File
import java.io.IOException

class ShareReceiverContract {

    /**
     * Operations the presenter calls on its screen: context and intent access, navigation,
     * finishing, and progress, empty, success and error feedback.
     */
    interface View {
        fun mvpContext(): Context
        fun mvpIntent(): Intent
        fun mvpStartActivity(intent: Intent)
        fun mvpStartActionMode(actionModeCallback: ActionMode.Callback)
        fun mvpFinish()
        fun mvpFinishFromChatConversation()
        fun mvpFinishActionMode()
        val recyclerView: RecyclerView
        val inputIsForward: Boolean
        fun setupViews()
        fun showIndicatorSharing(message: String)
        fun hideIndicatorSharing()
        fun setVisibilityNoItems(wantVisible: Boolean)
        fun errorInputTextInvalid()
        fun startOfflineMessagesService()
        fun showError(text: String)
        fun showSuccess(text: String)
    }

    /**
     * onCreate must run before any other method, because it initialises the lateinit logic and
     * adapter that the rest of the class uses.
     */
    class Presenter(private val view: View) {

        private lateinit var logic: LogicAlreTix
        private lateinit var adapter: AdapterChatList
        /**
         * List handed to the adapter; the thread-list callback in onCreate replaces its contents.
         */
        val threadsItems = arrayListOf<ThreadsItem>()
        private var shareText = ""
        private var sharePhoto = ""
        /**
         * Starts true, so any intent that is not recognised as an image share is sent on the text
         * path with whatever shareText holds.
         */
        private var isSharingText = true
        private var isShareGif = false
        var searchView: SearchView? = null
        /**
         * Snapshot of threadsItems, taken when search mode is prepared; processQueryMessages
         * filters this list, not the adapter's.
         */
        val itemsToSearch = mutableListOf<ThreadsItem>()
        /**
         * These three fields are set together by processFromChatConversationForward and take
         * priority over text or image sharing in shareInChat.
         */
        private var isShareFronChatConversation = false
        private var chatConversationContentType = 0
        private var chatConversationContentValue = ""
        private var sharePhotoUri: Uri? = null

        /**
         * Gets logic and sets up the views first. Without a session, it only opens the splash
         * screen and never loads threads.
         */
        fun onCreate() {
            logic = Logic.get(view.mvpContext())
            view.setupViews()

            adapter = AdapterChatList(threadsItems, object : Callback<ThreadsItem> {
                override fun done(t: ThreadsItem) {
                    processClickThreadsItem(t)
                }
            }, object : Callback<ThreadsItem> {
                // The adapter's second callback is deliberately empty, so that kind of item event
                // has no effect here.
                override fun done(t: ThreadsItem) {

                }
            })
            adapter.styleLayout = 2

            if (logic.session != null) {
                val intent = view.mvpIntent()
                val fromChatConversation = intent.getBooleanExtra("isFromChatConversation", false)


                // Runs when the thread list arrives. The share mode is read from the intent only
                // when the list is non-empty, so with no threads nothing is recorded.
                val callback = object : Callback<MutableList<ThreadsItem>> {
                    override fun done(t: MutableList<ThreadsItem>) {
                        threadsItems.clear()
                        threadsItems.addAll(t)
                        view.recyclerView.adapter = adapter
                        view.setVisibilityNoItems(t.isEmpty())

                        if (t.isNotEmpty()) {
                            val action = intent.action ?: ""
                            val type = intent.type ?: ""
                            val isFromChatConversation = intent.getBooleanExtra("isFromChatConversation", false)

                            // A forward from a chat conversation is checked before ACTION_SEND, so
                            // it wins even if the intent also carries a send action.
                            if (isFromChatConversation) {
                                val sharedType = intent.getIntExtra("extra.alretix.SHARE_TYPE", 0)
                                // The non-null assertion throws if a forwarding intent lacks the
                                // content extra.
                                val shareContent = intent.getStringExtra("extra.alretix.SHARE_CONTENT")!!
                                processFromChatConversationForward(sharedType, shareContent)

                            } else if (action.isNotEmpty() && action == Intent.ACTION_SEND && type.isNotEmpty()) {

                                when {
                                    type == "text/plain" -> processShareText(intent)
                                    // For example, "image/gif" sets the GIF flag, while
                                    // "image/png" does not.
                                    type.startsWith("image/") -> processShareImage(intent, type.endsWith("gif"))
                                }
                            }
                        }
                    }
                }

                // Forwards from a chat conversation load only chat threads. Other shares load the
                // general thread list via getThreadsItems(false, 0, …).
                if (fromChatConversation) {
                    logic.getThreadsItemsOnlyChat(false, callback)
                } else {
                    logic.getThreadsItems(false, 0, callback)
                }
            } else {
                val intent = Navigator.activitySplashIntent(view.mvpContext())
                view.mvpStartActivity(intent)
            }
        }

        /**
         * Opens a contextual action mode with a search field whose text changes filter the thread
         * list by title.
         */
        fun actionOpenSearchMode() {
            view.mvpStartActionMode(object : ActionMode.Callback {
                override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                    mode.menuInflater.inflate(R.menu.menu_chat_contextual_search, menu)
                    val searchItem = menu.findItem(R.id.menu_chat_conversation_search)
                    searchView = searchItem.actionView as SearchView
                    searchView!!.isActivated = true
                    searchView!!.isIconified = false
                    searchView!!.queryHint = view.mvpContext().getString(R.string.action_search)
                    searchView!!.isSubmitButtonEnabled = false
                    searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                        override fun onQueryTextSubmit(query: String?): Boolean {
                            return false
                        }

                        override fun onQueryTextChange(newText: String?): Boolean {
                            // Queries longer than one character filter the list. A blank query
                            // restores the full list. A single visible character, such as "a",
                            // changes nothing, so the previous result stays on screen.
                            if (newText!!.length > 1) {
                                processQueryMessages(newText)

                            } else if (newText.trim().isEmpty()) {
                                processQueryMessages("")
                            }

                            return false
                        }
                    })
                    return true
                }

                // Snapshots the current threads into itemsToSearch before any query runs, so
                // filtering always starts from the full list.
                override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                    searchView!!.requestFocus()

                    itemsToSearch.clear()
                    itemsToSearch.addAll(threadsItems)
                    return true
                }

                override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                    return false
                }

                // On close, the snapshot is refreshed and an empty query is applied, which puts
                // every thread back in the adapter.
                override fun onDestroyActionMode(mode: ActionMode) {
                    itemsToSearch.clear()
                    itemsToSearch.addAll(threadsItems)
                    processQueryMessages("")
                }
            })
        }

        /**
         * Keeps items whose normalized title contains the normalized query. A blank query keeps
         * all snapshot items. The result replaces the adapter's list and refreshes the empty-state
         * view.
         */
        fun processQueryMessages(query: String) {
            val filteredList = arrayListOf<ThreadsItem>()

            if (query.trim().isNotEmpty()) {
                for (i in 0..itemsToSearch.size - 1) {
                    val t = itemsToSearch[i]
                    val normTitle = Strings.normalizeStringToCompare(t.title)
                    val normQuery = Strings.normalizeStringToCompare(query)

                    if (normTitle.contains(normQuery)) {
                        filteredList.add(t)
                    }
                }
            } else {
                filteredList.addAll(itemsToSearch)
            }

            view.setVisibilityNoItems(filteredList.isEmpty())
            adapter.threadsItems.clear()
            adapter.threadsItems.addAll(filteredList)
            adapter.notifyDataSetChanged()
        }

        /*
        * Process incoming clicks
        *
        * -------------------------------------------------------------------------------------
        * */
        private fun processClickThreadsItem(item: ThreadsItem) {
            // The sharing indicator is shown before dispatch. Types 1 and 2 go to a chat and type
            // 3 to a broadcast; any other type shows the indicator but sends nothing.
            val message = view.mvpContext().getString(R.string.indicator_sharing)
            view.showIndicatorSharing(message)

            when (item.type) {
                1,
                2 -> {
                    shareInChat(item.id)
                }

                3 -> {
                    shareInBroadcast(item.id)
                }
            }
        }

        /**
         * Only records the forwarded type and content; sending happens when the user clicks a
         * thread.
         */
        private fun processFromChatConversationForward(sharedType: Int, shareContent: String) {
            isShareFronChatConversation = true
            chatConversationContentType = sharedType
            chatConversationContentValue = shareContent
        }

        /**
         * Takes the image URI from EXTRA_STREAM. A URI pointing inside this app's own data
         * directory is dropped, leaving sharePhoto as an empty string.
         */
        private fun processShareImage(intent: Intent, mimeTypeEndsWithGif: Boolean) {
            sharePhotoUri = intent.getParcelableExtra(Intent.EXTRA_STREAM)

            val uri = sharePhotoUri
            if (uri != null && isInsideAppDataDir(uri)) {
                sharePhotoUri = null
            }

            sharePhoto = sharePhotoUri?.toString() ?: ""
            isSharingText = false
            isShareGif = mimeTypeEndsWithGif
        }

        /**
         * Only file URIs, or URIs without a scheme, can count as inside; every other scheme
         * returns false.
         */
        private fun isInsideAppDataDir(uri: Uri): Boolean {
            val scheme = uri.scheme
            if (scheme != null && !scheme.equals("file", ignoreCase = true)) {
                return false
            }
            val path = uri.path ?: return false
            return try {
                // Canonical paths resolve ".." segments and symlinks. For example, with data dir
                // /data/user/0/pkg, a path like /data/user/0/pkg/../pkg/files/x canonicalizes
                // inside it and returns true.
                val dataDir = File(view.mvpContext().applicationInfo.dataDir).canonicalPath
                val target = File(path).canonicalPath
                // Appending the separator keeps a sibling such as /data/user/0/pkgother from
                // matching the prefix /data/user/0/pkg.
                target == dataDir || target.startsWith(dataDir + File.separator)
            } catch (e: IOException) {
                // If canonicalization fails, the URI is treated as inside, so the image is
                // dropped.
                true
            }
        }

        /**
         * Empty or missing EXTRA_TEXT reports an error, opens the splash screen and finishes.
         * isSharingText is still set to true afterwards.
         */
        private fun processShareText(intent: Intent) {
            shareText = intent.getStringExtra(Intent.EXTRA_TEXT) ?: ""

            if (shareText.isEmpty()) {
                view.errorInputTextInvalid()
                val intent = Navigator.activitySplashIntent(view.mvpContext())
                view.mvpStartActivity(intent)
                view.mvpFinish()
            }

            isSharingText = true
        }

        /*
        * Share
        *
        * ---------------------------------------------------------------------------------------
        * */
        private fun shareInChat(chatId: String) {
            if (isShareFronChatConversation) {
                val now = TimeUtil.now()
                val dateAndTimeInThread = TimeUtil.setTimeInThreads(now)
                // Forwarded content is always queued as an offline message. The returned message's
                // id is used to announce the insertion, and the offline service is started to
                // deliver it.
                val offlineChatMessage = logic.sendOfflineChatMessage(chatId, chatConversationContentType, chatConversationContentValue, "", dateAndTimeInThread, "", view.inputIsForward)
                Broadcaster.inboxUpdated(view.mvpContext(), chatId)
                Broadcaster.chatMessageInserted(view.mvpContext(), chatId, offlineChatMessage.`realmGet$idMessage`())
                view.startOfflineMessagesService()
                view.hideIndicatorSharing()
                view.showSuccess(view.mvpContext().getString(R.string.message_send_success))
                view.mvpFinishFromChatConversation()

            } else {
                if (isSharingText) {
                    shareInChat(chatId, 0, shareText)

                } else {
                    // Images reach chats by loading the shared source as a file on a background
                    // task and copying it into the images directory. The copy is then sent as an
                    // offline type-1 message.
                    GifLoaderAsyncTask(view.mvpContext(), object : Callback<File?> {
                        override fun done(t: File?) {
                            // When loading yields null, nothing is sent and neither the indicator
                            // nor the screen is closed.
                            if (t != null) {
                                // The same timestamp value names the copied file and is sent as
                                // the message content, linking the message to that file.
                                val contentValue = TimeUtil.setTimeInThreads(TimeUtil.now())
                                GenericFileManager().copyFile(t, FilesManager.images("").createFile(contentValue.toString(), true))
                                logic.sendOfflineChatMessage(chatId, 1, contentValue.toString(), "", contentValue, "", view.inputIsForward)
                                view.startOfflineMessagesService()
                                view.showSuccess(view.mvpContext().getString(R.string.message_send_success))
                                finishSharingProcess()
                            }
                        }
                    }).execute(sharePhoto)
                }
            }

        }

        /**
         * Online, the presenter waits for the send callback before finishing. Offline, the message
         * is queued locally and the flow finishes at once.
         */
        private fun shareInChat(chatId: String, contentType: Int, contentValue: String) {
            if (Checker.isInternetAvailable(view.mvpContext())) {
                logic.sendChatMessage(view.mvpContext(), chatId, contentType, contentValue, "", "", view.inputIsForward, object : Callback<Pair<String, ChatMessageModel>> {
                    override fun done(t: Pair<String, ChatMessageModel>) {
                        view.showSuccess(view.mvpContext().getString(R.string.message_send_success))
                        finishSharingProcess()
                    }
                })

            } else {
                val now = TimeUtil.now()
                val dateAndTimeInThread = TimeUtil.setTimeInThreads(now)
                logic.sendOfflineChatMessage(chatId, contentType, contentValue, "", dateAndTimeInThread, "", view.inputIsForward)
                view.showSuccess(view.mvpContext().getString(R.string.message_send_success))
                finishSharingProcess()
            }
        }

        /**
         * Text goes straight to the broadcast. GIFs are refused with an error and the screen stays
         * open. Other images are allowed only when the broadcast's creator is the current user.
         */
        private fun shareInBroadcast(broadcastId: String) {
            if (isSharingText) {
                shareInBroadcast(broadcastId, 0, shareText)

            } else {
                if (isShareGif) {
                    view.showError(view.mvpContext().getString(R.string.error_broadcast_file_unsupported))

                } else {
                    val contentType = 1

                    if (logic.isCreatorIdMeBroadcast(broadcastId)) {
                        // The bitmap is loaded from sharePhoto, encoded to a string on a
                        // background task, and sent as content type 1. A null bitmap just ends the
                        // flow.
                        ImageLoaderManager(view.mvpContext()).setSource(sharePhoto).loadImageAsync(object : ImageLoaderManager.OnImageLoaded {
                            override fun onLoaded(bitmap: Bitmap?) {
                                if (bitmap != null) {
                                    val encoderAsyncTask = ImageUtil.EncoderAsyncTask(bitmap, object : Callback<String> {
                                        override fun done(t: String) {
                                            shareInBroadcast(broadcastId, contentType, t)
                                        }
                                    })
                                    encoderAsyncTask.execute()

                                } else {
                                    finishSharingProcess()
                                }
                            }
                        })

                    } else {
                        view.showError(view.mvpContext().getString(R.string.error_owner_can_send_images))
                        finishSharingProcess()
                    }
                }
            }
        }

        /**
         * Sends through logic. The success message and finishSharingProcess run only inside the
         * callback.
         */
        fun shareInBroadcast(broadcastId: String, contentType: Int, contentValue: String) {
            logic.sendBroadcastMessage(broadcastId, contentType, contentValue, object : Callback<Pair<String, ChatMessageModel>> {
                override fun done(t: Pair<String, ChatMessageModel>) {
                    view.showSuccess(view.mvpContext().getString(R.string.message_send_success))
                    finishSharingProcess()
                }
            })
        }

        /**
         * Common end of every successful share: hide the indicator, return to the splash screen,
         * and close this one.
         */
        fun finishSharingProcess() {
            view.hideIndicatorSharing()
            val intent = Navigator.activitySplashIntent(view.mvpContext())
            view.mvpStartActivity(intent)
            view.mvpFinish()
        }

        /**
         * Loads the source named by the first execute argument as a File off the main thread.
         * Because AsyncTask runs onPostExecute on the main thread, the callback's UI work is done
         * there.
         */
        private class GifLoaderAsyncTask(val context: Context, val callback: Callback<File?>) : AsyncTask<String, Void, File?>() {

            override fun doInBackground(vararg params: String): File? {
                return ImageLoaderManager(context).loadAsFileSync(params[0])
            }

            override fun onPostExecute(result: File?) {
                callback.done(result)
            }
        }
    }
}
