/*
 * Feeds a chat conversation into a RecyclerView. It keeps the message list ordered by date and
 * maps each message's content type and sender to a view type. For each view type it inflates a
 * new-UI or old-UI layout with a matching view holder, then binds the row with a date-header flag,
 * the replied-to message, the search query and click callbacks. Add and update calls snapshot the
 * list, apply the change and let DiffUtil send the item changes. Delete, owner-photo and search
 * calls notify single rows directly. setMyExtension and isUsingNewUi are read when holders are
 * built, so both must be set before rows exist.
 */
package com.alretix.gui.custom.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.util.Pair
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.alretix.core.model.ChatMessageModel
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.custom.diffcallback.ChatMessageDiffCallback
import com.alretix.gui.custom.viewholder.ViewHolderChatConvBubble
import com.alretix.gui.custom.viewholder.ViewHolderChatConversationAddRemove
import com.alretix.gui.custom.viewholder.ViewHolderChatConversationAudio
import com.alretix.gui.custom.viewholder.ViewHolderChatConversationAudioOld
import com.alretix.gui.custom.viewholder.ViewHolderChatConversationBase
import com.alretix.gui.custom.viewholder.ViewHolderChatConversationFile
import com.alretix.gui.custom.viewholder.ViewHolderChatConversationFileOld
import com.alretix.gui.custom.viewholder.ViewHolderChatConversationImage
import com.alretix.gui.custom.viewholder.ViewHolderChatConversationText
import com.alretix.gui.custom.viewholder.ViewHolderChatConversationTextOld
import com.alretix.gui.custom.viewholder.ViewHolderChatConversationVideo
import com.alretix.util.Strings
import java.util.Calendar

class AdapterChatConversationNew : RecyclerView.Adapter<ViewHolderChatConversationBase>() {

    /**
     * Backing list in display order. addMessage and the update methods keep it sorted ascending by
     * date; setMessages keeps whatever order it is given.
     */
    val messages: MutableList<ChatMessageModel> = mutableListOf()
    /**
     * Passed to every holder on each bind, so replacing it takes effect for a row the next time
     * that row is bound.
     */
    var onMessageClickListener: Callback<Pair<ChatMessageModel, ImageView>>? = null
    private var callbackPreviousMessage: Callback<ChatMessageModel>? = null
    private var callbackExtension: Callback<String>? = null
    private var callbackImage: Callback<Pair<ChatMessageModel, ImageView>>? = null
    private var callbackAudio: Callback<String>? = null
    private var callbackFile: Callback<String>? = null
    private var isGroup: Boolean = false
    /**
     * Read only in onCreateViewHolder. getItemViewType does not depend on it, so RecyclerView can
     * reuse holders built under the old value. Set it before the list is first laid out.
     */
    var isUsingNewUi = false

    fun getCallbackAudio(): Callback<String>? {
        return callbackAudio
    }

    fun setCallbackAudio(callback: Callback<String>?){
        callbackAudio = callback
    }

    fun getCallbackFile(): Callback<String>? {
        return callbackFile
    }

    fun setCallbackFile(callback: Callback<String>?){
        callbackFile = callback
    }

    /**
     * Replaces the contents without any notify call, so the caller must notify the adapter or set
     * the list before it is attached.
     */
    fun setMessages(messages: List<ChatMessageModel>){
        this.messages.clear()
        this.messages.addAll(messages)
    }

    /**
     * Returns true when the message was added and false when a message with the same idMessage
     * already exists; in that case the list and the rows are left unchanged. The copy taken first
     * is the "before" side of the DiffUtil comparison, because the live list is changed before the
     * diff runs.
     */
    fun addMessage(chatId: String, message: ChatMessageModel): Boolean {
        val oldMessages = mutableListOf<ChatMessageModel>()
        oldMessages.addAll(this.messages)

        val messageAlreadyPresent = messages.filter { it.idMessage == message.idMessage }
        val shouldReturn = messageAlreadyPresent.isEmpty()

        if(messageAlreadyPresent.isEmpty()) {
            this.messages.add(message)
            // Re-sorting puts a late-arriving older message in its date slot. For example, adding
            // date 150 to dates [100, 200] gives [100, 150, 200], and the diff reports an insert
            // at position 1 rather than at the end.
            if (messages.size > 1) this.messages.sortBy { it.date }
            val callback = ChatMessageDiffCallback(oldMessages, messages)
            val diffResult = DiffUtil.calculateDiff(callback)
            diffResult.dispatchUpdatesTo(this)
        }

        return shouldReturn
    }

    /**
     * Replaces the last message whose idMessage equals oldMessageId, so a message can take a new
     * id here. If there is no match, nothing happens.
     */
    fun updateMessage(message: ChatMessageModel, oldMessageId: String){
        val oldMessages = mutableListOf<ChatMessageModel>()
        oldMessages.addAll(this.messages)

        val thisIndex = messages.indexOfLast { it.idMessage == oldMessageId }
        if(thisIndex != -1){
            // Despite its name, the copy now holds the new state. The diff runs from the live list
            // to this copy.
            oldMessages[thisIndex] = message
            if(oldMessages.size > 1){
                oldMessages.sortBy { it.date }
            }
            val callback = ChatMessageDiffCallback(messages, oldMessages)
            val diffResult = DiffUtil.calculateDiff(callback)
            // The live list is swapped only after the diff is calculated and before it is
            // dispatched. The diff needs the old contents, and the rebinds triggered by dispatch
            // must read the new ones.
            this.messages.clear()
            this.messages.addAll(oldMessages)
            diffResult.dispatchUpdatesTo(this)
        }
    }

    /**
     * Same flow as updateMessage, but the row is found by its date instead of its id. When several
     * messages share that date, the last one is replaced.
     */
    fun updateMessageAlternative(message: ChatMessageModel, oldDate: Long){
        val oldMessages = mutableListOf<ChatMessageModel>()
        oldMessages.addAll(this.messages)

        val thisIndex = messages.indexOfLast { it.date == oldDate }
        if(thisIndex != -1){
            oldMessages[thisIndex] = message
            if(oldMessages.size > 1){
                oldMessages.sortBy { it.date }
            }
            val callback = ChatMessageDiffCallback(messages, oldMessages)
            val diffResult = DiffUtil.calculateDiff(callback)

            this.messages.clear()
            this.messages.addAll(oldMessages)

            diffResult.dispatchUpdatesTo(this)
        }
    }

    /**
     * Removes only the first message with this id. The loop ends at once after removeAt, before
     * the list iterator advances over the modified list.
     */
    fun deleteMessage(messageId : String) {
        for((index, message) in messages.withIndex()){
            if(message.idMessage == messageId) {
                messages.removeAt(index)
                notifyItemRemoved(index)
                break
            }
        }
    }

    private var me = ""
    /**
     * Compared with extensionOwner to choose the right-side or left-side view type, and handed to
     * each holder's constructor. Holders that already exist keep the value they were built with.
     */
    fun setMyExtension(extension: String){
        me = extension
    }

    fun setCallbackImage(clickCallback : Callback<Pair<ChatMessageModel, ImageView>>){
        callbackImage = clickCallback
    }

    fun setCallbackPreviousMessage(callback: Callback<ChatMessageModel>){
        callbackPreviousMessage = callback
    }

    fun setCallbackExtension(clickCallback: Callback<String>){
        callbackExtension = clickCallback
    }

    fun isGroup(isGroup: Boolean){
        this.isGroup = isGroup
    }

    private var query = ""
    /**
     * Stores the query for every later bind and returns the positions of matching text messages.
     * The match ignores case, and an empty query matches every text message. Every text row is
     * re-bound here, so a row that no longer matches loses its highlight.
     */
    fun updateMessagesTextWithQuery(query: String) : List<Int> {
        this.query = query
        val searchQueryIndexes = mutableListOf<Int>()
        for(i in messages.indices){
            // only text messages (content type 0) are searched
            if(messages[i].contentType == 0){
                val thisPosition = i
                notifyItemChanged(i)
                if(messages[thisPosition].content.toLowerCase().contains(query.toLowerCase(), true)){
                    searchQueryIndexes += i
                }
            }
        }
        return searchQueryIndexes
    }

    /**
     * Edits every message owned by this extension in place and rebinds each changed row. Messages
     * from other owners are not touched.
     */
    fun updateNewOwnerMessagePhoto(extension: String, name: String, thumbnailPhoto: String){
        if(messages.isNotEmpty()){
            for(i in messages.indices){
                if(messages[i].extensionOwner == extension){
                    messages[i].nameOwner = name
                    messages[i].imageUrlOwner = thumbnailPhoto
                    notifyItemChanged(i)
                }
            }
        }
    }

    @Suppress("unused")
    private fun isOfflineMessage(message: ChatMessageModel) : Boolean {
        return message.idMessage == message.date.toString()
    }

    @Suppress("unused")
    private fun isPreviousMessageFromSameOwner(message: ChatMessageModel, position: Int): Boolean {
        return if(position == 0){
            false
        } else {
            val thisMessage = messages[position - 1]
            thisMessage.extensionOwner == message.extensionOwner
        }
    }

    @Suppress("unused")
    private fun isPreviousDayEqual(message: ChatMessageModel, currentPosition: Int) : Boolean{
        return if(currentPosition == 0){
            false
        } else {
            val previousMessage = messages[currentPosition - 1]
            val c1 = Calendar.getInstance()
            c1.timeInMillis = previousMessage.date
            val c2 = Calendar.getInstance()
            c2.timeInMillis = message.date
            c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
                    c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH) &&
                    c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH)
        }
    }

    /**
     * Own messages map to the RIGHT variant and others to the LEFT one. Member added and removed
     * notices get a single sideless type. Any content type not listed falls back to
     * TYPE_TEXT_RIGHT. Example: content type 5 from another sender gives TYPE_IMAGE_LEFT (3).
     */
    override fun getItemViewType(position: Int): Int {
        val message = messages[position]
        var result = TYPE_TEXT_RIGHT
        when(message.contentType){
            0 -> {
                result = if(message.extensionOwner == me){
                    TYPE_TEXT_RIGHT
                } else {
                    TYPE_TEXT_LEFT
                }
            }
            1,
            5 -> {
                result = if(message.extensionOwner == me){
                    TYPE_IMAGE_RIGHT
                } else {
                    TYPE_IMAGE_LEFT
                }
            }
            // member added / removed notices
            2, 3 -> {
                result = TYPE_ADDED_REMOVED_USER
            }
            6 -> {
                result = if(message.extensionOwner == me){
                    TYPE_AUDIO_RIGHT
                } else {
                    TYPE_AUDIO_LEFT
                }
            }
            4 -> {
                result = if(message.extensionOwner == me){
                    TYPE_VIDEO_RIGHT
                } else {
                    TYPE_VIDEO_LEFT
                }
            }
            7 -> {
                result = if(message.extensionOwner == me){
                    TYPE_FILE_RIGHT
                } else {
                    TYPE_FILE_LEFT
                }
            }
            8 -> {
                result = if(message.extensionOwner == me){
                    TYPE_DELETED_RIGHT
                } else {
                    TYPE_DELETED_LEFT
                }
            }
        }
        return result
    }

    /**
     * Picks a layout and then a holder class for the view type. Under the old UI, every bubble
     * type shares the left or right bubble layout and ViewHolderChatConvBubble. The add/remove
     * notice uses the same layout and holder under both UIs.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderChatConversationBase {
        val inflate = when(viewType){
            TYPE_TEXT_RIGHT -> if(isUsingNewUi) R.layout.item_chat_conversation_new_text else R.layout.item_chat_conversation_bubble_right
            TYPE_IMAGE_RIGHT -> if(isUsingNewUi) R.layout.item_chat_conversation_new_image else R.layout.item_chat_conversation_bubble_right
            TYPE_DELETED_RIGHT -> if(isUsingNewUi) R.layout.item_chat_conversation_new_text else R.layout.item_chat_conversation_bubble_right
            TYPE_FILE_RIGHT -> if(isUsingNewUi) R.layout.item_chat_conversation_new_file else R.layout.item_chat_conversation_bubble_right
            TYPE_AUDIO_RIGHT -> if(isUsingNewUi) R.layout.item_chat_conversation_new_audio else R.layout.item_chat_conversation_bubble_right
            TYPE_VIDEO_RIGHT -> if(isUsingNewUi) R.layout.item_chat_conversation_new_video else R.layout.item_chat_conversation_bubble_right

            TYPE_TEXT_LEFT -> if(isUsingNewUi) R.layout.item_chat_conversation_new_text else R.layout.item_chat_conversation_bubble_left
            TYPE_IMAGE_LEFT -> if(isUsingNewUi) R.layout.item_chat_conversation_new_image else R.layout.item_chat_conversation_bubble_left
            TYPE_DELETED_LEFT -> if(isUsingNewUi) R.layout.item_chat_conversation_new_text else R.layout.item_chat_conversation_bubble_left
            TYPE_FILE_LEFT -> if(isUsingNewUi) R.layout.item_chat_conversation_new_file else R.layout.item_chat_conversation_bubble_left
            TYPE_AUDIO_LEFT -> if(isUsingNewUi) R.layout.item_chat_conversation_new_audio else R.layout.item_chat_conversation_bubble_left
            TYPE_VIDEO_LEFT -> if(isUsingNewUi) R.layout.item_chat_conversation_new_video else R.layout.item_chat_conversation_bubble_left

            TYPE_ADDED_REMOVED_USER -> R.layout.item_chat_conversation_add_remove
            2 -> if(isUsingNewUi) R.layout.item_chat_conversation_add_remove else R.layout.item_chat_conversation_text
            else -> if(isUsingNewUi) R.layout.item_chat_conversation_new_text else R.layout.item_chat_conversation_text
        }

        // Inflating against the parent, without attaching, applies the layout_ attributes on the
        // root of the inflated layout.
        val view = LayoutInflater.from(parent.context).inflate(inflate, parent, false)
        // The holder class must match the layout chosen above, because each holder looks up views
        // inside the view it is given.
        return when(viewType){
            TYPE_TEXT_RIGHT, TYPE_DELETED_RIGHT, TYPE_TEXT_LEFT, TYPE_DELETED_LEFT -> if(isUsingNewUi) ViewHolderChatConversationText(me, view) else ViewHolderChatConvBubble(me, view)
            TYPE_IMAGE_RIGHT, TYPE_IMAGE_LEFT -> if(isUsingNewUi) ViewHolderChatConversationImage(me, view) else ViewHolderChatConvBubble(me, view)
            TYPE_VIDEO_RIGHT, TYPE_VIDEO_LEFT -> if(isUsingNewUi) ViewHolderChatConversationVideo(me, view) else ViewHolderChatConvBubble(me, view)
            TYPE_AUDIO_RIGHT, TYPE_AUDIO_LEFT -> if(isUsingNewUi) ViewHolderChatConversationAudio(me, view) else ViewHolderChatConvBubble(me, view)
            TYPE_FILE_LEFT, TYPE_FILE_RIGHT -> if(isUsingNewUi) ViewHolderChatConversationFile(me, view) else ViewHolderChatConvBubble(me, view)
            TYPE_ADDED_REMOVED_USER -> ViewHolderChatConversationAddRemove(me, view)
            else -> if(isUsingNewUi) ViewHolderChatConversationText(me, view) else ViewHolderChatConversationTextOld(me, view)
        }
    }

    override fun getItemCount(): Int {
        return messages.size
    }

    override fun onBindViewHolder(holder: ViewHolderChatConversationBase, position: Int) {
        // Reads the bind argument rather than the holder's current adapter position.
        val newMessage = messages[position]
        var messageBeforeMe : ChatMessageModel? = null
        var previousMessage : ChatMessageModel? = null
        // A header is shown on the first row, and on any row whose formatted date differs from the
        // row above it. Two messages that format to the same value share one header.
        val shouldShowDate = if(position > 0){
            previousMessage = messages[position - 1]
            Strings.parseChatConversationDate(previousMessage.date) != Strings.parseChatConversationDate(newMessage.date)
        } else { true }

        // look up the replied-to message, except for member added / removed notices
        if(position > 0 && newMessage.contentType != 3 && newMessage.contentType != 2){
            for(i in messages.indices){
                if(newMessage.replyMessageId == messages[i].idMessage){
                    messageBeforeMe = messages[i]
                    break
                }
            }
        }

        holder.showHeaderDate(shouldShowDate)
        holder.setOnMessageClickListener(onMessageClickListener)

        // Only audio and file holders take these extra callbacks. The type checks leave other
        // holders untouched.
        if(holder is ViewHolderChatConversationAudio) holder.callbackAudio = callbackAudio
        if(holder is ViewHolderChatConversationAudioOld) holder.callbackAudio = callbackAudio
        if(holder is ViewHolderChatConversationFile) holder.callbackFile = callbackFile
        if(holder is ViewHolderChatConversationFileOld) holder.callbackFile = callbackFile

        holder.setIsGroup(isGroup)

        // draw receives the message, its predecessor, the replied-to message, the current search
        // query and the click callbacks. The seventh argument is always null here.
        holder.draw(holder.itemView.context, newMessage, previousMessage, messageBeforeMe, query, callbackExtension, null, callbackPreviousMessage, callbackImage)
    }

    /**
     * View type ids are separate from message content types. For example, content type 5 becomes
     * view type 3 or 4, while view type 5 is used for the added/removed notice.
     */
    companion object {
        private const val TYPE_TEXT_RIGHT = 1
        private const val TYPE_IMAGE_RIGHT = 4
        private const val TYPE_IMAGE_LEFT = 3
        private const val TYPE_ADDED_REMOVED_USER = 5
        private const val TYPE_TEXT_LEFT = 0
        private const val TYPE_DELETED_LEFT = 12
        private const val TYPE_DELETED_RIGHT = 13
        private const val TYPE_AUDIO_LEFT = 6
        private const val TYPE_AUDIO_RIGHT = 7
        private const val TYPE_VIDEO_LEFT = 8
        private const val TYPE_VIDEO_RIGHT = 9
        private const val TYPE_FILE_LEFT = 10
        private const val TYPE_FILE_RIGHT = 11
    }

}
