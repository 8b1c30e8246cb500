/*
 * Runs as a JobDispatcher job that only logs. onStartJob returns false, so the job counts as
 * finished at once, and onStopJob returns false, so a stopped job is not rescheduled.
 */
package com.alretix.service

import android.util.Log
import com.firebase.jobdispatcher.JobParameters
import com.firebase.jobdispatcher.JobService
import com.alretix.util.AppUtil

class NetworkFirebaseService : JobService() {

    override fun onStartJob(job: JobParameters): Boolean {
        debugLog("onStartJob")
        return false
    }

    override fun onStopJob(job: JobParameters): Boolean {
        debugLog("onStopJob")
        return false
    }

    private fun debugLog(msg:String) {
        if(AppUtil.isNetworkLogEnabled()) Log.d("#ConnF", msg)
    }

}
