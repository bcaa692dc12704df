/*
 * Plays the page's bridge calls on MainActivity without a server. Each test marks a user as logged
 * in, sets the preferences it needs, builds the activity and calls the WebAppInterface registered
 * on the WebView. It checks three things: the portal URL the activity loads, whose query is built
 * from the preferences; the flags that the calls leave in the preferences; and the dialogs,
 * snackbars and toasts shown. The helpers read the last loaded URL, press the newest alert's
 * positive button, and read that alert's message.
 */
package com.obrirex.nr01notruf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen: the portal and the page's bridge calls, played as the page's script would call them. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private WebView webView;
    private WebAppInterface page;

    @Before
    public void setUp() {
        // Only the login is prepared here; each test builds the activity itself through start,
        // after changing preferences if it needs to.
        Screens.logIn();
    }

    @After
    public void tearDown() {
        Screens.letSnackbarsRunOut();
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        webView = main.findViewById(R.id.webview);
        page = (WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    private String url() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Presses the positive button of the newest alert dialog and idles 200 ms so that work posted
     * by the click has run.
     */
    private void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle(200);
    }

    /**
     * This returns null when no alert has been shown; the assertions expect alert messages in this
     * app to begin with a line break.
     */
    private String message() {
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void portalShowsTheUserAndTheState() {
        // Latitude and longitude are stored as raw double bits in longs; the URL must show them as
        // plain decimals, such as 48.137.
        Screens.prefs().edit().putBoolean("EmergencyEnabled", true).putString("EmergencyAlarmDevice", "C4:7C:8D:6A:00:01")
                .putBoolean("FallsensorEnabled", true).putBoolean("PlaySound", false)
                .putLong("LastLatitude", Double.doubleToRawLongBits(48.137)).putLong("LastLongitude", Double.doubleToRawLongBits(11.575))
                .commit();
        start();

        // The query mirrors the stored state: the user fields from the login with the mail's @
        // percent-encoded, the flags set above, autostart true when unset, alarm times 0 and an
        // empty last device when none are stored.
        assertEquals("https://gps.tracking-service.example/4gapp/v1081/home_app.php?inapp=true&appmode=emergency"
                + "&username=anna&userid=00000017&email=anna.berg%40mail.example&name=Berg&prename=Anna"
                + "&emergencyon=true&fallsensoron=true&autostarton=true&sound=false"
                + "&lat=48.137&lng=11.575&alarmtime=0&lastdevice=&alarmtimefall=0", url());
        // Each portal load is also recorded as LastLoadURL.
        assertEquals(url(), Screens.prefs().getString("LastLoadURL", ""));
        assertEquals(View.GONE, main.findViewById(R.id.offlineView).getVisibility());
        // The tracker title is shown in upper case.
        assertEquals(main.getString(R.string.easytracking_title).toUpperCase(), ((TextView) main.findViewById(R.id.tracker)).getText());
    }

    @Test
    public void portalReloadsAfterThreeMinutesOnNewAlarmAndOnNotificationTap() {
        start();
        String home = url();
        controller.pause().stop();
        webView.loadUrl("about:blank");
        long now = System.currentTimeMillis();
        // 170 s since the last load is under the three-minute limit, so resuming leaves the blank
        // page in place.
        Screens.prefs().edit().putLong("LastLoadRefresh", now - 170000).commit();
        controller.start().resume();
        assertEquals("about:blank", url());

        controller.pause().stop();
        // 181 s is past the limit, so resuming reloads the home URL.
        Screens.prefs().edit().putLong("LastLoadRefresh", now - 181000).commit();
        controller.start().resume();
        assertEquals(home, url());

        webView.loadUrl("about:blank");
        // Setting this flag alone reloads the portal, with emergency shown off because no bracelet
        // is stored here. The activity must then clear the flag again.
        Screens.prefs().edit().putBoolean("NewMessageAlarm", true).commit();
        assertTrue(url().contains("home_app.php?inapp=true&appmode=emergency&emergencyon=false"));
        assertFalse(Screens.prefs().getBoolean("NewMessageAlarm", true));

        webView.loadUrl("about:blank");
        // A notification tap arrives as a new intent: it must store the given tracker as current
        // and reload the portal in the given mode.
        Intent tap = new Intent(main, MainActivity.class).putExtra("ChangeAppMode", true)
                .putExtra("AppMode", "emergency").putExtra("ChangeAppModeTracker", "358240051111128");
        controller.newIntent(tap);
        assertEquals("358240051111128", Screens.prefs().getString("CurrTracker", ""));
        assertTrue(url().startsWith("https://gps.tracking-service.example/4gapp/v1081/home_app.php?inapp=true&appmode=emergency"));
    }

    @Test
    public void offlineShowsTheOfflineView() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network before start makes the activity show the offline view and
        // the offline snackbar instead of the portal.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start();

        assertEquals(View.VISIBLE, main.findViewById(R.id.offlineView).getVisibility());
        Screens.assertSnackbar(main, main.getString(R.string.offline_info));
    }

    @Test
    public void chooseATracker() {
        start();
        // The second tracker is made current, and the page passes an empty label for it.
        Screens.prefs().edit().putString("CurrTracker", "358240051111128").commit();
        page.showTrackers(new String[]{"358240051111110", "358240051111128"}, new String[]{"Oma", ""});

        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup list = dialog.findViewById(R.id.trackerContainer);
        assertEquals(2, list.getChildCount());
        LinearLayout first = list.getChildAt(0).findViewById(R.id.line);
        LinearLayout second = list.getChildAt(1).findViewById(R.id.line);
        // Each row shows the last six digits of the id, followed by " | " and the label only when
        // there is a label. The current tracker's row, the second one, gets entry_background, and
        // the other row gets entry_bg.
        assertEquals("111110 | Oma", ((TextView) first.findViewById(R.id.tracker)).getText().toString());
        assertEquals("111128", ((TextView) second.findViewById(R.id.tracker)).getText().toString());
        assertEquals(R.drawable.entry_bg, shadowOf(first.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.entry_background, shadowOf(second.getBackground()).getCreatedFromResId());

        // Tapping a row closes the dialog and reloads the portal with trackerchange=true and the
        // chosen id, which is again recorded as the last URL.
        first.performClick();
        Screens.idle(100);
        assertFalse(dialog.isShowing());
        assertTrue(url().contains("&trackerchange=true&newtracker=358240051111110&"));
        assertEquals(url(), Screens.prefs().getString("LastLoadURL", ""));
    }

    @Test
    public void logOutFromThePageAndFromTheProfile() {
        start();
        // Confirming the logout question clears the login, sets killService, records the logout
        // time, finishes the activity and starts LoginActivity, which then shows the success
        // snackbar.
        page.makeLogout();
        assertEquals("\n" + main.getString(R.string.logout_ask_text), message());
        confirm();

        assertFalse(Screens.prefs().getBoolean("LoggedIn", true));
        assertEquals("", Screens.prefs().getString("Username", ""));
        assertTrue(Screens.prefs().getBoolean("killService", false));
        assertTrue(System.currentTimeMillis() - Screens.prefs().getLong("LastLogout", 0) < 5000);
        assertTrue(main.isFinishing());
        Intent next = Screens.nextStarted(shadowOf(main)::getNextStartedActivity, LoginActivity.class);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        Screens.idle(500);
        Screens.assertSnackbar(login, login.getString(R.string.logout_success_text));

        // The same logout is reached through the profile dialog's button, after logging in and
        // starting again.
        Screens.logIn();
        start();
        page.openProfileOptions();
        ShadowDialog.getLatestDialog().findViewById(R.id.logoutButton).performClick();
        Screens.idle(100);
        confirm();
        assertFalse(Screens.prefs().getBoolean("LoggedIn", true));
    }

    @Test
    public void turnOffStopsTheServiceForGood() {
        start();
        // The service gets a start command with flags 0 and start id 1. Clearing the started
        // services afterwards means the later checks only see new starts.
        ScanService service = Robolectric.buildService(ScanService.class).create().startCommand(0, 1).get();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        // Confirming turn-off makes the service stop itself, keeps its destroy from starting it
        // again, and finishes the activity.
        page.showTurnOffDialog();
        confirm();
        assertTrue(shadowOf(service).isStoppedBySelf());
        service.onDestroy();
        Screens.idle(0);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertTrue(main.isFinishing());

        // 5 s after the turn-off, a destroyed service is started again
        Screens.prefs().edit().putLong("manualOffTime", System.currentTimeMillis() - 6000).commit();
        // With manualOffTime set 6 s back, past the 5 s window, creating and destroying a fresh
        // service must lead to a new start of ScanService.
        Robolectric.buildService(ScanService.class).create().destroy();
        Screens.idle(0);
        Intent restarted = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ScanService.class.getName(), restarted.getComponent().getClassName());
    }

    @Test
    public void settingsFromThePage() {
        start();
        // Turning sound off stores PlaySound false and raises StopSounds; turning it on shows the
        // matching snackbar.
        page.changeSound(false);
        assertFalse(Screens.prefs().getBoolean("PlaySound", true));
        assertTrue(Screens.prefs().getBoolean("StopSounds", false));
        Screens.assertSnackbar(main, main.getString(R.string.sound_off_text));
        page.changeSound(true);
        Screens.assertSnackbar(main, main.getString(R.string.sound_on_text));

        // Autostart off is stored as BootAutostart false.
        page.changeAutostart(false);
        assertFalse(Screens.prefs().getBoolean("BootAutostart", true));
        Screens.assertSnackbar(main, main.getString(R.string.autostart_off_text));

        // Each setter shows its snackbar only after a delay, so the test idles 2.5 s. For this
        // first name, the autostart snackbar is still the latest afterwards, so it got no
        // confirmation.
        page.setEmergencyNameValue("Notfallsender1");
        Screens.idle(2500);
        Screens.assertSnackbar(main, main.getString(R.string.autostart_off_text));
        page.setEmergencyNameValue("Armband Anna");
        Screens.idle(2500);
        assertEquals("Armband Anna", Screens.prefs().getString("EmergencyNameValue", ""));
        Screens.assertSnackbar(main, main.getString(R.string.entry_name_stored));
        // The SMS, second mail and second phone entries each confirm with their own snackbar after
        // the same delay.
        page.setEmergencySMSValue("+4915100000001");
        Screens.idle(2500);
        Screens.assertSnackbar(main, main.getString(R.string.entry_sms_stored));
        page.setEmergencyMail2Value("tom@mail.example");
        Screens.idle(2500);
        assertEquals("tom@mail.example", Screens.prefs().getString("EmergencyMail2Value", ""));
        Screens.assertSnackbar(main, main.getString(R.string.entry_mail_stored));
        page.setEmergencyPhone2Value("+4915100000002");
        Screens.idle(2500);
        Screens.assertSnackbar(main, main.getString(R.string.entry_phone_stored));
        // Enabling emergency mail is stored as EmergencyMailEnabled.
        page.changeEmergencyMail(true);
        assertTrue(Screens.prefs().getBoolean("EmergencyMailEnabled", false));

        // Enabling the fall sensor raises the listener flag and, as the assertions expect in this
        // environment, also shows the missing-gyroscope alert.
        page.changeFallsensor(true);
        assertTrue(Screens.prefs().getBoolean("StartFallSensorListen", false));
        Screens.assertSnackbar(main, main.getString(R.string.fallsensor_enabled_text));
        assertEquals("\n" + main.getString(R.string.info_missing_gyroscope), message());

        // A value that is not a number, given after 28, leaves 28 stored; the snackbar shown for
        // 28 reads 0.6 seconds.
        page.changeFallsensorAcceleration("28");
        page.changeFallsensorAcceleration("schnell");
        Screens.idle(1500);
        assertEquals(28, Screens.prefs().getInt("FallsensorAcceleration", 0));
        Screens.assertSnackbar(main, main.getString(R.string.fallsensor_acceleration_duration_title) + ": 0.6"
                + main.getString(R.string.seconds_short));
        page.changeFallsensorSensitivity("70");
        // An empty sensitivity is ignored in the same way, so 70 stays stored.
        page.changeFallsensorSensitivity("");
        assertEquals(70, Screens.prefs().getInt("FallsensorSensitivity", 0));

        webView.loadUrl("about:blank");
        // Switching the mode first shows a progress dialog; after 1.6 s the portal has reloaded in
        // that mode and a snackbar confirms the switch.
        page.switchAppMode("emergency");
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Screens.idle(1600);
        assertTrue(url().contains("appmode=emergency"));
        Screens.assertSnackbar(main, main.getString(R.string.appmode_switched_easytracking));

        // The page shows and hides the location progress dialog in pairs; hiding must close the
        // same dialog.
        page.showLocationProgress();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        page.hideLocationProgress();
        assertFalse(progress.isShowing());

        // Each informational call maps to its own snackbar.
        page.noLocationsFound();
        Screens.assertSnackbar(main, main.getString(R.string.no_locations_found));
        page.showRefreshInfo();
        Screens.assertSnackbar(main, main.getString(R.string.refresh_page_text));
        page.showSoundOffInfo();
        Screens.assertSnackbar(main, main.getString(R.string.sound_off_text));
        page.smsCommand();
        Screens.assertSnackbar(main, main.getString(R.string.function_avalable_soon));
        // makeVibe must leave the makeVibe flag stored as false.
        page.makeVibe();
        assertFalse(Screens.prefs().getBoolean("makeVibe", true));
        page.showToast("Hallo Anna");
        assertEquals("Hallo Anna", ShadowToast.getTextOfLatestToast());
        // resetRefresh only raises ResetRefresh in the preferences.
        page.resetRefresh();
        assertTrue(Screens.prefs().getBoolean("ResetRefresh", false));
    }

    @Test
    public void braceletOffKeepsItOnRestoresItOrPairs() {
        Screens.prefs().edit().putBoolean("EmergencyEnabled", true).putString("EmergencyAlarmDevice", "C4:7C:8D:6A:00:01").commit();
        start();

        // Turning the bracelet off moves its address to LastEmergencyAlarmDevice, clears the
        // current address and asks for BLE scanning to stop.
        page.changeEmergency(false);
        assertFalse(Screens.prefs().getBoolean("EmergencyEnabled", true));
        assertEquals("", Screens.prefs().getString("EmergencyAlarmDevice", "x"));
        assertEquals("C4:7C:8D:6A:00:01", Screens.prefs().getString("LastEmergencyAlarmDevice", ""));
        assertTrue(Screens.prefs().getBoolean("StopScanBLE", false));
        Screens.assertSnackbar(main, main.getString(R.string.emergency_disabled_text));

        // Turning it on again restores the remembered address without pairing and asks for
        // location listening to start.
        page.changeEmergency(true);
        assertTrue(Screens.prefs().getBoolean("EmergencyEnabled", false));
        assertEquals("C4:7C:8D:6A:00:01", Screens.prefs().getString("EmergencyAlarmDevice", ""));
        assertTrue(Screens.prefs().getBoolean("StartLocationListen", false));
        Screens.assertSnackbar(main, main.getString(R.string.emergency_enabled_text));

        // With no remembered device, enabling needs Bluetooth. While it is off, only the
        // bluetooth_disabled snackbar appears. Once it is on, the app waits for a new bracelet: it
        // raises StartScanBLE and shows the waiting dialog.
        Screens.prefs().edit().putBoolean("EmergencyEnabled", false).putString("LastEmergencyAlarmDevice", "").commit();
        page.changeEmergency(true);
        Screens.assertSnackbar(main, main.getString(R.string.bluetooth_disabled));
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        page.changeEmergency(true);
        assertTrue(Screens.prefs().getBoolean("WaitingAddEmergency", false));
        assertTrue(Screens.prefs().getBoolean("StartScanBLE", false));
        assertEquals(main.getString(R.string.waiting_new_emergency),
                shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void removeTheBracelet() {
        // The per-device key, built from LastEmergencyAlarmExt plus the address, is given a value
        // so that removal can be seen resetting it to 0.
        Screens.prefs().edit().putBoolean("EmergencyEnabled", true).putString("EmergencyAlarmDevice", "C4:7C:8D:6A:00:01")
                .putString("AddAlarmEmergencyAddress", "C4:7C:8D:6A:00:01")
                .putLong("LastEmergencyAlarmExtC4:7C:8D:6A:00:01", 1234L).commit();
        start();

        page.askRemoveBracelet();
        assertEquals("\n" + main.getString(R.string.remove_bracelet_text), message());
        // Confirming removal clears both stored addresses and the emergency flag, and resets the
        // per-device value.
        confirm();

        assertEquals("", Screens.prefs().getString("EmergencyAlarmDevice", "x"));
        assertEquals("", Screens.prefs().getString("LastEmergencyAlarmDevice", "x"));
        assertFalse(Screens.prefs().getBoolean("EmergencyEnabled", true));
        assertEquals(0L, Screens.prefs().getLong("LastEmergencyAlarmExtC4:7C:8D:6A:00:01", -1));
        // The portal reloads with emergency off and removedevice=true as the last parameter.
        assertTrue(url().contains("&emergencyon=false&") && url().endsWith("&removedevice=true"));
        Screens.assertSnackbar(main, main.getString(R.string.remove_bracelet_success_text));
    }
}
