// Stand-in for Firebase JobDispatcher's JobParameters (the library is not served here): the job that
// JobService.onStartJob and onStopJob are handed. MyJobService reads nothing of it.
package com.firebase.jobdispatcher;

public interface JobParameters {
}
