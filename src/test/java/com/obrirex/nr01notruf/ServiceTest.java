/*
 * Exercises ScanService end to end through the Phone helper and MainActivity's JavaScript
 * interface: foreground start and restart, location fixes, bracelet pairing, bracelet and fall
 * alarms, test alarms and the alarm sound. Each test logs in, builds a Phone and starts a local
 * GreenMail SMTP server on port 587. Teardown lets snackbars run out and then stops the server, so
 * neither reaches into the next test. Alarms are checked through what they leave behind: the last
 * SMS parts on the default SmsManager, calls recorded by the telecom shadow, mails received by
 * GreenMail, notifications, prefs and media players. Time is advanced by idling the main looper
 * for set amounts.
 */
package com.obrirex.nr01notruf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.webkit.WebView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

/** ScanService, fed only by what a phone and the app feed it. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    private Phone phone;
    private GreenMail mail;
    /**
     * The last SMS parameters already recorded before this test; lastSms treats this same object
     * as nothing sent.
     */
    private Object smsBefore;

    @Before
    public void setUp() {
        Screens.logIn();
        phone = new Phone();
        // Captured before the test triggers anything, because the default SmsManager and its
        // shadow keep the previous test's last message.
        smsBefore = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        // the SMTP server that res/values names (smtp.mail.example:587, on this machine through stubs/hosts)
        mail = new GreenMail(new ServerSetup(587, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        // Started before the service so that alarm mails sent during a test reach it.
        mail.start();
    }

    @After
    public void tearDown() {
        Screens.letSnackbarsRunOut();
        // Frees port 587 for the next test's server.
        mail.stop();
    }

    private ScanService startService() {
        // Creates ScanService and delivers one start command with flags 0 and start id 1,
        // returning the instance.
        return Robolectric.buildService(ScanService.class).create().startCommand(0, 1).get();
    }

    private void contacts() {
        // Enables SMS, mail and call contacts, each with two numbers or addresses, plus the
        // bracelet name used in the alarm text.
        Screens.prefs().edit().putString("EmergencyNameValue", "Armband Anna")
                .putBoolean("EmergencySMSEnabled", true).putBoolean("EmergencyMailEnabled", true).putBoolean("EmergencyPhoneEnabled", true)
                .putString("EmergencySMSValue", "+4915100000001").putString("EmergencySMS2Value", "+4915100000002")
                .putString("EmergencyMailValue", "tom@mail.example").putString("EmergencyMail2Value", "eva@mail.example")
                .putString("EmergencyPhoneValue", "+4915100000001").putString("EmergencyPhone2Value", "+4915100000002").commit();
    }

    /** The text of the last SMS sent in this test (SmsManager's default instance outlives a test), or null. */
    private String lastSms() {
        Object last = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        // Null when nothing was ever sent or when the last record is the same object as before the
        // test; otherwise the message parts are joined into one string.
        return last == null || last == smsBefore ? null
                : String.join("", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts());
    }

    private ShadowTelecomManager telecom() {
        return shadowOf((TelecomManager) phone.app.getSystemService(Context.TELECOM_SERVICE));
    }

    private List<String> mailsTo() throws Exception {
        List<String> out = new ArrayList<>();
        for (MimeMessage m : mail.getReceivedMessages()) {
            // Each received mail becomes first TO recipient|subject|body, with CRLF turned into LF
            // and the body trimmed, so tests can match by prefix.
            out.add(m.getRecipients(Message.RecipientType.TO)[0] + "|" + m.getSubject() + "|" + m.getContent().toString().replace("\r\n", "\n").trim());
        }
        return out;
    }

    @Test
    public void runsInTheForegroundScansAndIsStartedByTheMainScreen() {
        // An enabled, paired bracelet, so the service has a device to scan for.
        Screens.prefs().edit().putBoolean("EmergencyEnabled", true).putString("EmergencyAlarmDevice", Phone.BRACELET).commit();
        ScanService service = startService();
        // The foreground notification shows the running-in-background title.
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals(service.getString(R.string.running_in_background2), foreground.extras.getString(Notification.EXTRA_TITLE));
        // At least one LE scan callback is registered once the service has started.
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        // After 2.5 s of looper time with the main screen set up, the next started service is
        // ScanService.
        Robolectric.buildActivity(MainActivity.class).setup();
        Screens.idle(2500);
        Intent started = shadowOf(phone.app).getNextStartedService();
        assertEquals(ScanService.class.getName(), started.getComponent().getClassName());

        // logged out: a destroyed service stays down
        GeneralFunctions.resetLogin(phone.app);
        // Started services are cleared, so only a restart after the destroy below would show up.
        shadowOf(phone.app).clearStartedServices();
        // With the login reset, destroying a fresh service must not lead to a new start.
        Robolectric.buildService(ScanService.class).create().destroy();
        Screens.idle(0);
        assertNull(shadowOf(phone.app).getNextStartedService());
    }

    @Test
    public void firstLocationFixIsStoredAndReloadsThePortal() {
        Screens.prefs().edit().putBoolean("EmergencyEnabled", true).putString("EmergencyAlarmDevice", Phone.BRACELET).commit();
        // The main screen exists before the fix arrives, so its webview can be reloaded.
        WebView webView = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.webview);
        startService();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.137);
        fix.setLongitude(11.575);
        fix.setTime(System.currentTimeMillis());
        // A GPS fix dated now is delivered to the app's location listeners; idle(0) then runs what
        // they posted.
        shadowOf((LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Screens.idle(0);

        // Coordinates are stored as the raw bits of a double in a long pref, so they are read back
        // with longBitsToDouble.
        assertEquals(48.137, Double.longBitsToDouble(Screens.prefs().getLong("LastLatitude", 0)), 1e-9);
        assertEquals(11.575, Double.longBitsToDouble(Screens.prefs().getLong("LastLongitude", 0)), 1e-9);
        // The reload URL carries both coordinates as query parameters.
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("&lat=48.137&lng=11.575&"));
    }

    @Test
    public void pairABraceletOrTimeOut() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The JavaScript bridge object the page calls, registered under the name Android.
        WebAppInterface page = (WebAppInterface) shadowOf((WebView) main.findViewById(R.id.webview)).getJavascriptInterface("Android");
        startService();

        // Pairing mode with no bracelet advertising: after 20.5 s of looper time the error
        // snackbar shows and the waiting flag is cleared.
        page.changeEmergency(true);
        Screens.idle(20500);
        Screens.assertSnackbar(main, main.getString(R.string.new_emergency_error));
        assertFalse(Screens.prefs().getBoolean("WaitingAddEmergency", true));

        // Second attempt: the bracelet advertises 3 s into pairing.
        page.changeEmergency(true);
        Screens.idle(3000);
        phone.advertise(Phone.BRACELET, true);
        Screens.idle(0);
        // The advertiser's address becomes the alarm device, and the bracelet is enabled.
        assertEquals(Phone.BRACELET, Screens.prefs().getString("EmergencyAlarmDevice", ""));
        assertTrue(Screens.prefs().getBoolean("EmergencyEnabled", false));
        Screens.assertSnackbar(main, main.getString(R.string.new_emergency_success));
        AlertDialog success = ShadowAlertDialog.getLatestAlertDialog();
        // The success dialog text has a line break on each side.
        assertEquals("\n" + main.getString(R.string.new_emergency_success_text) + "\n", shadowOf(success).getMessage().toString());
        // The URL last loaded reports the bracelet as on.
        assertTrue(Screens.prefs().getString("LastLoadURL", "").contains("&emergencyon=true"));

        // background location still denied: the screen asks for it again when it comes back
        shadowOf(phone.app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Confirming the success dialog opens a dialog asking for background location; after that
        // one is confirmed as well, the restarted screen must show a new dialog with the
        // background-location text.
        success.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle(0);
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        asked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle(0);
        // A full stop and start, not only a pause, brings the screen back.
        controller.pause().stop().start().resume();
        AlertDialog askedAgain = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(asked, askedAgain);
        assertTrue(askedAgain.isShowing());
        assertEquals("\n" + main.getString(R.string.emergency_background_location_info) + "\n", shadowOf(askedAgain).getMessage().toString());
    }

    @Test
    public void braceletAlarmTextsMailsCallsAndSounds() throws Exception {
        // A paired, enabled bracelet plus all contacts, so one advertisement triggers every alarm
        // channel.
        Screens.prefs().edit().putBoolean("EmergencyEnabled", true).putString("EmergencyAlarmDevice", Phone.BRACELET).commit();
        contacts();
        startService();

        // One iBeacon advertisement from the paired address; the SMS, notification, flag and first
        // call follow without idling.
        phone.advertise(Phone.BRACELET, true);
        String title = phone.app.getString(R.string.message_sos_alarm_emergency_title);
        String text = phone.app.getString(R.string.message_sos_alarm_emergency) + "\n"
                + phone.app.getString(R.string.emergency_bracelet_title) + ": Armband Anna";
        // The SMS text is the title, a dash, the alarm text and the bracelet line with the
        // configured name.
        assertTrue(lastSms().startsWith(title + " - " + text));
        // The last SMS went to the second number, so both numbers were texted.
        assertEquals("+4915100000002", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertTrue(phone.notificationTitles().contains(title));
        assertTrue(Screens.prefs().getBoolean("NewMessageAlarm", false));
        // The first call goes to the first phone number.
        assertEquals("+4915100000001", telecom().getLastOutgoingCall().address.getSchemeSpecificPart());

        // Looper timeline from the advertisement: at 1.1 s the sound plays, at 2.6 s
        // GhostActivity2 has started, at 30.6 s the call flag is cleared with no further activity,
        // and at 35.6 s a second call to the second number makes two calls in all.
        Screens.idle(1100);
        assertTrue(phone.soundPlaying());
        Screens.idle(1500);
        assertEquals(GhostActivity2.class.getName(), shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());
        Screens.idle(28000);
        assertFalse(Screens.prefs().getBoolean("AlarmCallActive", true));
        assertNull(shadowOf(phone.app).getNextStartedActivity());
        Screens.idle(5000);
        assertEquals(2, telecom().getAllOutgoingCalls().size());
        assertEquals("+4915100000002", telecom().getLastOutgoingCall().address.getSchemeSpecificPart());

        // Mails go out off the main thread, so up to 15 s is allowed for two; their order is not
        // fixed, hence the check at either index.
        assertTrue(mail.waitForIncomingEmail(15000, 2));
        List<String> mails = mailsTo();
        assertTrue(mails.toString(), mails.get(0).startsWith("tom@mail.example|" + title + "|" + text)
                || mails.get(1).startsWith("tom@mail.example|" + title + "|" + text));
        assertTrue(mails.toString(), mails.get(0).startsWith("eva@mail.example|") || mails.get(1).startsWith("eva@mail.example|"));

        // the same bracelet within 60 s, another address, a record that is no iBeacon: nothing
        Screens.prefs().edit().putBoolean("NewMessageAlarm", false).commit();
        // The same bracelet again, within 60 s of the first alarm.
        phone.advertise(Phone.BRACELET, true);
        // An address that is not the paired bracelet.
        phone.advertise("C4:7C:8D:6A:00:99", true);
        // Moves the last alarm time 61 s back, past the 60 s window, so only the non-iBeacon
        // record below stands in the way.
        Screens.prefs().edit().putLong("LastEmergencyAlarm" + Phone.BRACELET, System.currentTimeMillis() - 61000).commit();
        phone.advertise(Phone.BRACELET, false);
        // None of the three raised an alarm flag or made another call.
        assertFalse(Screens.prefs().getBoolean("NewMessageAlarm", false));
        assertEquals(2, telecom().getAllOutgoingCalls().size());

        // A real iBeacon record after the window raises the alarm again.
        phone.advertise(Phone.BRACELET, true);
        assertTrue(Screens.prefs().getBoolean("NewMessageAlarm", false));
    }

    @Test
    public void onAndroid8TheServiceAndTheAlarmPostOnTheirChannels() {
        Screens.prefs().edit().putBoolean("EmergencyEnabled", true).putString("EmergencyAlarmDevice", Phone.BRACELET).commit();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is Android 8 only while the service starts and the alarm runs; finally restores
        // it for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O);
        ScanService service;
        try {
            service = startService();
            phone.advertise(Phone.BRACELET, true);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals("my_channel_02", shadowOf(service).getLastForegroundNotification().getChannelId());
        String title = phone.app.getString(R.string.message_sos_alarm_emergency_title);
        for (Notification n : shadowOf((android.app.NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // Every notification carrying the alarm title must be on the alarm channel.
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) assertEquals("410100", n.getChannelId());
        }
        // At least one such notification exists, so the loop above actually checked something.
        assertTrue(phone.notificationTitles().contains(title));
    }

    @Test
    public void testAlarmFromThePage() {
        // Only SMS is configured, to the first number.
        Screens.prefs().edit().putBoolean("EmergencySMSEnabled", true).putString("EmergencySMSValue", "+4915100000001").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebAppInterface page = (WebAppInterface) shadowOf((WebView) main.findViewById(R.id.webview)).getJavascriptInterface("Android");
        startService();

        // First test alarm: the snackbar shows 9 triggers left, an SMS goes out with the test
        // title, test text and a bracelet line naming Test, and a fixed address is stored.
        page.doEmergencyTestAlarm();
        String started = main.getString(R.string.test_message_emergency_bracelet);
        assertEquals(started + " (9 " + main.getString(R.string.triggers_left) + ")", Screens.snackbar(main));
        assertTrue(lastSms().startsWith(main.getString(R.string.message_sos_alarm_emergency_test_title) + " - "
                + main.getString(R.string.message_sos_alarm_emergency_test) + "\n"
                + main.getString(R.string.emergency_bracelet_title) + ": Test"));
        assertEquals("+4915100000001", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals("FF:FF:FF:FF:FF:FF", Screens.prefs().getString("AddAlarmEmergencyAddress", ""));

        // at most one in 10 s
        page.doEmergencyTestAlarm();
        // A second run right away is not counted.
        assertEquals(1, Screens.prefs().getInt("EmergencyTestRuns", 0));

        // without a bracelet, the tenth is the last
        Screens.prefs().edit().putInt("EmergencyTestRuns", 9).putLong("EmergencyTestLastRun", 0).commit();
        // With nine runs used and the last run long ago, this tenth run reports 0 left.
        page.doEmergencyTestAlarm();
        assertEquals(started + " (0 " + main.getString(R.string.triggers_left) + ")", Screens.snackbar(main));
        // The last-run time is cleared again so the ten-second limit cannot be what blocks the
        // next run; the 3 s idle lets the previous snackbar give way.
        Screens.prefs().edit().putLong("EmergencyTestLastRun", 0).commit();
        Screens.idle(3000);
        page.doEmergencyTestAlarm();
        // An eleventh run is refused, and the count stays at 10.
        Screens.assertSnackbar(main, main.getString(R.string.test_message_emergency_bracelet_no_left));
        assertEquals(10, Screens.prefs().getInt("EmergencyTestRuns", 0));
    }

    @Test
    public void fallAlarmAfterAShakeAndAFreeFall() throws Exception {
        contacts();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebAppInterface page = (WebAppInterface) shadowOf((WebView) main.findViewById(R.id.webview)).getJavascriptInterface("Android");
        startService();
        // Fall detection is switched on through the page, as a person would do it.
        page.changeFallsensor(true);

        // Six strong samples 50 ms apart in real time, each with a magnitude of about 33.2 m/s²,
        // then one near zero at about 0.35 m/s².
        for (int i = 0; i < 6; i++) {
            phone.accelerate(30f, 10f, 10f);
            Thread.sleep(50);
        }
        phone.accelerate(0.2f, 0.2f, 0.2f);
        // No alarm 2.9 s of looper time after the low sample; by 3.1 s the fall alarm has gone
        // out.
        Screens.idle(2900);
        assertFalse(Screens.prefs().getBoolean("NewMessageAlarm", false));
        Screens.idle(200);

        String title = phone.app.getString(R.string.message_sos_alarm_fallsensor_title);
        assertTrue(phone.notificationTitles().contains(title));
        // The fall alarm uses the same channels: SMS, a call to the first number and two mails.
        assertTrue(lastSms().startsWith(title + " - " + phone.app.getString(R.string.message_sos_alarm_fallsensor)));
        assertEquals("+4915100000001", telecom().getLastOutgoingCall().address.getSchemeSpecificPart());
        assertTrue(mail.waitForIncomingEmail(15000, 2));
        assertTrue(mailsTo().get(0).contains("|" + title + "|"));
    }

    @Test
    public void aShakeAloneOrAFreeFallAloneIsNoFall() throws InterruptedException {
        contacts();
        // Fall detection is enabled in prefs, without the page.
        Screens.prefs().edit().putBoolean("FallsensorEnabled", true).commit();
        // The shake is followed by a sample of about 9.8 m/s², close to resting gravity rather
        // than a free fall; no SMS goes out within 4 s.
        ServiceController<ScanService> shaken = Robolectric.buildService(ScanService.class).create().startCommand(0, 1);
        for (int i = 0; i < 6; i++) {
            phone.accelerate(30f, 10f, 10f);
            Thread.sleep(50);
        }
        phone.accelerate(9.8f, 0f, 0f);
        Screens.idle(4000);
        assertNull(lastSms());
        // A fresh service then gets a single low sample with no shake before it.
        shaken.destroy();
        startService();
        phone.accelerate(0.2f, 0.2f, 0.2f);
        Screens.idle(4000);

        // Neither case posts a fall notification or sends an SMS.
        assertTrue(phone.notificationTitles().isEmpty() || !phone.notificationTitles().contains(
                phone.app.getString(R.string.message_sos_alarm_fallsensor_title)));
        assertNull(lastSms());
    }

    @Test
    public void alarmSoundOnPushBroadcastStopsOnStopSounds() {
        startService();
        // A getting_data broadcast flagged as a new alarm starts the sound after 1.1 s of looper
        // time.
        phone.app.sendBroadcast(new Intent("getting_data").putExtra("NewAlarm", true));
        Screens.idle(1100);
        assertTrue(phone.soundPlaying());

        // Setting StopSounds stops the player and resets the flag, with no looper idling in
        // between.
        Screens.prefs().edit().putBoolean("StopSounds", true).commit();
        assertFalse(phone.soundPlaying());
        assertFalse(Screens.prefs().getBoolean("StopSounds", true));
    }
}
