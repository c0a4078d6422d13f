// Stand-in for firebase-jobdispatcher's FirebaseJobDispatcher: runs each job in this process on the main looper.
package com.firebase.jobdispatcher;

import android.os.Handler;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;

public class FirebaseJobDispatcher {
    private final GooglePlayDriver driver;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> pending = new HashMap<>();

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /** Starts the job's service at the window start; a pending job of the same tag stays unless replaceCurrent. */
    public synchronized void mustSchedule(Job job) {
        Runnable old = pending.get(job.tag);
        if (old != null) {
            if (!job.replaceCurrent) return;
            handler.removeCallbacks(old);
        }
        Runnable run = () -> runJob(job);
        pending.put(job.tag, run);
        // windowEnd is never read here; the library may start the job at any point up to it.
        handler.postDelayed(run, job.trigger.windowStart * 1000L);
    }

    private void runJob(Job job) {
        synchronized (this) {
            pending.remove(job.tag);
        }
        JobService service;
        try {
            service = job.serviceClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + job.getService(), e);
        }
        service.attach(driver.context, this);
        service.onCreate();
        if (!service.onStartJob(job)) service.jobFinished(job, false);
    }
}
