// Stand-in for the Firebase JobDispatcher service base class: a Service with start/stop hooks.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {
    /** True when work goes on in the background after returning. */
    public abstract boolean onStartJob(JobParameters job);

    /** True when the job should be retried. */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public IBinder onBind(Intent intent) {
        // Null here; the real service returns its binder.
        return null;
    }
}
