/*
 * Starts AsyncTasks on AsyncTask.THREAD_POOL_EXECUTOR from API 11, so tasks can run in parallel
 * instead of queueing on execute()'s serial default. Older versions fall back to execute().
 */
package com.obrirex.nr01notruf;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

public class Utils {
    public static <P, T extends AsyncTask<P, ?, ?>> void executeAsyncTask(T asyncTask) {
        // Passes a null params array, so doInBackground receives null rather than an empty array.
        executeAsyncTask(asyncTask, (P[]) null);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static <P, T extends AsyncTask<P, ?, ?>> void executeAsyncTask(T asyncTask,
                                                                          P... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            asyncTask.execute(params);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static <P, T extends AsyncTask<P, ?, ?>> void executeAsyncTask2(T asyncTask) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Unlike the one-argument executeAsyncTask, this passes empty varargs, so
            // doInBackground gets an empty array.
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }

    }
}
