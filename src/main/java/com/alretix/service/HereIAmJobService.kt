/*
 * Runs as a JobDispatcher job: when the network is reachable it starts NotificationService in the
 * foreground to release enqueued messages, and then it finishes the job and asks for a reschedule
 * whether or not it was online.
 */
package com.alretix.service

import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import com.firebase.jobdispatcher.JobParameters
import com.firebase.jobdispatcher.JobService
import com.alretix.util.AppUtil
import com.alretix.util.InternetChecker

class HereIAmJobService : JobService() {

    override fun onStartJob(job: JobParameters): Boolean {

        if(AppUtil.isNetworkLogEnabled()) Log.d("#HereI", "job started")

        if(InternetChecker.isAvailable(applicationContext)) {
            Log.d("#Rest", "releaseEnqueuedMessages from HereIAmJobService")
            ContextCompat.startForegroundService(
                applicationContext,
                Intent(applicationContext, NotificationService::class.java)
            )
        }

        // needsReschedule is true, so the dispatcher runs the job again under its retry strategy,
        // even after a successful start.
        jobFinished(job, true)

        return true

    }

    override fun onStopJob(job: JobParameters): Boolean {
        if(AppUtil.isNetworkLogEnabled()) Log.d("#HereI", "job stopped")
        return true
    }
    
    companion object {
        const val ROOT_TAG_NAME = "com.alretix.gui_hereIAmService"
    }
}
