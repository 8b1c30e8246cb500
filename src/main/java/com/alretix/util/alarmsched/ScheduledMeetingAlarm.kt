package com.alretix.util.alarmsched

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.alretix.receiver.MeetingReminderReceiver
import com.alretix.util.TimeUtil
import java.util.concurrent.TimeUnit

class ScheduledMeetingAlarm {

    companion object {
        fun schedule(context: Context, name: String, url: String, date: Long) {
            val now = TimeUtil.now()
            // The reminder fires this long before the meeting starts
            val thresholdMillis = TimeUnit.MINUTES.toMillis(10)
            // The trigger time is ten minutes before the meeting, so a meeting under ten minutes
            // away gets a trigger time already past, and AlarmManager delivers such an alarm at
            // once.
            if (date > now) {

                val alarmIntent = Intent(context, MeetingReminderReceiver::class.java).apply {
                    putExtra("com.alretix.gui_alarmMeetingName", name)
                    putExtra("com.alretix.gui_alarmMeetingUrl", url)
                }
                // The fixed request code and target give every call the same PendingIntent, and
                // FLAG_UPDATE_CURRENT puts this meeting's extras in it, so each new schedule
                // replaces the pending reminder and only one is kept.
                val pendingIntent =
                    PendingIntent.getBroadcast(context, 999, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                val alarmManager =
                    context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                alarmManager.set(AlarmManager.RTC_WAKEUP, date - thresholdMillis, pendingIntent)
            }
        }
    }
}
