/*
 * Queues chat video uploads and, once the network is up, sends them one at a time from a
 * foreground service. Each start intent appends a chat id, video file name and reply id to three
 * parallel lists. A connectivity broadcast with internet available calls startUploadFile, which
 * base64-encodes the video at the head of the queue and uploads it through Logic. It then posts a
 * video chat message carrying the returned key and recurses on the rest. When the lists are empty
 * the service removes its notification and stops itself, and onDestroy unregisters the receiver
 * that onCreate registered.
 */
package com.alretix.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.util.Pair
import com.alretix.core.Logic
import com.alretix.core.files.FilesManager
import com.alretix.core.files.GenericFileManager
import com.alretix.core.model.ChatMessageModel
import com.alretix.gui.R
import com.alretix.util.AppUtil
import com.alretix.util.InternetChecker
import com.alretix.util.intentfilter.BroadcasterKt.Sender

class UploadVideoChatService : Service() {

    private var isProcessRunning = false

    companion object {
        /**
         * One id is shared by the waiting and uploading notifications, so each startForeground
         * call replaces the notification already shown.
         */
        const val NOTIFICATION_ID = 1238

        /**
         * Keys of the start intent extras; an empty or missing chat id makes the intent queue
         * nothing.
         */
        const val PARAMETER_CHAT_ID = "paramChatId"
        const val PARAMETER_VIDEO_NAME = "paramVideoName"
        const val PARAMETER_REPLY_ID = "paramReplyId"
    }

    /**
     * The receiver property is initialized at construction, before onCreate runs, so it is
     * non-null here; the same object must be passed to unregisterReceiver.
     */
    override fun onCreate() {
        super.onCreate()

        // listening to internet connection when sync
        val intentFilter = IntentFilter()
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(broadcastReceiver, intentFilter)
    }

    override fun onDestroy() {
        super.onDestroy()

        // unregister network listening
        unregisterReceiver(broadcastReceiver)
    }

    /**
     * The waiting notification is posted only while nothing is queued, so the service enters the
     * foreground on its first start.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        if (queueChatId.isEmpty()) {
            createForegroundWaitingNotification()
        }

        // Throws a NullPointerException when the intent carries no extras.
        var extras = intent.extras!!

        var chatId = extras.getString(PARAMETER_CHAT_ID, "")
        if (chatId.isNotEmpty()) {
            // The three lists stay aligned by index, so index 0 of each describes the same upload;
            // a missing name or reply id is stored as an empty string.
            queueChatId.add(chatId)
            queueFileName.add(extras.getString(PARAMETER_VIDEO_NAME, ""))
            queueReplyId.add(extras.getString(PARAMETER_REPLY_ID, ""))
        }

        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    // when network become available after being unavailable
    private val broadcastReceiver = object : BroadcastReceiver() {
        // Fires on every connectivity change, and processing starts only while internet is
        // reported available.
        override fun onReceive(context: Context, intent: Intent) {
            if (InternetChecker.isAvailable(this@UploadVideoChatService)) {
                startUploadFile()
            }
        }
    }

    private fun createForegroundWaitingNotification() {
        var builder = NotificationCompat.Builder(this, "com.alretix.gui_channelSync")
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.indicator_wait_wifi_upload_files))
            .setSmallIcon(R.drawable.ic_update_id_device)
            .setPriority(NotificationCompat.PRIORITY_MIN)

        startForeground(NOTIFICATION_ID, builder.build())
    }

    private fun createForegroundSyncingNotification() {
        var builder = NotificationCompat.Builder(this, "com.alretix.gui_channelSync")
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.indicator_uploading_file))
            .setSmallIcon(R.drawable.ic_update_id_device)
            .setPriority(NotificationCompat.PRIORITY_MIN)

        startForeground(NOTIFICATION_ID, builder.build())
    }

    val queueChatId = mutableListOf<String>()
    val queueFileName = mutableListOf<String>()
    val queueReplyId = mutableListOf<String>()

    /**
     * Switches the notification to uploading, then either finishes on an empty queue or processes
     * the head entry and calls itself again from the callback.
     */
    internal fun startUploadFile() {
        isProcessRunning = true
        createForegroundSyncingNotification()

        if (queueChatId.isEmpty()) {
            processFinishUpdate()
        } else {
            var chatId = queueChatId.get(0)
            var fileName = queueFileName.get(0)
            var replyId = queueReplyId.get(0)

            // The whole file is read and encoded in memory on the calling thread.
            val file = FilesManager.videos().getFile(fileName)
            val encodedString = GenericFileManager.encodeBase64Sync(file)

            var you = Logic.get(this)
            you.uploadFile(chatId, ".mp4", "video/mp4", encodedString, fileName, object : com.alretix.core.utility.Callback<Pair<String, String>> {
                override fun done(uploadResult: Pair<String, String>) {
                    // An empty first element counts as success, and the second holds the server
                    // key of the uploaded file; otherwise the same head entry is retried at once.
                    if (uploadResult.first!!.isEmpty()) {
                        var fileKey = uploadResult.second!!

                        // message type 4: video
                        you.sendChatMessage(this@UploadVideoChatService, chatId, 4, fileKey, "", replyId, false, object : com.alretix.core.utility.Callback<Pair<String, ChatMessageModel>> {
                            override fun done(sendChatMessageResult: Pair<String, ChatMessageModel>) {
                                if (sendChatMessageResult.first!!.isEmpty()) {
                                    // From here on the local copy is stored under the server key
                                    // instead of its original name.
                                    FilesManager.videos().renameFile(fileName, fileKey)
                                    val sender = Sender(this@UploadVideoChatService)
                                    sender.sendChatMessageInserted(chatId, sendChatMessageResult.second!!.idMessage)

                                    // The head is removed only after both upload and message
                                    // succeed; with entries [A, B], A is removed, the recursive
                                    // call sends B, and the next call finds the lists empty and
                                    // finishes.
                                    queueChatId.removeAt(0)
                                    queueFileName.removeAt(0)
                                    queueReplyId.removeAt(0)
                                    startUploadFile()
                                }
                            }
                        })
                    } else {
                        startUploadFile()
                    }
                }
            })
        }
    }

    private fun processFinishUpdate() {
        // Passing true also removes the notification; stopSelf ends the service, which leads to
        // onDestroy.
        stopForeground(true)
        stopSelf()
    }

    /**
     * Writes to the "#Video" tag only when network logging is enabled.
     */
    private fun debugLog(text: String) {
        if (AppUtil.isNetworkLogEnabled()) {
            Log.d("#Video", text)
        }
    }

}
