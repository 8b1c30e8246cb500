/*
 * Runs a short-lived foreground service that sends the device's push-messaging token to the
 * backend through Logic.updateIdDevice. The token comes from the start intent, or from
 * FirebaseMessaging when that extra is empty and a session exists. Every path, including a missing
 * session, a failed or empty token fetch, and the update callback, ends in processFinishUpdate,
 * which removes the notification and stops the service. A failed update may also post an error
 * notification, depending on a user setting.
 */
package com.alretix.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.alretix.core.Logic
import com.alretix.core.setting.SettingsPreference
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.util.AppUtil
import com.alretix.util.TimeUtil

class UpdateIdDeviceService : Service() {
    companion object {
        const val NOTIFICATION_ID = 1235

        const val PARAMETER_TOKEN = "com.alretix.gui_paramToken"
    }

    private var token: String = ""

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart delivers a null intent, which yields an empty token and so a fresh
        // fetch.
        token = intent?.getStringExtra(PARAMETER_TOKEN) ?: ""

        // Goes foreground first on every start, before any asynchronous work.
        prepareForegroundNotification()

        logDebug("onStartCommand: enter to UpdateIdDeviceService");

        val logic = Logic.get(this)

        // Without a session nothing is sent and the service stops at once.
        if (logic.getSession() != null) {
            if (token.isEmpty()) {
                logDebug("onStartCommand: token is empty, generate other");
                // The listener runs after onStartCommand has returned, so finishing happens from
                // inside it.
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        logDebug("task succesfull");
                        token = task.result!!
                        logDebug("onStartCommand: new token received");
                        if (token.isNotEmpty()) {
                            executeUpdateIdDevice(token)
                        } else {
                            logDebug("token is empty, dont send");
                            processFinishUpdate()
                        }
                    } else {
                        logDebug("task not succesfull");
                        processFinishUpdate()
                    }
                }
            } else {
                logDebug("onStartCommand: token received");
                executeUpdateIdDevice(token)
            }

        } else {
            logDebug("session is null");
            processFinishUpdate()
        }

        return START_STICKY
    }

    /**
     * On done(false) posts an error notification containing the token; either result then finishes
     * the service.
     */
    private fun executeUpdateIdDevice(token: String) {
        Logic.get(this)
                .updateIdDevice(token, object : Callback<Boolean> {
                    override fun done(b: Boolean) {
                        logDebug("isCompleted: $b")
                        if (!b)
                            createErrorNotification("Error in service. Token is $token")
                        processFinishUpdate()
                    }
                })
    }

    private fun prepareForegroundNotification() {
        val context = this

        val builder = NotificationCompat.Builder(context, "com.alretix.gui_channelSync")
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.indicator_update_id_device))
                .setSmallIcon(R.drawable.ic_update_id_device)

                .setPriority(NotificationCompat.PRIORITY_MIN)

        startForeground(NOTIFICATION_ID, builder.build());
    }

    private fun processFinishUpdate() {
        stopForeground(true);
        stopSelf();
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    private fun logDebug(text: String) {
        // Logs only when AppUtil.isNetworkLogEnabled() returns true.
        if (AppUtil.isNetworkLogEnabled())
            Log.d("#Token", text);
    }

    private fun createErrorNotification(text: String) {
        val context = applicationContext
        val settings = SettingsPreference(context)

        // Shown only if the user setting allows it; the fixed id 1111 makes a newer error replace
        // the previous one.
        if (settings.getSettingNotifErrorMessage()) {
            val contextActiity = this
            val builder = NotificationCompat.Builder(contextActiity.applicationContext, "com.alretix.gui_channelGeneral")

            builder.setContentTitle("ITY - IDDEVICE ERROR")
                    .setContentText(text)
                    .setSmallIcon(R.drawable.ic_update_id_device)
                    .setWhen(TimeUtil.now())


            val notificationManager = NotificationManagerCompat.from(context)
            notificationManager.notify(1111, builder.build())
        }
    }
}
