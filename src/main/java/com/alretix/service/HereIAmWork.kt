/*
 * Runs as a WorkManager worker: on each run it checks connectivity and, if online, starts
 * NotificationService in the foreground to release enqueued messages. The Result it returns tells
 * WorkManager whether to stop, retry later or give up.
 */
package com.alretix.service

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.alretix.util.InternetChecker

class HereIAmWork(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {

    override fun doWork(): Result {
        debugLog("doWork")
        return try {
            val hasInternet = InternetChecker.isAvailable(applicationContext)
            if(hasInternet) {
                debugLog("internet available")
                Log.d("#Rest", "releaseEnqueuedMessages from HereIAmWork")
                ContextCompat.startForegroundService(
                    applicationContext,
                    Intent(applicationContext, NotificationService::class.java)
                )
                Result.success()
            } else {
                debugLog("internet NOT available")
                // When offline, retry makes WorkManager run this worker again after its backoff
                // delay.
                Result.retry()
            }
        } catch(e:Exception) {
            debugLog("exception in doWork: $e")
            // Any exception ends this work as failed, so WorkManager does not retry it.
            Result.failure()
        }
    }

    private fun debugLog(msg:String) {
        val tag = "#Work"
        Log.d(tag, msg)
    }

    companion object {
        val logTag: String
            get() = HereIAmWork::class.simpleName ?: "HereIAmWork"
    }
}
