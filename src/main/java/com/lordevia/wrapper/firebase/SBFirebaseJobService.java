/*
 * Job service for the Firebase JobDispatcher that only logs when a scheduled job starts and then
 * reports it finished.
 */
package com.lordevia.wrapper.firebase;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class SBFirebaseJobService extends JobService {
    private static final String TAG = "SBFirebaseJobService";
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.d(TAG, "Performing long running task in scheduled job");
        // false tells the dispatcher no work continues in the background, so the job counts as
        // done once this returns.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // false asks the dispatcher not to reschedule the job after it is stopped.
        return false;
    }
}
