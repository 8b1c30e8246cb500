/*
 * Broadcast receiver that logs each broadcast and starts NotificationService as a foreground
 * service.
 */
package com.alretix.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import com.alretix.service.NotificationService
import java.util.concurrent.TimeUnit

class HereIAmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.d("#Rest", "releaseEnqueuedMessages from HereIAmReceiver")
        // On Android 8.0 and later, the started service must call startForeground soon after, or
        // the system stops it.
        ContextCompat.startForegroundService(context, Intent(context, NotificationService::class.java))
    }

    companion object {
        /**
         * Two minutes in milliseconds, 120000.
         */
        val DELAY_TO_NEXT_ALARM = TimeUnit.MINUTES.toMillis(2)
    }
}
