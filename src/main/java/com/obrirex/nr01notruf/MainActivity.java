/*
 * Runs the app's main screen: a WebView showing a remote home page whose query string is rebuilt
 * from the shared preferences, such as mode, emergency, fall sensor and autostart flags and the
 * last alarm or last known position. Other parts of the app talk to this activity through the same
 * preferences file. They set a boolean key to true, and the change listener registered in onStart
 * resets it to false and reacts by reloading the page, opening a dialog, showing a snackbar, or
 * writing further keys that act as start/stop signals by being written false and then true. The
 * activity also asks for permissions, prompts about battery and background-location settings,
 * keeps the scan service running, and posts password, tracker name and token updates through
 * AsyncTasks that share one form-encoding helper.
 */
package com.obrirex.nr01notruf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Lifecycle order matters here: the preference listener only exists between onStart and onStop,
 * and AppPaused is true between onPause and onResume/onStart. During that pause window the
 * listener still runs, but it drops app-mode change requests.
 */
public class MainActivity extends AppCompatActivity {

    private ImageButton logoutButton;
    private ImageView logoutIcon;
    /**
     * Public layout root that every snackbar in this class is anchored to.
     */
    public LinearLayoutCompat mainView;
    private AppBarLayout topBar;
    private ImageView topBarIcon;
    /**
     * Overlay made visible in onStart when checkOnline reports no connection, and hidden again
     * when it reports one.
     */
    private RelativeLayout offlineView;
    private WebView webView;
    private TextView userName;
    private TextView trackerName;
    /**
     * Null until onCreateOptionsMenu runs, which is why setMenuItems checks it before touching any
     * item.
     */
    private Menu mainMenu;
    private Toolbar maintoolbar;
    /**
     * In-memory copy of the "AppMode" preference. onStart compares the two to find out whether the
     * mode was changed while the activity was stopped, and reloads the page if so.
     */
    private String AppMode = "emergency";

    // Progress Dialog
    ProgressDialog progressDialog;
    /**
     * Set true by showProgress and false by hideProgress; it mirrors whether a progress dialog was
     * last shown or hidden.
     */
    private boolean progressShown = false;

    /**
     * hideProgress removes any callback posted on this pair and clears the handler.
     */
    public Handler progressHandler;
    public Runnable progressRunnable;

    /**
     * Timeout pair shared by the location, add-emergency and app-mode progress starters. Each
     * starter overwrites it, so the stop methods and onStop cancel whichever timeout was posted
     * last.
     */
    public Handler progressCancelHandler;
    public Runnable progressCancelRunnable;

    /**
     * Each snackHandler/snackRunnable pair holds one pending delayed snackbar. Before posting a
     * new one, the listener removes the pending one, so a burst of changes ends in a single
     * message. onStop cancels all four pairs.
     */
    public Handler snackHandler;
    public Runnable snackRunnable;

    /**
     * Shared by the SMS, second-SMS and fall-sensor acceleration messages, so only the newest of
     * these can still be pending.
     */
    public Handler snackHandler2;
    public Runnable snackRunnable2;

    /**
     * Shared by the mail and second-mail "stored" messages.
     */
    public Handler snackHandler3;
    public Runnable snackRunnable3;

    /**
     * Shared by the phone and second-phone "stored" messages.
     */
    public Handler snackHandler4;
    public Runnable snackRunnable4;

    /**
     * Dialog references kept so the matching show methods do not stack a second copy while one is
     * still showing. emergencySuccessDialog also gates the background-location prompt in
     * checkDefaultPermissions.
     */
    private AlertDialog emergencySuccessDialog = null;
    private AlertDialog batteryBGDialog = null;
    private AlertDialog locationBGDialog = null;
    /**
     * Kept as a field because the click handlers of the tracker rows dismiss the dialog through
     * it.
     */
    private AlertDialog trackerDialog = null;

    private MyWebViewClient myWebClient;

    /**
     * Handle to the app's private preferences file. Every write here uses commit, so a value is
     * stored before the next statement reads it or raises another flag.
     */
    private SharedPreferences prefs;
    /**
     * Created in onCreate, registered in onStart and unregistered in onStop.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    /**
     * Request code used both for the batch permission request and for the separate
     * background-location request.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    /**
     * Request code passed when opening the system screen that asks to ignore battery
     * optimizations.
     */
    private static final int IGNORE_BATTERY_OPTIMIZATION_REQUEST = 1002;

    private Vibrator vib;

    private BluetoothManager bluetoothManager;
    /**
     * Can be null on devices without Bluetooth. The StartNewEmergency branch treats null as
     * Bluetooth being off.
     */
    private BluetoothAdapter mBtAdapter;
    /**
     * Set when the scan service is started, or when it is found already running. stopScanService
     * uses it and then clears it.
     */
    private Intent mServiceIntent;

    /**
     * Handed from changePasswordDialog to writeTaskChangePassword, which reads both on its
     * background thread. On success the new value is stored as "Password".
     */
    private String oldPasswordInput = "";
    private String newPasswordInput = "";
    /**
     * A running task is cancelled before a new one is created, so at most one password update is
     * tracked.
     */
    private writeTaskChangePassword writePasswordTask;

    /**
     * Handed from showEditTrackerDialog to writeTaskTrackerName, which posts them as "imei" and
     * "tname".
     */
    private String updateIMEI = "";
    private String updateTrackerLabel = "";
    private writeTaskTrackerName writeTrackerNameTask;

    writeTaskToken writeTokenTask;

    /**
     * Time in milliseconds of the last haptic feedback that was actually performed. vibrate
     * ignores calls made within 500 ms of it.
     */
    long lastVibTime = 0;

    /**
     * Builds the screen once. It wires the views and toolbar, sets up the WebView with a script
     * bridge, forces emergency mode, creates a one-time app id, loads the home page, and creates
     * the preference listener that onStart registers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(getApplicationContext()));

        maintoolbar = findViewById(R.id.maintoolbar);
        topBar = findViewById(R.id.topbar);
        topBarIcon = findViewById(R.id.icon);
        mainView = findViewById(R.id.mainView);
        logoutButton = findViewById(R.id.logoutButton);
        webView = findViewById(R.id.webview);
        userName = findViewById(R.id.user);
        trackerName = findViewById(R.id.tracker);
        logoutIcon = findViewById(R.id.iconLogout);
        offlineView = findViewById(R.id.offlineView);

        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null when the device has no Bluetooth; mBtAdapter is null-checked
        // before use later on.
        mBtAdapter = bluetoothManager.getAdapter();

        setSupportActionBar(maintoolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // JavaScript and geolocation are enabled for the remote page. Wide viewport together with
        // overview mode scales the page to the screen width.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        // Exposes a WebAppInterface bound to this activity to page scripts as the global object
        // "Android". Scripts can call only its methods marked as JavaScript interface methods.
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        prefs = getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);

        // The mode is written before it is read back, so AppMode is always "emergency" after
        // onCreate, whatever was stored before.
        prefs.edit().putString("AppMode", "emergency").commit();
        AppMode = prefs.getString("AppMode", "emergency");

        setBarMode();

        String user_name = prefs.getString("Username", "");

        Log.e("User", user_name);

        userName.setText(user_name);
        String trackerLabel = getString(R.string.easytracking_title);
        topBarIcon.setVisibility(View.GONE);
        trackerLabel = trackerLabel.toUpperCase();
        trackerName.setText(trackerLabel);
        // getActionBar is the framework action bar, which can be null when an AppCompat toolbar is
        // set. The catch keeps a failure here from stopping onCreate; the title shown comes from
        // maintoolbar and trackerName.
        try {
            maintoolbar.setTitle(trackerLabel);
            getActionBar().setTitle(trackerLabel);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // create AppID
        if (!prefs.getBoolean("FirstStartUpIDCreate", false)) {

            // From the millisecond string, id1 takes characters 3 to 5, and id2 takes the three
            // characters just before the last one. For the 13-character string "1234567890123",
            // id1 is "456" and id2 is "012".
            long curr_ms = System.currentTimeMillis();
            String curr_ms_str = curr_ms + "";
            String id1 = curr_ms_str.substring(3, 6);
            String id2 = curr_ms_str.substring(curr_ms_str.length() - 4, curr_ms_str.length() - 1);

            String randomNo1 = randomNoPhrase(1);
            String randomNo2 = randomNoPhrase(1);

            // Layout is random digit, id2, id1, random digit, which gives 8 characters. With
            // random digits 7 and 3 the example above gives "70124563".
            String appID = randomNo1 + id2 + id1 + randomNo2;
            // The id is committed before the flag. If the process dies between the two commits,
            // the flag is still false and a fresh id is made on the next start.
            prefs.edit().putString("appID", appID).commit();
            prefs.edit().putBoolean("FirstStartUpIDCreate", true).commit();
        }
        String appID = prefs.getString("appID", "");
        Log.e("appID", appID+"");

        // bar icons click
        logoutIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate(webView.getRootView());
                showAskLogout();
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate(webView.getRootView());
                showAskLogout();
            }
        });
        logoutButton.setVisibility(View.GONE);

        // set WebViewClient

        myWebClient = new MyWebViewClient();
        webView.setWebViewClient(myWebClient);

        // set page cache mode (use cache if offline)
        if (checkOnline()) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        boolean playSound = prefs.getBoolean("PlaySound", true);
        boolean emergencyOn = prefs.getBoolean("EmergencyEnabled", false);
        boolean fallsensorOn = prefs.getBoolean("FallsensorEnabled", false);
        boolean autostartOn = prefs.getBoolean("BootAutostart", true);

        String emergencyOnStr = "false";
        String fallsensorOnStr = "false";
        String soundOnStr = "false";
        String autostartOnStr = "false";

        // Emergency mode needs a stored alarm device name. With an empty name, the flag is
        // switched off and saved, so the page never reports emergency on without a device.
        if (emergencyOn) {
            String currentDeviceName = prefs.getString("EmergencyAlarmDevice", "");
            if (currentDeviceName.equals("")) {
                emergencyOn = false;
                prefs.edit().putBoolean("EmergencyEnabled", emergencyOn).commit();
            }
        }

        if (autostartOn) { autostartOnStr = "true"; }
        if (playSound) { soundOnStr = "true"; }
        if (emergencyOn) { emergencyOnStr = "true"; }
        if (fallsensorOn) { fallsensorOnStr = "true"; }

        // Coordinates are stored as the raw long bits of a double. A missing key gives bits 0,
        // which decodes to 0.0.
        double lastEmergencyLatAlarm = Double.longBitsToDouble(prefs.getLong("LastAlarmLatitude", 0));
        double lastEmergencyLongAlarm = Double.longBitsToDouble(prefs.getLong("LastAlarmLongitude", 0));

        String alarmEmergencyAddress = prefs.getString("AddAlarmEmergencyAddress", "");
        // The alarm time key carries the AddAlarmEmergencyAddress value as a suffix, so each added
        // device has its own timestamp. An empty value reads the bare prefix key.
        long lastAlarmTime = prefs.getLong("LastEmergencyAlarmExt" + alarmEmergencyAddress, 0);
        long lastFallsensorAlarmTime = prefs.getLong("LastFallsensorAlarmExt", 0);
        String lastAlarmDeviceName = prefs.getString("LastEmergencyAlarmDevice", "");

        // When neither an emergency alarm nor a fall alarm has been recorded (both times 0), the
        // last known position replaces the alarm coordinates. The same block is repeated in every
        // URL builder in this class.
        if (lastAlarmTime == 0 && lastFallsensorAlarmTime == 0) {
            lastEmergencyLatAlarm = Double.longBitsToDouble(prefs.getLong("LastLatitude", 0));
            lastEmergencyLongAlarm = Double.longBitsToDouble(prefs.getLong("LastLongitude", 0));
        }

        // With nothing stored, the tail reads
        // "&lat=0.0&lng=0.0&alarmtime=0&lastdevice=&alarmtimefall=0". The device name is appended
        // without encoding.
        String locationStrEnd = "&lat=" + lastEmergencyLatAlarm + "&lng=" + lastEmergencyLongAlarm;
        locationStrEnd += "&alarmtime=" + lastAlarmTime + "&lastdevice=" + lastAlarmDeviceName + "&alarmtimefall=" + lastFallsensorAlarmTime;

        // get username
        String username = prefs.getString("Username", "");
        String userID = prefs.getString("UserID", "");
        String userEmail = prefs.getString("Email", "");
        String userName = prefs.getString("Name", "");
        String userPrename = prefs.getString("Prename", "");

        // load URL
        String loadURL = "https://gps.tracking-service.example/4gapp/v1081/home_app.php?inapp=true" +
                "&appmode=" + AppMode +
                "&username=" + Uri.encode(username) +
                "&userid=" + Uri.encode(userID) +
                "&email=" + Uri.encode(userEmail) +
                "&name=" + Uri.encode(userName) +
                "&prename=" + Uri.encode(userPrename) +
                "&emergencyon=" + emergencyOnStr +
                "&fallsensoron=" + fallsensorOnStr +
                "&autostarton=" + autostartOnStr +
                "&sound=" + soundOnStr + locationStrEnd;

        // save URL
        saveLastURL(loadURL);

        // load WebView
        webView.loadUrl(loadURL);
        // Stamps LastLoadRefresh; checkLastLoadRefresh later measures the page's age from this
        // time.
        setLoadRefresh();

        // Every branch follows one protocol. It acts only when its key is now true and writes it
        // back to false first, so the same flag can be raised again. That reset fires this
        // listener once more with false, which the guard ignores. The callback's prefs is the file
        // the listener is registered on; writes go through the activity field.
        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

                // trackerChange and CheckRefresh are only acknowledged by resetting them; nothing
                // else happens for them here.
                if (key.equals("trackerChange")) {
                    if (prefs.getBoolean(key, false)) {
                        MainActivity.this.prefs.edit().putBoolean(key, false).commit();
                    }
                }

                // Opens the rename dialog for the tracker stored in CurrTracker, pre-filled with
                // CurrTrackerName.
                if (key.equals("openTrackerEdit")) {
                    if (prefs.getBoolean(key, false)) {
                        MainActivity.this.prefs.edit().putBoolean(key, false).commit();
                        vibrate(webView.getRootView());
                        String tracker_imei = MainActivity.this.prefs.getString("CurrTracker", "");
                        String tracker_name = MainActivity.this.prefs.getString("CurrTrackerName", "");
                        showEditTrackerDialog(tracker_imei, tracker_name);
                    }
                }

                if (key.equals("OpenProfileOptions")) {
                    if (prefs.getBoolean(key, false)) {
                        MainActivity.this.prefs.edit().putBoolean(key, false).commit();
                        vibrate(webView.getRootView());
                        showUserDialog();
                    }
                }

                if (key.equals("AskLogout")) {
                    if (prefs.getBoolean(key, false)) {
                        MainActivity.this.prefs.edit().putBoolean(key, false).commit();
                        showAskLogout();
                    }
                }

                if (key.equals("CheckRefresh")) {
                    if (prefs.getBoolean(key, false)) {
                        MainActivity.this.prefs.edit().putBoolean(key, false).commit();
                    }
                }

                if (key.equals("AskRemoveBracelet")) {
                    if (prefs.getBoolean(key, false)) {
                        MainActivity.this.prefs.edit().putBoolean(key, false).commit();
                        vibrate(webView.getRootView());
                        showAskRemoveBracelet();
                    }
                }

                // Reloads the page with emergencyon=false and an empty lastdevice, without
                // clearing any stored keys itself. The URL has no user identity fields.
                if (key.equals("ShowEmergencyRemovedInfo")) {
                    if (prefs.getBoolean(key, false)) {
                        MainActivity.this.prefs.edit().putBoolean(key, false).commit();

                        String autostartOnStr = "false";
                        if (MainActivity.this.prefs.getBoolean("BootAutostart", true)) { autostartOnStr = "true"; }

                        String info = getString(R.string.remove_bracelet_success_text);
                        String fallsensorOnStr = "false";
                        if (MainActivity.this.prefs.getBoolean("FallsensorEnabled", false)) { fallsensorOnStr = "true"; }

                        double lastEmergencyLatAlarm = Double.longBitsToDouble(MainActivity.this.prefs.getLong("LastAlarmLatitude", 0));
                        double lastEmergencyLongAlarm = Double.longBitsToDouble(MainActivity.this.prefs.getLong("LastAlarmLongitude", 0));

                        String alarmEmergencyAddress = prefs.getString("AddAlarmEmergencyAddress", "");
                        long lastAlarmTime = prefs.getLong("LastEmergencyAlarmExt" + alarmEmergencyAddress, 0);
                        long lastFallsensorAlarmTime = prefs.getLong("LastFallsensorAlarmExt", 0);
                        String lastAlarmDeviceName = "";
                        if (lastAlarmTime == 0 && lastFallsensorAlarmTime == 0) {
                            lastEmergencyLatAlarm = Double.longBitsToDouble(MainActivity.this.prefs.getLong("LastLatitude", 0));
                            lastEmergencyLongAlarm = Double.longBitsToDouble(MainActivity.this.prefs.getLong("LastLongitude", 0));
                        }

                        String locationStrEnd = "&lat=" + lastEmergencyLatAlarm + "&lng=" + lastEmergencyLongAlarm;
                        locationStrEnd += "&alarmtime=" + lastAlarmTime + "&lastdevice=" + lastAlarmDeviceName + "&alarmtimefall=" + lastFallsensorAlarmTime;

                        String loadURL = "https://gps.tracking-service.example/4gapp/v1081/home_app.php?inapp=true&appmode=" + AppMode + "&emergencyon=" + "false" +
                                "&fallsensoron=" + fallsensorOnStr + "&autostarton=" + autostartOnStr + locationStrEnd;

                        // save URL
                        saveLastURL(loadURL);

                        // load WebView
                        webView.loadUrl(loadURL);
                        setLoadRefresh();
                        Snackbar snackbar = Snackbar.make(mainView, info, Snackbar.LENGTH_LONG)
                                .setAction("Action", null);
                        snackbar.show();
                    }
                }

                // The progress dialog closes itself after 1500 ms, and the switch runs after 1000
                // ms. The page reload and the snackbar therefore happen while the dialog is still
                // up, and it closes about half a second later.
                if (key.equals("AskAppMode")) {
                    if (prefs.getBoolean(key, false)) {
                        MainActivity.this.prefs.edit().putBoolean(key, false).commit();
                        vibrate(webView.getRootView());

                        String modeToSwitch = "emergency";

                        startProgressAppmodeSwitch(modeToSwitch);
                        switchAppMode(1000, modeToSwitch);
                    }
                }

                // Shows a fixed snackbar message and does nothing else.
                if (key.equals("OpenSMSCommand")) {
                    if (prefs.getBoolean(key, false)) {
                        MainActivity.this.prefs.edit().putBoolean(key, false).commit();
                        vibrate(webView.getRootView());
                        openSMSCommand();
                    }
                }

                // Shows a progress dialog capped at 25 s. HideProgressLocations cancels it earlier
                // when results arrive.
                if (key.equals("ShowProgressLocations")) {
                    if (prefs.getBoolean(key, false)) {
                        MainActivity.this.prefs.edit().putBoolean(key, false).commit();
                        startProgressLocation();
                    }
                }

                if (key.equals("HideProgressLocations")) {
                    if (prefs.getBoolean(key, false)) {
                        MainActivity.this.prefs.edit().putBoolean(key, false).commit();
                        stopProgressLocation();
                    }
                }

                // The test-alarm request is rate-limited, and devices with no known bracelet get
                // only a limited number of runs.
                if (key.equals("CheckEmergencyTextAlarm")) {
                    if (prefs.getBoolean(key, false)) {
                        Log.e("Do Test Alarm", "true");
                        MainActivity.this.prefs.edit().putBoolean(key, false).commit();
                        String alarmDevice = MainActivity.this.prefs.getString("EmergencyAlarmDevice", "");
                        String lastAlarmDevice = MainActivity.this.prefs.getString("LastEmergencyAlarmDevice", "");
                        long currTime = System.currentTimeMillis();

                        // EmergencyTestLastRun limits test alarms to one per 10 s. A request
                        // inside that window is dropped silently, with no snackbar, though its
                        // flag is still reset.
                        long tenSecs = 10000;
                        long lastTestRun = MainActivity.this.prefs.getLong("EmergencyTestLastRun", 0);
                        if (currTime - lastTestRun > tenSecs) {
                            String info = "";
                            boolean doAlarm = false;
                            // With no configured and no last-seen device, EmergencyTestRuns counts
                            // runs up to 10; removeEmergencyBracelet resets it to 0. Example: a
                            // stored count of 3 becomes 4, and the message ends with " (6 " plus
                            // the triggers-left text plus ")".
                            if (alarmDevice.equals("") && lastAlarmDevice.equals("")) {
                                // without a known bracelet only a limited number of test alarms is allowed
                                int maxRuns = 10;
                                int testRuns = MainActivity.this.prefs.getInt("EmergencyTestRuns", 0);
                                if (testRuns < maxRuns) {
                                    testRuns ++;
                                    MainActivity.this.prefs.edit().putInt("EmergencyTestRuns", testRuns).commit();
                                    info = MainActivity.this.getString(R.string.test_message_emergency_bracelet);
                                    info += " (" + (maxRuns - testRuns) + " " + getString(R.string.triggers_left) + ")";
                                    doAlarm = true;
                                } else {
                                    // When no runs are left, EmergencyTestLastRun is not stamped,
                                    // so this message can reappear on every request.
                                    info = MainActivity.this.getString(R.string.test_message_emergency_bracelet_no_left);
                                    doAlarm = false;
                                }
                            } else {
                                info = MainActivity.this.getString(R.string.test_message_emergency_bracelet);
                                doAlarm = true;
                            }

                            // Writing false before true makes StartEmergencyTestAlarm change even
                            // if it was left true, so a listener on that key is notified each
                            // time. The same pulse pattern is used for all start/stop keys in this
                            // class.
                            if (doAlarm) {
                                MainActivity.this.prefs.edit().putLong("EmergencyTestLastRun", currTime).commit();
                                MainActivity.this.prefs.edit().putBoolean("StartEmergencyTestAlarm", false).commit();
                                MainActivity.this.prefs.edit().putBoolean("StartEmergencyTestAlarm", true).commit();
                            }

                            Snackbar snackbar = Snackbar.make(mainView, info, Snackbar.LENGTH_SHORT)
                                    .setAction("Action", null);
                            snackbar.show();
                        }
                    }
                }

                if (key.equals("ShowRefreshInfo")) {
                    if (prefs.getBoolean(key, false)) {
                        MainActivity.this.prefs.edit().putBoolean(key, false).commit();
                        vibrate(webView.getRootView());
                        String info = getString(R.string.refresh_page_text);
                        Snackbar snackbar = Snackbar.make(mainView, info, Snackbar.LENGTH_SHORT)
                                .setAction("Action", null);
                        snackbar.show();
                    }
                }

                if (key.equals("ShowSoundOnInfo")) {
                    if (prefs.getBoolean(key, false)) {
                        MainActivity.this.prefs.edit().putBoolean(key, false).commit();
                        vibrate(webView.getRootView());
                        String info = getString(R.string.sound_on_text);
                        Snackbar snackbar = Snackbar.make(mainView, info, Snackbar.LENGTH_SHORT)
                                .setAction("Action", null);
                        snackbar.show();
                    }
                }

                if (key.equals("ShowSoundOffInfo")) {
                    if (prefs.getBoolean(key, false)) {
                        MainActivity.this.prefs.edit().putBoolean(key, false).commit();
                        vibrate(webView.getRootView());
                        String info = getString(R.string.sound_off_text);
                        Snackbar snackbar = Snackbar.make(mainView, info, Snackbar.LENGTH_SHORT)
                                .setAction("Action", null);
                        snackbar.show();
                    }
                }

                if (key.equals("NoLocationsFound")) {
                    if (prefs.getBoolean(key, false)) {
                        MainActivity.this.prefs.edit().putBoolean(key, false).commit();
                        String info = getString(R.string.no_locations_found);

                        Snackbar snackbar = Snackbar.make(mainView, info, Snackbar.LENGTH_LONG)
                                .setAction("Action", null);
                        snackbar.show();
                    }
                }

                // Reloads the page from the current preferences so newly found locations appear.
                // The URL has no user identity fields.
                if (key.equals("LocationsFound")) {
                    if (prefs.getBoolean(key, false)) {
                        MainActivity.this.prefs.edit().putBoolean(key, false).commit();
                        String autostartOnStr = "false";
                        if (MainActivity.this.prefs.getBoolean("BootAutostart", true)) { autostartOnStr = "true"; }
                        String emergencyOnStr = "false";
                        if (MainActivity.this.prefs.getBoolean("EmergencyEnabled", false)) { emergencyOnStr = "true"; }
                        String fallsensorOnStr = "false";
                        if (MainActivity.this.prefs.getBoolean("FallsensorEnabled", false)) { fallsensorOnStr = "true"; }

                        double lastEmergencyLatAlarm = Double.longBitsToDouble(MainActivity.this.prefs.getLong("LastAlarmLatitude", 0));
                        double lastEmergencyLongAlarm = Double.longBitsToDouble(MainActivity.this.prefs.getLong("LastAlarmLongitude", 0));

                        String alarmEmergencyAddress = prefs.getString("AddAlarmEmergencyAddress", "");
                        long lastAlarmTime = prefs.getLong("LastEmergencyAlarmExt" + alarmEmergencyAddress, 0);
                        long lastFallsensorAlarmTime = prefs.getLong("LastFallsensorAlarmExt", 0);
                        String lastAlarmDeviceName = prefs.getString("LastEmergencyAlarmDevice", "");
                        if (lastAlarmTime == 0 && lastFallsensorAlarmTime == 0) {
                            lastEmergencyLatAlarm = Double.longBitsToDouble(MainActivity.this.prefs.getLong("LastLatitude", 0));
                            lastEmergencyLongAlarm = Double.longBitsToDouble(MainActivity.this.prefs.getLong("LastLongitude", 0));
                        }

                        String locationStrEnd = "&lat=" + lastEmergencyLatAlarm + "&lng=" + lastEmergencyLongAlarm;
                        locationStrEnd += "&alarmtime=" + lastAlarmTime + "&lastdevice=" + lastAlarmDeviceName + "&alarmtimefall=" + lastFallsensorAlarmTime;

                        String loadURL = "https://gps.tracking-service.example/4gapp/v1081/home_app.php?inapp=true&appmode=" + AppMode + "&emergencyon=" + emergencyOnStr +
                                "&fallsensoron=" + fallsensorOnStr + "&autostarton=" + autostartOnStr + locationStrEnd;

                        // save URL
                        saveLastURL(loadURL);

                        // load WebView
                        webView.loadUrl(loadURL);
                        setLoadRefresh();
                    }
                }

                // The flag is reset before the AppPaused check. A request that arrives while
                // paused is therefore dropped rather than deferred; onStart does not look at these
                // keys.
                if (key.equals("ChangeAppMode")) {
                    if (prefs.getBoolean(key, false)) {

                        MainActivity.this.prefs.edit().putBoolean(key, false).commit();
                        boolean AppPaused = MainActivity.this.prefs.getBoolean("AppPaused", false);

                        if (!AppPaused) {
                            String newAppMode = MainActivity.this.prefs.getString("ChangeAppModeMode", "emergency");
                            String newTracker = MainActivity.this.prefs.getString("ChangeAppModeTracker", "");
                            String lastAppMode = MainActivity.this.prefs.getString("AppMode", "emergency");
                            String lastTracker = MainActivity.this.prefs.getString("CurrTracker", "");

                            // The page reloads only when the requested mode or tracker differs
                            // from the stored AppMode or CurrTracker. The URL is built from the
                            // AppMode field, and neither requested value is written back in this
                            // branch.
                            if (!newAppMode.equals(lastAppMode) || !newTracker.equals(lastTracker)) {

                                String autostartOnStr = "false";
                                if (MainActivity.this.prefs.getBoolean("BootAutostart", true)) { autostartOnStr = "true"; }
                                String emergencyOnStr = "false";
                                if (MainActivity.this.prefs.getBoolean("EmergencyEnabled", false)) { emergencyOnStr = "true"; }
                                String fallsensorOnStr = "false";
                                if (MainActivity.this.prefs.getBoolean("FallsensorEnabled", false)) { fallsensorOnStr = "true"; }

                                double lastEmergencyLatAlarm = Double.longBitsToDouble(MainActivity.this.prefs.getLong("LastAlarmLatitude", 0));
                                double lastEmergencyLongAlarm = Double.longBitsToDouble(MainActivity.this.prefs.getLong("LastAlarmLongitude", 0));

                                String alarmEmergencyAddress = prefs.getString("AddAlarmEmergencyAddress", "");
                                long lastAlarmTime = prefs.getLong("LastEmergencyAlarmExt" + alarmEmergencyAddress, 0);
                                long lastFallsensorAlarmTime = prefs.getLong("LastFallsensorAlarmExt", 0);
                                String lastAlarmDeviceName = prefs.getString("LastEmergencyAlarmDevice", "");
                                if (lastAlarmTime == 0 && lastFallsensorAlarmTime == 0) {
                                    lastEmergencyLatAlarm = Double.longBitsToDouble(MainActivity.this.prefs.getLong("LastLatitude", 0));
                                    lastEmergencyLongAlarm = Double.longBitsToDouble(MainActivity.this.prefs.getLong("LastLongitude", 0));
                                }

                                String locationStrEnd = "&lat=" + lastEmergencyLatAlarm + "&lng=" + lastEmergencyLongAlarm;
                                locationStrEnd += "&alarmtime=" + lastAlarmTime + "&lastdevice=" + lastAlarmDeviceName + "&alarmtimefall=" + lastFallsensorAlarmTime;

                                String loadURL = "https://gps.tracking-service.example/4gapp/v1081/home_app.php?inapp=true&appmode=" + AppMode +
                                        "&emergencyon=" + emergencyOnStr + "&fallsensoron=" + fallsensorOnStr + "&autostarton=" + autostartOnStr + locationStrEnd;

                                // save URL
                                saveLastURL(loadURL);

                                // load WebView
                                webView.loadUrl(loadURL);
                                setLoadRefresh();

                                setBarMode();
                                setMenuItems();
                            }
                        }
                    }
                }

                // Unlike ChangeAppMode, this applies the requested mode without comparing and
                // stores it. Location and alarm parameters are added only when the new mode is
                // "emergency".
                if (key.equals("ChangeAppModeAlarm")) {
                    if (prefs.getBoolean(key, false)) {

                        MainActivity.this.prefs.edit().putBoolean(key, false).commit();
                        boolean AppPaused = MainActivity.this.prefs.getBoolean("AppPaused", false);

                        if (!AppPaused) {
                            String newAppMode = MainActivity.this.prefs.getString("ChangeAppModeAlarmMode", "emergency");

                            AppMode = newAppMode;
                            MainActivity.this.prefs.edit().putString("AppMode", AppMode).commit();

                            String autostartOnStr = "false";
                            if (MainActivity.this.prefs.getBoolean("BootAutostart", true)) { autostartOnStr = "true"; }
                            String emergencyOnStr = "false";
                            if (MainActivity.this.prefs.getBoolean("EmergencyEnabled", false)) { emergencyOnStr = "true"; }
                            String fallsensorOnStr = "false";
                            if (MainActivity.this.prefs.getBoolean("FallsensorEnabled", false)) { fallsensorOnStr = "true"; }

                            double lastEmergencyLatAlarm = Double.longBitsToDouble(MainActivity.this.prefs.getLong("LastAlarmLatitude", 0));
                            double lastEmergencyLongAlarm = Double.longBitsToDouble(MainActivity.this.prefs.getLong("LastAlarmLongitude", 0));

                            String alarmEmergencyAddress = prefs.getString("AddAlarmEmergencyAddress", "");
                            long lastAlarmTime = prefs.getLong("LastEmergencyAlarmExt" + alarmEmergencyAddress, 0);
                            long lastFallsensorAlarmTime = prefs.getLong("LastFallsensorAlarmExt", 0);
                            String lastAlarmDeviceName = prefs.getString("LastEmergencyAlarmDevice", "");
                            if (lastAlarmTime == 0 && lastFallsensorAlarmTime == 0) {
                                lastEmergencyLatAlarm = Double.longBitsToDouble(MainActivity.this.prefs.getLong("LastLatitude", 0));
                                lastEmergencyLongAlarm = Double.longBitsToDouble(MainActivity.this.prefs.getLong("LastLongitude", 0));
                            }

                            String locationStrEnd = "";
                            if (AppMode.equals("emergency")) {
                                locationStrEnd = "&lat=" + lastEmergencyLatAlarm + "&lng=" + lastEmergencyLongAlarm;
                                locationStrEnd += "&alarmtime=" + lastAlarmTime + "&lastdevice=" + lastAlarmDeviceName + "&alarmtimefall=" + lastFallsensorAlarmTime;
                            }

                            String loadURL = "https://gps.tracking-service.example/4gapp/v1081/home_app.php?inapp=true&appmode=" + AppMode +
                                    "&emergencyon=" + emergencyOnStr + "&fallsensoron=" + fallsensorOnStr + "&autostarton=" + autostartOnStr + locationStrEnd;

                            // save URL
                            saveLastURL(loadURL);

                            // load WebView
                            webView.loadUrl(loadURL);
                            setLoadRefresh();

                            setBarMode();
                            setMenuItems();
                        }
                    }
                }

                if (key.equals("ShowTurnOffDialog")) {
                    if (prefs.getBoolean(key, false)) {
                        MainActivity.this.prefs.edit().putBoolean(key, false).commit();
                        vibrate(webView.getRootView());
                        showAskTurnOff();
                    }
                }

                // The dialog is skipped when CurrTracker equals the fixed value compared here.
                if (key.equals("ShowTrackerSelect")) {
                    if (prefs.getBoolean(key, false)) {
                        MainActivity.this.prefs.edit().putBoolean(key, false).commit();
                        vibrate(webView.getRootView());
                        String tracker = MainActivity.this.prefs.getString("CurrTracker", "");
                        if (!tracker.equals("999999999999999")) {
                            showTrackerSelectDialog();
                        }
                    }
                }

                // Turning the fall sensor on pulses StartFallSensorListen and, if the device lacks
                // a gyroscope feature, also opens a dialog. Turning it off pulses
                // StopFallSensorListen. A snackbar shows the new state either way.
                if (key.equals("ShowFallsensorChangeInfo")) {
                    if (prefs.getBoolean(key, false)) {
                        MainActivity.this.prefs.edit().putBoolean(key, false).commit();
                        vibrate(webView.getRootView());
                        boolean fallsensor_on = MainActivity.this.prefs.getBoolean("FallsensorEnabled", false);

                        String info = "";
                        if (fallsensor_on) {
                            info = getString(R.string.fallsensor_enabled_text);
                            if (!hasGyroscope()) {
                                showInfoGyroscope();
                            }
                            MainActivity.this.prefs.edit().putBoolean("StartFallSensorListen", false).commit();
                            MainActivity.this.prefs.edit().putBoolean("StartFallSensorListen", true).commit();
                        } else {
                            info = getString(R.string.fallsensor_disabled_text);
                            MainActivity.this.prefs.edit().putBoolean("StopFallSensorListen", false).commit();
                            MainActivity.this.prefs.edit().putBoolean("StopFallSensorListen", true).commit();
                        }

                        Snackbar snackbar = Snackbar.make(mainView, info, Snackbar.LENGTH_LONG)
                                .setAction("Action", null);
                        snackbar.show();
                    }
                }

                if (key.equals("ShowFallsensorSensitivityChangeInfo")) {
                    if (prefs.getBoolean(key, false)) {
                        MainActivity.this.prefs.edit().putBoolean(key, false).commit();
                        vibrate(webView.getRootView());
                    }
                }

                // The default 50 is used when FallsensorAcceleration is missing. Any pending
                // snackHandler2 message is cancelled, and the new one is posted 1 s later.
                if (key.equals("ShowFallsensorAccelerationChangeInfo")) {
                    if (prefs.getBoolean(key, false)) {
                        MainActivity.this.prefs.edit().putBoolean(key, false).commit();
                        vibrate(webView.getRootView());
                        int acceleration = MainActivity.this.prefs.getInt("FallsensorAcceleration", 50);
                        // acceleration 0 = 0.25 seconds

                        if (snackHandler2 != null) {
                            snackHandler2.removeCallbacks(snackRunnable2);
                            snackHandler2 = null;
                        }
                        // Duration is 0.25 plus acceleration/4 times 0.05 seconds. The default 50
                        // gives 12.5 times 0.05 = 0.625, plus 0.25 = 0.875.
                        double minDuration = 0.25d;
                        double addDuration = acceleration / 4d * 0.05d;
                        double calculatedDuration = addDuration + minDuration;

                        // Strings longer than four characters are cut to their first three. So
                        // 0.875 shows as "0.8", 10 gives 0.375 shown as "0.3", and 0 gives "0.25",
                        // which has four characters and is kept.
                        String calculatedDurationStr = calculatedDuration + "";
                        if (calculatedDurationStr.length() > 4) {
                            calculatedDurationStr = calculatedDurationStr.substring(0, 3);
                        }

                        String displayTitle = getString(R.string.fallsensor_acceleration_duration_title);
                        String info = displayTitle + ": " + calculatedDurationStr + getString(R.string.seconds_short);

                        snackHandler2 = new Handler();
                        snackRunnable2 = new Runnable() {
                            public void run() {

                                Snackbar snackbar = Snackbar.make(mainView, info, Snackbar.LENGTH_LONG)
                                        .setAction("Action", null);
                                snackbar.show();
                            }
                        };
                        snackHandler2.postDelayed(snackRunnable2, 1000);
                    }
                }

                if (key.equals("FallsensorSMSChangeInfo")) {
                    if (prefs.getBoolean(key, false)) {
                        MainActivity.this.prefs.edit().putBoolean(key, false).commit();
                        vibrate(webView.getRootView());
                    }
                }

                if (key.equals("FallsensorMailChangeInfo")) {
                    if (prefs.getBoolean(key, false)) {
                        MainActivity.this.prefs.edit().putBoolean(key, false).commit();
                        vibrate(webView.getRootView());
                    }
                }

                if (key.equals("FallsensorPhoneChangeInfo")) {
                    if (prefs.getBoolean(key, false)) {
                        MainActivity.this.prefs.edit().putBoolean(key, false).commit();
                        vibrate(webView.getRootView());
                    }
                }

                // Each stored-value message is delayed 2 s and restarted on every change. A quick
                // series of edits therefore produces one snackbar, 2 s after the last one.
                if (key.equals("EmergencySMS2ValueChanged")) {
                    if (prefs.getBoolean(key, false)) {
                        MainActivity.this.prefs.edit().putBoolean(key, false).commit();
                        if (snackHandler2 != null) {
                            snackHandler2.removeCallbacks(snackRunnable2);
                            snackHandler2 = null;
                        }
                        String info = getString(R.string.entry_sms_stored);
                        snackHandler2 = new Handler();
                        snackRunnable2 = new Runnable() {
                            public void run() {
                                Snackbar snackbar = Snackbar.make(mainView, info, Snackbar.LENGTH_LONG)
                                        .setAction("Action", null);
                                snackbar.show();
                            }
                        };
                        snackHandler2.postDelayed(snackRunnable2, 2000);
                    }
                }

                if (key.equals("EmergencyMail2ValueChanged")) {
                    if (prefs.getBoolean(key, false)) {
                        MainActivity.this.prefs.edit().putBoolean(key, false).commit();
                        if (snackHandler3 != null) {
                            snackHandler3.removeCallbacks(snackRunnable3);
                            snackHandler3 = null;
                        }
                        String info = getString(R.string.entry_mail_stored);
                        snackHandler3 = new Handler();
                        snackRunnable3 = new Runnable() {
                            public void run() {
                                Snackbar snackbar = Snackbar.make(mainView, info, Snackbar.LENGTH_LONG)
                                        .setAction("Action", null);
                                snackbar.show();
                            }
                        };
                        snackHandler3.postDelayed(snackRunnable3, 2000);
                    }
                }

                if (key.equals("EmergencyPhone2ValueChanged")) {
                    if (prefs.getBoolean(key, false)) {
                        MainActivity.this.prefs.edit().putBoolean(key, false).commit();
                        if (snackHandler4 != null) {
                            snackHandler4.removeCallbacks(snackRunnable4);
                            snackHandler4 = null;
                        }
                        String info = getString(R.string.entry_phone_stored);
                        snackHandler4 = new Handler();
                        snackRunnable4 = new Runnable() {
                            public void run() {
                                Snackbar snackbar = Snackbar.make(mainView, info, Snackbar.LENGTH_LONG)
                                        .setAction("Action", null);
                                snackbar.show();
                            }
                        };
                        snackHandler4.postDelayed(snackRunnable4, 2000);
                    }
                }

                if (key.equals("ShowEmergencyChangeInfo")) {
                    if (prefs.getBoolean(key, false)) {
                        MainActivity.this.prefs.edit().putBoolean(key, false).commit();
                        vibrate(webView.getRootView());
                        boolean emergency_on = MainActivity.this.prefs.getBoolean("EmergencyEnabled", false);
                        String autostartOnStr = "false";
                        if (MainActivity.this.prefs.getBoolean("BootAutostart", true)) { autostartOnStr = "true"; }
                        String fallsensorOnStr = "false";
                        if (MainActivity.this.prefs.getBoolean("FallsensorEnabled", false)) { fallsensorOnStr = "true"; }

                        String info = "";
                        // Enabling emergency pulses StartLocationListen before possibly reloading
                        // the page.
                        if (emergency_on) {
                            info = getString(R.string.emergency_enabled_text);

                            MainActivity.this.prefs.edit().putBoolean("StartLocationListen", false).commit();
                            MainActivity.this.prefs.edit().putBoolean("StartLocationListen", true).commit();

                            String lastAlarmDevice = prefs.getString("LastEmergencyAlarmDevice", "");
                            lastAlarmDevice = prefs.getString("LastEmergencyAlarmDevice", "");
                            // If no device has raised an alarm yet, the device being added is
                            // recorded as the last alarm device. The page is then reloaded with
                            // emergencyon=true and that device in lastdevice.
                            if (lastAlarmDevice.equals("")) {
                                // set as lastemergencyalarmdevice
                                String addEmergencyDevice = MainActivity.this.prefs.getString("AddAlarmEmergencyAddress", "");
                                MainActivity.this.prefs.edit().putString("LastEmergencyAlarmDevice", addEmergencyDevice).commit();

                                double lastEmergencyLatAlarm = Double.longBitsToDouble(MainActivity.this.prefs.getLong("LastAlarmLatitude", 0));
                                double lastEmergencyLongAlarm = Double.longBitsToDouble(MainActivity.this.prefs.getLong("LastAlarmLongitude", 0));
                                long lastAlarmTime = prefs.getLong("LastEmergencyAlarmExt" + addEmergencyDevice, 0);
                                long lastFallsensorAlarmTime = prefs.getLong("LastFallsensorAlarmExt", 0);
                                lastAlarmDevice = prefs.getString("LastEmergencyAlarmDevice", "");
                                if (lastAlarmTime == 0 && lastFallsensorAlarmTime == 0) {
                                    lastEmergencyLatAlarm = Double.longBitsToDouble(MainActivity.this.prefs.getLong("LastLatitude", 0));
                                    lastEmergencyLongAlarm = Double.longBitsToDouble(MainActivity.this.prefs.getLong("LastLongitude", 0));
                                }

                                String locationStrEnd = "&lat=" + lastEmergencyLatAlarm + "&lng=" + lastEmergencyLongAlarm;
                                locationStrEnd += "&alarmtime=" + lastAlarmTime + "&lastdevice=" + lastAlarmDevice + "&alarmtimefall=" + lastFallsensorAlarmTime;

                                String loadURL = "https://gps.tracking-service.example/4gapp/v1081/home_app.php?inapp=true&appmode=" + AppMode + "&emergencyon=" + "true" +
                                        "&fallsensoron=" + fallsensorOnStr + "&autostarton=" + autostartOnStr + locationStrEnd;

                                // save URL
                                saveLastURL(loadURL);

                                // load WebView
                                webView.loadUrl(loadURL);
                                setLoadRefresh();
                            }
                            Log.e("LastDevice", lastAlarmDevice);
                        } else {
                            // Disabling pulses three stop signals: location listening, emergency
                            // listening and the BLE scan.
                            info = getString(R.string.emergency_disabled_text);
                            MainActivity.this.prefs.edit().putBoolean("StopLocationListen", false).commit();
                            MainActivity.this.prefs.edit().putBoolean("StopLocationListen", true).commit();

                            MainActivity.this.prefs.edit().putBoolean("StopEmergencyListen", false).commit();
                            MainActivity.this.prefs.edit().putBoolean("StopEmergencyListen", true).commit();

                            MainActivity.this.prefs.edit().putBoolean("StopScanBLE", false).commit();
                            MainActivity.this.prefs.edit().putBoolean("StopScanBLE", true).commit();
                        }

                        Snackbar snackbar = Snackbar.make(mainView, info, Snackbar.LENGTH_LONG)
                                .setAction("Action", null);
                        snackbar.show();
                    }
                }

                if (key.equals("ShowEmergencySMSChangeInfo")) {
                    if (prefs.getBoolean(key, false)) {
                        MainActivity.this.prefs.edit().putBoolean(key, false).commit();
                        vibrate(webView.getRootView());
                    }
                }

                if (key.equals("ShowEmergencyMailChangeInfo")) {
                    if (prefs.getBoolean(key, false)) {
                        MainActivity.this.prefs.edit().putBoolean(key, false).commit();
                        vibrate(webView.getRootView());
                    }
                }

                if (key.equals("ShowEmergencyPhoneChangeInfo")) {
                    if (prefs.getBoolean(key, false)) {
                        MainActivity.this.prefs.edit().putBoolean(key, false).commit();
                        vibrate(webView.getRootView());
                    }
                }

                if (key.equals("EmergencyNameValueChanged")) {
                    if (prefs.getBoolean(key, false)) {
                        MainActivity.this.prefs.edit().putBoolean(key, false).commit();
                        String valuePrev = MainActivity.this.prefs.getString("EmergencyNameValuePrev", "");
                        String value = MainActivity.this.prefs.getString("EmergencyNameValue", "");
                        if (snackHandler != null) {
                            snackHandler.removeCallbacks(snackRunnable);
                            snackHandler = null;
                        }
                        String info = getString(R.string.entry_name_stored);
                        // No snackbar when the name is empty, or when the fixed default name is
                        // stored with no previous value, as on the first automatic fill. A pending
                        // name message is still cancelled in both cases.
                        boolean doBar = true;
                        if (value.equals("Notfallsender1") && valuePrev.equals("")) {
                            doBar = false;
                        }
                        if (value.equals("")) doBar = false;
                        if (doBar) {
                            snackHandler = new Handler();
                            snackRunnable = new Runnable() {
                                public void run() {
                                    Snackbar snackbar = Snackbar.make(mainView, info, Snackbar.LENGTH_LONG)
                                            .setAction("Action", null);
                                    snackbar.show();
                                }
                            };
                            snackHandler.postDelayed(snackRunnable, 2000);
                        }
                    }
                }

                if (key.equals("EmergencySMSValueChanged")) {
                    if (prefs.getBoolean(key, false)) {
                        MainActivity.this.prefs.edit().putBoolean(key, false).commit();
                        if (snackHandler2 != null) {
                            snackHandler2.removeCallbacks(snackRunnable2);
                            snackHandler2 = null;
                        }
                        String info = getString(R.string.entry_sms_stored);
                        snackHandler2 = new Handler();
                        snackRunnable2 = new Runnable() {
                            public void run() {
                                Snackbar snackbar = Snackbar.make(mainView, info, Snackbar.LENGTH_LONG)
                                        .setAction("Action", null);
                                snackbar.show();
                            }
                        };
                        snackHandler2.postDelayed(snackRunnable2, 2000);
                    }
                }

                if (key.equals("EmergencyMailValueChanged")) {
                    if (prefs.getBoolean(key, false)) {
                        MainActivity.this.prefs.edit().putBoolean(key, false).commit();
                        if (snackHandler3 != null) {
                            snackHandler3.removeCallbacks(snackRunnable3);
                            snackHandler3 = null;
                        }
                        String info = getString(R.string.entry_mail_stored);
                        snackHandler3 = new Handler();
                        snackRunnable3 = new Runnable() {
                            public void run() {
                                Snackbar snackbar = Snackbar.make(mainView, info, Snackbar.LENGTH_LONG)
                                        .setAction("Action", null);
                                snackbar.show();
                            }
                        };
                        snackHandler3.postDelayed(snackRunnable3, 2000);
                    }
                }

                if (key.equals("EmergencyPhoneValueChanged")) {
                    if (prefs.getBoolean(key, false)) {
                        MainActivity.this.prefs.edit().putBoolean(key, false).commit();
                        if (snackHandler4 != null) {
                            snackHandler4.removeCallbacks(snackRunnable4);
                            snackHandler4 = null;
                        }
                        String info = getString(R.string.entry_phone_stored);
                        snackHandler4 = new Handler();
                        snackRunnable4 = new Runnable() {
                            public void run() {
                                Snackbar snackbar = Snackbar.make(mainView, info, Snackbar.LENGTH_LONG)
                                        .setAction("Action", null);
                                snackbar.show();
                            }
                        };
                        snackHandler4.postDelayed(snackRunnable4, 2000);
                    }
                }

                if (key.equals("makeVibe")) {
                    if (prefs.getBoolean(key, false)) {
                        MainActivity.this.prefs.edit().putBoolean(key, false).commit();
                        vibrate(webView.getRootView());
                    }
                }

                if (key.equals("changeSound")) {
                    if (prefs.getBoolean(key, false)) {
                        MainActivity.this.prefs.edit().putBoolean(key, false).commit();
                        vibrate(webView.getRootView());
                        // The snackbar reflects the new PlaySound value. Only the switch to off
                        // pulses StopSounds.
                        String soundInfo = getString(R.string.sound_off_text);
                        if (MainActivity.this.prefs.getBoolean("PlaySound", true)) {
                            soundInfo = getString(R.string.sound_on_text);
                        } else {
                            MainActivity.this.prefs.edit().putBoolean("StopSounds", false).commit();
                            MainActivity.this.prefs.edit().putBoolean("StopSounds", true).commit();
                        }
                        Snackbar snackbar = Snackbar.make(mainView, soundInfo, Snackbar.LENGTH_SHORT)
                                .setAction("Action", null);
                        snackbar.show();
                    }
                }

                if (key.equals("changeAutostart")) {
                    if (prefs.getBoolean(key, false)) {
                        MainActivity.this.prefs.edit().putBoolean(key, false).commit();
                        vibrate(webView.getRootView());

                        boolean bootAutostartOn = MainActivity.this.prefs.getBoolean("BootAutostart", true);

                        String info = getString(R.string.autostart_off_text);
                        if (bootAutostartOn) {
                            info = getString(R.string.autostart_on_text);
                        }
                        Snackbar snackbar = Snackbar.make(mainView, info, Snackbar.LENGTH_SHORT)
                                .setAction("Action", null);
                        snackbar.show();
                    }
                }

                if (key.equals("StartNewEmergency")) {
                    if (prefs.getBoolean(key, false)) {
                        MainActivity.this.prefs.edit().putBoolean(key, false).commit();
                        // Bluetooth counts as on unless the adapter is missing or reports
                        // disabled. If isEnabled throws, the value stays true.
                        boolean bleEnabled = true;
                        if (mBtAdapter != null) {
                            try {
                                bleEnabled = mBtAdapter.isEnabled();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            bleEnabled = false;
                        }
                        if (bleEnabled) {

                            // WaitingAddEmergency and its timestamp mark that pairing is in
                            // progress. The BLE scan is then pulsed, and the progress timeout
                            // clears the flag after 20 s if EmergencyEnabled is still false.
                            long currTime = System.currentTimeMillis();
                            MainActivity.this.prefs.edit().putBoolean("WaitingAddEmergency", true).commit();
                            MainActivity.this.prefs.edit().putLong("LastWaitingAddEmergency", currTime).commit();

                            MainActivity.this.prefs.edit().putBoolean("StartScanBLE", false).commit();
                            MainActivity.this.prefs.edit().putBoolean("StartScanBLE", true).commit();

                            startProgressAddEmergency();
                        } else {
                            String info = getString(R.string.bluetooth_disabled);
                            Snackbar snackbar = Snackbar.make(mainView, info, Snackbar.LENGTH_SHORT)
                                    .setAction("Action", null);
                            snackbar.show();
                        }
                    }
                }

                if (key.equals("NewEmergencyFinished")) {
                    if (prefs.getBoolean(key, false)) {
                        MainActivity.this.prefs.edit().putBoolean(key, false).commit();

                        // Marks emergency enabled before anything else, so the 20 s timeout, had
                        // it fired, would find it true and report no error.
                        MainActivity.this.prefs.edit().putBoolean("EmergencyEnabled", true).commit();

                        MainActivity.this.prefs.edit().putBoolean("StartLocationListen", false).commit();
                        MainActivity.this.prefs.edit().putBoolean("StartLocationListen", true).commit();

                        // Cancels the 20 s timeout, so no failure snackbar follows, and closes the
                        // progress dialog.
                        stopProgressAddEmergency();

                        String fallsensorOnStr = "false";
                        if (MainActivity.this.prefs.getBoolean("FallsensorEnabled", false)) { fallsensorOnStr = "true"; }

                        double lastEmergencyLatAlarm = Double.longBitsToDouble(MainActivity.this.prefs.getLong("LastAlarmLatitude", 0));
                        double lastEmergencyLongAlarm = Double.longBitsToDouble(MainActivity.this.prefs.getLong("LastAlarmLongitude", 0));

                        String alarmEmergencyAddress = prefs.getString("AddAlarmEmergencyAddress", "");
                        long lastAlarmTime = prefs.getLong("LastEmergencyAlarmExt" + alarmEmergencyAddress, 0);
                        long lastFallsensorAlarmTime = prefs.getLong("LastFallsensorAlarmExt", 0);
                        String lastAlarmDeviceName = prefs.getString("LastEmergencyAlarmDevice", "");
                        if (lastAlarmTime == 0 && lastFallsensorAlarmTime == 0) {
                            lastEmergencyLatAlarm = Double.longBitsToDouble(MainActivity.this.prefs.getLong("LastLatitude", 0));
                            lastEmergencyLongAlarm = Double.longBitsToDouble(MainActivity.this.prefs.getLong("LastLongitude", 0));
                        }

                        String locationStrEnd = "&lat=" + lastEmergencyLatAlarm + "&lng=" + lastEmergencyLongAlarm;
                        locationStrEnd += "&alarmtime=" + lastAlarmTime + "&lastdevice=" + lastAlarmDeviceName + "&alarmtimefall=" + lastFallsensorAlarmTime;

                        // This URL has no autostarton parameter.
                        String loadURL = "https://gps.tracking-service.example/4gapp/v1081/home_app.php?inapp=true&appmode=" + AppMode + "&emergencyon=" + "true" +
                                "&fallsensoron=" + fallsensorOnStr + locationStrEnd;

                        // save URL
                        saveLastURL(loadURL);

                        // load WebView
                        webView.loadUrl(loadURL);
                        setLoadRefresh();

                        String info = getString(R.string.new_emergency_success);
                        Snackbar snackbar = Snackbar.make(mainView, info, Snackbar.LENGTH_SHORT)
                                .setAction("Action", null);
                        snackbar.show();

                        showInfoAddEmergencySuccess();

                        // Permissions are checked 2 s later. With the success dialog still
                        // showing, checkDefaultPermissions skips the background-location prompt;
                        // the dialog's OK button triggers that check instead.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                checkDefaultPermissions();
                            }
                        }, 2000);
                    }
                }

                if (key.equals("NewMessageAlarm")) {
                    if (prefs.getBoolean(key, false)) {
                        MainActivity.this.prefs.edit().putBoolean(key, false).commit();
                        Log.e("NEWMESSAGEALARM", "true");

                        // Rebuilds the page URL from the current preferences so the page reflects
                        // the new alarm.
                        reloadURLPage();
                    }
                }
            }
        };

        prefs.edit().putBoolean("WelcomeNotificationShown", true).commit();
    }

    /**
     * Runs only for configuration changes the activity declares it handles itself. The cache mode
     * is re-chosen by connectivity, the page is reloaded from current preferences, and the menu is
     * refreshed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // set page cache mode (use cache if offline)
        if (checkOnline()) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        String autostartOnStr = "false";
        if (prefs.getBoolean("BootAutostart", true)) { autostartOnStr = "true"; }
        String emergencyOnStr = "false";
        if (prefs.getBoolean("EmergencyEnabled", false)) { emergencyOnStr = "true"; }
        String fallsensorOnStr = "false";
        if (prefs.getBoolean("FallsensorEnabled", false)) { fallsensorOnStr = "true"; }

        double lastEmergencyLatAlarm = Double.longBitsToDouble(prefs.getLong("LastAlarmLatitude", 0));
        double lastEmergencyLongAlarm = Double.longBitsToDouble(prefs.getLong("LastAlarmLongitude", 0));

        String alarmEmergencyAddress = prefs.getString("AddAlarmEmergencyAddress", "");
        long lastAlarmTime = prefs.getLong("LastEmergencyAlarmExt" + alarmEmergencyAddress, 0);
        long lastFallsensorAlarmTime = prefs.getLong("LastFallsensorAlarmExt", 0);
        String lastAlarmDeviceName = prefs.getString("LastEmergencyAlarmDevice", "");
        if (lastAlarmTime == 0 && lastFallsensorAlarmTime == 0) {
            lastEmergencyLatAlarm = Double.longBitsToDouble(prefs.getLong("LastLatitude", 0));
            lastEmergencyLongAlarm = Double.longBitsToDouble(prefs.getLong("LastLongitude", 0));
        }

        String locationStrEnd = "&lat=" + lastEmergencyLatAlarm + "&lng=" + lastEmergencyLongAlarm;
        locationStrEnd += "&alarmtime=" + lastAlarmTime + "&lastdevice=" + lastAlarmDeviceName + "&alarmtimefall=" + lastFallsensorAlarmTime;

        String loadURL = "https://gps.tracking-service.example/4gapp/v1081/home_app.php?inapp=true&appmode=" + AppMode + "&emergencyon=" + emergencyOnStr + "&fallsensoron=" + fallsensorOnStr + "&autostarton=" + autostartOnStr + locationStrEnd;

        // save URL
        saveLastURL(loadURL);

        // load WebView
        webView.loadUrl(loadURL);
        setLoadRefresh();

        setMenuItems();
    }

    /**
     * Handles a new intent that arrives while the activity already exists, applying a requested
     * mode or tracker change and reloading the page.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extra = intent.getExtras();

        if (extra != null) {
            Log.e("NewIntent", "true");

            // ChangeAppMode reloads only when the mode differs from the in-memory AppMode or the
            // tracker differs from CurrTracker, and stores only the values that changed. AppMode
            // is assigned before the comparison, so the old value is kept in lastAppMode.
            if (extra.containsKey("ChangeAppMode")) {
                Log.e("NewIntentCAM", "true");
                String newAppMode = extra.getString("AppMode", "emergency");
                String newTracker = extra.getString("ChangeAppModeTracker", "");

                Log.e("NewIntentAM", newAppMode);
                Log.e("NewIntentTracker", newTracker);

                String lastAppMode = AppMode;
                AppMode = newAppMode;

                String lastTracker = MainActivity.this.prefs.getString("CurrTracker", "");

                if (!lastAppMode.equals(AppMode) || !newTracker.equals(lastTracker)) {

                    if (!newAppMode.equals(lastAppMode)) {
                        MainActivity.this.prefs.edit().putString("AppMode", newAppMode).commit();
                    }

                    if (!newTracker.equals(lastTracker)) {
                        MainActivity.this.prefs.edit().putString("CurrTracker", newTracker).commit();
                    }

                    String autostartOnStr = "false";
                    if (prefs.getBoolean("BootAutostart", true)) { autostartOnStr = "true"; }
                    String emergencyOnStr = "false";
                    if (prefs.getBoolean("EmergencyEnabled", false)) { emergencyOnStr = "true"; }
                    String fallsensorOnStr = "false";
                    if (prefs.getBoolean("FallsensorEnabled", false)) { fallsensorOnStr = "true"; }

                    double lastEmergencyLatAlarm = Double.longBitsToDouble(prefs.getLong("LastAlarmLatitude", 0));
                    double lastEmergencyLongAlarm = Double.longBitsToDouble(prefs.getLong("LastAlarmLongitude", 0));

                    String alarmEmergencyAddress = prefs.getString("AddAlarmEmergencyAddress", "");
                    long lastAlarmTime = prefs.getLong("LastEmergencyAlarmExt" + alarmEmergencyAddress, 0);
                    long lastFallsensorAlarmTime = prefs.getLong("LastFallsensorAlarmExt", 0);
                    String lastAlarmDeviceName = prefs.getString("LastEmergencyAlarmDevice", "");
                    if (lastAlarmTime == 0 && lastFallsensorAlarmTime == 0) {
                        lastEmergencyLatAlarm = Double.longBitsToDouble(prefs.getLong("LastLatitude", 0));
                        lastEmergencyLongAlarm = Double.longBitsToDouble(prefs.getLong("LastLongitude", 0));
                    }

                    String locationStrEnd = "&lat=" + lastEmergencyLatAlarm + "&lng=" + lastEmergencyLongAlarm;
                    locationStrEnd += "&alarmtime=" + lastAlarmTime + "&lastdevice=" + lastAlarmDeviceName + "&alarmtimefall=" + lastFallsensorAlarmTime;

                    String loadURL = "https://gps.tracking-service.example/4gapp/v1081/home_app.php?inapp=true&appmode=" + AppMode +
                            "&emergencyon=" + emergencyOnStr + "&fallsensoron=" + fallsensorOnStr + "&autostarton=" + autostartOnStr + locationStrEnd;

                    // save URL
                    saveLastURL(loadURL);

                    // load WebView
                    webView.loadUrl(loadURL);
                    setLoadRefresh();

                    setBarMode();
                    setMenuItems();
                }
            } else if (extra.containsKey("ChangeAppModeAlarm")) {
                String fallsensorOnStr = "false";
                Log.e("NewIntentCAMA", "true");
                String newAppMode = extra.getString("AppModeAlarm", "emergency");
                String newTracker = extra.getString("ChangeAppModeAlarmTracker", "");

                Log.e("NewIntentAMA", newAppMode);
                Log.e("NewIntentATracker", newTracker);

                AppMode = newAppMode;
                MainActivity.this.prefs.edit().putString("AppMode", AppMode).commit();

                String autostartOnStr = "false";
                if (prefs.getBoolean("BootAutostart", true)) { autostartOnStr = "true"; }
                String emergencyOnStr = "false";
                if (prefs.getBoolean("EmergencyEnabled", false)) { emergencyOnStr = "true"; }
                if (prefs.getBoolean("FallsensorEnabled", false)) { fallsensorOnStr = "true"; }

                double lastEmergencyLatAlarm = Double.longBitsToDouble(prefs.getLong("LastAlarmLatitude", 0));
                double lastEmergencyLongAlarm = Double.longBitsToDouble(prefs.getLong("LastAlarmLongitude", 0));

                String alarmEmergencyAddress = prefs.getString("AddAlarmEmergencyAddress", "");
                long lastAlarmTime = prefs.getLong("LastEmergencyAlarmExt" + alarmEmergencyAddress, 0);
                long lastFallsensorAlarmTime = prefs.getLong("LastFallsensorAlarmExt", 0);
                String lastAlarmDeviceName = prefs.getString("LastEmergencyAlarmDevice", "");
                if (lastAlarmTime == 0 && lastFallsensorAlarmTime == 0) {
                    lastEmergencyLatAlarm = Double.longBitsToDouble(prefs.getLong("LastLatitude", 0));
                    lastEmergencyLongAlarm = Double.longBitsToDouble(prefs.getLong("LastLongitude", 0));
                }

                String locationStrEnd = "&lat=" + lastEmergencyLatAlarm + "&lng=" + lastEmergencyLongAlarm;
                locationStrEnd += "&alarmtime=" + lastAlarmTime + "&lastdevice=" + lastAlarmDeviceName + "&alarmtimefall=" + lastFallsensorAlarmTime;

                String loadURL = "https://gps.tracking-service.example/4gapp/v1081/home_app.php?inapp=true&appmode=" + AppMode +
                        "&emergencyon=" + emergencyOnStr + "&fallsensoron=" + fallsensorOnStr + "&autostarton=" + autostartOnStr + locationStrEnd;

                // save URL
                saveLastURL(loadURL);

                // load WebView
                webView.loadUrl(loadURL);
                setLoadRefresh();

                setBarMode();
                setMenuItems();
            }

        }

        // Replaces the activity's intent, so later getIntent calls, such as the extras check in
        // onStart, see this one.
        setIntent(intent);
    }

    @Override
    public void onPause() {
        Log.e("OnPause", "true");

        // AppPaused makes the listener ignore ChangeAppMode and ChangeAppModeAlarm until onResume
        // or onStart clears it.
        prefs.edit().putBoolean("AppPaused", true).commit();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        prefs.edit().putBoolean("AppPaused", false).commit();
    }

    /**
     * Each start refreshes the header, picks up mode or message changes made while stopped,
     * refreshes a stale page, then checks permissions, battery settings, the scan service and the
     * token.
     */
    @Override
    public void onStart() {
        super.onStart();

        Log.e("OnStart", "true");

        // Set up a listener whenever a key changes
        this.prefs.registerOnSharedPreferenceChangeListener(prefsListener);

        prefs.edit().putBoolean("AppPaused", false).commit();

        // check if online
        if (!checkOnline()) {
            offlineView.setVisibility(View.VISIBLE);
        } else {
            offlineView.setVisibility(View.GONE);
        }

        // set top display
        String trackerLabel = getString(R.string.easytracking_title);
        topBarIcon.setVisibility(View.GONE);
        trackerLabel = trackerLabel.toUpperCase();
        trackerName.setText(trackerLabel);
        try {
            maintoolbar.setTitle(trackerLabel);
            getActionBar().setTitle(trackerLabel);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String autostartOnStr = "false";
        if (prefs.getBoolean("BootAutostart", true)) { autostartOnStr = "true"; }

        boolean emergency_on = prefs.getBoolean("EmergencyEnabled", false);

        boolean newMessageReload = false;
        boolean loginReload = false;

        String lastAppMode = AppMode;
        // Reading the stored mode detects a change written while the activity was not listening,
        // for example by another component.
        AppMode = prefs.getString("AppMode", "emergency");

        Bundle extra = getIntent().getExtras();

        if (extra != null) {
            Log.e("Extras", "NotNull");

            // Extras are removed after being read, so a later onStart with the same intent does
            // not repeat the login snackbar.
            if (extra.containsKey("Login")) {
                loginReload = extra.getBoolean("Login");
                getIntent().removeExtra("Login");
            }

            if (extra.containsKey("NotifyAppType")) {
                String type = AppMode;
                Log.e("Extra", "NotifyAppType: " + type);
                type = extra.getString("NotifyAppType");
                getIntent().removeExtra("NotifyAppType");
            }
        } else {
            Log.e("Extras", "Null");
        }

        // Handles a message alarm raised while the listener was unregistered. newMessageReload
        // then suppresses the stale-page reload below, since the page was just rebuilt.
        if (prefs.getBoolean("NewMessageAlarm", false)) {
            prefs.edit().putBoolean("NewMessageAlarm", false).commit();
            newMessageReload = true;
            reloadURLPage();
        }

        // A mode change rebuilds the URL, bar and menu. Otherwise only the last saved URL is
        // reloaded when it is old enough.
        if (!lastAppMode.equals(AppMode)) {

            String emergencyOnStr = "false";
            if (emergency_on) { emergencyOnStr = "true"; }
            String fallsensorOnStr = "false";
            if (prefs.getBoolean("FallsensorEnabled", false)) { fallsensorOnStr = "true"; }

            double lastEmergencyLatAlarm = Double.longBitsToDouble(prefs.getLong("LastAlarmLatitude", 0));
            double lastEmergencyLongAlarm = Double.longBitsToDouble(prefs.getLong("LastAlarmLongitude", 0));

            String alarmEmergencyAddress = prefs.getString("AddAlarmEmergencyAddress", "");
            long lastAlarmTime = prefs.getLong("LastEmergencyAlarmExt" + alarmEmergencyAddress, 0);
            long lastFallsensorAlarmTime = prefs.getLong("LastFallsensorAlarmExt", 0);
            String lastAlarmDeviceName = prefs.getString("LastEmergencyAlarmDevice", "");
            if (lastAlarmTime == 0 && lastFallsensorAlarmTime == 0) {
                lastEmergencyLatAlarm = Double.longBitsToDouble(prefs.getLong("LastLatitude", 0));
                lastEmergencyLongAlarm = Double.longBitsToDouble(prefs.getLong("LastLongitude", 0));
            }

            String locationStrEnd = "&lat=" + lastEmergencyLatAlarm + "&lng=" + lastEmergencyLongAlarm;
            locationStrEnd += "&alarmtime=" + lastAlarmTime + "&lastdevice=" + lastAlarmDeviceName + "&alarmtimefall=" + lastFallsensorAlarmTime;

            String loadURL = "https://gps.tracking-service.example/4gapp/v1081/home_app.php?inapp=true&appmode=" + AppMode + "&emergencyon=" + emergencyOnStr + "&fallsensoron=" + fallsensorOnStr + "&autostarton=" + autostartOnStr + locationStrEnd;

            // save URL
            saveLastURL(loadURL);

            // load WebView
            webView.loadUrl(loadURL);
            setLoadRefresh();

            setBarMode();
            setMenuItems();
        } else {
            // if life of page passed then reload
            if (!newMessageReload) {
                // 180000 = 3 mins
                boolean reloadURLPage = checkLastLoadRefresh(180000);
                if (reloadURLPage) {
                    reloadLastURL();
                    setLoadRefresh();
                }
            }

        }

        // show login success if coming from login
        if (loginReload) {
            String info = getString(R.string.login_success_text);
            Snackbar snackbar = Snackbar.make(mainView, info, Snackbar.LENGTH_LONG)
                    .setAction("Action", null);
            snackbar.show();
        }

        if (!checkOnline()) {
            String info = getString(R.string.offline_info);
            Snackbar snackbar = Snackbar.make(mainView, info, Snackbar.LENGTH_LONG)
                    .setAction("Action", null);
            snackbar.show();
        }

        // check permissions
        checkDefaultPermissions();

        checkBatteryOptimized();

        startServiceIfOff();

        updateTokenDB();
    }

    /**
     * Unregisters the listener and cancels the progress timeout and every pending snackbar, so no
     * delayed callback touches the views while the activity is stopped.
     */
    @Override
    public void onStop() {
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);

        // Progress
        hideProgress();

        if (progressCancelHandler != null) {
            progressCancelHandler.removeCallbacks(progressCancelRunnable);
            progressCancelHandler = null;
        }

        if (snackHandler != null) {
            snackHandler.removeCallbacks(snackRunnable);
            snackHandler = null;
        }

        if (snackHandler2 != null) {
            snackHandler2.removeCallbacks(snackRunnable2);
            snackHandler2 = null;
        }

        if (snackHandler3 != null) {
            snackHandler3.removeCallbacks(snackRunnable3);
            snackHandler3 = null;
        }

        if (snackHandler4 != null) {
            snackHandler4.removeCallbacks(snackRunnable4);
            snackHandler4 = null;
        }

        super.onStop();
    }

    /**
     * Returns length characters, each picked at random from the digits 1 to 9, so "0" never
     * appears; length 1 gives something like "5". A new Random is created on each call.
     */
    private String randomNoPhrase(int length) {
        char[] chars = "123456789".toCharArray();
        StringBuilder sb = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < length; i++)
        {
            char c = chars[random.nextInt(9)];
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * On API 23 (M) and later, collects every listed permission not yet granted and asks for all
     * of them in one request. It returns false when a request was made and true otherwise, and
     * always true below API 23. Background location is handled apart from this batch.
     */
    private boolean checkDefaultPermissions() {
        boolean flag = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int bluetooth = checkSelfPermission("android.permission.BLUETOOTH");
            int bluetoothAdmin = checkSelfPermission("android.permission.BLUETOOTH_ADMIN");
            int location = checkSelfPermission("android.permission.ACCESS_FINE_LOCATION");
            int locationCoarse = checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION");
            int vibrate = checkSelfPermission("android.permission.VIBRATE");
            int internet = checkSelfPermission("android.permission.INTERNET");
            int locationBackground = checkSelfPermission("android.permission.ACCESS_BACKGROUND_LOCATION");
            int bluetoothScan = checkSelfPermission("android.permission.BLUETOOTH_SCAN");
            int bluetoothConnect = checkSelfPermission("android.permission.BLUETOOTH_CONNECT");
            int phoneCall = checkSelfPermission("android.permission.CALL_PHONE");
            int readPhoneState = checkSelfPermission("android.permission.READ_PHONE_STATE");
            int sendSMS = checkSelfPermission("android.permission.SEND_SMS");
            int postNotifications = checkSelfPermission("android.permission.POST_NOTIFICATIONS");
            int bootCompleted = checkSelfPermission("android.permission.RECEIVE_BOOT_COMPLETED");

            List<String> listPermissionsNeeded = new ArrayList<>();
            if (bluetooth != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add("android.permission.BLUETOOTH");
            }
            if (bluetoothAdmin != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add("android.permission.BLUETOOTH_ADMIN");
            }
            if (location != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add("android.permission.ACCESS_FINE_LOCATION");
            }
            if (locationCoarse != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add("android.permission.ACCESS_COARSE_LOCATION");
            }
            if (vibrate != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add("android.permission.VIBRATE");
            }
            if (internet != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add("android.permission.INTERNET");
            }
            // Background location is never added to the batch. When it is missing, at least one
            // foreground location permission is granted, emergency is enabled, and the success
            // dialog exists but is not showing, the explanatory dialog is shown instead. With a
            // null success dialog nothing happens here.
            if (locationBackground != PackageManager.PERMISSION_GRANTED) {
                boolean onlyLocAllowed = false;
                if (checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED && checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                    onlyLocAllowed = true;
                }
                if (!onlyLocAllowed) {
                    boolean showBGInfo = prefs.getBoolean("EmergencyEnabled", false);
                    if (showBGInfo) {
                        try {
                            if (emergencySuccessDialog != null && !emergencySuccessDialog.isShowing()) {
                                checkBackgroundLocation();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            if (bluetoothScan != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add("android.permission.BLUETOOTH_SCAN");
            }
            if (bluetoothConnect != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add("android.permission.BLUETOOTH_CONNECT");
            }
            if (phoneCall != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add("android.permission.CALL_PHONE");
            }
            if (readPhoneState != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add("android.permission.READ_PHONE_STATE");
            }
            if (sendSMS != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add("android.permission.SEND_SMS");
            }
            if (postNotifications != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add("android.permission.POST_NOTIFICATIONS");
            }
            if (bootCompleted != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add("android.permission.RECEIVE_BOOT_COMPLETED");
            }

            // requestPermissions is asynchronous: the method returns false right away, and the
            // user's answers arrive later under REQUEST_ID_MULTIPLE_PERMISSIONS.
            if (!listPermissionsNeeded.isEmpty()) {
                flag = false;
                ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            }
        }

        return flag;
    }

    /**
     * Keeps the menu so setMenuItems can adjust it later. A failure there is caught so the menu is
     * still shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        this.mainMenu = menu;
        try {
            setMenuItems();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Both branches hide both sound items, and the logout and emergency items are hidden too.
     * After this call all four items are hidden, whatever PlaySound holds.
     */
    private void setMenuItems () {
        if (mainMenu != null) {
            boolean play_sound = prefs.getBoolean("PlaySound", true);
            if (play_sound) {
                mainMenu.findItem(R.id.action_sound_off).setVisible(false);
                mainMenu.findItem(R.id.action_sound_on).setVisible(false);
            } else {
                mainMenu.findItem(R.id.action_sound_on).setVisible(false);
                mainMenu.findItem(R.id.action_sound_off).setVisible(false);
            }
            mainMenu.findItem(R.id.action_logout).setVisible(false);
            mainMenu.findItem(R.id.action_emergency).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // action_sound_on switches sound off. It stores PlaySound false, swaps which sound item is
        // visible and pulses StopSounds.
        if (id == R.id.action_sound_on) {
            vibrate(webView.getRootView());
            prefs.edit().putBoolean("PlaySound", false).commit();

            mainMenu.findItem(R.id.action_sound_off).setVisible(true);
            mainMenu.findItem(R.id.action_sound_on).setVisible(false);

            String info = getString(R.string.sound_off_text);
            Snackbar snackbar = Snackbar.make(mainView, info, Snackbar.LENGTH_SHORT)
                    .setAction("Action", null);
            snackbar.show();

            prefs.edit().putBoolean("StopSounds", false).commit();
            prefs.edit().putBoolean("StopSounds", true).commit();

            return true;
        }

        // action_sound_off switches sound back on and swaps the items again, without sending any
        // stop signal.
        if (id == R.id.action_sound_off) {
            vibrate(webView.getRootView());
            prefs.edit().putBoolean("PlaySound", true).commit();

            mainMenu.findItem(R.id.action_sound_off).setVisible(false);
            mainMenu.findItem(R.id.action_sound_on).setVisible(true);

            String info = getString(R.string.sound_on_text);
            Snackbar snackbar = Snackbar.make(mainView, info, Snackbar.LENGTH_SHORT)
                    .setAction("Action", null);
            snackbar.show();

            return true;
        }

        if (id == R.id.action_logout) {
            vibrate(webView.getRootView());
            showAskLogout();

            return true;
        }

        // The emergency item is consumed without any action.
        if (id == R.id.action_emergency) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Delegates to the AppStatus singleton. The result picks the WebView cache mode, toggles the
     * offline view and gates the network tasks.
     */
    public boolean checkOnline() {
        return AppStatus.getInstance(this).isOnline(this);
    }

    /**
     * Shows a non-cancelable dialog that closes itself after 25 s if stopProgressLocation is not
     * called first.
     */
    private void startProgressLocation() {
        showProgress(getString(R.string.searching_locations), false);

        progressCancelHandler = new Handler();
        progressCancelRunnable = new Runnable() {
            public void run() {
                hideProgress();
            }
        };
        progressCancelHandler.postDelayed(progressCancelRunnable, 25000);
    }

    private void stopProgressLocation() {
        hideProgress();
        if(progressCancelHandler != null) {
            progressCancelHandler.removeCallbacks(progressCancelRunnable);
            progressCancelHandler = null;
        }
    }

    /**
     * After 20 s the dialog closes. If EmergencyEnabled is still false, the wait flag is cleared,
     * the BLE scan is pulsed to stop and an error snackbar appears; a successful pairing is left
     * untouched.
     */
    private void startProgressAddEmergency() {
        showProgress(getString(R.string.waiting_new_emergency), false);

        progressCancelHandler = new Handler();
        progressCancelRunnable = new Runnable() {
            public void run() {
                hideProgress();
                boolean isEnabled = MainActivity.this.prefs.getBoolean("EmergencyEnabled", false);

                if (!isEnabled) {
                    MainActivity.this.prefs.edit().putBoolean("WaitingAddEmergency", false).commit();
                    MainActivity.this.prefs.edit().putBoolean("StopScanBLE", false).commit();
                    MainActivity.this.prefs.edit().putBoolean("StopScanBLE", true).commit();

                    String info = getString(R.string.new_emergency_error);
                    Snackbar snackbar = Snackbar.make(mainView, info, Snackbar.LENGTH_SHORT)
                            .setAction("Action", null);
                    snackbar.show();
                }
            }
        };
        progressCancelHandler.postDelayed(progressCancelRunnable, 20000);
    }

    private void stopProgressAddEmergency() {
        if(progressCancelHandler != null) {
            progressCancelHandler.removeCallbacks(progressCancelRunnable);
            progressCancelHandler = null;
        }
        hideProgress();
    }

    /**
     * Closes itself after 1500 ms. AskAppMode schedules the actual switch 1000 ms in, so the
     * dialog covers the page reload.
     */
    private void startProgressAppmodeSwitch(String modeToSwitch) {
        showProgress(getString(R.string.changing_appmode_emergency), false);
        progressCancelHandler = new Handler();
        progressCancelRunnable = new Runnable() {
            public void run() {
                hideProgress();
            }
        };
        progressCancelHandler.postDelayed(progressCancelRunnable, 1500);
    }

    private void stopProgressAppmodeSwitch() {
        hideProgress();
        if(progressCancelHandler != null) {
            progressCancelHandler.removeCallbacks(progressCancelRunnable);
            progressCancelHandler = null;
        }
    }

    /**
     * Clears the login through GeneralFunctions first. A plain logout then stamps LastLogout,
     * pulses killService and opens the login screen flagged as a logout; turnOff instead goes
     * through turnOffApp. The activity finishes in both cases.
     */
    private void doLogout(boolean turnOff) {
        GeneralFunctions.resetLogin(getApplicationContext());
        if (!turnOff) {
            long currTime = System.currentTimeMillis();
            prefs.edit().putLong("LastLogout", currTime).commit();
            prefs.edit().putBoolean("killService", false).commit();
            prefs.edit().putBoolean("killService", true).commit();

            openLogin(true);
        } else {
            turnOffApp();
        }

        finish();
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing login activity forward and removes activities
     * above it. The Logout extra tells it the user just logged out.
     */
    private void openLogin(boolean reloadLogout) {
        final Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (reloadLogout) {
            intent.putExtra("Logout", true);
        }

        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in_fast, R.anim.push_right_out_fast);
    }

    /**
     * Always passes the fixed mode "emergency", with the given delay, to modeSwitchFunction.
     */
    public void switchAppMode(int delayMs, String newAppMode) {
        modeSwitchFunction("emergency", delayMs);
    }

    /**
     * After delayMs on the calling thread's looper, stores mode as AppMode and rebuilds the page
     * URL from the current preferences. It then stamps the refresh time, refreshes the bar and
     * menu, and shows the switched snackbar.
     */
    private void modeSwitchFunction(String mode, int delayMs) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                boolean emergency_on = prefs.getBoolean("EmergencyEnabled", false);
                boolean autostart_on = prefs.getBoolean("BootAutostart", true);

                String str_emergency_on = "false";
                if (emergency_on) {
                    str_emergency_on = "true";
                }

                String str_autostart_on = "false";
                if (autostart_on) {
                    str_autostart_on = "true";
                }

                String fallsensorOnStr = "false";
                if (prefs.getBoolean("FallsensorEnabled", false)) { fallsensorOnStr = "true"; }

                AppMode = mode;
                prefs.edit().putString("AppMode", AppMode).commit();

                double lastEmergencyLatAlarm = Double.longBitsToDouble(prefs.getLong("LastAlarmLatitude", 0));
                double lastEmergencyLongAlarm = Double.longBitsToDouble(prefs.getLong("LastAlarmLongitude", 0));

                String alarmEmergencyAddress = prefs.getString("AddAlarmEmergencyAddress", "");
                long lastAlarmTime = prefs.getLong("LastEmergencyAlarmExt" + alarmEmergencyAddress, 0);
                long lastFallsensorAlarmTime = prefs.getLong("LastFallsensorAlarmExt", 0);
                String lastAlarmDeviceName = prefs.getString("LastEmergencyAlarmDevice", "");
                if (lastAlarmTime == 0 && lastFallsensorAlarmTime == 0) {
                    lastEmergencyLatAlarm = Double.longBitsToDouble(prefs.getLong("LastLatitude", 0));
                    lastEmergencyLongAlarm = Double.longBitsToDouble(prefs.getLong("LastLongitude", 0));
                }

                String locationStrEnd = "&lat=" + lastEmergencyLatAlarm + "&lng=" + lastEmergencyLongAlarm;
                locationStrEnd += "&alarmtime=" + lastAlarmTime + "&lastdevice=" + lastAlarmDeviceName + "&alarmtimefall=" + lastFallsensorAlarmTime;

                String loadURL = "https://gps.tracking-service.example/4gapp/v1081/home_app.php?inapp=true&appmode=" + mode +
                        "&emergencyon=" + str_emergency_on + "&fallsensoron=" + fallsensorOnStr + "&autostarton=" + str_autostart_on + locationStrEnd;

                // save URL
                saveLastURL(loadURL);

                // load WebView
                webView.loadUrl(loadURL);
                setLoadRefresh();
                setBarMode();
                setMenuItems();

                String info = getString(R.string.appmode_switched_easytracking);
                Snackbar snackbar = Snackbar.make(mainView, info, Snackbar.LENGTH_LONG)
                        .setAction("Action", null);
                snackbar.show();
            }
        }, delayMs);
    }

    /**
     * Non-cancelable, so the dialog closes only through one of its two buttons.
     */
    public void showAskLogout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String infoStr = getString(R.string.logout_text);
        String messageStr = "\n" + getString(R.string.logout_ask_text);
        builder.setTitle(infoStr);
        builder.setMessage(messageStr);
        builder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Posting the logout 50 ms later lets this click handler dismiss the dialog before
                // the activity starts finishing.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        vibrate(webView.getRootView());
                        doLogout(false);
                    }
                }, 50);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.no_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                vibrate(webView.getRootView());
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.setCancelable(false);
        alert.show();
    }

    public void showInfoGyroscope() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String infoStr = getString(R.string.fallsensor_title);
        String messageStr = "\n" + getString(R.string.info_missing_gyroscope);
        builder.setTitle(infoStr);
        builder.setMessage(messageStr);
        builder.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                vibrate(webView.getRootView());
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * On API 24 (N) and later, parses with compact mode, where block elements are separated by
     * single line breaks. Older versions use the one-argument form.
     */
    @SuppressWarnings("deprecation")
    private Spanned getSpannedText(String value) {
        Spanned result = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(value, Html.FROM_HTML_MODE_COMPACT);
        } else {
            result = Html.fromHtml(value);
        }

        return result;
    }

    /**
     * Only on API 29 (Q) and later, where background location is a separate permission; the inner
     * M check is then always true. The dialog appears only while the permission is missing.
     */
    private void checkBackgroundLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission("android.permission.ACCESS_BACKGROUND_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                    showLocationBGInfo();
                }
            }
        }
    }

    /**
     * Asks for background location on its own, with the same request code as the batch request.
     */
    private void doRequestBackgroundLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission("android.permission.ACCESS_BACKGROUND_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                    String[] perms = new String[] { "android.permission.ACCESS_BACKGROUND_LOCATION" };
                    ActivityCompat.requestPermissions(this, perms, REQUEST_ID_MULTIPLE_PERMISSIONS);
                }
            }
        }
    }

    /**
     * After OK, the background-location check runs, since checkDefaultPermissions skips it while
     * this dialog is showing.
     */
    public void showInfoAddEmergencySuccess() {

        if (emergencySuccessDialog == null || !emergencySuccessDialog.isShowing()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String infoStr = getString(R.string.emergency_bracelet_title);
            String messageStr = "\n" + getText(R.string.new_emergency_success_text) + "\n";
            builder.setTitle(infoStr);
            builder.setMessage(messageStr);
            builder.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    vibrate(webView.getRootView());
                    dialog.dismiss();
                    checkBackgroundLocation();
                }
            });
            emergencySuccessDialog = builder.create();
            emergencySuccessDialog.setCancelable(false);
            emergencySuccessDialog.show();
        }
    }

    /**
     * OK opens the system request to exempt this package from battery optimization.
     */
    public void showBatteryBGInfo() {

        if (batteryBGDialog == null || !batteryBGDialog.isShowing()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String infoStr = getString(R.string.background_usage_title);
            String messageStr = "\n"+getText(R.string.info_background_usage)+"\n";
            builder.setTitle(infoStr);
            builder.setMessage(messageStr);
            builder.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    vibrate(webView.getRootView());
                    askIgnoreOptimization();
                    batteryBGDialog.dismiss();
                }
            });
            batteryBGDialog = builder.create();
            batteryBGDialog.setCancelable(false);
            batteryBGDialog.show();
        }
    }

    /**
     * OK dismisses the dialog and then asks the system for background location.
     */
    public void showLocationBGInfo() {

        if (locationBGDialog == null || !locationBGDialog.isShowing()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String infoStr = getString(R.string.background_location_title);
            String messageStr = "\n" + getText(R.string.emergency_background_location_info) + "\n";
            builder.setTitle(infoStr);
            builder.setMessage(messageStr);
            builder.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    vibrate(webView.getRootView());
                    locationBGDialog.dismiss();
                    doRequestBackgroundLocation();
                }
            });
            locationBGDialog = builder.create();
            locationBGDialog.setCancelable(false);
            locationBGDialog.show();
        }
    }

    /**
     * Removal runs 50 ms after the click, once the dialog has been dismissed.
     */
    public void showAskRemoveBracelet() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String infoStr = getString(R.string.remove_bracelet_title);
        String messageStr = "\n" + getString(R.string.remove_bracelet_text);
        builder.setTitle(infoStr);
        builder.setMessage(messageStr);
        builder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        vibrate(webView.getRootView());
                        removeEmergencyBracelet();
                    }
                }, 50);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.no_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                vibrate(webView.getRootView());
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.setCancelable(false);
        alert.show();
    }

    public void showAskTurnOff() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String infoStr = getString(R.string.turn_off);
        String messageStr = "\n" + getString(R.string.turn_off_ask_text);
        builder.setTitle(infoStr);
        builder.setMessage(messageStr);
        builder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        vibrate(webView.getRootView());
                        turnOffApp();
                    }
                }, 50);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.no_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                vibrate(webView.getRootView());
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Stamps manualOffTime and pulses killApp and killService for whatever listens to them. The
     * activity finishes 100 ms later.
     */
    private void turnOffApp() {
        long currTime = System.currentTimeMillis();
        prefs.edit().putLong("manualOffTime", currTime).commit();
        prefs.edit().putBoolean("killApp", false).commit();
        prefs.edit().putBoolean("killApp", true).commit();
        prefs.edit().putBoolean("killService", false).commit();
        prefs.edit().putBoolean("killService", true).commit();

        new Handler().postDelayed(new Runnable() {
            public void run() {
                finish();
            }
        }, 100);
    }

    /**
     * Dismisses any progress dialog still showing before making a new non-cancelable one, so only
     * the latest is referenced by progressDialog.
     */
    public void showProgress(String msg, boolean indeterminate) {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        progressShown = true;
        progressDialog = new ProgressDialog(this, R.style.MyDialogStyle);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Dismiss is wrapped in a try, since it can throw when the dialog's window is already gone,
     * for example during shutdown.
     */
    public void hideProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        progressShown = false;

        if (progressHandler != null) {
            progressHandler.removeCallbacks(progressRunnable);
            progressHandler = null;
        }
    }


    /**
     * Sets a fixed bar color and the logo, then hides the logo and shows the uppercased title. The
     * same header code runs in onCreate and onStart.
     */
    private void setBarMode() {
        topBar.setBackgroundColor(Color.parseColor("#5d318b"));
        topBarIcon.setImageResource(R.drawable.emergency_logo);
        String trackerLabel = getString(R.string.easytracking_title);
        topBarIcon.setVisibility(View.GONE);
        trackerLabel = trackerLabel.toUpperCase();
        trackerName.setText(trackerLabel);
        try {
            maintoolbar.setTitle(trackerLabel);
            getActionBar().setTitle(trackerLabel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a fixed snackbar message and does nothing else.
     */
    private void openSMSCommand() {
        String info = getString(R.string.function_avalable_soon);
        Snackbar snackbar = Snackbar.make(mainView, info, Snackbar.LENGTH_LONG)
                .setAction("Action", null);
        snackbar.show();
    }

    /**
     * Builds an application/x-www-form-urlencoded body by encoding each key and value as UTF-8 and
     * joining pairs with "&". Example: userid "7" and pwd "a b" give "userid=7&pwd=a+b", though
     * HashMap gives no fixed pair order.
     */
    private String postDataStr(HashMap<String, String> params) throws UnsupportedEncodingException{
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for(Map.Entry<String, String> entry : params.entrySet()){
            if (first)
                first = false;
            else
                result.append("&");
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Posts the user id with the old and new password. On HTTP 200 it stores the new password
     * locally and shows a success snackbar.
     */
    private class writeTaskChangePassword extends AsyncTask<Void, Void, Integer> {
        boolean error = false;

        @Override
        protected void onPreExecute() {
            error = false;
            Log.e("Write Password Task", "Started");
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Each network step runs only while doExit is still 0. The first exception or a
            // non-200 response sets it to 1, and every later step is skipped.
            int doExit = 0;
            HashMap<String, String> postDataParams = new HashMap<String, String>();

            String userid = prefs.getString("UserID", "");

            postDataParams.put("userid", userid);
            postDataParams.put("oldpwd", oldPasswordInput);
            postDataParams.put("pwd", newPasswordInput);

            int responseCode = 0;
            String postURL = "https://gps.tracking-service.example/4gapp/v1081/scripts/updatepassword.php";

            URL url = null;
            try {
                url = new URL(postURL);
            } catch (MalformedURLException e) {
                error = true;
                doExit = 1;
                e.printStackTrace();
            }
            if (doExit == 0) {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) url.openConnection();
                } catch (IOException e) {
                    error = true;
                    doExit = 1;
                    e.printStackTrace();
                }
                if (doExit == 0) {
                    try {
                        conn.setRequestMethod("POST");
                    } catch (ProtocolException e) {
                        error = true;
                        doExit = 1;
                        e.printStackTrace();
                    }
                    if (doExit == 0) {
                        // Only the connect timeout is set here, at 5 s; reading the response has
                        // no timeout of its own.
                        conn.setConnectTimeout(5000);
                        conn.setDoInput(true);
                        conn.setDoOutput(true);


                        OutputStream os = null;
                        try {
                            os = conn.getOutputStream();
                        } catch (IOException e) {
                            error = true;
                            doExit = 1;
                            e.printStackTrace();
                        }
                        if (doExit == 0) {
                            BufferedWriter writer = null;
                            try {
                                writer = new BufferedWriter(
                                        new OutputStreamWriter(os, "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                error = true;
                                doExit = 1;
                                e.printStackTrace();
                            }
                            if (doExit == 0) {
                                try {
                                    writer.write(postDataStr(postDataParams));
                                } catch (IOException e) {
                                    error = true;
                                    doExit = 1;
                                    e.printStackTrace();
                                }
                                if (doExit == 0) {
                                    try {
                                        writer.flush();
                                    } catch (IOException e) {
                                        error = true;
                                        doExit = 1;
                                        e.printStackTrace();
                                    }
                                    if (doExit == 0) {
                                        try {
                                            writer.close();
                                        } catch (IOException e) {
                                            error = true;
                                            doExit = 1;
                                            e.printStackTrace();
                                        }
                                        if (doExit == 0) {
                                            try {
                                                os.close();
                                            } catch (IOException e) {
                                                error = true;
                                                doExit = 1;
                                                e.printStackTrace();
                                            }
                                            if (doExit == 0) {
                                                try {
                                                    responseCode = conn.getResponseCode();
                                                } catch (IOException e) {
                                                    error = true;
                                                    doExit = 1;
                                                    e.printStackTrace();
                                                }
                                                if (doExit == 0) {
                                                    conn.disconnect();
                                                    if (responseCode == HttpURLConnection.HTTP_OK) {
                                                        doExit = 0;
                                                    } else {
                                                        error = true;
                                                        doExit = 1;
                                                    }

                                                }
                                            }
                                        }
                                    }
                                }

                            }

                        }
                    }
                }
                // Covers every failure after the connection was opened. On success disconnect has
                // already run once, and calling it again is harmless.
                if (conn != null) conn.disconnect();
            }

            // Returns 0 for success and 1 for failure. onPostExecute works from this value, not
            // from the error field.
            return doExit;
        }

        @Override
        protected void onPostExecute(final Integer error) {
            if (error == 0) {
                Log.e("Write Password", "Success");
                prefs.edit().putString("Password", newPasswordInput).commit();

                String info = getString(R.string.change_password_success);
                Snackbar snackbar = Snackbar.make(mainView, info, Snackbar.LENGTH_LONG)
                        .setAction("Action", null);
                snackbar.show();

            } else {
                Log.e("Write Password", "Error");
            }
        }
    }

    /**
     * Needs a connection; offline it only shows a snackbar. A task that is still running is
     * cancelled before the new one starts.
     */
    private void updatePassword() {
        if (checkOnline()) {
            Log.e("UpdatePassword", "true");
            if (writePasswordTask != null) {
                writePasswordTask.cancel(true);
                writePasswordTask = null;
            }
            writePasswordTask = new writeTaskChangePassword();
            Utils.executeAsyncTask(writePasswordTask);
        } else {
            Snackbar snackbar = Snackbar.make(mainView, "Offline", Snackbar.LENGTH_LONG)
                    .setAction("Action", null);
            snackbar.show();
        }
    }

    /**
     * Links that use https and the service host stay in this WebView. Anything else is handed to
     * the system as an ACTION_VIEW intent, and a failure there, such as no app to open it, is
     * caught. Returning true means the WebView never loads the URL on its own.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Uri uri = Uri.parse(url);
            if ("https".equalsIgnoreCase(uri.getScheme())
                    && "gps.tracking-service.example".equalsIgnoreCase(uri.getHost())) {
                view.loadUrl(url);
            } else {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return true;
        }
    }

    /**
     * Re-fetches the same preferences file into the field. The token is sent only when online and
     * when fbToken is not empty.
     */
    private void updateTokenDB() {
        prefs = getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);

        if (checkOnline()) {
            String token = prefs.getString("fbToken", "");
            Log.e("CheckToken", "_" + (token.equals("") ? "" : "set"));

            if (!token.equals("")) {
                Log.e("UpdateToken", "true");
                if (writeTokenTask != null) {
                    writeTokenTask.cancel(true);
                    writeTokenTask = null;
                }
                writeTokenTask = new writeTaskToken();
                Utils.executeAsyncTask(writeTokenTask);
            }
        }
    }

    /**
     * Posts the token with the app id, user id, send time and os "android". On success it records
     * InitialTokenUpdate once and stamps LastTokenUpdateTime.
     */
    private class writeTaskToken extends AsyncTask<Void, Void, Integer> {
        boolean error = false;

        @Override
        protected void onPreExecute() {
            error = false;
            Log.e("Write Token Task", "Started");
            prefs = getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int doExit = 0;
            HashMap<String, String> postDataParams = new HashMap<String, String>();

            String appID = prefs.getString("appID", "");
            // A fixed user value is sent when UserID is missing.
            String userID = prefs.getString("UserID", "00000001");
            String tokenVal = prefs.getString("fbToken", "");
            String updatetime = "" + System.currentTimeMillis();

            postDataParams.put("token", tokenVal);
            postDataParams.put("appid", appID);
            postDataParams.put("user", userID);
            postDataParams.put("updatetime", updatetime);
            postDataParams.put("os", "android");

            int responseCode = 0;
            String postURL = "https://gps.tracking-service.example/4gapp/v1081/API/updateToken.php";

            URL url = null;
            try {
                url = new URL(postURL);
            } catch (MalformedURLException e) {
                error = true;
                doExit = 1;
                e.printStackTrace();
            }
            if (doExit == 0) {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) url.openConnection();
                } catch (IOException e) {
                    error = true;
                    doExit = 1;
                    e.printStackTrace();
                }
                if (doExit == 0) {
                    try {
                        conn.setRequestMethod("POST");
                    } catch (ProtocolException e) {
                        error = true;
                        doExit = 1;
                        e.printStackTrace();
                    }
                    if (doExit == 0) {
                        // Same step chain as the password task, but with an 8 s connect timeout.
                        conn.setConnectTimeout(8000);
                        conn.setDoInput(true);
                        conn.setDoOutput(true);


                        OutputStream os = null;
                        try {
                            os = conn.getOutputStream();
                        } catch (IOException e) {
                            error = true;
                            doExit = 1;
                            e.printStackTrace();
                        }
                        if (doExit == 0) {
                            BufferedWriter writer = null;
                            try {
                                writer = new BufferedWriter(
                                        new OutputStreamWriter(os, "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                error = true;
                                doExit = 1;
                                e.printStackTrace();
                            }
                            if (doExit == 0) {
                                try {
                                    writer.write(postDataStr(postDataParams));
                                } catch (IOException e) {
                                    error = true;
                                    doExit = 1;
                                    e.printStackTrace();
                                }
                                if (doExit == 0) {
                                    try {
                                        writer.flush();
                                    } catch (IOException e) {
                                        error = true;
                                        doExit = 1;
                                        e.printStackTrace();
                                    }
                                    if (doExit == 0) {
                                        try {
                                            writer.close();
                                        } catch (IOException e) {
                                            error = true;
                                            doExit = 1;
                                            e.printStackTrace();
                                        }
                                        if (doExit == 0) {
                                            try {
                                                os.close();
                                            } catch (IOException e) {
                                                error = true;
                                                doExit = 1;
                                                e.printStackTrace();
                                            }
                                            if (doExit == 0) {
                                                try {
                                                    responseCode = conn.getResponseCode();
                                                } catch (IOException e) {
                                                    error = true;
                                                    doExit = 1;
                                                    e.printStackTrace();
                                                }
                                                if (doExit == 0) {
                                                    conn.disconnect();
                                                    if (responseCode == HttpURLConnection.HTTP_OK) {
                                                        doExit = 0;
                                                    } else {
                                                        error = true;
                                                        doExit = 1;
                                                    }

                                                }
                                            }
                                        }
                                    }
                                }

                            }

                        }
                    }
                }
                if (conn != null) conn.disconnect();
            }

            return doExit;
        }

        @Override
        protected void onPostExecute(final Integer error) {
            if (error == 0) {
                if (!prefs.getBoolean("InitialTokenUpdate", false)) {
                    prefs.edit().putBoolean("InitialTokenUpdate", true).commit();
                }
                prefs.edit().putLong("LastTokenUpdateTime", System.currentTimeMillis()).commit();
                Log.e("Write Token", "Success");
            }
        }
    }

    /**
     * On API 26 (O) and later the service is started as a foreground service, which must then call
     * startForeground itself. Any exception from the start call is caught.
     */
    private void startScanService() {
        mServiceIntent = new Intent(getApplicationContext(), ScanService.class);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(mServiceIntent);
            } else {
                startService(mServiceIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks twice, 2 s apart, before starting the service, so one that is just starting is not
     * launched again. If it is already running, the intent is only recorded so stopScanService can
     * reach it.
     */
    public void startServiceIfOff() {
        if (!isRunning("com.obrirex.nr01notruf.ScanService")) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (!isRunning("com.obrirex.nr01notruf.ScanService")) {
                        startScanService();
                    }
                }
            }, 2000);
        } else {
            mServiceIntent = new Intent(getApplicationContext(), ScanService.class);
        }

        // A set NewOnCreate flag is consumed here. 5 s later, the scan service is stopped if an
        // intent was recorded by then, including one started by the 2 s check above.
        if (prefs.getBoolean("NewOnCreate", false)) {
            prefs.edit().putBoolean("NewOnCreate", false).commit();
            try {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (mServiceIntent != null) {
                            stopScanService();
                        }
                    }
                }, 5000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clearing mServiceIntent afterwards makes a second call do nothing.
     */
    private void stopScanService() {
        if (mServiceIntent != null) {
            try {
                stopService(mServiceIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mServiceIntent = null;
        }
    }

    /**
     * Matches running services by fully qualified class name. On newer Android versions the list
     * holds only this app's own services.
     */
    private boolean isRunning(String host_class_name) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (host_class_name.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds one row per entry of GeneralFunctions.trackerArray, highlighting the entry equal to
     * CurrTracker. Choosing a row reloads the page with trackerchange=true and that tracker id.
     */
    private void showTrackerSelectDialog() {
        LayoutInflater vi = getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = getString(R.string.tracker_selection_title);
        builder.setTitle(title);

        View menuView = vi.inflate(R.layout.tracker_layout, null);
        LinearLayout trackerContainer = menuView.findViewById(R.id.trackerContainer);

        String currTracker = prefs.getString("CurrTracker", "");

        for (int i= 0; i < GeneralFunctions.trackerArray.size(); i ++) {
            View item = vi.inflate(R.layout.tracker_item, null);
            LinearLayout entry = item.findViewById(R.id.line);
            TextView tracker = item.findViewById(R.id.tracker);
            View vertLine = item.findViewById(R.id.vertLine);

            vertLine.setVisibility(View.VISIBLE);
            if (i < 0) {
                vertLine.setVisibility(View.GONE);
            }

            final String currTrackerName = GeneralFunctions.trackerArray.get(i);
            // The row shows the last six characters of the tracker id, plus " | label" when a
            // label exists. For example "123456789012345" with label "Car" shows "012345 | Car".
            // Ids must have at least six characters.
            String currTrackerStr = currTrackerName.substring(currTrackerName.length() - 6, currTrackerName.length());
            String currTrackerLabel = GeneralFunctions.trackerLabelArray.get(i);

            if (!currTrackerLabel.equals("")) {
                currTrackerStr = currTrackerStr + " | " + currTrackerLabel;
            }

            tracker.setText(currTrackerStr);

            if (currTrackerName.equals(currTracker)) {
                entry.setBackgroundResource(R.drawable.entry_background);
            } else {
                entry.setBackgroundResource(R.drawable.entry_bg);
            }

            entry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vibrate(webView.getRootView());
                    // The dialog is dismissed first, and the reload runs 50 ms later.
                    trackerDialog.dismiss();

                    new Handler().postDelayed(new Runnable() {
                        public void run() {

                            boolean autostartOn = prefs.getBoolean("BootAutostart", true);
                            boolean emergencyOn = prefs.getBoolean("EmergencyEnabled", false);

                            String str_autostart_on = "false";
                            if (autostartOn) {
                                str_autostart_on = "true";
                            }

                            String str_emergency_on = "false";
                            if (emergencyOn) {
                                str_emergency_on = "true";
                            }

                            String newTrackerName = currTrackerName;

                            String fallsensorOnStr = "false";
                            if (prefs.getBoolean("FallsensorEnabled", false)) { fallsensorOnStr = "true"; }

                            double lastEmergencyLatAlarm = Double.longBitsToDouble(prefs.getLong("LastAlarmLatitude", 0));
                            double lastEmergencyLongAlarm = Double.longBitsToDouble(prefs.getLong("LastAlarmLongitude", 0));

                            String alarmEmergencyAddress = prefs.getString("AddAlarmEmergencyAddress", "");
                            long lastAlarmTime = prefs.getLong("LastEmergencyAlarmExt" + alarmEmergencyAddress, 0);
                            long lastFallsensorAlarmTime = prefs.getLong("LastFallsensorAlarmExt", 0);
                            String lastAlarmDeviceName = prefs.getString("LastEmergencyAlarmDevice", "");
                            if (lastAlarmTime == 0 && lastFallsensorAlarmTime == 0) {
                                lastEmergencyLatAlarm = Double.longBitsToDouble(prefs.getLong("LastLatitude", 0));
                                lastEmergencyLongAlarm = Double.longBitsToDouble(prefs.getLong("LastLongitude", 0));
                            }

                            String locationStrEnd = "&lat=" + lastEmergencyLatAlarm + "&lng=" + lastEmergencyLongAlarm;
                            locationStrEnd += "&alarmtime=" + lastAlarmTime + "&lastdevice=" + lastAlarmDeviceName + "&alarmtimefall=" + lastFallsensorAlarmTime;

                            String loadURL = "https://gps.tracking-service.example/4gapp/v1081/home_app.php?inapp=true&appmode=" + AppMode + "&emergencyon=" + str_emergency_on +
                                    "&fallsensoron=" + fallsensorOnStr + "&autostarton=" + str_autostart_on + "&trackerchange=true&newtracker=" + newTrackerName + locationStrEnd;

                            // save URL
                            saveLastURL(loadURL);

                            // load WebView
                            webView.loadUrl(loadURL);
                            setLoadRefresh();
                            setBarMode();
                            setMenuItems();
                        }
                    }, 50);
                }
            });

            trackerContainer.addView(item);
        }

        builder.setView(menuView);
        builder.setPositiveButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                vibrate(webView.getRootView());
                dialog.dismiss();
            }
        });
        trackerDialog = builder.create();
        trackerDialog.setCancelable(true);
        trackerDialog.show();
    }

    /**
     * Clears the device keys, the name, the enabled flag and the test-run counter, and pulses
     * StopEmergencyListen. It then reloads the page with emergencyon=false and removedevice=true.
     */
    private void removeEmergencyBracelet() {
        prefs.edit().putString("EmergencyAlarmDevice", "").commit();
        prefs.edit().putString("LastEmergencyAlarmDevice", "").commit();
        prefs.edit().putString("EmergencyNameValue", "").commit();
        prefs.edit().putBoolean("EmergencyEnabled", false).commit();

        prefs.edit().putInt("EmergencyTestRuns", 0).commit();

        String info = getString(R.string.remove_bracelet_success_text);
        String fallsensorOnStr = "false";
        if (prefs.getBoolean("FallsensorEnabled", false)) { fallsensorOnStr = "true"; }

        prefs.edit().putBoolean("StopEmergencyListen", false).commit();
        prefs.edit().putBoolean("StopEmergencyListen", true).commit();

        double lastEmergencyLatAlarm = Double.longBitsToDouble(prefs.getLong("LastAlarmLatitude", 0));
        double lastEmergencyLongAlarm = Double.longBitsToDouble(prefs.getLong("LastAlarmLongitude", 0));

        String alarmEmergencyAddress = prefs.getString("AddAlarmEmergencyAddress", "");

        // Both alarm-time keys for the added device are zeroed. lastAlarmTime therefore reads 0
        // below, and the choice of the last known position depends only on the fall alarm time.
        prefs.edit().putLong("LastEmergencyAlarm" + alarmEmergencyAddress, 0).commit();
        prefs.edit().putLong("LastEmergencyAlarmExt" + alarmEmergencyAddress, 0).commit();

        long lastAlarmTime = prefs.getLong("LastEmergencyAlarmExt" + alarmEmergencyAddress, 0);
        long lastFallsensorAlarmTime = prefs.getLong("LastFallsensorAlarmExt", 0);
        String lastAlarmDeviceName = "";
        if (lastAlarmTime == 0 && lastFallsensorAlarmTime == 0) {
            lastEmergencyLatAlarm = Double.longBitsToDouble(prefs.getLong("LastLatitude", 0));
            lastEmergencyLongAlarm = Double.longBitsToDouble(prefs.getLong("LastLongitude", 0));
        }

        String locationStrEnd = "&lat=" + lastEmergencyLatAlarm + "&lng=" + lastEmergencyLongAlarm;
        locationStrEnd += "&alarmtime=" + lastAlarmTime + "&lastdevice=" + lastAlarmDeviceName + "&alarmtimefall=" + lastFallsensorAlarmTime;
        locationStrEnd += "&removedevice=" + "true";

        String loadURL = "https://gps.tracking-service.example/4gapp/v1081/home_app.php?inapp=true&appmode=" + AppMode + "&emergencyon=" + "false" +
                "&fallsensoron=" + fallsensorOnStr + locationStrEnd;

        // save URL
        saveLastURL(loadURL);

        // load WebView
        webView.loadUrl(loadURL);
        setLoadRefresh();

        Snackbar snackbar = Snackbar.make(mainView, info, Snackbar.LENGTH_LONG)
                .setAction("Action", null);
        snackbar.show();
    }

    /**
     * Asks the package manager whether the device declares a gyroscope sensor feature.
     */
    private boolean hasGyroscope() {
        PackageManager packageManager = getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
    }

    /**
     * On API 28 (P) and later, opens battery settings when background work is restricted, and
     * otherwise checks optimization but always returns true. On API 23 to 27 it returns the
     * optimization check's result, and below that true.
     */
    private boolean checkBatteryOptimized() {
        boolean batteryOptimDisabled = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (!checkBackgroundRestricted()) {
                checkBatteryOptimization();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            batteryOptimDisabled = checkBatteryOptimization();
        }

        Log.e("isBattOptimized", "_" + batteryOptimDisabled);

        return batteryOptimDisabled;
    }

    /**
     * Opens the system prompt for this package, identified by its "package:" URI, under
     * IGNORE_BATTERY_OPTIMIZATION_REQUEST.
     */
    private void askIgnoreOptimization() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, IGNORE_BATTERY_OPTIMIZATION_REQUEST);
        }
    }

    /**
     * Returns whether the package is exempt from battery optimization and shows the explanatory
     * dialog when it is not. Without a PowerManager, below API 23, or on an exception, it returns
     * true.
     */
    private boolean checkBatteryOptimization() {
        boolean batteryOptimizationInactive = true;
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (powerManager != null) {
                try {
                    batteryOptimizationInactive = powerManager.isIgnoringBatteryOptimizations(getPackageName());
                    if (!batteryOptimizationInactive) {
                        showBatteryBGInfo();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return batteryOptimizationInactive;
    }

    /**
     * On API 28 (P) and later, reports whether the user restricted this app's background activity,
     * and opens the battery optimization settings list when it is. Below API 28 it returns false.
     */
    private boolean checkBackgroundRestricted() {
        boolean bgRestricted = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            bgRestricted = activityManager.isBackgroundRestricted();
            if (bgRestricted) {
                openBatterySettings();
            }
        }

        Log.e("isBGRestricted", bgRestricted + "");
        // bgRestricted = false -> bg work allowed

        return bgRestricted;
    }

    /**
     * Opens the system list of battery optimization settings, not a screen for this package alone.
     */
    private void openBatterySettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        startActivity(intent);
    }

    private void setLoadRefresh() {
        long currTime = System.currentTimeMillis();
        prefs.edit().putLong("LastLoadRefresh", currTime).commit();
    }

    /**
     * Returns true when more than checkTime ms have passed since LastLoadRefresh. A missing stamp
     * reads as 0, so it returns true.
     */
    private boolean checkLastLoadRefresh(long checkTime) {
        boolean doReload = false;
        long currTime = System.currentTimeMillis();
        long lastRefresh = prefs.getLong("LastLoadRefresh", 0);

        if (currTime - lastRefresh > checkTime) {
            doReload = true;
        }

        return doReload;
    }

    /**
     * Does nothing when no URL has been saved yet.
     */
    private void reloadLastURL() {
        String lastUrl = prefs.getString("LastLoadURL", "");
        if (!lastUrl.equals("")) {
            webView.loadUrl(lastUrl);
        }
    }

    private void saveLastURL(String url) {
        prefs.edit().putString("LastLoadURL", url).commit();
    }

    /**
     * Shows the stored username, full name and email. Its two buttons close this dialog and open
     * the password dialog or the logout confirmation 50 ms later.
     */
    public void showUserDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = getString(R.string.user_profile);
        builder.setTitle(title);

        View menuView = getLayoutInflater().inflate(R.layout.user_dialog, null);
        TextView username_title = menuView.findViewById(R.id.username_title);
        TextView username_text = menuView.findViewById(R.id.username_text);
        TextView name_title = menuView.findViewById(R.id.name_title);
        TextView name_text = menuView.findViewById(R.id.name_text);
        TextView email_title = menuView.findViewById(R.id.email_title);
        TextView email_text = menuView.findViewById(R.id.email_text);
        TextView change_password_button = menuView.findViewById(R.id.changePasswordButton);
        TextView logoutButton = menuView.findViewById(R.id.logoutButton);

        String username = prefs.getString("Username", "");
        String email = prefs.getString("Email", "");
        String nameTxt = prefs.getString("Name", "");
        String prename = prefs.getString("Prename", "");

        username_title.setText(getString(R.string.user_username) + ":");
        username_text.setText(username);

        name_title.setText(getString(R.string.user_name) + ":");
        // With both name parts empty, the name line is a single space.
        name_text.setText(prename + " " + nameTxt);

        email_title.setText(getString(R.string.user_email) + ":");
        email_text.setText(email);

        builder.setView(menuView);
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                vibrate(webView.getRootView());
                dialog.dismiss();
            }
        });

        final AlertDialog alert = builder.create();

        change_password_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate(webView.getRootView());
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        changePasswordDialog();
                    }
                }, 50);

                alert.dismiss();
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate(webView.getRootView());
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        showAskLogout();
                    }
                }, 50);

                alert.dismiss();
            }
        });

        alert.setCancelable(false);
        alert.show();
    }

    /**
     * The save button is given a null listener and re-bound in onShow. Its click no longer closes
     * the dialog automatically, so the dialog stays open while validation fails.
     */
    public void changePasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = getString(R.string.change_password_title);
        builder.setTitle(title);

        View menuView = getLayoutInflater().inflate(R.layout.change_password, null);
        final EditText oldPasswordInput = menuView.findViewById(R.id.oldPasswordInput);
        final EditText newPasswordInput = menuView.findViewById(R.id.newPasswordInput);
        final EditText retypePasswordInput = menuView.findViewById(R.id.retypePasswordInput);

        builder.setView(menuView);
        builder.setPositiveButton(R.string.save, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                vibrate(webView.getRootView());
                dialog.dismiss();
            }
        });

        final AlertDialog alert = builder.create();
        alert.setCancelable(false);

        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        vibrate(webView.getRootView());
                        String oldPasswordStr = oldPasswordInput.getText().toString();
                        String newPasswordStr = newPasswordInput.getText().toString();
                        String retypeNewPasswordStr = retypePasswordInput.getText().toString();
                        String currPassword = prefs.getString("Password", "");

                        boolean _nextAction = false;
                        // Checks run in order: any empty field, then an old password that differs
                        // from the stored one, then new and retyped values that differ, then a new
                        // password under 8 characters. A wrong old password and a mismatch show
                        // the same message.
                        if (oldPasswordStr.equals("") || newPasswordStr.equals("") || retypeNewPasswordStr.equals("")) {
                            String infoStr = getString(R.string.password_error1);
                            Snackbar snackbar = Snackbar.make(mainView, infoStr, Snackbar.LENGTH_LONG)
                                    .setAction("Action", null);
                            snackbar.show();
                        } else {
                            if (!oldPasswordStr.equals(currPassword)) {
                                String infoStr = getString(R.string.password_error2);
                                Snackbar snackbar = Snackbar.make(mainView, infoStr, Snackbar.LENGTH_LONG)
                                        .setAction("Action", null);
                                snackbar.show();
                            } else {
                                // Earlier checks ensure currPassword equals a non-empty old
                                // password. The second half of this test is therefore always true
                                // here, and any mismatch fails.
                                if (!newPasswordStr.equals(retypeNewPasswordStr) && !currPassword.equals("")) {
                                    String infoStr = getString(R.string.password_error2);
                                    Snackbar snackbar = Snackbar.make(mainView, infoStr, Snackbar.LENGTH_LONG)
                                            .setAction("Action", null);
                                    snackbar.show();
                                } else {
                                    if (newPasswordStr.length() < 8) {
                                        String infoStr = getString(R.string.password_error3);
                                        Snackbar snackbar = Snackbar.make(mainView, infoStr, Snackbar.LENGTH_LONG)
                                                .setAction("Action", null);
                                        snackbar.show();
                                    } else {
                                        // Only the accepted path hands the values to the fields,
                                        // starts the update and closes the dialog.
                                        _nextAction = true;
                                        MainActivity.this.oldPasswordInput = oldPasswordStr;
                                        MainActivity.this.newPasswordInput = newPasswordStr;
                                        updatePassword();
                                    }
                                }
                            }
                        }

                        if (_nextAction) {
                            alert.dismiss();
                        }
                    }
                });
            }
        });

        alert.show();
    }

    /**
     * The IMEI field only displays the value. The saved IMEI always comes from tracker_imei, and
     * the cursor starts at the end of the label.
     */
    public void showEditTrackerDialog(String tracker_imei, String tracker_label) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = getString(R.string.edit_tracker_name);
        builder.setTitle(title);

        View menuView = getLayoutInflater().inflate(R.layout.edit_tracker, null);
        EditText imeiInput = menuView.findViewById(R.id.imeiInput);
        final EditText labelInput = menuView.findViewById(R.id.labelInput);

        imeiInput.setText(tracker_imei);
        labelInput.setText(tracker_label);
        labelInput.setSelection(tracker_label.length());

        builder.setView(menuView);
        builder.setPositiveButton(R.string.save, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                vibrate(webView.getRootView());
                dialog.dismiss();
            }
        });

        final AlertDialog alert = builder.create();
        alert.setCancelable(false);

        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        vibrate(webView.getRootView());
                        String labelVal = labelInput.getText().toString();
                        // The dialog closes right after the update starts, whatever the result.
                        // The outcome appears later as a snackbar or a log line.
                        updateIMEI = tracker_imei;
                        updateTrackerLabel = labelVal;
                        updateTrackerName();
                        alert.dismiss();
                    }
                });
            }
        });

        alert.show();
    }

    /**
     * Posts the user id, IMEI and new label. On HTTP 200 it reloads the last page URL, stamps the
     * refresh time and shows a success snackbar.
     */
    private class writeTaskTrackerName extends AsyncTask<Void, Void, Integer> {
        boolean error = false;

        @Override
        protected void onPreExecute() {
            error = false;
            Log.e("Write tracker Name Task", "Started");
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int doExit = 0;
            HashMap<String, String> postDataParams = new HashMap<String, String>();
            String userid = prefs.getString("UserID", "");
            postDataParams.put("userid", userid);
            postDataParams.put("imei", updateIMEI);
            postDataParams.put("tname", updateTrackerLabel);

            Log.e("Values", userid + "|" + updateIMEI + "|" + updateTrackerLabel);


            int responseCode = 0;
            String postURL = "https://gps.tracking-service.example/4gapp/v1081/scripts/updatetrackername.php";

            URL url = null;
            try {
                url = new URL(postURL);
            } catch (MalformedURLException e) {
                error = true;
                doExit = 1;
                e.printStackTrace();
            }
            if (doExit == 0) {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) url.openConnection();
                } catch (IOException e) {
                    error = true;
                    doExit = 1;
                    e.printStackTrace();
                }
                if (doExit == 0) {
                    try {
                        conn.setRequestMethod("POST");
                    } catch (ProtocolException e) {
                        error = true;
                        doExit = 1;
                        e.printStackTrace();
                    }
                    if (doExit == 0) {
                        conn.setConnectTimeout(8000);
                        conn.setDoInput(true);
                        conn.setDoOutput(true);


                        OutputStream os = null;
                        try {
                            os = conn.getOutputStream();
                        } catch (IOException e) {
                            error = true;
                            doExit = 1;
                            e.printStackTrace();
                        }
                        if (doExit == 0) {
                            BufferedWriter writer = null;
                            try {
                                writer = new BufferedWriter(
                                        new OutputStreamWriter(os, "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                error = true;
                                doExit = 1;
                                e.printStackTrace();
                            }
                            if (doExit == 0) {
                                try {
                                    writer.write(postDataStr(postDataParams));
                                } catch (IOException e) {
                                    error = true;
                                    doExit = 1;
                                    e.printStackTrace();
                                }
                                if (doExit == 0) {
                                    try {
                                        writer.flush();
                                    } catch (IOException e) {
                                        error = true;
                                        doExit = 1;
                                        e.printStackTrace();
                                    }
                                    if (doExit == 0) {
                                        try {
                                            writer.close();
                                        } catch (IOException e) {
                                            error = true;
                                            doExit = 1;
                                            e.printStackTrace();
                                        }
                                        if (doExit == 0) {
                                            try {
                                                os.close();
                                            } catch (IOException e) {
                                                error = true;
                                                doExit = 1;
                                                e.printStackTrace();
                                            }
                                            if (doExit == 0) {
                                                try {
                                                    responseCode = conn.getResponseCode();
                                                } catch (IOException e) {
                                                    error = true;
                                                    doExit = 1;
                                                    e.printStackTrace();
                                                }
                                                if (doExit == 0) {
                                                    conn.disconnect();
                                                    if (responseCode == HttpURLConnection.HTTP_OK) {
                                                        doExit = 0;
                                                    } else {
                                                        error = true;
                                                        doExit = 1;
                                                    }

                                                }
                                            }
                                        }
                                    }
                                }

                            }

                        }
                    }
                }
                if (conn != null) conn.disconnect();
            }

            return doExit;
        }

        @Override
        protected void onPostExecute(final Integer error) {
            if (error == 0) {
                Log.e("Write Tracker Name", "Success");

                reloadLastURL();
                setLoadRefresh();


                String info = getString(R.string.tracker_name_success);
                Snackbar snackbar = Snackbar.make(mainView, info, Snackbar.LENGTH_LONG)
                        .setAction("Action", null);
                snackbar.show();
            } else {
                Log.e("Write Tracker Name", "Error");
            }
        }
    }

    /**
     * Needs a connection; offline it only shows a snackbar. Any running rename task is cancelled
     * first.
     */
    private void updateTrackerName() {
        if (checkOnline()) {
            Log.e("UpdateTrackerName", "true");
            if (writeTrackerNameTask != null) {
                writeTrackerNameTask.cancel(true);
                writeTrackerNameTask = null;
            }
            writeTrackerNameTask = new writeTaskTrackerName();
            Utils.executeAsyncTask(writeTrackerNameTask);
        } else {
            Snackbar snackbar = Snackbar.make(mainView, "Offline", Snackbar.LENGTH_LONG)
                    .setAction("Action", null);
            snackbar.show();
        }
    }

    public void vibrate() {
        vibrate(mainView.getRootView());
    }

    /**
     * Throttled to one haptic per 500 ms. For example, calls at t=1000 and t=1300 give one
     * vibration, and a call at t=1600 gives another because 600 > 500. FLAG_IGNORE_GLOBAL_SETTING
     * plays it even when system haptics are off.
     */
    public void vibrate(View mainView) {
        long currVibTime = System.currentTimeMillis();
        if (currVibTime - lastVibTime > 500) {
            lastVibTime = currVibTime;
            mainView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
    }

    /**
     * Rebuilds the page URL from the current preferences, without autostarton. The emergency flag
     * is concatenated as a boolean, which produces the same true or false words as the other
     * builders.
     */
    private void reloadURLPage() {
        String fallsensorOnStr = "false";
        if (prefs.getBoolean("FallsensorEnabled", false)) { fallsensorOnStr = "true"; }

        double lastEmergencyLatAlarm = Double.longBitsToDouble(prefs.getLong("LastAlarmLatitude", 0));
        double lastEmergencyLongAlarm = Double.longBitsToDouble(prefs.getLong("LastAlarmLongitude", 0));

        String alarmEmergencyAddress = prefs.getString("AddAlarmEmergencyAddress", "");
        long lastAlarmTime = prefs.getLong("LastEmergencyAlarmExt" + alarmEmergencyAddress, 0);
        long lastFallsensorAlarmTime = prefs.getLong("LastFallsensorAlarmExt", 0);
        String lastAlarmDeviceName = prefs.getString("LastEmergencyAlarmDevice", "");
        if (lastAlarmTime == 0 && lastFallsensorAlarmTime == 0) {
            lastEmergencyLatAlarm = Double.longBitsToDouble(prefs.getLong("LastLatitude", 0));
            lastEmergencyLongAlarm = Double.longBitsToDouble(prefs.getLong("LastLongitude", 0));
        }

        String locationStrEnd = "&lat=" + lastEmergencyLatAlarm + "&lng=" + lastEmergencyLongAlarm;
        locationStrEnd += "&alarmtime=" + lastAlarmTime + "&lastdevice=" + lastAlarmDeviceName + "&alarmtimefall=" + lastFallsensorAlarmTime;

        String loadURL = "https://gps.tracking-service.example/4gapp/v1081/home_app.php?inapp=true&appmode=" + AppMode +
                "&emergencyon=" + prefs.getBoolean("EmergencyEnabled", false) +
                "&fallsensoron=" + fallsensorOnStr + locationStrEnd;

        // save URL
        saveLastURL(loadURL);

        // load WebView
        webView.loadUrl(loadURL);
        setLoadRefresh();
    }
}
