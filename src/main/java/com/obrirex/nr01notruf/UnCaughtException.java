/*
 * Handles uncaught exceptions for the thread it is installed on: it logs the throwable, starts
 * GhostActivity in a new task without animation, and then ends the process with status 0. Helpers
 * read block counts from the data partition with StatFs, and addInformation builds a text report
 * of locale, package version, Build fields and internal storage sizes.
 */
package com.obrirex.nr01notruf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.util.Locale;

public class UnCaughtException implements Thread.UncaughtExceptionHandler  {
    private Context context;

    /**
     * Static, so each new handler overwrites the context held for the whole class.
     */
    private static Context appContext;
    private SharedPreferences prefs;
    public UnCaughtException(Context context) {
        this.context = context;
        appContext = context;
        prefs = context.getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);
    }

    private StatFs getStatFs() {
        File path = Environment.getDataDirectory();
        return new StatFs(path.getPath());
    }

    @SuppressWarnings("deprecation")
    private long getAvailableInternalMemorySize(StatFs stat) {
        // The int getters are stored in long variables before multiplying, so the product cannot
        // overflow int. For example, 4096-byte blocks times 1,000,000 blocks gives 4,096,000,000,
        // which fits only in a long.
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    @SuppressWarnings("deprecation")
    private long getTotalInternalMemorySize(StatFs stat) {
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return totalBlocks * blockSize;
    }

    private void addInformation(StringBuilder message ) {
        message.append("Locale: ").append(Locale.getDefault()).append('\n');
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            message.append("Version: ").append(pi.versionName).append('\n');
            message.append("Package: ").append(pi.packageName).append('\n');
        } catch (Exception e) {
            Log.e("CustomExceptionHandler", "Error", e);
            // This fallback line ends without '\n', so "Phone Model" follows on the same line.
            message.append("Could not get Version information for ").append(context.getPackageName());
        }
        message.append("Phone Model ").append(Build.MODEL).append('\n');
        message.append("Android Version : ").append(Build.VERSION.RELEASE).append('\n');
        message.append("Board: ").append(Build.BOARD).append('\n');
        message.append("Brand: ").append(Build.BRAND).append('\n');
        message.append("Device: ").append(Build.DEVICE).append('\n');
        message.append("Host: ").append(Build.HOST).append('\n');
        message.append("ID: ").append(Build.ID).append('\n');
        message.append("Model: ").append(Build.MODEL).append('\n');
        message.append("Product: ").append(Build.PRODUCT).append('\n');
        message.append("Type: ").append(Build.TYPE).append('\n');
        StatFs stat = getStatFs();
        message.append("Total Internal memory: ").append(getTotalInternalMemorySize(stat)).append('\n');
        message.append("Available Internal memory: ").append(getAvailableInternalMemorySize(stat)).append('\n');
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.e("UncaughtExeption","true", e);

        // The activity start must come before System.exit, because exit ends the process and
        // nothing after it runs.
        startApp(context);
        System.exit(0);
    }

    private void startApp(Context context) {
        Intent intent = new Intent(context, GhostActivity.class);
        // NEW_TASK is required when an activity is started from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }
}
