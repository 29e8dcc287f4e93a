package com.ixmeno.lib.exchange.updating.scheduling;

import android.app.job.JobParameters;
import android.app.job.JobService;

import lib.core.app.common.updates.UpdateScheduler;

import com.ixmeno.lib.exchange.common.Dispatcher;
import com.ixmeno.lib.utils.Log;

public class UpdaterJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        Log.d("onStartJob");
        // The update runs on the executor, off the main thread. Returning true tells the system
        // the job keeps running until jobFinished is called.
        Dispatcher.post(new Runnable() {
            @Override
            public void run() {
                if (!UpdateScheduler.isAllowed(getApplicationContext())){
                    Log.d("updates restricted");
                    jobFinished(jobParameters, false);
                    return;
                }
                UpdateScheduler.runUpdate(getApplicationContext());
                // false: the periodic job already holds its next run, so no back-off reschedule.
                jobFinished(jobParameters, false);
            }
        }, 0);
        // The next run is scheduled at once, before the background work has finished (no-op while
        // the periodic job is still pending).
        UpdateScheduler.schedule(getApplicationContext());
        return true;
    }

    @Override
    public boolean onStopJob(final JobParameters jobParameters) {
        Log.d("onStopJob");
        // true asks the system to reschedule the job when it is stopped early.
        return true;
    }
}
