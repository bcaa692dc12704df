/*
 * A job service that reports no work: onStartJob returns false, so each job ends at once, and
 * onStopJob returns false, so jobs are not rescheduled.
 */
package com.obrirex.nr01notruf;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class MyJobService extends JobService {
    private static final String TAG = "MyJobService";

    @Override
    public boolean onStartJob(final JobParameters params) {
        return false;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        return false;
    }
}
