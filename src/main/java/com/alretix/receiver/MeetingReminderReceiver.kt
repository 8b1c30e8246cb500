/*
 * Alarm receiver that posts a meeting reminder notification when the intent carries a non-empty
 * meeting URL.
 */
package com.alretix.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.alretix.util.NotificationUtil
import com.wang.avi.R

class MeetingReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context != null && intent != null) {
            val url = intent.getStringExtra("com.alretix.gui_alarmMeetingUrl") ?: ""
            // With no name extra, the title falls back to app_name from the imported R class.
            val name = intent.getStringExtra("com.alretix.gui_alarmMeetingName") ?: context.getString(R.string.app_name)
            if (url.isNotEmpty()) {
                // The fixed id 999 is used for every meeting alarm posted here.
                val idNotification = 999
                NotificationUtil.generateNotificationMeetingAlarm(context, idNotification, name, url)
            }
        }
    }
}
