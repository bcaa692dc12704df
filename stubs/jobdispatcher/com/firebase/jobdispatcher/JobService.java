// Stand-in for Firebase JobDispatcher's JobService (com.firebase:firebase-jobdispatcher is not served
// by any registry here). It holds only what MyJobService uses: a Service whose jobs start and stop.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    // returns true while work for the job still runs
    public abstract boolean onStartJob(JobParameters job);

    // returns true when the job is to run again
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
