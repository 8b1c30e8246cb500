/*
 * Runs as a foreground service that waits for connectivity and then sends queued offline chat
 * messages. onCreate registers a connectivity receiver, and onStartCommand posts a waiting
 * notification. On a connected event with no sync running, the service switches to a syncing
 * notification and sends the messages on a worker thread, broadcasting each updated message ID to
 * the chat. Whether it sends or finds nothing to send, it then stops itself, which also
 * unregisters the receiver.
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
import com.alretix.core.Logic
import com.alretix.core.model.beans.salidas.OutputOfflineMessage
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.util.AppUtil
import com.alretix.util.InternetChecker
import com.alretix.util.intentfilter.BroadcasterKt.Sender

class OfflineMessagesProcessorService : Service() {

    /**
     * This is volatile so that the worker thread's reset in finally is seen by the receiver on the
     * main thread.
     */
    @Volatile
    var isProcessRunning: Boolean = false

    override fun onCreate() {
        super.onCreate()
        val filter = IntentFilter()
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(broadcastReceiver, filter)
    }

    override fun onDestroy() {
        super.onDestroy()
        // This pairs with the registration in onCreate, so the receiver lives exactly as long as
        // the service instance.
        unregisterReceiver(broadcastReceiver)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        createForegroundWaitingNotification()
        // START_STICKY lets the system recreate the service after killing it, so it goes on
        // waiting for a connection.
        return START_STICKY
    }

    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val isConnected = InternetChecker.isAvailable(this@OfflineMessagesProcessorService)
            debugLog("isConnected is $isConnected")
            // The running flag keeps a burst of connectivity events from starting a second sync
            // while one is in progress.
            if(isConnected && !isProcessRunning) startSyncingOfflineMessages()
        }
    }

    internal fun debugLog(msg:String) {
        if(AppUtil.isNetworkLogEnabled()) Log.d("#Offline", msg)
    }

    private fun startSyncingOfflineMessages() {
        debugLog("startSyncingOfflineMessages")
        // Set on every attempt; cleared by the worker thread's finally, or at once when nothing is sent.
        isProcessRunning = true
        val you = Logic.get(this)
        val isOfflineMessagesQueued = you.isOfflineMessagesQueued()
        debugLog("isOfflineMessagesQueued is $isOfflineMessagesQueued")
        val me = you.getSession()
        debugLog("me is not null: ${me != null}")
        // Both a queue and a session are needed. For example, queued messages with a null session
        // end the service without sending anything.
        if (isOfflineMessagesQueued && me != null) {
            createForegroundSyncingNotification()
            debugLog("prepare to send offline messages")
            // releaseOfflineChatMessages runs off the main thread, where onReceive and the
            // lifecycle callbacks run.
            val thread = Thread(Runnable {
                try {
                    you.releaseOfflineChatMessages(this, me, Callback<OutputOfflineMessage> { outputOffline ->
                        run {
                            notifyBroadcastOutputOffline(outputOffline!!)
                        }
                    })
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    isProcessRunning = false
                    debugLog("offline messages sended, stopping")
                    processFinishUpdate()
                }
            })
            thread.start()
        } else {
            debugLog("no messages to send, stopping")
            isProcessRunning = false
            processFinishUpdate()
        }
    }

    /**
     * La salida de un único mensaje vuelve actualizada, porque se ha recuperado el nuevo ID, por lo tanto no tengo
     * porque hacer ninguna consulta extra, sólo informo al chat que se ha actualizado sin volver a consultar toda la
     * conversación.
     */
    internal fun notifyBroadcastOutputOffline(outputOffline: OutputOfflineMessage) {
        debugLog("sending broadcast to conversation")
        val sender = Sender(applicationContext)
        // Each ID is asserted with !!, so an output that lacks any of them throws before the
        // broadcast is sent.
        sender.sendChatMessageUpdated(outputOffline.threadsItemId!!, outputOffline.oldMessageId!!,
                outputOffline.newMessageId!!)
    }

    private fun createForegroundWaitingNotification() {
        startForeground(NOTIFICATION_ID, NotificationCompat.Builder(this, "com.alretix.gui_channelSync")
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.indicator_wait_wifi_offline_messages))
            .setSmallIcon(R.drawable.ic_update_id_device)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build())
    }

    private fun createForegroundSyncingNotification() {
        startForeground(NOTIFICATION_ID, NotificationCompat.Builder(this, "com.alretix.gui_channelSync")
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.indicator_syncing_offline_messages))
            .setSmallIcon(R.drawable.ic_update_id_device)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build())
    }

    internal fun processFinishUpdate() {
        // Stopping leads to onDestroy, so connectivity events are ignored until the service is
        // started again.
        stopForeground(true)
        stopSelf()
    }

    companion object {
        /**
         * This is the same value as NotificationService's ID, so both services' foreground
         * notifications share one ID.
         */
        const val NOTIFICATION_ID = 1237
    }
}
