/*
 * Runs as a demonstration rather than an assertion. It starts the API server, builds the login
 * activity from the manifest's launcher intent, and prints the visible texts, any snackbar and a
 * 480×800 PNG screenshot. With the login properties set, it then types them in and polls for up to
 * 15 s for a feedback message or for MainActivity to start. When MainActivity starts, it builds
 * that screen and prints it together with its portal URL.
 */
package com.obrirex.nr01notruf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import apiserver.ApiServer;

/**
 * The app's start (README): runs the API server replacement, starts the launcher activity as Android
 * does (the launcher intent the manifest declares) and prints what its screen shows. With
 * -Dlogin.user and -Dlogin.password it types them in, presses the button and prints what follows.
 * Run with: mvn -B -ntp -q test -Dtest=AppStart [-Dlogin.user=anna -Dlogin.password=sicher2024]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ApiServer server = new ApiServer().start();
        java.io.PrintStream err = System.err;
        // Standard error is muted for the whole run and restored in finally, so the printed report
        // stays readable and a failing run does not leave it muted.
        System.setErr(new java.io.PrintStream(java.io.OutputStream.nullOutputStream())); // the app's logged stack traces
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
            show(login, "login-screen");

            String user = System.getProperty("login.user");
            // Without a user property, the run ends after the login screen has been printed.
            if (user == null) return;
            ((EditText) login.findViewById(R.id.usernameInput)).setText(user);
            ((EditText) login.findViewById(R.id.passwordInput)).setText(System.getProperty("login.password", ""));
            login.findViewById(R.id.loginButton).performClick();

            // The toast shown before the click is remembered so that an old toast is not taken for
            // the login's answer.
            String before = ShadowToast.getTextOfLatestToast();
            long end = System.currentTimeMillis() + 15000;
            Intent next = null;
            while (System.currentTimeMillis() < end && next == null) {
                Screens.idle(200);
                // Each round idles 200 ms and then checks three outcomes. A started MainActivity
                // is success, while a snackbar or a toast that differs from the remembered one
                // ends the run as the login's visible answer.
                next = Screens.nextStarted(shadowOf(login)::getNextStartedActivity, MainActivity.class);
                String snack = Screens.snackbar(login);
                String toast = ShadowToast.getTextOfLatestToast();
                if (snack != null || (toast != null && !toast.equals(before))) {
                    System.out.println("Shown: " + (snack != null ? snack : toast));
                    return;
                }
                Thread.sleep(50);
            }
            if (next == null) {
                System.out.println("Nothing happened.");
                return;
            }
            Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            // Idling 500 ms lets work posted during the main screen's start run before it is
            // printed.
            Screens.idle(500);
            show(main, "main-screen");
            System.out.println("Portal: " + shadowOf((android.webkit.WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
        } finally {
            System.setErr(err);
            server.stop();
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        for (String text : Screens.texts(root)) System.out.println("  " + text);
        String snack = Screens.snackbar(activity);
        if (snack != null) System.out.println("  (snackbar) " + snack);

        // The root is measured and laid out to exactly the bitmap's size, so that drawing fills
        // the 480×800 image whatever the simulated display is.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // The path is relative, so the PNG lands in the target folder of the working directory,
        // which must already exist.
        String file = "target/" + name + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (screenshot) " + file);
    }
}
