package com.alretix.util

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.alretix.service.HereIAmWork
import java.util.concurrent.TimeUnit

/**
 * Schedules HereIAmWork every 15 minutes (WorkManager's shortest period) as one unique periodic
 * work named HereIAmWork.logTag. Scheduling again keeps the work already queued.
 */
fun hereIAmStartService(context: Context) {
    val request = PeriodicWorkRequest.Builder(HereIAmWork::class.java, 15, TimeUnit.MINUTES)
        .build()
    WorkManager.getInstance(context.applicationContext)
        .enqueueUniquePeriodicWork(HereIAmWork.logTag, ExistingPeriodicWorkPolicy.KEEP, request)
}

/**
 * Cancels the periodic HereIAmWork (on logout).
 */
fun hereIAmStopService(context: Context) {
    WorkManager.getInstance(context.applicationContext).cancelUniqueWork(HereIAmWork.logTag)
}
