/*
 * Restarts ScanService when this receiver fires, but only for a logged-in user and only if more
 * than 5000 ms have passed since manualOffTime. From API 26 it uses startForegroundService; older
 * versions use startService.
 */
package com.obrirex.nr01notruf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

public class ServiceDestroyReceiver extends BroadcastReceiver  {

    @Override
    public void onReceive(Context context, Intent intent) {

        long manualOffTime = 0,currentTime;
        SharedPreferences prefs = context.getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);
        manualOffTime = prefs.getLong("manualOffTime", 0);

        currentTime = System.currentTimeMillis();

        // Example: if manualOffTime was never stored it reads 0, the difference is the current
        // epoch time and the restart proceeds. A manual stop 3000 ms ago gives 3000, so nothing is
        // started.
        long timeDifferent = currentTime - manualOffTime;
        boolean isLogin = prefs.getBoolean("LoggedIn", false);

            if (timeDifferent > 5000){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (isLogin) {
                    context.startForegroundService(new Intent(context, ScanService.class));
                }
            }else {
                if (isLogin) {
                    context.startService(new Intent(context, ScanService.class));
                }
            }
        }
    }
}
