/*
 * Defines an in-app event protocol for chat and broadcast updates: action names, extra keys and
 * typed payload classes. A Sender puts an action and its extras into an Intent and sends it only
 * to receivers in the app's own package. A receiver chains listen calls on a BroadcasterKt
 * instance, then calls buildListener to get the IntentFilter it registers with. When an intent
 * arrives, the receiver passes it to the decode function for that action, which returns a payload,
 * or null if a required extra is missing or empty. Senders and decoders share the PARAM_ keys, so
 * a key renamed on one side must be renamed on the other.
 */
package com.alretix.util.intentfilter

import android.content.Context
import android.content.Intent
import android.content.IntentFilter

class BroadcasterKt {
    /**
     * Action names gathered by the listen calls, in call order; calling a listen method twice adds
     * its actions twice, and buildListener adds every entry.
     */
    private val items: ArrayList<String> = ArrayList()

    companion object {
        // Keys for Intent extras, shared by Sender and the decoders. PARAM_MESSAGE_ID_OLD carries
        // the single message id for inserts and deletes, not only the previous id in an update.
        const val PARAM_BROADCAST_ID = "broadcastId"
        const val PARAM_MESSAGE_ID_OLD = "oldMessageId"
        const val PARAM_MESSAGE_LOGIC_DELETED = "msgLogicDelete"
        const val PARAM_MESSAGE_ID_NEW = "newMessageId"
        const val PARAM_CHAT_ID = "chatId"
        const val PARAM_IS_TYPING = "isTyping"
        const val PARAM_USER_ID = "userId"
        const val PARAM_USER_EXTENSION = "userExtension"
        const val PARAM_USER_NAME = "userName"
        const val PARAM_USER_THUMB = "userThumb"

        // Action names are private, so only Sender and the listen methods can create or match
        // them. Some are short names and some use a package-style prefix; only an exact match with
        // the intent's action counts.
        private const val actionBroadMessageInserted = "actionBroadMessageInserted"
        // A missing extra becomes an empty string, so absent and empty ids are both rejected. If
        // any of the three ids is empty, the result is null. The intent's action is not checked,
        // so the caller must match the action before decoding.
        fun decodeBroadcastMessageInserted(intent: Intent): BroadcasterKt.BroadcastMessageInserted? {
            val broadcastId = intent.getStringExtra(PARAM_BROADCAST_ID) ?: ""
            val messageIdOld = intent.getStringExtra(PARAM_MESSAGE_ID_OLD) ?: ""
            val userId = intent.getStringExtra(PARAM_USER_ID) ?: ""

            if (broadcastId.isEmpty() || messageIdOld.isEmpty() || userId.isEmpty()) return null
            return BroadcastMessageInserted(broadcastId = broadcastId, messageId = messageIdOld, senderId = userId)
        }

        private const val actionBroadConvUpdated = "actionBroadConvUpdated"
        // Only the broadcast id is required; an intent carrying just that extra decodes
        // successfully.
        fun decodeBroadcastUpdated(intent: Intent): BroadcasterKt.BroadcastUpdated? {
            val broadcastId = intent.getStringExtra(PARAM_BROADCAST_ID) ?: ""

            if (broadcastId.isEmpty()) return null
            return BroadcastUpdated(broadcastId = broadcastId)
        }

        private const val actionBroadConvRemoved = "actionBroadConvRemoved"

        private const val actionChatMessageInserted = "actionChatMessageInserted"
        // Reads the message id from the old-id key, the same key sendChatMessageInserted writes
        // to.
        fun decodeChatMessageInserted(intent: Intent): ChatMessageInserted? {
            val chatId = intent.getStringExtra(PARAM_CHAT_ID) ?: ""
            val messageIdOld = intent.getStringExtra(PARAM_MESSAGE_ID_OLD) ?: ""

            if (chatId.isEmpty() || messageIdOld.isEmpty()) return null
            return ChatMessageInserted(chatId = chatId, messageId = messageIdOld)
        }

        private const val actionChatMessageUpdated = "actionChatMessageUpdated"
        // All three ids are required. An update sent with an empty new id decodes to null rather
        // than to a partial payload.
        fun decodeChatMessageUpdated(intent: Intent): ChatMessageUpdated? {
            val chatId = intent.getStringExtra(PARAM_CHAT_ID) ?: ""
            val messageIdOld = intent.getStringExtra(PARAM_MESSAGE_ID_OLD) ?: ""
            val messageIdNew = intent.getStringExtra(PARAM_MESSAGE_ID_NEW) ?: ""

            if (chatId.isEmpty() || messageIdOld.isEmpty() || messageIdNew.isEmpty()) return null
            return ChatMessageUpdated(chatId = chatId, oldMessageId = messageIdOld, newMessageId = messageIdNew)
        }

        private const val actionChatMessageDeleted = "actionChatMessageDeleted"
        fun decodeChatMessageDeleted(intent: Intent): ChatMessageDeleted? {
            val chatId = intent.getStringExtra(PARAM_CHAT_ID) ?: ""
            val messageId = intent.getStringExtra(PARAM_MESSAGE_ID_OLD) ?: ""
            // A missing delete flag defaults to false and does not cause a null result; only the
            // chat id and message id decide that.
            val messageLogicDeleted = intent.getBooleanExtra(PARAM_MESSAGE_LOGIC_DELETED, false)

            if (chatId.isEmpty() || messageId.isEmpty()) return null
            return ChatMessageDeleted(chatId = chatId, messageId = messageId, applyLogicDelete = messageLogicDeleted)
        }

        private const val actionChatConvUpdated = "actionChatConvUpdated"
        // Requires only a non-empty chat id.
        fun decodeChatUpdated(intent: Intent): BroadcasterKt.ChatUpdated? {
            val chatId = intent.getStringExtra(PARAM_CHAT_ID) ?: ""
            if (chatId.isEmpty()) return null
            return ChatUpdated(chatId = chatId)
        }

        private const val actionChatConvRemoved = "actionChatConvRemoved"

        private const val actionChatRead = "actionChatRead"
        // Returns the same ChatUpdated type as decodeChatUpdated, so a read event cannot be told
        // apart from a conversation update by its payload; the receiver must check the intent
        // action.
        fun decodeChatRead(intent: Intent): BroadcasterKt.ChatUpdated? {
            val chatId = intent.getStringExtra(PARAM_CHAT_ID) ?: ""
            if (chatId.isEmpty()) return null
            return ChatUpdated(chatId = chatId)
        }

        private const val actionPushIsTyping = "com.alretix.gui.ACTION_PUSH_IS_TYPING"
        fun decodeIsTyping(intent: Intent): BroadcasterKt.IsTyping? {
            val chatId = intent.getStringExtra(PARAM_CHAT_ID) ?: ""
            val userId = intent.getStringExtra(PARAM_USER_ID) ?: ""
            val userName = intent.getStringExtra(PARAM_USER_NAME) ?: ""
            // A missing typing flag reads as false, so an intent without it decodes as stopped
            // typing rather than being rejected.
            val isTyping = intent.getBooleanExtra(PARAM_IS_TYPING, false)

            if (chatId.isEmpty() || userId.isEmpty() || userName.isEmpty()) return null
            return IsTyping(chatId = chatId, userId = userId, userName = userName, isTyping = isTyping)
        }

        private const val actionLocalNewMassNotif = "com.alretix.gui.ACTION_LOCAL_NEW_MASS_NOTIF"

        private const val actionPushUserChatUpdated = "com.alretix.gui.ACTION_PUSH_USER_CHAT_UPDATED"
        // Only userId and userName are required. Chat id, extension and thumb fall back to empty
        // strings, so an intent with just a user id and name still decodes, with singleChatId
        // equal to "".
        fun decodeUserUpdate(intent: Intent): BroadcasterKt.UserUpdated? {
            val singleChatId = intent.getStringExtra(PARAM_CHAT_ID) ?: ""
            val userId = intent.getStringExtra(PARAM_USER_ID) ?: ""
            val userName = intent.getStringExtra(PARAM_USER_NAME) ?: ""
            val userExtension = intent.getStringExtra(PARAM_USER_EXTENSION) ?: ""
            val userThumb = intent.getStringExtra(PARAM_USER_THUMB) ?: ""

            if (userId.isEmpty() || userName.isEmpty()) return null
            return UserUpdated(singleChatId = singleChatId,
                userId = userId,
                userName = userName,
                userExtension = userExtension,
                userThumb = userThumb)
        }

        private const val actionLocalNewCallHistory = "com.alretix.gui.ACTION_LOCAL_NEW_CALL_HISTORY"

        private const val actionSessionLogout = "actionSessionLogout"
    }

    data class BroadcastMessageInserted(val broadcastId: String, val messageId: String, val senderId: String)
    data class BroadcastUpdated(val broadcastId: String)
    data class ChatMessageInserted(val chatId: String, val messageId: String)
    data class ChatMessageUpdated(val chatId: String, val oldMessageId: String, val newMessageId: String)
    data class ChatMessageDeleted(val chatId: String, val messageId: String, val applyLogicDelete: Boolean)
    data class ChatUpdated(val chatId: String)
    data class IsTyping(val chatId: String, val userId: String, val userName: String, val isTyping: Boolean)
    data class UserUpdated(val singleChatId: String, val userId: String, val userName: String, val userExtension: String, val userThumb: String)

    /**
     * Holds the Context used to learn the package name and to send. Each send method builds a
     * fresh Intent, so one Sender can be reused.
     */
    class Sender {
        private val context: Context

        constructor(context: Context) {
            this.context = context
        }

        private fun send(intent: Intent) {
            // Setting the package limits delivery to receivers in this app, so these events are
            // not delivered to receivers in other apps.
            intent.setPackage(context.packageName)
            context.sendBroadcast(intent)
        }

        /**
         * Sender methods do not check their arguments. Passing an empty id still sends, but the
         * matching decoder then returns null.
         */
        fun sendBroadcastMessageInserted(broadcastId: String, messageId: String, senderId: String) {
            val intent = Intent(actionBroadMessageInserted)
            intent.putExtra(PARAM_BROADCAST_ID, broadcastId)
            intent.putExtra(PARAM_MESSAGE_ID_OLD, messageId)
            intent.putExtra(PARAM_USER_ID, senderId)

            send(intent)
        }

        /**
         * No decoder exists for removal actions; receivers get only the id extra written here.
         */
        fun sendBroadcastRemoved(broadcastId: String) {
            val intent = Intent(actionBroadConvRemoved)
            intent.putExtra(PARAM_BROADCAST_ID, broadcastId)

            send(intent)
        }

        fun sendBroadcastUpdated(broadcastId: String) {
            val intent = Intent(actionBroadConvUpdated)
            intent.putExtra(PARAM_BROADCAST_ID, broadcastId)

            send(intent)
        }

        fun sendChatMessageInserted(chatId: String, messageId: String) {
            val intent = Intent(actionChatMessageInserted)
            intent.putExtra(PARAM_CHAT_ID, chatId)
            intent.putExtra(PARAM_MESSAGE_ID_OLD, messageId)

            send(intent)
        }

        fun sendChatMessageUpdated(chatId: String, oldMessageId: String, newMessageId: String) {
            val intent = Intent(actionChatMessageUpdated)
            intent.putExtra(PARAM_CHAT_ID, chatId)
            intent.putExtra(PARAM_MESSAGE_ID_OLD, oldMessageId)
            intent.putExtra(PARAM_MESSAGE_ID_NEW, newMessageId)

            send(intent)
        }

        fun sendChatMessageDeleted(chatId: String, messageId: String, applyLogicDelete: Boolean) {
            val intent = Intent(actionChatMessageDeleted)
            intent.putExtra(PARAM_CHAT_ID, chatId)
            intent.putExtra(PARAM_MESSAGE_ID_OLD, messageId)
            intent.putExtra(PARAM_MESSAGE_LOGIC_DELETED, applyLogicDelete)

            send(intent)
        }

        fun sendChatRead(chatId: String) {
            val intent = Intent(actionChatRead)
            intent.putExtra(PARAM_CHAT_ID, chatId)

            send(intent)
        }

        fun sendChatUpdated(chatId: String) {
            val intent = Intent(actionChatConvUpdated)
            intent.putExtra(PARAM_CHAT_ID, chatId)

            send(intent)
        }

        fun sendChatRemoved(chatId: String) {
            val intent = Intent(actionChatConvRemoved)
            intent.putExtra(PARAM_CHAT_ID, chatId)

            send(intent)
        }

        fun sendIsTyping(chatId: String, userId: String, userName: String, isTyping: Boolean) {
            val intent = Intent(actionPushIsTyping)
            intent.putExtra(PARAM_CHAT_ID, chatId)
            intent.putExtra(PARAM_USER_ID, userId)
            intent.putExtra(PARAM_USER_NAME, userName)
            intent.putExtra(PARAM_IS_TYPING, isTyping)

            send(intent)
        }

        /**
         * Logout, mass notification and call history intents carry no extras; the action alone is
         * the signal.
         */
        fun sendLogout() {
            val intent = Intent(actionSessionLogout)
            send(intent)
        }

        fun sendMassive() {
            val intent = Intent(actionLocalNewMassNotif)
            send(intent)
        }

        fun sendNewCallHistory() {
            val intent = Intent(actionLocalNewCallHistory)
            send(intent)
        }

        /**
         * The parameters put userThumb before userExtension, unlike the UserUpdated constructor.
         * Extras are stored by key, so the intent is unaffected, but positional callers must
         * follow this order.
         */
        fun sendUserUpdated(singleChatId: String, userId: String, userName: String, userThumb: String, userExtension: String) {
            val intent = Intent(actionPushUserChatUpdated)
            intent.putExtra(PARAM_CHAT_ID, singleChatId)
            intent.putExtra(PARAM_USER_ID, userId)
            intent.putExtra(PARAM_USER_NAME, userName)
            intent.putExtra(PARAM_USER_EXTENSION, userExtension)
            intent.putExtra(PARAM_USER_THUMB, userThumb)

            send(intent)
        }
    }

    /**
     * Each listen method appends to items and returns this for chaining. They must be called
     * before buildListener, because a filter that is already built does not see later additions.
     */
    fun listenBroadcast(): BroadcasterKt {
        items.add(actionBroadConvUpdated)
        items.add(actionBroadMessageInserted)
        items.add(actionBroadConvRemoved)
        return this
    }

    /**
     * Does not include the chat read action; listenChatRead must be chained separately to receive
     * it.
     */
    fun listenChat(): BroadcasterKt {
        items.add(actionChatMessageInserted)
        items.add(actionChatMessageUpdated)
        items.add(actionChatConvUpdated)
        items.add(actionChatMessageDeleted)
        items.add(actionChatConvRemoved)
        return this
    }

    fun listenChatRead(): BroadcasterKt {
        items.add(actionChatRead)
        return this
    }

    fun listenIsTyping(): BroadcasterKt {
        items.add(actionPushIsTyping)
        return this
    }

    fun listenLogout(): BroadcasterKt {
        items.add(actionSessionLogout)
        return this
    }

    fun listenMassive(): BroadcasterKt {
        items.add(actionLocalNewMassNotif)
        return this
    }

    fun listenNewCallHistory(): BroadcasterKt {
        items.add(actionLocalNewCallHistory)
        return this
    }

    fun listenUserUpdate(): BroadcasterKt {
        items.add(actionPushUserChatUpdated)
        return this
    }

    /**
     * Builds a new IntentFilter from the current items on every call. With no listen calls made,
     * the filter lists no actions, and an IntentFilter with no actions matches no intent.
     */
    fun buildListener(): IntentFilter {
        val intentFilter = IntentFilter()
        items.forEach { intentFilter.addAction(it) }

        return intentFilter
    }
}
