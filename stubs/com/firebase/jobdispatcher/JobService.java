// Stand-in for firebase-jobdispatcher's JobService: FirebaseJobDispatcher creates it and calls onStartJob.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {
    FirebaseJobDispatcher dispatcher;

    /** Runs on the main thread; true means work goes on until jobFinished is called. */
    public abstract boolean onStartJob(JobParameters job);

    /**
     * Nothing in these stubs calls it; the library calls it when a running job has to stop early.
     */
    public abstract boolean onStopJob(JobParameters job);

    /** A recurring job, or one asking to be rescheduled, is scheduled again. */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        if (dispatcher != null && job instanceof Job && (needsReschedule || job.isRecurring())) {
            dispatcher.mustSchedule((Job) job);
        }
    }

    void attach(Context context, FirebaseJobDispatcher dispatcher) {
        attachBaseContext(context);
        this.dispatcher = dispatcher;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
