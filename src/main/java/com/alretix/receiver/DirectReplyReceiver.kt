/*
 * Sends a reply typed inline into a chat notification. The chat id comes from the intent extras
 * and the text from the RemoteInput results. With internet, Logic.sendChatMessage sends it, and a
 * successful result clears the chat counter and broadcasts the inserted message id. Without
 * internet, the message is stored through sendOfflineChatMessage, the counter is cleared, and
 * OfflineMessagesProcessorService is started. Both paths remove the chat thread's notification.
 */
package com.alretix.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import androidx.core.util.Pair
import com.alretix.core.Logic
import com.alretix.core.model.ChatMessageModel
import com.alretix.core.utility.Callback
import com.alretix.service.OfflineMessagesProcessorService
import com.alretix.util.AppUtil
import com.alretix.util.Checker
import com.alretix.util.TimeUtil
import com.alretix.util.intentfilter.BroadcasterKt.Sender

class DirectReplyReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val extras = intent.extras
        if (extras != null) {
            // A missing chat id becomes empty, and the intent is then ignored.
            val chatId = extras.getString(INPUT_CHAT_ID) ?: ""
            if (chatId.isNotEmpty()) {
                val remoteInput = RemoteInput.getResultsFromIntent(intent)
                // The text is read under KEY_TEXT_REPLY, so the notification action must use the
                // same result key.
                val typedMessageChar = remoteInput?.getCharSequence(KEY_TEXT_REPLY)
                val message = typedMessageChar?.toString() ?: ""
                // Replies that are only whitespace are dropped, but the untrimmed text is what
                // gets sent.
                if (message.trim().isNotEmpty()) {
                    val logic = Logic.get(context)
                    if (Checker.isInternetAvailable(context)) {
                        logic.sendChatMessage(context, chatId, 0, message, "", "", false, object : Callback<Pair<String, ChatMessageModel>> {
                            override fun done(pair: Pair<String, ChatMessageModel>) {
                                // An empty first element counts as success; any other value skips
                                // the counter reset and the broadcast.
                                if (pair.first!!.isEmpty()) {
                                    logic.clearChatCounter(chatId, object : Callback<Boolean> {
                                        override fun done(result: Boolean) {
                                            processChatMessage(context, pair.second!!, chatId)
                                        }
                                    })
                                }
                            }
                        })
                        // This runs right after the send is issued, without waiting for its
                        // callback, so the notification is removed whatever the send's outcome.
                        val notificationId = logic.getNotificationIdThreadsItem(chatId)
                        AppUtil.clearNotification(context, notificationId)
                    } else {
                        // The offline copy carries the current time as formatted by
                        // TimeUtil.setTimeInThreads.
                        logic.sendOfflineChatMessage(chatId, 0, message, "", TimeUtil.setTimeInThreads(TimeUtil.now()), "", false)
                        logic.clearChatCounter(chatId, object : Callback<Boolean> {
                            override fun done(result: Boolean) {
                                // The service start and the notification removal happen only after
                                // the counter reset reports back.
                                context.startService(Intent(context.applicationContext, OfflineMessagesProcessorService::class.java))
                                val notificationId = logic.getNotificationIdThreadsItem(chatId)
                                AppUtil.clearNotification(context, notificationId)
                            }
                        })
                    }
                }
            }
        }
    }

    private fun processChatMessage(context: Context, chatMessage: ChatMessageModel, chatId: String) {
        val sender = Sender(context)
        sender.sendChatMessageInserted(chatId, chatMessage.idMessage)
    }

    companion object {
        const val INPUT_NOTIFICATION_ID = "inputNotificationId"
        const val INPUT_CHAT_ID = "inputChatId"
        const val KEY_TEXT_REPLY = "key_text_reply"
    }
}
