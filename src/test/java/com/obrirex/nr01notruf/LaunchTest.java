/*
 * Covers opening the app: the login form when nobody is logged in, the permission request and the
 * welcome notification on a first start, and the direct hand-over to MainActivity when a login is
 * stored. That hand-over is checked down to the portal URL that MainActivity loads.
 */
package com.obrirex.nr01notruf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherShowsTheLoginScreen() {
        // No login state is prepared here, so the form must be shown rather than the hand-over.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = login.get();

        assertTrue(activity.findViewById(R.id.usernameInput) instanceof EditText);
        assertTrue(activity.findViewById(R.id.passwordInput) instanceof EditText);
        // The button text is compared with English text, so this check follows the default
        // resources.
        assertEquals("Log in", ((TextView) activity.findViewById(R.id.loginButton)).getText().toString());
        assertTrue(Screens.texts(activity.getWindow().getDecorView()).contains(activity.getString(R.string.app_name)));
    }

    @Test
    public void firstStartAsksForPermissionsAndWelcomesOnce() {
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Only the last permission request is read; it must include both sending SMS and scanning
        // for Bluetooth devices.
        String[] asked = shadowOf(first).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains(android.Manifest.permission.SEND_SMS));
        assertTrue(java.util.Arrays.asList(asked).contains(android.Manifest.permission.BLUETOOTH_SCAN));

        NotificationManager notifications = (NotificationManager) first.getSystemService(Context.NOTIFICATION_SERVICE);
        // A first start posts exactly one notification, titled with the welcome text.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals(first.getString(R.string.welcome_notify_title), shadowOf(notifications).getAllNotifications()
                .get(0).extras.getString(android.app.Notification.EXTRA_TITLE));

        // After the notifications are cleared, a second start must post none, so the welcome is
        // shown only once.
        notifications.cancelAll();
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void loggedInUserGoesStraightToTheMainScreen() {
        Screens.logIn();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // With a login stored, LoginActivity must start MainActivity and finish itself.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("anna", ((TextView) main.findViewById(R.id.user)).getText().toString());
        // The portal must have been loaded with the in-app home page and its inapp=true query.
        assertTrue(shadowOf(main.findViewById(R.id.webview) instanceof android.webkit.WebView
                ? (android.webkit.WebView) main.findViewById(R.id.webview) : null)
                .getLastLoadedUrl().contains("home_app.php?inapp=true"));
    }
}
