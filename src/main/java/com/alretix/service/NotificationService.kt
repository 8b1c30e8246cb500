/*
 * Runs as a short-lived foreground service that releases enqueued messages through Logic and then
 * stops itself. All the work starts in onCreate, which first posts a minimal-priority syncing
 * notification. It then either calls releaseEnqueuedMessages and waits for the callback, or stops
 * at once when there is no internet. Since onCreate runs once per instance, a start request that
 * arrives while an instance is alive does not begin a second release.
 */
package com.alretix.service

import android.app.AlarmManager
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.alretix.core.Logic
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.receiver.HereIAmReceiver
import com.alretix.util.AppUtil
import com.alretix.util.InternetChecker
import com.alretix.util.TimeUtil

class NotificationService() : Service() {

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        //create a simple notification
        startForeground(NOTIFICATION_ID, buildSyncingNotification())
        // This check comes after startForeground because callers start the service with
        // startForegroundService, which needs the notification promptly even when the service
        // stops straight away.
        if(InternetChecker.isAvailable(applicationContext)) startHereIAmProcess() else processFinishService()
    }

    private fun startHereIAmProcess() {
        debugLog("starting with threads")
        val you = Logic.get(applicationContext)
        Log.d("#Rest", "releaseEnqueuedMessages from NotificationService")
        you.releaseEnqueuedMessages(Callback<Boolean> { isCompleted ->
            run {
                debugLog("isCompleted: $isCompleted")
                // The service stops whatever isCompleted holds, since the value is only logged.
                processFinishService()
            }
        })
    }

    private fun scheduleNewAlarm() {
        // The alarm time is the current TimeUtil time plus the receiver's delay. RTC_WAKEUP fires
        // HereIAmReceiver at that wall-clock time even if the device is asleep.
        val itemWiat = TimeUtil.now() + HereIAmReceiver.DELAY_TO_NEXT_ALARM
        val pendingIntent  = PendingIntent.getBroadcast(this, 134,
            Intent(this, HereIAmReceiver::class.java),0)
        val alarmManager  = getSystemService(ALARM_SERVICE) as AlarmManager
        alarmManager.set(AlarmManager.RTC_WAKEUP, itemWiat, pendingIntent)
    }

    private fun processFinishService() {
        stopForeground(true)
        stopSelf()
    }

    private fun debugLog(msg:String) {
        if(AppUtil.isNetworkLogEnabled()) Log.d("#HereI", msg)
    }

    private fun buildSyncingNotification() : Notification {
        return NotificationCompat
                .Builder(this, "com.alretix.gui_channelSync")
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_sync_check_messages))
                .setSmallIcon(R.drawable.ic_sync_white)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build()
    }

    companion object {
        const val NOTIFICATION_ID = 1237
    }
}
