/*
 * Reports whether the device has a connected network by asking the system ConnectivityManager for
 * its active network on each call. One shared instance is handed out, and it keeps no state of its
 * own.
 */
package com.obrirex.nr01notruf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the phone has a connected network.
 */
public class AppStatus {

    private static AppStatus instance = new AppStatus();

    public static AppStatus getInstance(Context context) {
        return instance;
    }

    @SuppressWarnings("deprecation")
    public boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager, or no active network at all, counts as offline rather than as an
        // error.
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
