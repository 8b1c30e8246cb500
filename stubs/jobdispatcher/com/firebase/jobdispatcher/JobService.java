package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Stand-in for Firebase JobDispatcher's JobService (nothing in the app schedules these jobs). */
public abstract class JobService extends Service {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        // No dispatcher here to reschedule the job.
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
