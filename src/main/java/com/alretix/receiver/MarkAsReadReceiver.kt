/*
 * Handles the "mark as read" action of a chat notification. It needs both a chat id and a
 * notification id in the extras. It clears the local chat counter and, once that finishes, asks
 * the server to clear its counter too. It then cancels the notification and broadcasts the chat as
 * read.
 */
package com.alretix.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.alretix.core.Logic
import com.alretix.core.utility.Callback
import com.alretix.util.AppUtil
import com.alretix.util.intentfilter.BroadcasterKt.Sender

class MarkAsReadReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val extras = intent.extras
        if (extras != null) {
            // -1 marks a missing notification id, and the intent is then ignored.
            val notificationId = extras.getInt(INPUT_NOTIFICATION_ID, -1)
            val chatId = extras.getString(INPUT_CHAT_ID, "")
            if (chatId.isNotEmpty()) {
                if (notificationId != -1) {
                    val logic = Logic.get(context)
                    logic.clearChatCounter(chatId, object : Callback<Boolean> {
                        override fun done(result: Boolean) {
                            logic.clearServerChatCounter(chatId, object : Callback<Boolean> {
                                // The server result is ignored, so cancelling and broadcasting do
                                // not wait for it or depend on it.
                                override fun done(result: Boolean) {}
                            })
                            cancelNotificationChatReaded(context, chatId, notificationId)
                        }
                    })
                }
            }
        }
    }

    private fun cancelNotificationChatReaded(context: Context, chatId: String, notificationId: Int) {
        AppUtil.clearNotification(context, notificationId)
        val sender = Sender(context)
        sender.sendChatRead(chatId)
    }

    companion object {
        const val INPUT_NOTIFICATION_ID = "inputNotificationId"
        const val INPUT_CHAT_ID = "inputChatId"
    }
}
