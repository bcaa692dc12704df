/*
 * Drives MyFBService directly with built RemoteMessages and checks what each message type does.
 * The emergency type posts notification 0, sets the app-mode prefs, starts the alarm sound and
 * carries a tap intent that switches MainActivity into emergency mode. The fall type posts
 * notification 1, while other or missing types post nothing. Each test logs in and builds a Phone
 * before creating the service, so the prefs and device state exist when onMessageReceived runs.
 * Further tests cover the notification channel on Android 8, a portal reload on a paused screen
 * and a token upload that fails.
 */
package com.obrirex.nr01notruf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Push messages as the cloud delivers them to MyFBService. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Phone phone;
    private MyFBService push;

    @Before
    public void setUp() {
        Screens.logIn();
        phone = new Phone();
        // The service is created but never started; tests call its message and token handlers
        // directly.
        push = Robolectric.buildService(MyFBService.class).create().get();
    }

    /**
     * Sends a message with a fixed tracker id, two tracker labels and a position; the type goes
     * into notification_type.
     */
    private void receive(String type) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("4711@fcm.googleapis.com")
                .addData("tracker_id", "358240051111128").addData("tracker_labels", "00000023:Tom|00000017:Auto")
                .addData("lat", "48.137").addData("lng", "11.575");
        // A null type leaves the key out, which is how a message without a type is tested.
        if (type != null) message.addData("notification_type", type);
        push.onMessageReceived(message.build());
    }

    /**
     * The notification the app posted under this id, as recorded by the shadow manager.
     */
    private Notification notification(int id) {
        NotificationManager manager = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    @Test
    public void sosPushShowsTheAlarmSoundsAndOpensTheMainScreenInItsMode() {
        // ScanService is created and given one start command (flags 0, start id 1) before the push
        // arrives.
        Robolectric.buildService(ScanService.class).create().startCommand(0, 1);
        receive("sos_alarm_emergency_message");

        // The emergency alarm is posted under id 0.
        Notification alarm = notification(0);
        assertEquals(phone.app.getString(R.string.message_sos_alarm_emergency_title), alarm.extras.getString(Notification.EXTRA_TITLE));
        // The body is the alarm text, a line break, then the button title and the tracker id sent
        // by receive.
        assertEquals(phone.app.getString(R.string.message_sos_alarm_emergency) + "\n"
                + phone.app.getString(R.string.emergency_button_title) + ": 358240051111128",
                alarm.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The push stores a pending mode switch, with its mode, for the main screen.
        assertTrue(Screens.prefs().getBoolean("ChangeAppMode", false));
        assertEquals("emergency", Screens.prefs().getString("ChangeAppModeMode", ""));
        // 1.1 s of looper time lets the alarm sound start.
        Screens.idle(1100);
        assertTrue(phone.soundPlaying());

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The tap intent is read from the notification's PendingIntent and delivered to an already
        // created MainActivity, as a tap would be with the screen running.
        Intent tap = shadowOf(alarm.contentIntent).getSavedIntent();
        main.newIntent(tap);
        // Handling the intent selects the tracker from the push and loads the portal in emergency
        // mode.
        assertEquals("358240051111128", Screens.prefs().getString("CurrTracker", ""));
        assertTrue(shadowOf((WebView) main.get().findViewById(R.id.webview)).getLastLoadedUrl()
                .startsWith("https://gps.tracking-service.example/4gapp/v1081/home_app.php?inapp=true&appmode=emergency"));
    }

    @Test
    public void fallPushShowsTheFallAlarmOtherTypesNothing() {
        // Sound is turned off first, so only the notification is checked.
        Screens.prefs().edit().putBoolean("PlaySound", false).commit();
        receive("sos_alarm_fallsensor_message");
        // The fall alarm uses id 1, not 0.
        assertEquals(phone.app.getString(R.string.message_sos_alarm_fallsensor_title),
                notification(1).extras.getString(Notification.EXTRA_TITLE));

        NotificationManager manager = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing the notifications and the mode flag makes the following checks start from
        // nothing.
        manager.cancelAll();
        Screens.prefs().edit().putBoolean("ChangeAppMode", false).commit();
        // A known non-alarm type and a message without a type must both leave the notifications
        // empty and the mode flag unset.
        receive("position_update");
        receive(null);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        assertFalse(Screens.prefs().getBoolean("ChangeAppMode", false));
    }

    @Test
    public void sosPushOnAndroid8PostsTheAlarmOnItsChannel() {
        // SDK_INT is switched to Android 8 only for the delivery and restored in finally, even on
        // failure, so later tests keep the real value.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O);
        try {
            receive("sos_alarm_emergency_message");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The alarm notification carries the channel id the app uses for alarms.
        assertEquals("410100", notification(0).getChannelId());
    }

    @Test
    public void sosPushReloadsTheMainScreenAfterAPauseWithoutStop() {
        // A selected tracker, so the screen has a portal URL to load.
        Screens.prefs().edit().putString("CurrTracker", "358240051111110").commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // A pause and a resume with no stop in between: the state this test covers.
        main.pause().resume();
        WebView webView = main.get().findViewById(R.id.webview);
        // A blank page is loaded first, so a portal URL seen afterwards can only come from a
        // reload caused by the push.
        webView.loadUrl("about:blank");
        receive("sos_alarm_emergency_message");
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://gps.tracking-service.example/4gapp/v1081/home_app.php?"));
    }

    @Test
    public void aTokenThatCouldNotBeSentIsNotRecordedAsSent() {
        push.onNewToken("token-unsent"); // no API server runs here: the connection is refused
        // The upload task is taken right after onNewToken, while the service field still points to
        // it.
        AsyncTask<?, ?, ?> upload = push.writeTokenTask;
        // Waits at most 15 s for the task to finish on its real thread, idling the looper
        // meanwhile.
        Screens.waitFor(() -> upload.getStatus() == AsyncTask.Status.FINISHED);
        // Neither the sent flag nor the time is written when the upload fails; both read as their
        // defaults.
        assertFalse(Screens.prefs().getBoolean("InitialTokenUpdate", false));
        assertEquals(0, Screens.prefs().getLong("LastTokenUpdateTime", 0));
    }
}
