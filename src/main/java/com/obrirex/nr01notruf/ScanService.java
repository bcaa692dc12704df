/*
 * Runs as a sticky foreground service that watches for emergencies and raises alarms. It cycles
 * Bluetooth LE scans looking for a beacon frame from a paired emergency button, and it reads
 * accelerometer, linear-acceleration, gyroscope and game-rotation events to detect falls. It also
 * keeps a last known position from the GPS and network providers. Either trigger ends in
 * doEmergencyAlarm or doFallDetected, which send SMS and mail, place calls, store the alarm
 * position and post a notification with sound and vibration. Other components drive it through
 * one-shot SharedPreferences flags handled by prefsListener, and three self-rescheduling timers
 * keep scanning, location and Bluetooth in step.
 */
package com.obrirex.nr01notruf;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.android.internal.telephony.ITelephony;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Service for scanning for Bluetooth LE sensors.
 */
public class ScanService extends Service  implements SensorEventListener{
    private static final String TAG = "ScanService";


    /**
     * When false, the Bluetooth, screen, SMS and mail diagnostics wrapped in this check are
     * skipped; the many Log.e calls outside such checks always run.
     */
    boolean DEBUG = false;

    private MyLocationListener MyLocListener;
    /**
     * Minimum time in milliseconds and minimum distance in metres between updates; both values
     * apply to the GPS and the network requests made in startLocListening.
     */
    protected static final long LOCATION_UPDATE_TIME_INTERVAL = 5000;
    protected static final float LOCATION_UPDATE_DISTANCE_INTERVAL = 5;
    private LocationManager lm;
    /**
     * Time of the latest fix as reported by Location.getTime. It is restored from prefs in
     * onCreate and compared in checkTime against a 10-minute age limit.
     */
    private long lastLocationTime = 0;
    private Location mCurrentLocation = null;

    /**
     * Last known position, held in memory for map links and for the alarm upload. It is mirrored
     * to prefs as raw double bits through setPrefDouble, and a value never stored reads back as
     * 0.0.
     */
    private double lastLatitude;
    private double lastLongitude;

    private NotificationManager manager;
    /**
     * Base value for the PendingIntent request codes built in addMainNotification and
     * addNewNotification; it is not itself a notification id.
     */
    int notificationID = 101101;
    private Notification mainNotification = null;



    PowerManager pm;
    /**
     * Partial wake lock that ScreenReceiver acquires when the screen turns off and releases when
     * it turns on; onDestroy releases it if still held.
     */
    PowerManager.WakeLock wakeLock;

    public BluetoothAdapter mBtAdapter;
    private BluetoothManager bluetoothManager;

    public SharedPreferences prefs;
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    private KeyguardManager kgManager;
    private KeyguardManager.KeyguardLock keyguardLock;

    private WifiManager wifiManager;
    private AudioManager audioManager;
    private TelephonyManager phoneManager;
    private BroadcastReceiver mReceiverBluetooth = null;
    private BroadcastReceiver mReceiverScreen = null;

    private ConnectivityManager connManager;

    private ITelephony telephonyService;
    private BluetoothLeScanner bluetoothLeScanner;
    private ArrayList<ScanFilter> leFilters;
    private ScanSettings leScanSettings;
    private BroadcastReceiver broadcastReceiver;

    private Sensor mAccelerometer;
    private Sensor mLinearAcceleration;
    private Sensor mOrientation;
    private Sensor mGyroscope;
    private Sensor mGameRotate;
    private SensorManager mSensorManager;

    /**
     * Flat-pose state. Game-rotation events write lastFlat and lastFlatCheckTime, or the
     * accelerometer branch forces them when the device has no gyroscope, and checkFallIsTrue reads
     * them 3 s after a free-fall candidate.
     */
    private long lastFlatCheckTime = 0;
    private boolean lastFlatCheck = true;
    private long lastFlatTime = 0;
    boolean lastFlat = false;
    /**
     * Millisecond timestamps that gate the fall pipeline. lastFallDetected limits free-fall
     * candidates to one per 5 s, and lastMotionDetected and lastHighLAcc must both fall within 5.5
     * s of the verification. lastFallVerified blocks new motion runs for 10 s after a confirmed
     * fall, and lastFallChecked holds off the summed-acceleration detector for 4 s.
     */
    private long lastFallDetected = 0;
    private long lastMotionDetected = 0;
    private long lastFallVerified = 0;
    private long lastFallChecked = 0;
    private long lastSingleAccDetected = 0;
    private long lastAccSumDetected = 0;
    private long lastAccDetected = 0;
    private long lastHighLAcc = 0;

    /**
     * State of the summed-absolute-acceleration detector in the accelerometer branch.
     * AccDetectStart marks where a run above threshMotionD began, AccDetectEnd where a run last
     * closed, and AccWasLast whether the previous sample still belonged to a run.
     */
    private long AccDetectStart = 0;
    private long AccDetectEnd = 0;
    private boolean AccWasLast = false;

    /**
     * Motion-run state. MotionStart and MotionEnd bound the current or last run, MotionWasLast
     * says a run is open, and MotionPreWasLast lets a single below-threshold sample pass before
     * the run closes. LastMotionTime keeps the scaled length of the latest closed run.
     */
    private long MotionStart = 0;
    private long MotionEnd = 0;
    private boolean MotionWasLast = false;
    private long LastMotionTime = 0;
    private boolean MotionPreWasLast = false;
    /**
     * Set by the first linear-acceleration event. Once true, the accelerometer branch stops
     * running its own motion detector and the linear sensor supplies motion runs instead.
     */
    private boolean LAccPresent = false;

    private ArrayList<Double> accArray = new ArrayList<>();

    /**
     * Run counters for the three timers. A count of zero makes the next delay align to a point in
     * the clock minute instead of a full period, and checkTime also skips the Bluetooth restart
     * check on its first run.
     */
    int checkTimeCount = 0;
    int checkTimeCount2 = 0;
    int checkTimeCount3 = 0;

    private long lastCallMatchTime = 0;

    private String appName;

    private BluetoothLeAdvertiser BtAdvertiser = null;
    private boolean canAdvertise = false;
    private boolean isAdvertising = false;

    private String phoneState = "";

    private PendingIntent permissionIntent;

    /**
     * True while a scan is considered running; startScan and unblockLEScan only start one when it
     * is false, and stopScan always clears it. startScan also sets it when it has only asked a
     * disabled adapter to switch on.
     */
    private boolean mScanning = false;

    private Handler mBtEnableHandler;
    private Runnable mBtEnableRunnable;

    private Handler mHandler;
    private Handler mScanHandler;
    private AudioManager.OnAudioFocusChangeListener afChangeListener;

    private Handler timeHandler;
    private Runnable timeRunnable;
    private Handler timeHandler2;
    private Runnable timeRunnable2;
    private Handler timeHandler3;
    private Runnable timeRunnable3;
    private Runnable mStopRunnable;
    private Runnable mStartRunnable;
    private Handler playSoundHandler;
    private Runnable playSoundRunnable;
    private Handler playSoundSirenHandler;
    private Runnable playSoundSirenRunnable;

    private Handler ppTimerHandler;
    private Runnable ppTimerRunnable;

    private Handler ghostActivityHandler;
    private Runnable ghostActivityRunnable;

    private Handler ghostActivityHandler2;
    private Runnable ghostActivityRunnable2;

    private Handler ghostActivityHandler3;
    private Runnable ghostActivityRunnable3;

    private Handler ghostActivityHandler4;
    private Runnable ghostActivityRunnable4;

    private Handler advertiseHandler;
    private Runnable advertiseRunnable;
    private Handler advertiseHandler2;
    private Runnable advertiseRunnable2;
    private Handler advertiseHandler3;
    private Runnable advertiseRunnable3;
    private Handler advertiseHandler4;
    private Runnable advertiseRunnable4;

    public Handler progressHandler;
    public Runnable progressRunnable;
    /**
     * Pause in milliseconds between the end of one scan window and the next startScan.
     * leScanStopDelay is the window length; startScan and unblockLEScan overwrite it with 12000 or
     * 10000 before posting the stop.
     */
    private int leScanStartDelay = 1000;
    private int leScanStopDelay = 30000;
    private float lastGyroX = 0;
    private float lastGyroY = 0;
    private float lastGyroZ = 0;

    private float lastIncSum = 0;
    private float lastIncCount = 0;

    /**
     * Holds the pending 3 s verification from checkFallIsTrue. It is replaced on each new
     * candidate, so only the latest check runs.
     */
    private Handler fallCheckHandler = null;
    private Runnable fallCheckRunnable = null;

    private static final int ADVERTISE_NO_VOLTAGE = 0x00;
    private static final int ADVERTISE_POS_ARM_CONFIRM1 = 7;
    private static final int ADVERTISE_POS_ARM_CONFIRM2 = 8;
    private static final int ADVERTISE_POS_DISARM_CONFIRM = 9;


    /**
     * networkID is the 4-character ID from prefs and networkIDHex its bytes as hex. isSameNetwork
     * compares advertised bytes against networkID, and BEACON_UUID1 is built from the first two
     * hex bytes in swapped order.
     */
    private String networkIDDefault;
    private String networkIDHex;
    private String networkID;
    private ParcelUuid BEACON_UUID;
    private ParcelUuid BEACON_UUID0;
    private ParcelUuid BEACON_UUID1;
    private ParcelUuid BEACON_UUID2;
    private ParcelUuid BEACON_UUID_DEFAULT;

    /**
     * Fallback values. The bytes of defaultSecretKey become secretKeyByteDefault, which
     * encryptDefault and decryptDefault use as their key.
     */
    private String defaultNetworkID = "0000";
    private String defaultUserPassword = "01234567";
    private String defaultSecretKey = "0123456789abcdef";

    private static final int MESSAGE_STRUCTURE_OLD = 0;
    private static final int MESSAGE_STRUCTURE_NEW= 1;

    private int messageStructure;
    /**
     * AES key bytes for encrypt and decrypt: 16 ASCII characters from the secretKey preference, so
     * 16 bytes and therefore an AES-128 key.
     */
    private byte[] secretKeyByte;
    private byte[] secretKeyByteDefault;

    /**
     * Set once addMainNotification has called startForeground; the preference handlers check it
     * before posting the foreground notification again.
     */
    private boolean isForeground = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "ScanService creating");
        // Installs the process-wide handler for uncaught exceptions before any later setup step
        // can fail.
        Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(getApplicationContext()));


        manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Every preference read and write in this service goes through this single file, including
        // the command flags that other components set.
        prefs = getSharedPreferences("Nr01Notruf01_Prefs", MODE_PRIVATE);

        vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        mSensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mLinearAcceleration = mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        mGameRotate = mSensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        mGyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        mOrientation = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        // Falls back to the uncalibrated gyroscope, since onSensorChanged accepts both types. Any
        // of these sensor fields stays null on a device that lacks the sensor.
        if(mGyroscope==null){mGyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED);}
        // Log all available sensors
        List<Sensor> sensorList = mSensorManager.getSensorList(Sensor.TYPE_ALL);
        for(Sensor s: sensorList){
            Log.e("AVAILABLE SENSOR: ", s.toString());
        }

        pm = (PowerManager) getSystemService(POWER_SERVICE);
        // The lock is only created here; it is acquired later, when the screen turns off.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLockAIS");

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBtAdapter = bluetoothManager.getAdapter();


        // From API 23 the telecom manager and a PhoneAccountHandle are prepared for sendCall and
        // stopCall. On older versions tm and handle stay null, and the code paths that use them
        // only run from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            appName = getApplicationName(getApplicationContext());

            tm = (TelecomManager) getApplicationContext().getSystemService(Context.TELECOM_SERVICE);
            ComponentName componentName = new ComponentName("com.android.server.telecom", "com.android.server.telecom.settings.EnableAccountPreferenceActivity");
            handle = new PhoneAccountHandle(componentName, appName);
        }

        // Generates a 16-character key on the first run and stores it. commit writes
        // synchronously, so the key is on disk before any encryption. Later starts reuse the
        // stored key.
        if (prefs.getString("secretKey", "").equals("")) {
            String secretKey = randomPhrase(16);
            prefs.edit().putString("secretKey", secretKey).commit();
            secretKeyByte = secretKey.getBytes();
        } else {
            secretKeyByte = prefs.getString("secretKey", "").getBytes();
        }
        secretKeyByteDefault = defaultSecretKey.getBytes();


        // A random 4-character network ID is likewise created once and persisted, so it stays
        // stable across restarts.
        if (prefs.getString("UserNetworkID", "").equals("")) {
            String UserNetID = randomPhrase(4);
            prefs.edit().putString("UserNetworkID", UserNetID).commit();
        }

        networkID = prefs.getString("UserNetworkID", "");
        // Example: the ID "AB01" gives the bytes 41 42 30 31 and the networkIDHex "41423031".
        networkIDHex = byteToHex(StringToByte(networkID));


        // Puts the first two ID bytes, swapped, into the 16-bit slot of a Bluetooth base UUID. For
        // "41423031" this gives "00004241-0000-1000-8000-00805F9B34FB".
        String uuid0String = "0000" + networkIDHex.substring(2, 4)+networkIDHex.substring(0, 2) + "-0000-1000-8000-00805F9B34FB";
        BEACON_UUID0 = ParcelUuid.fromString("00001801-0000-1000-8000-00805F9B34FB");
        BEACON_UUID = ParcelUuid.fromString("00000000-0000-1000-8000-00805F9B34FB");
        BEACON_UUID1 = ParcelUuid.fromString(uuid0String);
        BEACON_UUID2 = ParcelUuid.fromString("0000CCAA-0000-1000-8000-00805F9B34FB");


        networkIDDefault = "00000000";
        String uuid0String_default = "0000" + networkIDDefault.substring(2, 4)+networkIDDefault.substring(0, 2) + "-0000-1000-8000-00805F9B34FB";
        BEACON_UUID_DEFAULT = ParcelUuid.fromString(uuid0String_default);




        // Advertising is assumed possible from API 21 on. The advertiser object can still be null
        // or fail to load, and the flag is published to prefs for other screens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            canAdvertise = true;
        } else {
            canAdvertise = false;
        }

        if(canAdvertise) {
            try {
                BtAdvertiser = mBtAdapter.getBluetoothLeAdvertiser();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        prefs.edit().putBoolean("CanAdvertiseBLE", canAdvertise).commit();

        lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        // Restores the position that setPrefDouble saved as raw long bits. A missing key yields
        // bits 0, which decode to 0.0.
        lastLatitude = Double.longBitsToDouble(prefs.getLong("LastLatitude", 0));
        lastLongitude = Double.longBitsToDouble(prefs.getLong("LastLongitude", 0));

        lastLocationTime = prefs.getLong("LastLocationTime", 0);

        // On a permanent focus loss, focus is abandoned and the alarm player is released.
        // Transient loss and regained focus leave playback untouched.
        afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override public void onAudioFocusChange(int focusChange) {
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    return;
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    audioManager.abandonAudioFocus(afChangeListener);
                    if(alarmSound!=null) {
                        alarmSound.release();
                        alarmSound = null;
                    }
                }
            }
        };


        phoneManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);


        // Command channel from other components. The sender writes a trigger key true, it is
        // handled here, and the handler writes it back false so the next true is a change again.
        // Writing false fires this listener once more, but the getBoolean check keeps the action
        // from repeating.
        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
                                                  String key) {
                // blockLEScan is a state key rather than a one-shot trigger, so it is not reset;
                // its value chooses between blocking and unblocking.
                if(key.equals("blockLEScan")) {
                    if (sharedPreferences.getBoolean(key, false)){
                        blockLEScan();
                    } else {
                        unblockLEScan();
                    }
                }
                if(key.equals("StartScanBLE")) {
                    if (sharedPreferences.getBoolean(key, false)) {
                        prefs.edit().putBoolean(key, false).commit();
                        startScan();
                    }
                }
                if(key.equals("StopScanBLE")) {
                    if (sharedPreferences.getBoolean(key, false)) {
                        prefs.edit().putBoolean(key, false).commit();
                        stopScan();
                    }
                }
                // Stops the service only when a manual switch-off or a logout was recorded in the
                // last 5 s. A killService flag on its own therefore has no effect.
                if(key.equals("killService")) {
                    if (sharedPreferences.getBoolean(key, false)){
                        prefs.edit().putBoolean(key, false).commit();
                        long manualOffTime = prefs.getLong("manualOffTime", 0);
                        long lastLogout = prefs.getLong("LastLogout", 0);
                        long currentTime = System.currentTimeMillis();
                        if(currentTime - manualOffTime < 5000 || currentTime - lastLogout < 5000) {
                            killService();
                        }
                    }
                }

                if(key.equals("PlaySoundAlarm")) {
                    if (sharedPreferences.getBoolean(key, false)){
                        prefs.edit().putBoolean(key, false).commit();
                        playSoundAlarm();
                        messageVibe2();
                        Log.e("New SOS Alarm", "true");
                    }
                }

                if(key.equals("NewNotification")) {
                    if (sharedPreferences.getBoolean(key, false)){
                        prefs.edit().putBoolean(key, false).commit();
                        messageVibe2();
                        Log.e("New Notification", "true");
                    }
                }



                if(key.equals("StopSounds")) {
                    if (sharedPreferences.getBoolean(key, false)){
                        prefs.edit().putBoolean(key, false).commit();
                        stopSounds();
                    }
                }




                // Runs the full emergency alarm with a fixed placeholder address and the test
                // texts, which exercises every enabled channel.
                if(key.equals("StartEmergencyTestAlarm")) {
                    if (sharedPreferences.getBoolean(key, false)){
                        prefs.edit().putBoolean(key, false).commit();
                        long currentTime = System.currentTimeMillis();
                        doEmergencyAlarm("FF:FF:FF:FF:FF:FF", currentTime, true);
                    }
                }

                // Location listening, the Bluetooth self-check and the foreground notification
                // start only while the emergency feature is enabled.
                if(key.equals("StartLocationListen")) {
                    if (sharedPreferences.getBoolean(key, false)){
                        prefs.edit().putBoolean(key, false).commit();

                        boolean emergencyEnabled = prefs.getBoolean("EmergencyEnabled", false);
                        if(emergencyEnabled) {
                            startLocListening();
                            selfCheckBluetooth();

                            if (!isForeground) {
                                addMainNotification();
                            }
                        }
                    }
                }
                if(key.equals("StartFallSensorListen")) {
                    if (sharedPreferences.getBoolean(key, false)){
                        prefs.edit().putBoolean(key, false).commit();

                        boolean fallSensorEnabled = prefs.getBoolean("FallsensorEnabled", false);
                        if(fallSensorEnabled) {
                            registerMotionSensors();
                            startLocListening();

                            if (!isForeground) {
                                addMainNotification();
                            }
                        }
                    }
                }
                // Location listening is stopped only when both features are off. Motion sensors
                // are not unregistered here.
                if(key.equals("StopFallSensorListen")) {
                    if (sharedPreferences.getBoolean(key, false)){
                        prefs.edit().putBoolean(key, false).commit();

                        boolean fallSensorEnabled = prefs.getBoolean("FallsensorEnabled", false);
                        boolean emergencyEnabled = prefs.getBoolean("EmergencyEnabled", false);
                        if(!fallSensorEnabled && !emergencyEnabled) {
                            stopLocListening();
                        }
                    }
                }
                // Only clears the flag; no listener or scan is stopped by it.
                if(key.equals("StopEmergencyListen")) {
                    if (sharedPreferences.getBoolean(key, false)){
                        prefs.edit().putBoolean(key, false).commit();
                    }
                }
                if(key.equals("StopLocationListen")) {
                    if (sharedPreferences.getBoolean(key, false)){
                        prefs.edit().putBoolean(key, false).commit();
                        boolean emergencyEnabled = prefs.getBoolean("EmergencyEnabled", false);
                        if(emergencyEnabled) {
                            stopLocListening();
                        }
                    }
                }

                // Records the refresh time that checkLastLoadRefresh compares against in
                // checkTime3.
                if(key.equals("ResetRefresh")) {
                    if (sharedPreferences.getBoolean(key, false)){
                        prefs.edit().putBoolean(key, false).commit();
                        long time = System.currentTimeMillis();
                        prefs.edit().putLong("LastLoadRefresh", time).commit();
                    }
                }
            }
        };

        // Receivers for adapter on/off and for connection changes are unregistered in onDestroy.
        // mReceiverBluetoothAdapter is a field initializer, so it already exists at this point.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiverBluetooth = new BluetoothReceiver(), filter);

        IntentFilter filter2 = new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        registerReceiver(mReceiverBluetoothAdapter, filter2);
        // Reacts to the app's own "getting_data" broadcast by playing the alarm sound when the
        // broadcast carries NewAlarm=true.
        broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equalsIgnoreCase("getting_data")) {
                    boolean isAlarm = intent.getBooleanExtra("NewAlarm", false);

                    if (isAlarm) {
                        Log.e("NewAlarmBC", "true");
                        playSoundAlarm();
                    }

                }
            }};
        IntentFilter filter3 = new IntentFilter();
        filter3.addAction("getting_data");
        registerReceiver(broadcastReceiver, filter3);

        kgManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        // Both handlers bind to the looper of the thread running onCreate, the main thread, so all
        // posted scan and timer work runs there.
        mHandler = new Handler();
        mScanHandler = new Handler();
        // Stop and start runnables form the scan cycle. startScan posts mStopRunnable and stopScan
        // posts mStartRunnable, and the start side only scans again while emergency monitoring or
        // pairing is wanted.
        mStopRunnable = new Runnable() {
            @Override
            public void run() {
                if (Looper.myLooper() == null) Looper.prepare();
                stopScan();
            }
        };
        mStartRunnable = new Runnable() {
            @Override
            public void run() {
                if (Looper.myLooper() == null) Looper.prepare();
                boolean emergencyEnabled = prefs.getBoolean("EmergencyEnabled", false);
                boolean waitingAddEmergency = prefs.getBoolean("WaitingAddEmergency", false);
                if(emergencyEnabled || waitingAddEmergency) {
                    startScan();
                }
            }
        };

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Goes to the foreground right away, from onCreate.
        addMainNotification();
        registerScreenReceiver();
    }

    //region ServiceStart

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.e(TAG, "ScanService starting");

        // The listener is registered here on each start and removed in onDestroy. Before this
        // point, preference flags are not handled.
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);

        boolean emergencyEnabled = prefs.getBoolean("EmergencyEnabled", false);
        boolean fallsensorEnabled = prefs.getBoolean("FallsensorEnabled", false);


        // Opens the first scan window at once, then starts the three timers, motion sensors if
        // enabled, and location.
        startScan();

        checkTime();
        checkTime2();
        checkTime3();

        boolean MorHigher = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        // The background-location permission result is only logged; nothing in this method depends
        // on it.
        int hasBackgroundLocationPermission = PackageManager.PERMISSION_GRANTED;
        if (MorHigher && emergencyEnabled) {
            hasBackgroundLocationPermission = checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        Log.e("valueBACK", "_" + hasBackgroundLocationPermission);

        if(fallsensorEnabled) {
            registerMotionSensors();
        }

        startLocListening();

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand again.
        return Service.START_STICKY;
    }

    //endregion
    private void addMainNotification(){
        // Request code example: a currentTimeMillis of 1700000000000 divided by 1e9 gives 1700, so
        // UID is 101101 + 1700 = 102801. It changes only about every 11.6 days, so repeated calls
        // reuse the same PendingIntent.
        int UID = notificationID + (int) (System.currentTimeMillis() / 1000000000L);

        Intent secureIntent = new Intent(getApplicationContext(), MainActivity.class);
        secureIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        secureIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), UID, secureIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // From API 26 a channel must exist before the notification is built, and IMPORTANCE_NONE
        // keeps it silent. The foreground id is 2 in this branch and 1 in the other.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the Foreground Service
            String channelOneID = "my_channel_02";
            String channelOneName = "Scan Background Service";
            int importance = NotificationManager.IMPORTANCE_NONE;
            NotificationChannel notificationChannel = new NotificationChannel(channelOneID, channelOneName, importance);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationChannel.setShowBadge(false);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            mainNotification = new NotificationCompat.Builder(this, channelOneID)
                    .setOngoing(true)
                    .setContentTitle(getString(R.string.running_in_background2))
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.notify_icon_emergency)
                    .setContentIntent(pi)
                    .build();
            startForeground(2, mainNotification);
            isForeground = true;
        } else {
            // Create the Foreground Service
            mainNotification = new Notification.Builder(this).setOngoing(true)
                    .setContentTitle(getString(R.string.running_in_background2))
                    .setPriority(Notification.PRIORITY_MIN)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.notify_icon_emergency)
                    .setContentIntent(pi)
                    .build();
            startForeground(1, mainNotification);
            isForeground = true;
        }
    }

    /**
     * Waveform in milliseconds: start at once, vibrate 100, pause 100, vibrate 100.
     */
    static long[] vibeVibe = {0, 100, 100, 100};

    @Override
    public void onSensorChanged(SensorEvent event) {

        // All detection is skipped while the fall-sensor setting is off, even if the sensor
        // listeners are still registered.
        if(prefs.getBoolean("FallsensorEnabled",false)){

            long time = System.currentTimeMillis();

            // Every threshold comes from sensitivity, default 50. At 50: dif=|50-25-75|=50,
            // difRatio=0.667, divMotionGrade=0, threshMotionBase=-0.833, threshMotion=6.17 and
            // threshMotionD=36.67. At 100: difRatio=0, base=-2.5, threshMotion=4.5 and
            // threshMotionD=20. A higher sensitivity therefore lowers the thresholds.
            int sensitivity = prefs.getInt("FallsensorSensitivity", 50);
            int dif = (sensitivity - 25) - 75;
            if (dif < 0) {
                dif = dif * -1;
            }

            double difRatio = dif/75.0;
            double sensitivityBelowMiddle = 50 - sensitivity;
            double divMotionGrade = sensitivityBelowMiddle/10.0;
            double divDiff = 0.025 * difRatio;
            double threshMotionBase = divMotionGrade * .5 - difRatio * 1.25;
            double threshMotionD = divMotionGrade * 5.0 - difRatio * 12.5 + 45.0;
            double threshMotion = threshMotionBase + 7.0;
            // Fixed at (0.25 + 0.55) * 1000 = 800 ms whatever the sensitivity. The durations
            // compared against it are already multiplied by motionD.
            int threshMotionDuration = (int)((.25 + (1.25 * 44.0)/100.0) * 1000.0);

            // At sensitivity 0 or 1 the summed-acceleration threshold is multiplied by 10000, so
            // it cannot be reached; the free-fall window is closed further down as well.
            if(sensitivity<=1) {threshMotionD = threshMotionD*10000.0;}

            // Linear acceleration excludes gravity, so the vector length is near 0 at rest and
            // spikes on impact or shaking.
            if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
                LAccPresent = true;

                double valueX = event.values[0];
                double valueY = event.values[1];
                double valueZ = event.values[2];

                double valueSum = Math.sqrt(Math.pow(valueX,2)+Math.pow(valueY,2)+Math.pow(valueZ,2));

                // A very strong jolt (length over 80, or over 60 from sensitivity 90) is stored as
                // lastHighLAcc, one of the two conditions checkFallIsTrue needs.
                if(valueSum > (sensitivity<90?80.0:60.0)) {
                    lastHighLAcc = time;
                    Log.e("MotionHighVal", "true");
                }

                // Scaled time: real elapsed time is doubled, so the 800 ms duration is reached
                // after 400 ms above threshMotion. The outer check waits 2 s after the last run
                // and 5 s after the last detection.
                double motionD = 2.0;
                if((time - MotionEnd > 2000) && time - lastMotionDetected > 5000) {
                    if(valueSum > threshMotion){
                        if (!MotionWasLast) {
                            MotionStart = time;
                            MotionWasLast = true;
                        } else {
                            // Example: MotionStart 1000 and time 1450 give (450 * 2) = 900, which
                            // is at least 800 and counts as motion. If a fall was verified in the
                            // last 10 s, the run is discarded instead.
                            long motionT = (long) ((time - MotionStart)*motionD);
                            if (time - lastFallVerified > 10000) {
                                if (motionT >= threshMotionDuration) {
                                    MotionWasLast = false;
                                    MotionEnd = time;
                                    lastMotionDetected = time;
                                    Log.e("Motion: ", "MotionDetected");
                                    LastMotionTime = motionT;
                                    Log.e("MotionDuration: ", "_"+LastMotionTime);
                                }
                            } else {
                                MotionEnd = time;
                                MotionWasLast = false;
                            }
                        }
                    } else {
                        // One sample below threshold is tolerated through MotionPreWasLast; the
                        // second one closes the run. Its scaled length still counts as motion when
                        // it reached the duration.
                        if(MotionWasLast) {
                            if(!MotionPreWasLast) {
                                MotionPreWasLast = true;
                            } else {
                                MotionPreWasLast = false;
                                MotionEnd = time;
                                long motionT2 = (long) ((time - MotionStart)*motionD);
                                LastMotionTime = motionT2;
                                Log.e("MotionDuration", "_"+LastMotionTime);
                                if (LastMotionTime >= threshMotionDuration) {
                                    if (time - lastFallVerified > 10000) {
                                        lastMotionDetected = time;
                                        Log.e("Motion: ", "MotionDetected");
                                    }
                                }
                                MotionWasLast = false;
                            }
                        }
                    }
                }
            } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // The raw accelerometer includes gravity, so at rest the length is about 9.8 m/s².
                // valueDiff is the distance from 9, times 3; a length of 12 gives |12 - 9| * 3 =
                // 9.
                double valueX = event.values[0];
                double valueY = event.values[1];
                double valueZ = event.values[2];

                double valueSum = Math.sqrt(Math.pow(valueX,2)+Math.pow(valueY,2)+Math.pow(valueZ,2));

                double valueDiff = valueSum - 9.0;
                if(valueDiff < 0) {valueDiff = valueDiff * -1;}

                valueDiff = valueDiff * 3.0;

                double motionD = 7.0;
                // This motion detector runs only on devices without a linear-acceleration sensor.
                // It uses a base of threshMotionBase + 5.5 (4.67 at sensitivity 50) and a time
                // factor of 7, so about 115 ms above threshold reaches 800.
                if(!LAccPresent) {
                    double threshMotionAcc = threshMotionBase + 5.5;

                    // Strong-jolt limit on valueDiff: 70 below sensitivity 70, 60 from 70 to 84,
                    // and 45 from 85 up.
                    if (valueDiff > (sensitivity < 85 ? (sensitivity < 70 ? 70.0 : 60) : 45.0)) {
                        lastHighLAcc = time;
                        Log.e("MotionHighVal", "true");
                    }

                    if ((time - MotionEnd > 2000) && time - lastMotionDetected > 4000) {
                        if (valueDiff > threshMotionAcc) {
                            if (!MotionWasLast) {
                                MotionStart = time;
                                MotionWasLast = true;
                            } else {
                                // For one manufacturer name the time factor rises to 10, so a run
                                // reaches 800 after 80 ms.
                                String deviceName = getDeviceName().toLowerCase();
                                if (deviceName.contains("ulefone")) {
                                    motionD = 10.0;
                                }
                                long motionT = (long) ((time - MotionStart) * motionD);

                                if (time - lastFallVerified > 10000) {
                                    if (motionT >= threshMotionDuration) {
                                        MotionWasLast = false;
                                        MotionEnd = time;
                                        lastMotionDetected = time;
                                        Log.e("Motion: ", "MotionDetected");
                                        LastMotionTime = motionT;
                                        Log.e("MotionDuration: ", "_" + LastMotionTime);
                                    }
                                } else {
                                    MotionEnd = time;
                                    MotionWasLast = false;
                                }
                            }
                        } else {
                            if (MotionWasLast) {
                                if (!MotionPreWasLast) {
                                    MotionPreWasLast = true;
                                } else {
                                    MotionPreWasLast = false;
                                    MotionEnd = time;
                                    // The closing path always uses a factor of 7, even where
                                    // motionD was raised above.
                                    long motionT2 = (long) ((time - MotionStart) * 7.0);
                                    LastMotionTime = motionT2;
                                    Log.e("MotionDuration", "_" + LastMotionTime);
                                    if (LastMotionTime >= threshMotionDuration) {
                                        if (time - lastFallVerified > 10000) {
                                            lastMotionDetected = time;
                                            Log.e("Motion: ", "MotionDetected");
                                        }
                                    }
                                    MotionWasLast = false;
                                }
                            }
                        }
                    }
                }

                // From here on the axes are absolute values for a second detector that compares
                // |x| + |y| + |z| with threshMotionD. A phone lying flat at rest gives about 0 + 0
                // + 9.8 = 9.8, well under 36.67 at sensitivity 50.
                if(valueX<0){valueX = valueX * -1;}
                if(valueY<0){valueY = valueY * -1;}
                if(valueZ<0){valueZ = valueZ *-1;}

                double valueAccSum = valueX+valueY+valueZ;

                // A run starts when the sum first exceeds the threshold. Once it has lasted at
                // least the duration, it is accepted only if it is no more than 100 ms over (800
                // to 900 ms at any sensitivity), with no fall check in 4 s and no fall verified in
                // 10 s; otherwise a new run starts. A sample below the threshold closes the run,
                // and new runs wait 1 s after a close.
                if(time - AccDetectEnd > 1000) {
                    if(valueAccSum > threshMotionD) {
                        long motionAccT = time - AccDetectStart;
                        if(motionAccT < threshMotionDuration) {
                            if(!AccWasLast) {
                                AccDetectStart = time;
                                AccWasLast = true;
                            }
                        } else {
                            if (time - lastFallChecked > 4000) {
                                if (time - lastFallVerified > 10000) {
                                    if (motionAccT <= threshMotionDuration + 100) {
                                        AccWasLast = false;
                                        AccDetectEnd = time;
                                        lastAccDetected = time;
                                    } else {
                                        AccDetectStart = time;
                                        AccWasLast = true;
                                    }
                                } else {
                                    AccDetectStart = time;
                                    AccWasLast = true;
                                }
                            } else {
                                AccDetectStart = time;
                                AccWasLast = true;
                            }
                        }
                    } else {
                        if(AccWasLast) {
                            AccDetectEnd = time;
                        }
                        AccWasLast = false;
                    }
                }

                // Rounds the gravity-included length to two decimals. Locale.US guarantees a dot
                // as the decimal separator, so parseDouble accepts the text.
                String value = String.format(Locale.US, "%.2f", valueSum);
                double thisValue = Double.parseDouble(value);
                double sensitivityAboveMiddle = sensitivity - 50;
                // Free-fall window, since near weightlessness the length drops towards 0. At
                // sensitivity 50, downValue = 0 - 0.0167 + 0.3 = 0.283 and upValue = 0.0167 + 0.5
                // = 0.517, so a reading of 0.40 qualifies. At 100 the window is 0.25 to 0.55.
                double downValue = sensitivityBelowMiddle/1000.0 - divDiff + 0.3;
                double upValue = sensitivityAboveMiddle/1000.0 + divDiff + 0.5;
                // Zero bounds make both strict comparisons impossible, which turns free-fall
                // detection off at sensitivity 0 or 1.
                if(sensitivity<=1){
                    upValue = 0;
                    downValue = 0;
                }

                // At most one free-fall candidate is accepted per 5 s.
                if (thisValue>downValue && thisValue<upValue && time - lastFallDetected > 5000){
                    lastFallDetected = time;

                    // Without the gyroscope feature no flat-pose check is expected, so the state
                    // is forced to "not flat, checked just now" and the 3.5 s freshness test in
                    // checkFallIsTrue passes.
                    if(!hasGyroscope()) {
                        lastFlatCheckTime = time;
                        lastFlat = false;
                    }
                    checkFallIsTrue();
                    Log.e("Acc: ", "MotionFallDetected");
                }

            } else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE || event.sensor.getType() == Sensor.TYPE_GYROSCOPE_UNCALIBRATED) {

                // Only the latest angular speeds around the three axes are kept.
                float incX = event.values[0];
                float incY = event.values[1];
                float incZ = event.values[2];

                lastGyroX = incX;
                lastGyroY = incY;
                lastGyroZ = incZ;

            } else if (event.sensor.getType() == Sensor.TYPE_GAME_ROTATION_VECTOR) {
                double valueX = event.values[0];
                double valueY = event.values[1];

                // Flat threshold: 0.015 at sensitivity 50, 0.02 at 0 and 0.01 at 100. x and y are
                // the rotation-vector components about the device's horizontal axes, so small
                // values of both mean little tilt.
                double thresh = ((50 - sensitivity) / 10000.0) + 0.015;

                boolean gameRotate = false;

                if (valueX < 1 && valueX > -1) {
                    if(valueX<0) {valueX = valueX * -1;}
                    if(valueY < 1 && valueY > -1) {
                        if(valueY<0) {valueY = valueY * -1;}
                        if (valueX < thresh && valueY < thresh) {
                            gameRotate = true;
                        }
                    } else {
                        if (valueX < thresh) {
                            gameRotate = true;
                        }
                    }
                } else if(valueY < 1 && valueY > -1){
                    if(valueY<0) {valueY = valueY * -1;}
                    if (valueY < thresh) {
                        gameRotate = true;
                    }
                }
                // Every event refreshes lastFlatCheckTime, while lastFlat reflects only the most
                // recent pose.
                lastFlat = gameRotate;
                lastFlatCheckTime = time;
                if(gameRotate){
                    lastFlatTime = time;
                }
            }
        }
    }

    /**
     * Second stage of fall detection. 3 s after a free-fall candidate, the fall is confirmed only
     * if a pose reading came in the last 3.5 s and showed the device not flat, and both a motion
     * run and a strong jolt were seen in the last 5.5 s. Example: a candidate at t, a jolt at
     * t+0.2 s, motion at t+0.5 s and a tilted pose at t+2.9 s all pass at t+3 s.
     */
    private void checkFallIsTrue() {
        // Recording the start makes the summed-acceleration detector hold off for 4 s; a newer
        // candidate then cancels any check still pending.
        lastFallChecked = System.currentTimeMillis();

        if(fallCheckHandler!=null)
        {
            fallCheckHandler.removeCallbacks(fallCheckRunnable);
            fallCheckHandler = null;
        }
        fallCheckHandler = new Handler();
        fallCheckRunnable = new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();

                if (time - lastFlatCheckTime < 3500 && !lastFlat) {
                    long FallCheckMotionD = time - lastMotionDetected;
                    long FallCheckHighLAcc = time - lastHighLAcc;
                    Log.e("FallCheckMotionD", "_" + FallCheckMotionD);
                    Log.e("FallCheckHighLAcc", "_" + FallCheckHighLAcc);
                    if (FallCheckMotionD < 5500 && FallCheckHighLAcc < 5500) {
                        lastFallVerified = time;
                        doFallDetected(time, false);
                    }
                 }
            }
        };
        fallCheckHandler.postDelayed(fallCheckRunnable, 3000);
    }

    /**
     * Sends the fall alarm through every enabled channel using the position in memory. It acts
     * only if the fall-sensor setting is still on at this moment; otherwise nothing is sent or
     * stored.
     */
    private void doFallDetected(long time, boolean isTest){
        boolean fallSensorEnabled = prefs.getBoolean("FallsensorEnabled", false);

        GregorianCalendar gc = new GregorianCalendar();
        TimeZone tz = gc.getTimeZone();
        // timeExt is local wall-clock time expressed as epoch milliseconds. With an offset of
        // 3600000 ms (UTC+1), 10:00 UTC is stored as 11:00.
        int offset = tz.getOffset(time);
        long timeExt = time + offset;

        if(fallSensorEnabled){
            Log.e("FallVerified","true");

            startLocListening();

            prefs.edit().putLong("LastFallsensorAlarm", time).commit();
            prefs.edit().putLong("LastFallsensorAlarmExt", timeExt).commit();

            String emergencySMSValue = prefs.getString("EmergencySMSValue", "");
            String emergencyMailValue = prefs.getString("EmergencyMailValue", "");
            String emergencyPhoneValue = prefs.getString("EmergencyPhoneValue", "");

            String emergencySMS2Value = prefs.getString("EmergencySMS2Value", "");
            String emergencyMail2Value = prefs.getString("EmergencyMail2Value", "");
            final String emergencyPhone2Value = prefs.getString("EmergencyPhone2Value", "");

            boolean emergencySMSEnabled = prefs.getBoolean("EmergencySMSEnabled", false);
            boolean emergencyMailEnabled = prefs.getBoolean("EmergencyMailEnabled", false);
            boolean emergencyPhoneEnabled = prefs.getBoolean("EmergencyPhoneEnabled", false);

            // The map link uses whatever position is in memory, which reads 0,0 if no fix was ever
            // stored.
            String mapLink = "https://www.google.com/maps/search/?api=1&query="+lastLatitude+","+lastLongitude;

            String msgTitle = "";
            String msgText = "";

            if(isTest) {
                msgTitle = getString(R.string.message_sos_alarm_fallsensor_test_title);
                msgText = getString(R.string.message_sos_alarm_fallsensor_test) + "\n\n" + getString(R.string.show_position_text) + ":\n" + mapLink;
            } else {
                msgTitle = getString(R.string.message_sos_alarm_fallsensor_title);
                msgText = getString(R.string.message_sos_alarm_fallsensor) + "\n\n" + getString(R.string.show_position_text) + ":\n" + mapLink;
            }

            // Both SMS numbers get the same title and text joined by " - "; sendSMSSingle splits
            // long texts into parts.
            if(emergencySMSEnabled) {
                if(!emergencySMSValue.equals("")) {
                    sendSMSSingle(emergencySMSValue, msgTitle + " - " + msgText);
                }
                if(!emergencySMS2Value.equals("")) {
                    sendSMSSingle(emergencySMS2Value, msgTitle + " - " + msgText);
                }
            }
            // The mail tasks read MailSubjectText and MailBodyText when they run in the
            // background, so these shared fields are set before execute.
            if(emergencyMailEnabled) {
                MailSubjectText = msgTitle;
                MailBodyText = msgText;
                if(!emergencyMailValue.equals("")) {
                    new sendEMail().execute();
                }
                if(!emergencyMail2Value.equals("")) {
                    new sendEMail2().execute();
                }
            }
            // The first number is called at once and the second 35 s later, after the hang-up that
            // startCall schedules at 30 s. A second call still pending from an earlier alarm is
            // cancelled first.
            if(emergencyPhoneEnabled) {
                if(!emergencyPhoneValue.equals("")) {
                    startCall(emergencyPhoneValue);
                }

                if(!emergencyPhone2Value.equals("")) {
                    if(delayedPhoneHandler!=null)
                    {
                        delayedPhoneHandler.removeCallbacks(delayedPhoneRunnable);
                        delayedPhoneHandler = null;
                    }
                    delayedPhoneHandler = new Handler();
                    delayedPhoneRunnable = new Runnable() {
                        @Override
                        public void run() {
                            startCall(emergencyPhone2Value);
                        }
                    };
                    delayedPhoneHandler.postDelayed(delayedPhoneRunnable, 35000);
                }
            }
            // Stores the alarm position, then toggles NewMessageAlarm false and true.
            // SharedPreferences notifies listeners only for changed values, so the pair guarantees
            // a change event even if the flag was already true.
            setPrefDouble("LastAlarmLatitude", lastLatitude);
            setPrefDouble("LastAlarmLongitude", lastLongitude);

            prefs.edit().putBoolean("NewMessageAlarm",false).commit();
            prefs.edit().putBoolean("NewMessageAlarm",true).commit();

            addNewNotification("sos_alarm_fallsensor_message", "emergency", "", "",time,true);

        }
    }


    private void addNewNotificationOld(final int soundEnabled, final int notificationID, final long time, final String moduID, final int deviceType, final int alarmCase) {
    }

    /**
     * Accelerometer and linear acceleration run at the fastest rate because the free-fall and
     * motion detectors depend on short time spans, while the pose sensors run at the normal rate.
     * An exception skips the remaining registrations and is only logged.
     */
    private void registerMotionSensors() {

        lastIncCount = 0;
        lastIncSum = 0;

        try {

            mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_FASTEST);
            mSensorManager.registerListener(this, mLinearAcceleration, SensorManager.SENSOR_DELAY_FASTEST);
            mSensorManager.registerListener(this, mGameRotate, SensorManager.SENSOR_DELAY_NORMAL);
            mSensorManager.registerListener(this, mGyroscope, SensorManager.SENSOR_DELAY_NORMAL);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Unregister all sensor listeners
    private void unregisterMotionSensors() {
        try {
            // Removes this service from every sensor at once.
            mSensorManager.unregisterListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts to mHandler, the main-thread handler created in onCreate.
     */
    protected void runOnUiThread(Runnable runnable) {
        mHandler.post(runnable);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returns no binder, so binding yields no interface; the service is driven through start
        // intents and preference flags.
        return null;
    }

    //region CheckTime


    private void checkTime() {

        // Runs once a minute, aligned to the start of a minute on its first run. Called at second
        // 42, the first delay is 60000 - 42000 = 18000 ms, and at second 0 it is a full 60000.
        // Each run checks Bluetooth, manages location, may restart Bluetooth, and then posts
        // itself again.
        int timeSeconds = 60000;
        if(checkTimeCount <= 0) {
            Calendar newCalendar = Calendar.getInstance();
            newCalendar.setTimeZone(TimeZone.getDefault());
            int second = newCalendar.get(Calendar.SECOND);

            if (second > 0) {second = second * 1000;} else {second = 0;}
            second = 60000 - second;
            timeSeconds = second;
        }

        boolean emergencyEnabled = prefs.getBoolean("EmergencyEnabled",false);
        boolean fallsensorEnabled = prefs.getBoolean("FallsensorEnabled",false);

        if(emergencyEnabled) {
            selfCheckBluetooth();
        }


        long currentTime = System.currentTimeMillis();


        // Listens for location only when the last fix is older than 10 minutes (600000 ms) and a
        // feature needs it. Otherwise any running listener is removed.
        if(currentTime - lastLocationTime > 600000) {
            if(emergencyEnabled || fallsensorEnabled) {
                startLocListening();
            }
        } else {
            stopLocListening();
        }

        // The first run stores LastBTRestart. A restart happens when more than 9 hours (32400000
        // ms) have passed since that time, never on the first run, and restartBluetooth stores a
        // new time.
        long lastBTRestart = prefs.getLong("LastBTRestart", 0);
        if(lastBTRestart == 0) {
            prefs.edit().putLong("LastBTRestart", currentTime).commit();
        }

        if (checkTimeCount > 0 && currentTime - lastBTRestart > 32400000) {
            if (emergencyEnabled) {
                restartBluetooth();
            }
        }


        // Handler and runnable are created once and reused, so removeCallbacks in onDestroy can
        // cancel the chain.
        if(timeHandler == null){
            timeHandler = new Handler();
        }
        if(timeRunnable == null){
            timeRunnable = new Runnable()
            {
                public void run()
                {
                    if (Looper.myLooper() == null) {Looper.prepare();}
                    checkTime();
                }
            };
        }
        timeHandler.postDelayed(timeRunnable, timeSeconds);
        checkTimeCount = checkTimeCount+1;
        Log.e("CheckTime", "true");
    }

    private void checkTime2() {

        // Aligns to second 30 on the first run, then repeats every 60 s. At second 10 the first
        // delay is 20 s; at second 45 it is 60 - 45 + 30 = 45 s; at exactly second 30 it is a full
        // 60 s. Each run only reschedules itself and logs.
        int timeSeconds = 60000;
        if(checkTimeCount2 <= 0) {
            Calendar newCalendar = Calendar.getInstance();
            newCalendar.setTimeZone(TimeZone.getDefault());
            int second = newCalendar.get(Calendar.SECOND);

            if (second != 30) {

                if (second < 30) {
                    second = 30 - second;
                    timeSeconds = second * 1000;
                } else {
                    second = 60 - second + 30;
                    timeSeconds = second * 1000;
                }
            } else {
                second = 60;
                timeSeconds = second * 1000;
            }
        }

        if(timeHandler2 == null){
            timeHandler2 = new Handler();
        }

        if(timeRunnable2 == null){
            timeRunnable2 = new Runnable()
            {
                public void run()
                {
                    if (Looper.myLooper() == null) {Looper.prepare();}
                    checkTime2();
                }
            };
        }
        timeHandler2.postDelayed(timeRunnable2, timeSeconds);
        checkTimeCount2 = checkTimeCount2+1;
        Log.e("CheckTime2", "true");
    }

    private void checkTime3() {

        // Runs every 10 s. In easytracking mode it asks for a refresh once the last one is over 3
        // minutes (180000 ms) old, and it keeps scanning in line with whether emergency monitoring
        // or pairing is wanted.
        int timeSeconds = 10000;
        if(timeHandler3 == null){
            timeHandler3 = new Handler();
        }

        String AppMode = prefs.getString("AppMode","emergency");
        if(checkLastLoadRefresh(180000) && AppMode.equals("easytracking")) {
            // The false-then-true pair makes a listener see a change even if CheckRefresh was
            // already true.
            prefs.edit().putBoolean("CheckRefresh",false).commit();
            prefs.edit().putBoolean("CheckRefresh",true).commit();
        }

        boolean emergencyEnabled = prefs.getBoolean("EmergencyEnabled", false);
        boolean waitingAddEmergency = prefs.getBoolean("WaitingAddEmergency", false);
        // Restarts a stopped scan cycle, for example after mStartRunnable declined to scan because
        // both settings were off at that moment.
        if(emergencyEnabled || waitingAddEmergency) {
            if(!mScanning) {
                startScan();
            }
        } else {
            if(mScanning) {
                stopScan();
            }
        }

        if(timeRunnable3 == null){
            timeRunnable3 = new Runnable()
            {
                public void run()
                {
                    if (Looper.myLooper() == null) {Looper.prepare();}
                    checkTime3();
                }
            };
        }
        timeHandler3.postDelayed(timeRunnable3, timeSeconds);
        checkTimeCount3 = checkTimeCount3+1;
        Log.e("CheckTime3", "true");
    }

    //endregion

    public static String getApplicationName(Context context) {
        // Uses the localized label resource when one is set, otherwise the literal label from the
        // manifest.
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        Log.e(TAG, "ScanService destroyed");

        // Tells ServiceDestroyReceiver that the service died before any cleanup runs.
        Intent intent = new Intent();
        intent.setAction("ScanServiceKilled");
        intent.setClass(ScanService.this, ServiceDestroyReceiver.class);
        sendBroadcast(intent);

        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        // Cancels each recurring and delayed task so no posted runnable touches the service after
        // it is gone.
        if(timeHandler!=null)
        {
            timeHandler.removeCallbacks(timeRunnable);
            timeHandler = null;
        }
        if(timeHandler2!=null)
        {
            timeHandler2.removeCallbacks(timeRunnable2);
            timeHandler2 = null;
        }
        if(timeHandler3!=null)
        {
            timeHandler3.removeCallbacks(timeRunnable3);
            timeHandler3 = null;
        }

        if(mBtEnableHandler!=null)
        {
            mBtEnableHandler.removeCallbacks(mBtEnableRunnable);
            mBtEnableHandler = null;
        }

        if (mReceiverBluetooth!=null)
        {
            unregisterReceiver(mReceiverBluetooth);
            mReceiverBluetooth = null;
        }

        if (mReceiverBluetoothAdapter!=null)
        {
            unregisterReceiver(mReceiverBluetoothAdapter);
        }

        if (mReceiverScreen!=null)
        {
            unregisterReceiver(mReceiverScreen);
            mReceiverScreen = null;
        }

        if(ghostActivityHandler!=null)
        {
            ghostActivityHandler.removeCallbacks(ghostActivityRunnable);
            ghostActivityHandler = null;
        }

        if(progressHandler!=null)
        {
            progressHandler.removeCallbacks(progressRunnable);
            progressHandler = null;
        }

        if (advertiseHandler != null) {
            advertiseHandler.removeCallbacks(advertiseRunnable);
            advertiseHandler = null;
        }

        if (fallCheckHandler != null) {
            fallCheckHandler.removeCallbacks(fallCheckRunnable);
            fallCheckHandler = null;
        }

        if(delayedPhoneHandler!=null)
        {
            delayedPhoneHandler.removeCallbacks(delayedPhoneRunnable);
            delayedPhoneHandler = null;
        }

        // Stops the scan cycle, then ends an active scan with whichever API started it.
        mScanHandler.removeCallbacks(mStartRunnable);
        mScanHandler.removeCallbacks(mStopRunnable);
        if(mScanning) {
            mScanning = false;
            if(bluetoothLeScanner!= null) {
                try {
                    bluetoothLeScanner.stopScan(mLeScanCallbackNew);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    mBtAdapter.stopLeScan(mLeScanCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // broadcastReceiver has no null check here; onCreate always registers it.
        unregisterReceiver(broadcastReceiver);

        unregisterMotionSensors();
        stopLocListening();
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
    }



    //region HelpMethods


    public final BroadcastReceiver mReceiverBluetoothAdapter = new BroadcastReceiver() {
        // Mirrors the adapter's connection state into prefs. BTConnectionState gets the raw state
        // on every event, and BTConnectedDevice gets the address on connect and an empty string
        // for any other state. A disconnect also stores its time.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String connectedDevice = "";
            if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
                switch (state) {
                    case BluetoothAdapter.STATE_CONNECTED:
                        if (DEBUG) {
                            Log.e("Bluetooth", "State connected");
                        }
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        connectedDevice = device.getAddress();
                        prefs.edit().putBoolean("wasBluetoothConnected",true).commit();
                         break;
                    case BluetoothAdapter.STATE_CONNECTING:
                        // Establishing a connection
                        if (DEBUG) {
                            Log.e("Bluetooth", "State connecting");
                        }
                        break;
                    case BluetoothAdapter.STATE_DISCONNECTED:
                        long disconnectTime = System.currentTimeMillis();
                        prefs.edit().putLong("BTDisconnectTime",disconnectTime).commit();
                        if (DEBUG) {
                            Log.e("Bluetooth", "State disconnected");
                        }
                        break;
                    case BluetoothAdapter.STATE_DISCONNECTING:
                        if (DEBUG) {
                            Log.e("Bluetooth", "State disconnecting");
                        }
                        break;
                }
                if (DEBUG) {
                    Log.e("BT State", state+"");
                }
                prefs.edit().putInt("BTConnectionState",state).commit();
                prefs.edit().putString("BTConnectedDevice",connectedDevice).commit();
            }
        }
    };



    public class BluetoothReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // -1 marks a missing extra. On STATE_ON the handling depends on the restart flag.
            // RestartBluetooth requests a sensor reconnect after 2 s, and RestartBluetoothOnly
            // signals completion after 2 s and resumes scanning. RestartBluetoothOnce only resumes
            // scanning, and a plain change from off to on also resumes scanning.
            int state = -1;
            int previousState = -1;

            if (intent.hasExtra(BluetoothAdapter.EXTRA_STATE)) {
                state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            }

            if (intent.hasExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE)) {
                previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
            }


            if (DEBUG) { Log.e(TAG, "Bluetooth Connection State state: " + state); }
            if (state == BluetoothAdapter.STATE_ON) {
                long currentTime = System.currentTimeMillis();
                prefs.edit().putLong("LastBluetoothStart", currentTime).commit();
                if(prefs.getBoolean("RestartBluetooth", false)) {
                    prefs.edit().putBoolean("RestartBluetooth", false).commit();

                    mBtEnableHandler = new Handler();
                    mBtEnableRunnable = new Runnable()
                    {
                        public void run()
                        {
                            // The false-then-true pair forces a change notification for
                            // RestartSensorConnect.
                            prefs.edit().putBoolean("RestartSensorConnect", false).commit();
                            prefs.edit().putBoolean("RestartSensorConnect", true).commit();
                        }
                    };
                    mBtEnableHandler.postDelayed(mBtEnableRunnable, 2000);
                } else if(prefs.getBoolean("RestartBluetoothOnly", false)){

                    mBtEnableHandler = new Handler();
                    mBtEnableRunnable = new Runnable()
                    {
                        public void run()
                        {
                            prefs.edit().putBoolean("RestartBtOnlyComplete", false).commit();
                            prefs.edit().putBoolean("RestartBtOnlyComplete", true).commit();
                        }
                    };
                    mBtEnableHandler.postDelayed(mBtEnableRunnable, 2000);

                    unblockLEScan();
                    prefs.edit().putBoolean("RestartBluetoothOnly", false).commit();
                } else if(prefs.getBoolean("RestartBluetoothOnce", false)) {
                    prefs.edit().putBoolean("RestartBluetoothOnce", false).commit();
                    unblockLEScan();
                } else {
                    if (previousState == BluetoothAdapter.STATE_OFF) {
                        unblockLEScan();
                    }
                }

            } else if (state == BluetoothAdapter.STATE_OFF){
                // On STATE_OFF the adapter is switched back on after 2 s for RestartBluetooth or
                // RestartBluetoothOnly and after 4 s for RestartBluetoothOnce. With no flag set it
                // waits 5 s and only enables the adapter while emergency monitoring is on.
                // RestartBluetoothOnly and RestartBluetoothOnce are cleared in the STATE_ON
                // branch.
                long currentTime = System.currentTimeMillis();
                prefs.edit().putLong("LastBluetoothStop", currentTime).commit();
                if(prefs.getBoolean("RestartBluetooth", false)) {
                    mBtEnableHandler = new Handler();
                    mBtEnableRunnable = new Runnable()
                    {
                        public void run()
                        {
                            if(!mBtAdapter.isEnabled()){mBtAdapter.enable();}
                        }
                    };

                    mBtEnableHandler.postDelayed(mBtEnableRunnable, 2000);
                } else if(prefs.getBoolean("RestartBluetoothOnly", false)) {
                    mBtEnableHandler = new Handler();
                    mBtEnableRunnable = new Runnable()
                    {
                        public void run()
                        {
                            if(!mBtAdapter.isEnabled()){mBtAdapter.enable();}
                        }
                    };
                    mBtEnableHandler.postDelayed(mBtEnableRunnable, 2000);
                } else if(prefs.getBoolean("RestartBluetoothOnce", false)) {
                    mBtEnableHandler = new Handler();
                    mBtEnableRunnable = new Runnable()
                    {
                        public void run()
                        {
                            if(!mBtAdapter.isEnabled()){mBtAdapter.enable();}
                        }
                    };
                    mBtEnableHandler.postDelayed(mBtEnableRunnable, 4000);
                } else {
                    mBtEnableHandler = new Handler();
                    mBtEnableRunnable = new Runnable()
                    {
                        public void run()
                        {
                            boolean emergencyEnabled = prefs.getBoolean("EmergencyEnabled", false);
                            if(emergencyEnabled) {
                                if (!mBtAdapter.isEnabled()) {
                                    mBtAdapter.enable();
                                }
                            }
                        }
                    };
                    mBtEnableHandler.postDelayed(mBtEnableRunnable, 5000);
                }
                if(DEBUG) {Log.e("BT OFF", "true");}

            }
        }
    }

    /**
     * Hands the running ScanService instance to whoever holds this binder.
     */
    public class LocalBinder extends Binder {
        ScanService getService() {
            return ScanService.this;
        }
    }


    /**
     * Converts an int into a hex string, left-padded with zeros to the given length.
     */
    private String IntToHex(final int bytes, final int lng) {
        // Example: IntToHex(255, 4) gives "00ff". A value already longer than lng is returned
        // unpadded, and a negative int gives 8 hex digits.
        String hexValue = Integer.toHexString(bytes);
        int diff = lng - hexValue.length();
        if(diff > 0) {
            String pre = "";
            for(int x=0;x<diff;x++) {
                pre = pre+"0";
            }
            hexValue = pre+hexValue;
        }

        return hexValue;
    }

    private String IntToHexReverse(final int bytes, final int lng) {
        // Reverses the byte order. IntToHex(0x1234, 4) gives "1234", and the loop takes the pairs
        // at index 2 then 0 to produce "3412". Strings of two characters or fewer are returned
        // unchanged.
        String hexValue = IntToHex(bytes, lng);
        int hexLength = hexValue.length();
        String hexStr = "";
        if(hexLength > 2) {
            for(int x=hexLength-2;x>=0;x--){
                if(x%2==0) {
                    String subStr = hexValue.substring(x,x+2);
                    hexStr = hexStr+subStr;
                }
            }
            hexValue = hexStr;
        }
        return hexValue;
    }

    private byte[] HexToByte(String hexString){
        // Parses two hex digits per byte, so "0aff" gives {0x0a, (byte) 0xff}. An odd trailing
        // digit is ignored, and non-hex text throws NumberFormatException.
        int len = hexString.length()/2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2), 16).byteValue();
        return result;
    }

    private static int HextoIntLitEnd(String hexString) {
        // Reads hex as little-endian: "3412" becomes "1234", which is 4660. An odd length returns
        // 0, and a result above Integer.MAX_VALUE makes parseInt throw.
        if (hexString.length() % 2 != 0) {
            return 0;
        }
        String reversed = "";
        for (int x = hexString.length() - 2; x >= 0; x -= 2) {
            reversed = reversed + hexString.substring(x, x + 2);
        }
        return Integer.parseInt(reversed, 16);
    }

    private byte[] mergeBytes(byte[] a, byte[] b) {
        // Plain concatenation: {1, 2} and {3} give {1, 2, 3}.
        byte[] c = new byte[a.length + b.length];
        for(int x=0;x<c.length;x++) {
            if(x<a.length) {
                c[x] = a[x];
            } else {
                c[x] = b[x-a.length];
            }
        }
        return c;
    }

    private byte[] encrypt(byte[] key, byte[] payload) throws Exception {
        byte[] encrypted = null;
        // Encrypts with AES in ECB mode without padding, keyed by secretKeyByte. The payload
        // length must be a multiple of 16 bytes. Any failure is swallowed and yields null, so
        // callers must check the result.
        try {
            SecretKeySpec sks = new SecretKeySpec(secretKeyByte, "AES");
            // Create cipher
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, sks);
            encrypted = cipher.doFinal(payload);
        } catch (Exception e) {
        }
        return encrypted;
    }

    private byte[] encryptDefault(byte[] key, byte[] payload) throws Exception {
        byte[] encrypted = null;
        // Same steps as encrypt, but keyed by secretKeyByteDefault.
        try {
            SecretKeySpec sks = new SecretKeySpec(secretKeyByteDefault, "AES");
            // Create cipher
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, sks);
            encrypted = cipher.doFinal(payload);
        } catch (Exception e) {
        }
        return encrypted;
    }

    private byte[] decrypt(byte[] key, byte[] payload) throws Exception {
        byte[] decrypted = null;
        // Inverse of encrypt, with the same key and the same null result on failure.
        try {
            SecretKeySpec sks = new SecretKeySpec(secretKeyByte, "AES");
            // Create cipher
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, sks);
            decrypted = cipher.doFinal(payload);
        } catch (Exception e) {
        }
        return decrypted;
    }

    private byte[] decryptDefault(byte[] key, byte[] payload) throws Exception {
        byte[] decrypted = null;
        // Inverse of encryptDefault, with the same null result on failure.
        try {
            SecretKeySpec sks = new SecretKeySpec(secretKeyByteDefault, "AES");
            // Create cipher
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, sks);
            decrypted = cipher.doFinal(payload);
        } catch (Exception e) {
        }
        return decrypted;
    }

    private String randomPhrase(int length) {
        // Draws each character uniformly from 62 digits and letters with SecureRandom. 16
        // characters make the key and 4 the network ID.
        char[] chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();
        SecureRandom rnd = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            sb.append(chars[rnd.nextInt(chars.length)]);
        return sb.toString();
    }

    private String byteToString(byte[] bytes){
        // Null or empty input gives ""; otherwise the bytes are decoded with the platform default
        // charset.
        if(bytes!=null&&bytes.length>0){
            return new String(bytes);
        }
        return "";

    }

    private String byteToHex(byte[] b) {
        // Two lowercase digits per byte, with a leading zero below 16: {0x0a, (byte) 0xff} gives
        // "0aff".
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            int v = b[i] & 0xff;
            if (v < 16) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(v));
        }
        return sb.toString();
    }

    private byte[] StringToByte(String string) {
        // An empty string maps to a single zero byte instead of an empty array, so networkIDHex is
        // never empty. Other strings use the platform default charset.
        byte[] result = {0x00};
        if(string.length()>0) {
            result = string.getBytes();
        }
        return result;
    }
    public static String getDeviceName() {
        // Returns Build.MANUFACTURER, or "" when it is null, so callers can lowercase and compare
        // it without a null check.
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer == null) {manufacturer="";}
        return manufacturer;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initializeBLEScanner(){

        // Prepares the scanner, the low-power settings and the filter list that every scan start
        // uses. The scanner is fetched once and kept. leFilters is cleared and refilled on each
        // call, so filters never pile up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                if (bluetoothLeScanner == null) {
                    bluetoothLeScanner = mBtAdapter.getBluetoothLeScanner();
                }

                leScanSettings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                        .build();


                // ByteBuffer.allocate zero-fills, so the loops that write 0x00 only move each
                // buffer's position.
                ByteBuffer bufferMan = ByteBuffer.allocate(23);
                ByteBuffer dataMaskMan0 = ByteBuffer.allocate(23);
                ByteBuffer buffer0 = ByteBuffer.allocate(15);
                ByteBuffer dataMask0 = ByteBuffer.allocate(14);
                ByteBuffer bufferMan0 = ByteBuffer.allocate(23);
                ByteBuffer dataMaskMan = ByteBuffer.allocate(21);
                ByteBuffer buffer1 = ByteBuffer.allocate(23);
                ByteBuffer dataMask2 = ByteBuffer.allocate(15);
                ByteBuffer dataMask3 = ByteBuffer.allocate(14);


                bufferMan.put(0, (byte) 0x02);
                bufferMan.put(1, (byte) 0x15);
                bufferMan.put(2, (byte) 0xED);
                bufferMan.put(3, (byte) 0xA5);
                bufferMan.put(4, (byte) 0x06);
                bufferMan.put(5, (byte) 0x93);
                bufferMan.put(6, (byte) 0x5C);
                bufferMan.put(7, (byte) 0xE2);
                bufferMan.put(8, (byte) 0x4F);
                bufferMan.put(9, (byte) 0xB1);
                bufferMan.put(10, (byte) 0xAF);
                bufferMan.put(11, (byte) 0xCF);
                bufferMan.put(12, (byte) 0xC6);
                bufferMan.put(13, (byte) 0xEB);
                bufferMan.put(14, (byte) 0x07);
                bufferMan.put(15, (byte) 0x64);
                bufferMan.put(16, (byte) 0x78);
                bufferMan.put(17, (byte) 0x25);
                bufferMan.put(18, (byte) 0x27);
                bufferMan.put(19, (byte) 0x11);
                bufferMan.put(20, (byte) 0x4C);
                bufferMan.put(21, (byte) 0xB9);
                bufferMan.put(22, (byte) 0xC5);

                for(int x=0;x<21;x++) {
                    dataMaskMan.put((byte) 0x00);
                }

                for(int x=0;x<23;x++) {
                    if(x<21) {
                        dataMaskMan0.put(bufferMan.get(x));
                    } else {
                        dataMaskMan0.put((byte) 0x00);
                    }
                }

                for(int x=0;x<23;x++) {
                    buffer1.put((byte) 0x00);
                }

                dataMask2.put(0, (byte) 0xFF);
                for(int x=1;x<15;x++) {
                    dataMask2.put((byte) 0x00);
                }

                for(int x=0;x<14;x++) {
                    dataMask3.put((byte) 0x00);
                }

                buffer0.put(0, (byte) 0xA1);
                for(int x=1;x<15;x++) { buffer0.put((byte) 0x00); }


                dataMask0.put(0, (byte) 0x20);
                for(int x=1;x<14;x++) {
                    dataMask0.put((byte) 0x00);
                }

                for(int x=0;x<23;x++) {
                    bufferMan0.put((byte) 0x00);
                }

                ScanFilter.Builder leBuilder = new ScanFilter.Builder();
                leBuilder.setServiceData(ParcelUuid.fromString("FDA50693-A4E2-4FB1-AFCF-C6EB07647825"), bufferMan.array(), buffer1.array());
                leBuilder.setServiceData(ParcelUuid.fromString("0000FFE1-0000-1000-8000-00805F9B34FB"), buffer0.array(), dataMask2.array());
                leBuilder.setServiceData(ParcelUuid.fromString("0000FEAA-0000-1000-8000-00805F9b34FB"), dataMask0.array(), dataMask3.array());
                new ScanFilter.Builder().setManufacturerData(0x004c, bufferMan.array(), buffer1.array());

                // This filter matches manufacturer data with ID 0x004c. A mask of all zeros
                // compares no data byte, so any advertisement carrying that ID passes, and
                // findBeaconPattern inspects the frame itself.
                ScanFilter.Builder beaconFilterBuilder = new ScanFilter.Builder();
                beaconFilterBuilder.setManufacturerData(0x004c, bufferMan0.array(), buffer1.array());

                if (leFilters != null) {
                    if (!leFilters.isEmpty()) {
                        leFilters.clear();
                    }
                } else {
                    leFilters = new ArrayList<>();
                }

                // After this call the list holds exactly one filter.
                leFilters.add(beaconFilterBuilder.build());

            } catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    private void startScan() {

        // Every branch sets a 12000 ms scan window, whatever the manufacturer or screen state.
        String dName = getDeviceName().toLowerCase();
        if(dName.equals("samsung")) {
            if(pm.isInteractive()) {
                leScanStopDelay = 12000;
            } else {
                leScanStopDelay = 12000;           }
        } else {
            if(pm.isInteractive()) {
                leScanStopDelay = 12000;
            }   else {
                leScanStopDelay = 12000;
            }
        }

        // Does nothing while a scan is running, so repeated calls from the timers cannot start a
        // second scan or post a second stop.
        if (!mScanning) {
            initializeBLEScanner();
            if (mBtAdapter != null) {
                // While LEIsBlocked is set, starting is replaced by unblockLEScan, which clears
                // the block and starts a scan with its own stop timer.
                boolean isBlocked = prefs.getBoolean("LEIsBlocked", false);

                if(!isBlocked) {
                    try {
                        if (bluetoothLeScanner != null) {
                            // With Bluetooth off, the adapter is switched on in emergency mode
                            // only, and mScanning is set anyway. The stop timer then runs
                            // stopScan, which closes this window and schedules the next start.
                            if (mBtAdapter.isEnabled()) {
                                bluetoothLeScanner.startScan(leFilters, leScanSettings, mLeScanCallbackNew);
                                mScanning = true;
                            } else {
                                boolean emergencyEnabled = prefs.getBoolean("EmergencyEnabled", false);
                                if(emergencyEnabled) {
                                    mBtAdapter.enable();
                                    mScanning = true;
                                }
                            }
                        } else {
                            mBtAdapter.startLeScan(mLeScanCallback);
                            mScanning = true;
                        }
                    } catch (IllegalStateException e) {
                        // If the adapter turned out to be off, enabling is retried after 8 s in
                        // emergency mode. Otherwise the scan is retried once, and a second failure
                        // restarts Bluetooth in emergency mode.
                        e.printStackTrace();
                        if(!mBtAdapter.isEnabled()) {
                            Handler h = new Handler();
                            h.postDelayed(new Runnable() {
                                public void run() {
                                    if (!mBtAdapter.isEnabled()) {
                                        try {
                                            boolean emergencyEnabled = prefs.getBoolean("EmergencyEnabled", false);
                                            if(emergencyEnabled) {
                                                mBtAdapter.enable();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }, 8000);
                        } else {
                            try {
                                if (bluetoothLeScanner != null) {
                                    bluetoothLeScanner.startScan(leFilters, leScanSettings, mLeScanCallbackNew);
                                    mScanning = true;
                                } else {
                                    mBtAdapter.startLeScan(mLeScanCallback);
                                    mScanning = true;
                                }
                            } catch (IllegalStateException e1) {
                                e1.printStackTrace();
                                if(prefs.getBoolean("EmergencyEnabled", false)) {
                                    restartBluetooth();
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                if(prefs.getBoolean("EmergencyEnabled", false)) {
                                    restartBluetooth();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    unblockLEScan();
                }
            }

            // The stop is posted on every start attempt, including a failed one, so the cycle
            // keeps running.
            mScanHandler.postDelayed(mStopRunnable, leScanStopDelay);
        }
    }

    private void stopScan() {
        getDeviceName().toLowerCase().equals("samsung");

        // Ends the scan with the API that started it. When the adapter is off there is nothing to
        // stop, and in emergency mode the adapter is switched on instead.
        if (mScanning) {
            if (mBtAdapter != null) {
                try {
                    if (bluetoothLeScanner != null) {
                        if (mBtAdapter.isEnabled()) {
                            bluetoothLeScanner.stopScan(mLeScanCallbackNew);
                        } else {
                            boolean emergencyEnabled = prefs.getBoolean("EmergencyEnabled", false);
                            if(emergencyEnabled) {
                                mBtAdapter.enable();
                            }
                        }
                    } else {
                        mBtAdapter.stopLeScan(mLeScanCallback);
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    if(!mBtAdapter.isEnabled()) {
                        Handler h = new Handler();
                        h.postDelayed(new Runnable() {
                            public void run() {
                                if (!mBtAdapter.isEnabled()) {
                                    try {
                                        boolean emergencyEnabled = prefs.getBoolean("EmergencyEnabled", false);
                                        if(emergencyEnabled) {
                                            mBtAdapter.enable();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }, 8000);
                    } else {
                        try {
                            if (bluetoothLeScanner != null) {
                                bluetoothLeScanner.stopScan(mLeScanCallbackNew);
                            } else {
                                mBtAdapter.stopLeScan(mLeScanCallback);
                            }
                        } catch (IllegalStateException e1) {
                            e1.printStackTrace();
                            if(prefs.getBoolean("EmergencyEnabled", false)) {
                                restartBluetooth();
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            if(prefs.getBoolean("EmergencyEnabled", false)) {
                                restartBluetooth();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Whatever happened above, mScanning is cleared and the next start is scheduled after
        // leScanStartDelay (1 s); mStartRunnable then decides whether to scan.
        mScanning = false;
        mScanHandler.postDelayed(mStartRunnable, leScanStartDelay);
    }



    private void blockLEScan(){
        // Stops a running scan and sets LEIsBlocked, which makes startScan unblock instead of
        // start. Unlike stopScan it posts no restart. After a failed retry, Bluetooth is restarted
        // only if the blockLEScan preference is not set.
        if(mScanning) {
            mScanning = false;
            if (mBtAdapter != null) {
                try {
                    if (bluetoothLeScanner != null) {
                        bluetoothLeScanner.stopScan(mLeScanCallbackNew);
                    } else {
                        mBtAdapter.stopLeScan(mLeScanCallback);
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    if(!mBtAdapter.isEnabled()) {
                        Handler h = new Handler();
                        h.postDelayed(new Runnable() {
                            public void run() {
                                if (!mBtAdapter.isEnabled()) {
                                    try {
                                        boolean emergencyEnabled = prefs.getBoolean("EmergencyEnabled", false);
                                        if(emergencyEnabled) {
                                            mBtAdapter.enable();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }, 3000);
                    } else {
                        try {
                            if (bluetoothLeScanner != null) {
                                bluetoothLeScanner.stopScan(mLeScanCallbackNew);
                            } else {
                                mBtAdapter.stopLeScan(mLeScanCallback);
                            }
                        } catch (IllegalStateException e1) {
                            e1.printStackTrace();
                            boolean blockScan = prefs.getBoolean("blockLEScan",false);
                            if (!blockScan) {
                                if(prefs.getBoolean("EmergencyEnabled", false)) {
                                    restartBluetooth();
                                }
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            boolean blockScan = prefs.getBoolean("blockLEScan",false);
                            if (!blockScan) {
                                if(prefs.getBoolean("EmergencyEnabled", false)) {
                                    restartBluetooth();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Set even when no scan was running, so the block lasts until unblockLEScan clears it.
        prefs.edit().putBoolean("LEIsBlocked", true).commit();
    }


    private void unblockLEScan(){
        // Window of 12 s for one manufacturer name and 10 s otherwise.
        String dName = getDeviceName().toLowerCase();
        if(dName.equals("samsung")) {
            if(pm.isInteractive()) {
                leScanStopDelay = 12000;
            } else {
                leScanStopDelay = 12000;           }
        } else {
            if(pm.isInteractive()) {
                leScanStopDelay = 10000;
            }   else {
                leScanStopDelay = 10000;
            }
        }

        // Clears the block and cancels both pending cycle runnables before starting, so exactly
        // one stop timer is pending after this call.
        prefs.edit().putBoolean("LEIsBlocked", false).commit();
        mScanHandler.removeCallbacks(mStartRunnable);
        mScanHandler.removeCallbacks(mStopRunnable);

        if (!mScanning) {
            initializeBLEScanner();
            if (mBtAdapter != null) {
                try {
                    if (bluetoothLeScanner != null) {
                        bluetoothLeScanner.startScan(leFilters, leScanSettings, mLeScanCallbackNew);
                        mScanning = true;
                    } else {
                        mBtAdapter.startLeScan(mLeScanCallback);
                        mScanning = true;
                    }

                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    // If the adapter is off, after 3 s it is switched on in emergency mode. If it
                    // has come up by then, the scan is started again instead.
                    if(!mBtAdapter.isEnabled()) {
                        Handler h = new Handler();
                        h.postDelayed(new Runnable() {
                            public void run() {
                                if (!mBtAdapter.isEnabled()) {
                                    try {
                                        boolean emergencyEnabled = prefs.getBoolean("EmergencyEnabled", false);
                                        if(emergencyEnabled) {
                                            mBtAdapter.enable();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    try {
                                        if (bluetoothLeScanner != null) {
                                            bluetoothLeScanner.startScan(leFilters, leScanSettings, mLeScanCallbackNew);
                                            mScanning = true;
                                        } else {
                                            mBtAdapter.startLeScan(mLeScanCallback);
                                            mScanning = true;
                                        }
                                    } catch (IllegalStateException e) {
                                        e.printStackTrace();
                                        if(prefs.getBoolean("EmergencyEnabled", false)) {
                                            restartBluetooth();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        if(prefs.getBoolean("EmergencyEnabled", false)) {
                                            restartBluetooth();
                                        }
                                    }
                                }
                            }
                        }, 3000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The stop is posted whether or not the start above succeeded, which keeps the cycle
        // alive.
        mScanHandler.postDelayed(mStopRunnable, leScanStopDelay);
    }

    private void restartBluetooth() {

        // Records the restart before toggling. LastBTRestart resets the 9-hour check in checkTime,
        // and RestartBluetoothOnce makes BluetoothReceiver switch the adapter back on 4 s after it
        // reports off and resume scanning when it reports on. An adapter that is already off is
        // simply enabled.
        long currentTime = System.currentTimeMillis();
        prefs.edit().putLong("LastBTRestart", currentTime).commit();
        prefs.edit().putBoolean("RestartBluetoothOnce", true).commit();

        if(mBtAdapter!=null) {
            try {
                if (mBtAdapter.isEnabled()) {mBtAdapter.disable();} else {mBtAdapter.enable();}

            } catch (Exception e) {e.printStackTrace();}
        }
    }

    private void selfCheckBluetooth() {

        // Below API 23 an adapter that is off is enabled without a permission check. From API 23
        // the BLUETOOTH permission must be granted, and a running adapter with a blocked scan gets
        // unblocked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if(mBtAdapter!=null) {
                try {
                    if (!mBtAdapter.isEnabled()) {
                        try {
                            mBtAdapter.enable();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            int valueBT = checkSelfPermission(Manifest.permission.BLUETOOTH);
            if (valueBT == PackageManager.PERMISSION_GRANTED) {
                if(mBtAdapter!=null) {
                    try {
                        if (!mBtAdapter.isEnabled()) {
                            mBtAdapter.enable();
                        } else {
                            if(prefs.getBoolean("LEIsBlocked", false)) {
                                unblockLEScan();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    private String postDataStr(HashMap<String, String> params) throws UnsupportedEncodingException {
        // Builds an application/x-www-form-urlencoded body. {lat="1.5", alarmtype="a b"} gives
        // "lat=1.5&alarmtype=a+b" or the reverse order, since HashMap iteration order is
        // unspecified.
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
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

    private void findBeaconPattern(byte[] scanRecord, ScanResult sr) {
        // Searches start offsets 2 to 5 for the bytes 0x02 0x15 at x+2 and x+3. A flags structure
        // 02 01 06 followed by 1A FF 4C 00 02 15 puts 0x02 at index 7, so x=5 and mOffset=5.
        boolean patternFound = false;
        int mOffset = 0;
        for(int x=2;x<=5;x++) {
            if ((scanRecord[x+2] & 0xff) == 0x02 && //Identifies an iBeacon
                    (scanRecord[x+3] & 0xff) == 0x15) { //Identifies correct data length
                mOffset = x;
                patternFound = true;
                break;
            }
        }

        boolean alarmDetected = prefs.getBoolean("EmergencyEnabled",false);

        try {
            String scanMAC = sr.getDevice().getAddress();
            long lastDetectTime = prefs.getLong("LastEmergencyAlarm"+scanMAC, 0);
            long currentTime = System.currentTimeMillis();
            boolean alarmRecently = false;

            // An alarm per MAC is raised at most once per 60 s, based on the LastEmergencyAlarm
            // time that doEmergencyAlarm writes for that address.
            if (currentTime - lastDetectTime < 60000) {
                alarmRecently = true;
            }

            if(alarmDetected) {
                String selectedMAC = prefs.getString("EmergencyAlarmDevice", "");

                // Only the paired device stored in EmergencyAlarmDevice triggers an alarm. The
                // UUID, major and minor decoded afterwards are used only for logging.
                if (!alarmRecently && patternFound && scanMAC.equals(selectedMAC)) {
                    Log.e("PatternFound", "true");
                    startLocListening();

                    prefs.edit().putString("AddAlarmEmergencyAddress", scanMAC).commit();
                    doEmergencyAlarm(scanMAC, currentTime, false);


                    // With mOffset 5 the 16-byte UUID spans indices 9 to 24, major 25 to 26 and
                    // minor 27 to 28. Major bytes 0x01 0x02 give 1 * 256 + 2 = 258.
                    byte[] uuid = new byte[16];
                    System.arraycopy(scanRecord, mOffset+4, uuid, 0, 16);
                    String hex = byteToHex(uuid);
                    //Here is your UUID
                    String uuid2 = hex.substring(0,8) + "-" +
                            hex.substring(8,12) + "-" +
                            hex.substring(12,16) + "-" +
                            hex.substring(16,20) + "-" +
                            hex.substring(20,32);

                    //Here is your Major value
                    int major = (scanRecord[mOffset+20] & 0xff) * 0x100 + (scanRecord[mOffset+21] & 0xff);

                    //Here is your Minor value
                    int minor = (scanRecord[mOffset+22] & 0xff) * 0x100 + (scanRecord[mOffset+23] & 0xff);


                    String logCodeStr = "Pattern UUID: "+uuid2 + "\\nmajor: "+major + "\\nminor"+minor;
                    String logCodeSr = "Pattern ScanRecord:" + sr;
                    Log.e(TAG, ""+logCodeStr);
                    Log.e(TAG, ""+logCodeSr);
                }
            } else {
                // While monitoring is off, the first matching frame within 20 s of a pairing
                // request pairs that device. Clearing WaitingAddEmergency makes this happen once,
                // and the stored detection time keeps the same press from raising an alarm for 60
                // s.
                if(patternFound) {
                    long lastMessageTime = prefs.getLong("LastWaitingAddEmergency", 0);

                    boolean waitingAddEmergency = prefs.getBoolean("WaitingAddEmergency", false);

                    if (waitingAddEmergency && currentTime - lastMessageTime < 20000) {

                        prefs.edit().putLong("LastEmergencyAlarm" + scanMAC, currentTime).commit();

                        prefs.edit().putBoolean("WaitingAddEmergency", false).commit();

                        addNewEmergency(scanMAC);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void doEmergencyAlarm(String address, long timestamp, boolean isTest){
        // Shared alarm path for a button press and for the test trigger. It stores the alarm time
        // per address, sends SMS, mail and calls as enabled, saves the alarm position and posts
        // the notification. The test variant also records the address for addAlarmEmergencyDB and
        // uses the test texts and message key.
        GregorianCalendar gc = new GregorianCalendar();
        TimeZone tz = gc.getTimeZone();
        int offset = tz.getOffset(timestamp);
        long timeExt = timestamp + offset;

        String emergencyNameValue = prefs.getString("EmergencyNameValue", "");
        String emergencySMSValue = prefs.getString("EmergencySMSValue", "");
        String emergencyMailValue = prefs.getString("EmergencyMailValue", "");
        String emergencyPhoneValue = prefs.getString("EmergencyPhoneValue", "");

        String emergencySMS2Value = prefs.getString("EmergencySMS2Value", "");
        String emergencyMail2Value = prefs.getString("EmergencyMail2Value", "");
        String emergencyPhone2Value = prefs.getString("EmergencyPhone2Value", "");

        boolean emergencySMSEnabled = prefs.getBoolean("EmergencySMSEnabled", false);
        boolean emergencyMailEnabled = prefs.getBoolean("EmergencyMailEnabled", false);
        boolean emergencyPhoneEnabled = prefs.getBoolean("EmergencyPhoneEnabled", false);

        String mapLink = "https://www.google.com/maps/search/?api=1&query="+lastLatitude+","+lastLongitude;


        String msgTitle = "";
        String msgText = "";
        String messageKey = "";

        // Written before any sending, so the 60 s limit in findBeaconPattern already applies while
        // this alarm is being sent.
        prefs.edit().putLong("LastEmergencyAlarm"+address, timestamp).commit();
        prefs.edit().putLong("LastEmergencyAlarmExt"+address, timeExt).commit();

        if(isTest) {
            prefs.edit().putString("AddAlarmEmergencyAddress", address).commit();
            Log.e("AlarmTime", ""+timestamp);
            msgTitle = getString(R.string.message_sos_alarm_emergency_test_title);
            msgText = getString(R.string.message_sos_alarm_emergency_test) + "\n" + getString(R.string.emergency_bracelet_title) + ": " + "Test" + "\n\n" + getString(R.string.show_position_text) + ":\n" + mapLink;
            messageKey = "sos_alarm_emergency_test_message";
        } else {
            msgTitle = getString(R.string.message_sos_alarm_emergency_title);
            msgText = getString(R.string.message_sos_alarm_emergency) + "\n" + getString(R.string.emergency_bracelet_title) + ": " + emergencyNameValue + "\n\n" + getString(R.string.show_position_text) + ":\n" + mapLink;
            messageKey = "sos_alarm_emergency_message";
        }

        if(emergencySMSEnabled) {
            if(!emergencySMSValue.equals("")) {
                sendSMSSingle(emergencySMSValue, msgTitle + " - " + msgText);
            }
            if(!emergencySMS2Value.equals("")) {
                sendSMSSingle(emergencySMS2Value, msgTitle + " - " + msgText);
            }
        }
        if(emergencyMailEnabled) {
            MailSubjectText = msgTitle;
            MailBodyText = msgText;
            if(!emergencyMailValue.equals("")) {
                new sendEMail().execute();
            }
            if(!emergencyMail2Value.equals("")) {
                new sendEMail2().execute();
            }
        }
        if(emergencyPhoneEnabled) {
            if(!emergencyPhoneValue.equals("")) {
                startCall(emergencyPhoneValue);
            }

            // Same staggered second call as in doFallDetected: 35 s later, after the 30 s hang-up
            // from startCall.
            if(!emergencyPhone2Value.equals("")) {
                if(delayedPhoneHandler!=null)
                {
                    delayedPhoneHandler.removeCallbacks(delayedPhoneRunnable);
                    delayedPhoneHandler = null;
                }
                delayedPhoneHandler = new Handler();
                delayedPhoneRunnable = new Runnable() {
                    @Override
                    public void run() {
                        startCall(emergencyPhone2Value);
                    }
                };
                delayedPhoneHandler.postDelayed(delayedPhoneRunnable, 35000);
            }
        }
        setPrefDouble("LastAlarmLatitude", lastLatitude);
        setPrefDouble("LastAlarmLongitude", lastLongitude);

        prefs.edit().putBoolean("NewMessageAlarm",false).commit();
        prefs.edit().putBoolean("NewMessageAlarm",true).commit();

        addNewNotification(messageKey, "emergency", address, emergencyNameValue,timestamp,true);
    }

    private void addNewEmergency(String addr) {

        // Stores the paired address under both keys and toggles NewEmergencyFinished so a listener
        // sees that pairing completed.
        prefs.edit().putString("EmergencyAlarmDevice", addr).commit();
        prefs.edit().putString("LastEmergencyAlarmDevice", addr).commit();

        prefs.edit().putBoolean("NewEmergencyFinished", false).commit();
        prefs.edit().putBoolean("NewEmergencyFinished", true).commit();

    }



    private boolean isSameNetwork(byte[] rec, String nCode) {
        boolean isNetwork = false;
        if(rec != null) {
            parseScanRecordAsList(rec);
            int recLength = rec.length;
            if(recLength>0) {
                try {
                    Log.e("NetStart", "_" + 8);
                } catch (Exception recException) {
                    recException.printStackTrace();
                }
                try {
                    // Hex characters 8 to 15 are record bytes 4 to 7, which are decoded as text
                    // and compared with networkID. Bytes 41 42 30 31 there read as "AB01" and
                    // match that ID. A record shorter than 8 bytes makes substring throw, which is
                    // caught and leaves the result false.
                    String recHex = byteToHex(rec);
                    String recNo = recHex.substring(8, 16);
                    byte[] recByte = HexToByte(recNo);
                    String recStr = byteToString(recByte);
                    isNetwork = recStr.equals(networkID);
                    Log.e("NetworkEx", recHex);
                    Log.e("NetworkAdded", "_" + isNetwork);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        return isNetwork;
    }

    private boolean isSameNetwork2(byte[] rec, String nCode) {
        boolean isNetwork = false;
        if(rec != null) {
            parseScanRecordAsList(rec);
            int recLength = rec.length;
            if(recLength>0) {
                // Same comparison as isSameNetwork: bytes 4 to 7 as text against networkID, with
                // false when the record is too short.
                String recHex = byteToHex(rec);
                try {
                    String recNo = recHex.substring(8, 16);
                    byte[] recByte = HexToByte(recNo);
                    String recStr = byteToString(recByte);
                    isNetwork = recStr.equals(networkID);
                    Log.e("NetworkEx", recHex);
                    Log.e("NetworkAdded", "_" + isNetwork);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        return isNetwork;
    }

    private void leScanMethod(BluetoothDevice device, int rssi, byte[] scanRecord, byte[] manData, ScanRecord scanRecord2, String recName) {

                // Common end point for both scan callbacks; it only logs when DEBUG is on.
                if (DEBUG) {
                    Log.d("LE SCAN:", "DataSetChanged");
                }
    }



    /**
     * Callback for the older scan API, used when no BluetoothLeScanner was obtained. Its
     * LooperThread starts when the callback is created, and results are ignored until that thread
     * has set loopHandler.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        LooperThread thread =  new LooperThread();
        {
            thread.start();
        }

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            String recName = "";
            if (thread.loopHandler != null) {
                try {
                    recName = device.getName();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                leScanMethod(device, rssi, scanRecord, null, null,recName);
            }
        }

    };

    public class LooperThread extends Thread {
        public Handler loopHandler;
        public void run() {
            // Gives this thread its own looper and publishes a handler for it. loopHandler stays
            // null until run gets here, and Looper.loop then blocks for the thread's lifetime.
            if (Looper.myLooper() == null) {Looper.prepare();}
            loopHandler = new Handler();
            Looper.loop();
        }
    }


    /**
     * Callback for the newer scanner. Each filtered result first goes to findBeaconPattern, which
     * does the alarm and pairing work; then a name is extracted and leScanMethod is called.
     */
    private ScanCallback mLeScanCallbackNew = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            int rssi = result.getRssi();
            Log.e("RESULT", "_" +result);
            BluetoothDevice device = result.getDevice();
            ScanRecord scanRecord2 = result.getScanRecord();
            byte[] scanRecord = scanRecord2.getBytes();
            findBeaconPattern(scanRecord,result);
            String recName = "";
            try {
                device.getName();
            } catch (Exception e) {
                e.printStackTrace();
            }
            String address = "";
            if (device.getAddress() != null) {
                address = device.getAddress();
            }

            // The device name is read from the scan record's text form
            if(recName.equals("")) {
                // When recName is empty, the name is parsed from ScanRecord.toString: 12
                // characters skip "mDeviceName=", and the text up to the next ']' is taken.
                // "...mDeviceName=Tag01]" gives "Tag01", while a missing name or one containing
                // "null" gives "".
                String scanRecordText = result.getScanRecord().toString();
                recName = scanRecordText;
                int nameStart = recName.indexOf("mDeviceName");
                if (nameStart > 0) {
                    nameStart = nameStart + 12;
                    recName = recName.substring(nameStart);
                    int recEND = recName.indexOf("]");
                    if (recEND > 0) {
                        recName = recName.substring(0, recEND);
                        if(recName.contains("null")) {
                            recName = "";
                        }
                    } else {
                        recName = "";
                    }
                } else {
                    recName = "";
                }
            }

            if(!recName.equals("")) {
                Log.e("ScanDeviceName","_"+recName);
                Log.e("ScanDeviceAddress","_"+address);
                Log.e("ScanDeviceRec","_"+address);
            }


            leScanMethod(device,rssi, scanRecord, null, scanRecord2,recName);

            super.onScanResult(callbackType, result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };


    // Returns a list of AdRecord instances, parsed from a byte array of standard
// advertising data fields
    public static List<AdRecord> parseScanRecordAsList(byte[] scanRecord)
    {
        // Walks advertising structures of the form length, type, data, where length counts the
        // type byte plus the data. 02 01 06 gives one record of type 0x01 with data {0x06}, and
        // index moves from 0 to 3. A zero length or zero type ends the walk at trailing padding.
        List<AdRecord> records  = new ArrayList<AdRecord>();

        int index = 0;
        while (index < scanRecord.length)
        {
            byte length = scanRecord[index++];
            //Zero value indicates that remaining Bytes are padding and can be ignored
            if (length == 0) break;
            byte type = scanRecord[index];
            //if the type is zero, then we are past the significant section of the data,
            // and we are done
            if (type == 0) break;
            byte data[] = Arrays.copyOfRange(scanRecord, index+1, index+length);
            records.add(new AdRecord(length, type, data));
            //Advance
            index += length;
        }
        return Collections.unmodifiableList(records);
    }

    /**
     * Holds what parseAdvertisedData found: service UUIDs in the order seen, and the complete
     * local name or null.
     */
    public static class BleAdvertisedData {
        private List<UUID>  mUuids;
        private String mName;
        public BleAdvertisedData(List<UUID> uuids,String name){
            mUuids = uuids;
            mName = name;
        }
        public List<UUID> getUuids(){
            return mUuids;
        }
        public String getName(){
            return mName;
        }
    }


    public static final class BleUtil {

        private static final String TAG = "BleUtil";

        public static BleAdvertisedData parseAdvertisedData(byte[] advertisedData) {
            // Reads advertising structures in little-endian order, collecting 16-bit and 128-bit
            // service UUID lists and the complete local name. Other types are skipped by moving
            // past length-1 bytes. A null input gives an empty list and a null name.
            List<UUID> uuids = new ArrayList<UUID>();
            String name = null;
            if(advertisedData == null){
                return new BleAdvertisedData(uuids,name);
            }

            ByteBuffer buffer = ByteBuffer.wrap(advertisedData).order(ByteOrder.LITTLE_ENDIAN);
            // Stops once two or fewer bytes remain, or at a zero length byte that marks padding.
            while (buffer.remaining() > 2) {
                byte length = buffer.get();
                if (length == 0) break;

                byte type = buffer.get();
                switch (type) {
                    case 0x02: ;// Partial list of 16-bit UUIDs
                    case 0x03: ;
                        // Complete list of 16-bit UUIDs
                        while (length >= 2) {
                            // length still counts the type byte, so length 3 holds exactly one
                            // UUID. A short of 0x180F becomes
                            // "0000180f-0000-1000-8000-00805f9b34fb".
                            uuids.add( UUID.fromString(String.format(
                                    "%08x-0000-1000-8000-00805f9b34fb", buffer.getShort())));
                            length -= 2;
                        }
                        break;

                    case 0x06: ;// Partial list of 128-bit UUIDs
                    case 0x07: ;// Complete list of 128-bit UUIDs
                        while (length >= 16) {
                            // 128-bit UUIDs are stored little-endian, so the low half comes first;
                            // the two longs are read low, then high.
                            long lsb = buffer.getLong();
                            long msb = buffer.getLong();
                            uuids.add(new UUID(msb, lsb));
                            length -= 16;
                        }
                        break;

                    case 0x09:
                        // The name is the structure minus its type byte, length-1 bytes decoded as
                        // UTF-8.
                        byte[] nameBytes = new byte[length-1];
                        buffer.get(nameBytes);
                        try {
                            name = new String(nameBytes, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        break;

                    default:
// skip
                        buffer.position(buffer.position() + length - 1);
                        break;
                }
            }
            return new BleAdvertisedData(uuids,name);
        }
    }

    private void restartBluetooth2() {
        // Enables an adapter that is off or unblocks scanning on a running one. If the adapter
        // reference is null, it only tries to fetch it again.
        if(mBtAdapter!=null) {
            try {
                if (!mBtAdapter.isEnabled()) {
                    mBtAdapter.enable();
                } else if (prefs.getBoolean("LEIsBlocked", false)) {
                    unblockLEScan();
                }

            } catch (Exception e) {e.printStackTrace();}
        } else {
            try {
                mBtAdapter = bluetoothManager.getAdapter();
            } catch (Exception e) {

            }
        }
    }


    private Vibrator vib;
    private int playV = 0;
    private String lastMessage = null;
    private String lastMessageCode = "";
    private String lastMessageCode2 = "";
    private String lastMessageCode3 = "";
    private int lastMessageCount = 0;
    private long lastTimestamp = 0;
    private int lastModule = -1;
    private int lastFunction = -1;
    private int allMessageCount = 0;
    /**
     * One player is shared by the notify and the alarm sounds. Each play releases the previous
     * player, and audio-focus loss or stopSounds releases or resets it.
     */
    private MediaPlayer alarmSound = null;
    private MediaPlayer alarmSoundSiren = null;
    /**
     * Pending second emergency call; a newer alarm, stopPhoneCall or onDestroy cancels it.
     */
    private Handler delayedPhoneHandler;
    private Runnable delayedPhoneRunnable;

    private boolean alarmCallActive = false;

    /**
     * Subject and body shared with both mail tasks. They are read in the background when a task
     * runs, so a later alarm can change what an earlier queued task sends.
     */
    private String MailBodyText = "";
    private String MailSubjectText = "";
    private class sendEMail2 extends AsyncTask<Void, Void, Integer> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Void... params) {

            // Prepares a looper on the worker thread if it has none, then mails the second
            // address. A false result from send increments resendCount, and an exception is only
            // logged under DEBUG. The task always returns 0.
            if (Looper.myLooper() == null) Looper.prepare();

            Mail m = new Mail(getApplicationContext(), false, false);

            String[] toArr = {prefs.getString("EmergencyMail2Value", "")};
            m.setTo(toArr);
            String mailFrom = "info@mail.example";
            String mailFromName2 = getString(R.string.mail_from2);
            m.setFrom(mailFrom);
            m.setFromName(mailFromName2);
            m.setSubject(MailSubjectText);
            m.setBody(MailBodyText);
            try {
                if (m.send()) {
                    Log.e("Mail", "Email was sent successfully.");
                } else {
                    Log.e("Mail", "Email was not sent.");
                    resendCount++;
                }
            } catch (Exception e) {
                if (DEBUG) {
                    Log.e("Mail", "Could not send email", e);
                }
            }
            return 0;

        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result == 1) {

            } else {

            }
        }
    }

    /**
     * Counts failed sends from either mail task.
     */
    int resendCount = 0;

    private class sendEMail extends AsyncTask<Void, Void, Integer> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Void... params) {


            // Same steps as sendEMail2, addressed to EmergencyMailValue.
            if (Looper.myLooper() == null) Looper.prepare();

            Mail m = new Mail(getApplicationContext(), false, false);

            String[] toArr = {prefs.getString("EmergencyMailValue", "")};
            m.setTo(toArr);
            String mailFrom = "info@mail.example";
            String mailFromName2 = getString(R.string.mail_from2);
            m.setFrom(mailFrom);
            m.setFromName(mailFromName2);
            m.setSubject(MailSubjectText);
            m.setBody(MailBodyText);
            try {
                if (m.send()) {
                    Log.e("Mail", "Email was sent successfully.");
                } else {
                    Log.e("Mail", "Email was not sent.");
                    resendCount++;
                }
            } catch (Exception e) {
                if (DEBUG) {
                    Log.e("Mail", "Could not send email", e);
                }
            }
            return 0;

        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result == 1) {

            } else {

            }
        }
    }
    private int locUpdateCount = 0;


    public class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location loc) {
            Log.e(TAG, "LocationChanged");


            // Takes a single fix and then stops listening. The fix goes to memory and prefs, and
            // when the stored position was still 0,0 the LocationsFound toggle signals the first
            // fix. checkTime resumes listening once the fix is older than 10 minutes.
            mCurrentLocation = loc;

            final double latitude = loc.getLatitude();
            final double longitude = loc.getLongitude();

            lastLocationTime = mCurrentLocation.getTime();

            lastLatitude = latitude;
            lastLongitude = longitude;

            double lastLatitudePref = Double.longBitsToDouble(prefs.getLong("LastLatitude", 0));
            double lastLongitudePref = Double.longBitsToDouble(prefs.getLong("LastLongitude", 0));

            setPrefDouble("LastLatitude", latitude);
            setPrefDouble("LastLongitude", longitude);

            Log.e("LatLng", "" + latitude + " | " + longitude);
            if (lastLatitudePref == 0 && lastLongitudePref == 0) {
                prefs.edit().putBoolean("LocationsFound", false).commit();
                prefs.edit().putBoolean("LocationsFound", true).commit();
            }


            stopLocListening();


        }

    }

    public void setPrefDouble(String KEY, double value) {
        // SharedPreferences has no double type, so the raw IEEE 754 bits go into a long and are
        // read back with Double.longBitsToDouble. 1.0 is stored as 4607182418800017408.
        prefs.edit().putLong(KEY, Double.doubleToLongBits(value)).commit();
    }

    private void stopLocListening() {

        // Removes updates from both providers at once and drops the listener, so the next
        // startLocListening creates a fresh one.
        try {
            if (lm != null) {

                if (MyLocListener != null) {
                    lm.removeUpdates(MyLocListener);
                }
            }
        } catch (SecurityException s) {
            s.printStackTrace();
        }
        MyLocListener = null;
    }



    private void startLocListening() {
        // Reuses the existing listener, so calling again while listening replaces the earlier
        // request for each provider instead of adding one. A missing location permission shows up
        // as SecurityException and is only logged.
        try {
            if (lm != null) {
                if (MyLocListener == null) {
                    MyLocListener = new MyLocationListener();
                }

                if (lm.getAllProviders().contains("gps")) {
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_TIME_INTERVAL, LOCATION_UPDATE_DISTANCE_INTERVAL, MyLocListener);
                }
                if (lm.getAllProviders().contains("network")) {
                    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_UPDATE_TIME_INTERVAL, LOCATION_UPDATE_DISTANCE_INTERVAL, MyLocListener);
                }
            }
        } catch (SecurityException s) {
            s.printStackTrace();
        }
    }



    private boolean checkSIM(){
        // True only when the SIM is neither absent nor unknown and a network operator code is
        // reported. Other states, such as a locked SIM, pass the first test and then depend on the
        // operator code. sendSMSSingle and stopCall skip their work when this is false.
        boolean simOk = false;
        int simState = phoneManager.getSimState();
        /**
         * SIM_STATE_READY = 5;
         */
        if( simState == TelephonyManager.SIM_STATE_ABSENT || simState == TelephonyManager.SIM_STATE_UNKNOWN ){
            simOk = false;
        } else {
            simOk = true;
        }

        if(simOk) {
            String m = ""+phoneManager.getNetworkOperator();
            if(m.equals("")) {
                simOk = false;
            }
        }
        return simOk;
    }

    public void sendSMSSingle(String number, String msg) {
        // divideMessage splits text over the single-SMS limit, and the parts go out as one
        // multipart message with no sent or delivery callbacks.
        SmsManager smsManager = SmsManager.getDefault();
        ArrayList<String> smsBodyParts = smsManager.divideMessage(msg);
        if(checkSIM()) {
            smsManager.sendMultipartTextMessage(number, null, smsBodyParts, null, null);
            if(DEBUG) {Log.e("Single SMS", "send");}
        }
    }

    private TelecomManager tm;
    private PhoneAccountHandle handle;
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void sendCall(String phoneNumber, boolean speaker) {
        // From API 23 the call goes through TelecomManager.placeCall, with the speakerphone
        // requested through extras and the handle built in onCreate. Below API 23 the method does
        // nothing, and startCall only uses it from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Uri uri;
            Bundle extras;

            TelecomManager tm = (TelecomManager)getApplicationContext().getSystemService(Context.TELECOM_SERVICE);

            uri = Uri.fromParts("tel",phoneNumber, null);

            extras = new Bundle();
            extras.putString("to", phoneNumber);
            Bundle extras2 = new Bundle();
            extras2.putParcelable(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, extras);
            extras2.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle);
            extras2.putBoolean(TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE, false);
            extras2.putBoolean(TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE, speaker);

            tm.placeCall(uri, extras2);


        }
    }

    private boolean hasDefaultCaller() {
        // Checks whether the system phone package is among the ACTION_CALL handlers. The number in
        // the URI only serves the query.
        final Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.fromParts(PhoneAccount.SCHEME_TEL, "012345678", "#"));

        final List<ResolveInfo> availableCallers = getPackageManager().queryIntentActivities(intent, 0);

        // Check if any of the apps that can make calls is the actual system phone
        int appCounter = 0;
        for (int i = 0; i < availableCallers.size(); i++) {
            if (availableCallers.get(i).activityInfo.packageName.equals("com.android.phone")) {
                appCounter++;
            }
        }

        return appCounter > 0;
    }



    public void startCall(String number) {
        // Places the call and schedules its follow-up. At 2.5 s GhostActivity2 starts, below API
        // 28 after forcing speaker output. At 8 s, below API 23, the audio mode switches to
        // in-call with the speaker off, and at 30 s stopCall hangs up. Earlier pending steps are
        // cancelled first so only one timeline runs.
        alarmCallActive = true;
        prefs.edit().putBoolean("AlarmCallActive",true).commit();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            sendCall(number, true);
        }  else {
            // Below API 28 an ACTION_CALL intent is started, which needs the CALL_PHONE
            // permission; a missing permission shows up as SecurityException and is logged.
            final Intent intent = new Intent(Intent.ACTION_CALL);
            Uri tel = Uri.fromParts("tel", number, "#");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.setData(tel);

            // Pins the intent to the system phone app when it is present, so no app chooser
            // appears.
            if (hasDefaultCaller()) {
                intent.setPackage("com.android.phone");
            }

            try {
                startActivity(intent);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }


        if (ghostActivityHandler != null) {
            ghostActivityHandler.removeCallbacks(ghostActivityRunnable);
            ghostActivityHandler = null;
        }

        if (ghostActivityHandler3 != null) {
            ghostActivityHandler3.removeCallbacks(ghostActivityRunnable3);
            ghostActivityHandler3 = null;
        }
        if (ghostActivityHandler4 != null) {
            ghostActivityHandler4.removeCallbacks(ghostActivityRunnable4);
            ghostActivityHandler4 = null;
        }


        ghostActivityHandler = new Handler();
        ghostActivityRunnable = new Runnable() {
            @Override
            public void run() {

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    try {
                        AudioSystem.setSpeakerOn(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        AudioSystem.setAllOff();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Intent intent = getIntent(getApplicationContext(), GhostActivity2.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                Log.e("GhostActivity started", "true");
            }
        };
        ghostActivityHandler.postDelayed(ghostActivityRunnable, 2500);

        ghostActivityHandler4 = new Handler();
        ghostActivityRunnable4 = new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                    try {
                        AudioSystem.setSpeakerOn(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        AudioSystem.setAllOff();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        ghostActivityHandler4.postDelayed(ghostActivityRunnable4, 8000);

        ghostActivityHandler3 = new Handler();
        ghostActivityRunnable3 = new Runnable() {
            @Override
            public void run() {
                stopCall();
            }
        };
        ghostActivityHandler3.postDelayed(ghostActivityRunnable3, 30000);
    }



    public void stopPhoneCall() {

        // Cancels every pending call step, including the staggered second call, then hangs up and
        // returns audio to normal mode with the speaker off.
        if (ghostActivityHandler != null) {
            ghostActivityHandler.removeCallbacks(ghostActivityRunnable);
            ghostActivityHandler = null;
        }
        if (ghostActivityHandler2 != null) {
            ghostActivityHandler2.removeCallbacks(ghostActivityRunnable2);
            ghostActivityHandler2 = null;
        }
        if (ghostActivityHandler3 != null) {
            ghostActivityHandler3.removeCallbacks(ghostActivityRunnable3);
            ghostActivityHandler3 = null;
        }
        if (ghostActivityHandler4 != null) {
            ghostActivityHandler4.removeCallbacks(ghostActivityRunnable4);
            ghostActivityHandler4 = null;
        }
        if (delayedPhoneHandler != null) {
            delayedPhoneHandler.removeCallbacks(delayedPhoneRunnable);
            delayedPhoneHandler = null;
        }
        stopCall();
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
    }

    private void stopCall() {
        // Clears the active-call state, then hangs up only if checkSIM passes. From API 28 it uses
        // TelecomManager.endCall when ANSWER_PHONE_CALLS is granted. Below API 28 it calls the
        // hidden getITelephony and endCall methods through reflection, and failures are logged.
        Log.e("StopCall", "true");

        alarmCallActive = false;
        prefs.edit().putBoolean("AlarmCallActive",false).commit();

        telephonyService = null;
        if(checkSIM()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {

                    if (checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED) {
                        tm.endCall();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // Get the getITelephony() method
                    Class classTelephony = Class.forName(phoneManager.getClass().getName());
                    Method methodGetITelephony = classTelephony.getDeclaredMethod("getITelephony");

                    // Ignore that the method is supposed to be private
                    methodGetITelephony.setAccessible(true);

                    // Invoke getITelephony() to get the ITelephony interface
                    Object telephonyInterface = methodGetITelephony.invoke(phoneManager);

                    // Get the endCall method from ITelephony
                    Class telephonyInterfaceClass =
                            Class.forName(telephonyInterface.getClass().getName());
                    Method methodEndCall = telephonyInterfaceClass.getDeclaredMethod("endCall");

                    // Invoke endCall()
                    methodEndCall.invoke(telephonyInterface);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "PhoneStateReceiver **" + e.toString());
                }
            }
        }
    }




    private void getLastLocation() {

        // Prefers the GPS fix when fine location is granted, otherwise the network fix with coarse
        // location. Without a cached fix the stored position stays as it is, and coordinates of
        // -1000 are not taken.
        Location myLocation = null ;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            myLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            myLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (myLocation == null) {
            return;
        }
        double longitude =  myLocation.getLongitude();
        double latitude =  myLocation.getLatitude();

        if(longitude != -1000 && latitude != -1000) {
            lastLatitude = latitude;
            lastLongitude = longitude;
            setPrefDouble("LastLatitude", latitude);
            setPrefDouble("LastLongitude", longitude);
        }
    }

    private boolean hasGyroscope() {
        // Depends on the declared device feature, not on whether onCreate found a gyroscope sensor
        // object.
        PackageManager packageManager = this.getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
    }

    private boolean checkLastLoadRefresh(long interval) {
        // True when more than interval milliseconds have passed since LastLoadRefresh; with no
        // stored time (0) it is always true.
        long lastLoadRefresh = prefs.getLong("LastLoadRefresh", 0);
        return System.currentTimeMillis() - lastLoadRefresh > interval;
    }

    private String getDate(long milliSeconds, String dateFormat) {
        // Adapts a German-style pattern to the locale. "dd.MM.yyyy HH:mm" becomes "dd/MM/yyyy h:mm
        // aa" for en_GB and "MM/dd/yyyy h:mm aa" for other non-German locales. For exactly "de" or
        // "de_DE" the pattern stays as it is and " Uhr" is appended.
        String locale = Locale.getDefault().toString();
        if (!locale.equals("de") && !locale.equals("de_DE")) {
            if (dateFormat.contains("dd.MM.yyyy")) {
                if (locale.equals("en_GB")) {
                    dateFormat = dateFormat.replace("dd.MM.yyyy", "dd/MM/yyyy");
                } else {
                    dateFormat = dateFormat.replace("dd.MM.yyyy", "MM/dd/yyyy");
                }
            }
            if (dateFormat.contains("HH:")) {
                dateFormat = dateFormat.replace("HH:", "h:") + " aa";
            }
        }
        DateFormat formatter = new SimpleDateFormat(dateFormat, Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        String dateStr = formatter.format(calendar.getTime());
        if ((locale.equals("de") || locale.equals("de_DE")) && dateFormat.contains("HH:")) {
            return dateStr + " Uhr";
        }
        return dateStr;
    }

    private void registerScreenReceiver() {
        // Unregisters a previous instance first, so repeated calls leave exactly one receiver.
        // Screen on and off broadcasts only reach receivers registered at runtime.
        if (mReceiverScreen != null) {
            unregisterReceiver(mReceiverScreen);
            mReceiverScreen = null;
        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        mReceiverScreen = new ScreenReceiver();
        registerReceiver(mReceiverScreen, filter);
    }

    private static Intent getIntent(Context context, Class<?> cls) {
        // These flags let a service start the activity, which needs NEW_TASK, and bring an
        // existing instance forward instead of stacking a new one.
        Intent intent = new Intent(context, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }

    public class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen off: a partial wake lock keeps the CPU running for scans and timers, and the
            // time is stored. Screen on: a blocked scan resumes and the lock is released. If
            // sensors are armed and an alarm started less than 2 minutes (120000 ms) ago,
            // GhostActivity is shown.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                if (DEBUG) {
                    Log.e("Screenreceiver", "Screen Off");
                }
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                    if (DEBUG) {
                        Log.i("WakeLock", "Acquired");
                    }
                }
                long currentTime = System.currentTimeMillis();
                prefs.edit().putLong("screenOffTime", currentTime).commit();
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                if (DEBUG) {
                    Log.e("Screenreceiver", "Screen On");
                }
                if (!mScanning && prefs.getBoolean("LEIsBlocked", false)) {
                    unblockLEScan();
                }
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                    if (DEBUG) {
                        Log.i("WakeLock", "Released");
                    }
                }
                if (prefs.getBoolean("SensorsArmed", false)) {
                    long currentTime = System.currentTimeMillis();
                    if (prefs.getBoolean("AlarmActive", false)
                            && currentTime - prefs.getLong("LastAlarmStart", 0) < 120000) {
                        Intent ghostIntent = getIntent(getApplicationContext(), GhostActivity.class);
                        ghostIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(ghostIntent);
                    }
                }
            } else {
                intent.getAction().equals(Intent.ACTION_USER_PRESENT);
            }
        }
    }


    public void playSoundNotify(int length) {

        // Limited to one sound per 2 s through LastNotifyPlay. It routes audio to the speaker,
        // through in-call mode below API 21, requests focus on the music stream, and plays the
        // sound 500 ms later only if focus was granted.
        long lastSoundTime = prefs.getLong("LastNotifyPlay", 0);
        long currentTime = System.currentTimeMillis();
        if(currentTime - lastSoundTime > 2000) {
            prefs.edit().putLong("LastNotifyPlay", currentTime).commit();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                audioManager.setMode(AudioManager.MODE_IN_CALL);

                audioManager.setSpeakerphoneOn(true);
            } else {
                audioManager.setMode(AudioManager.MODE_NORMAL);
                AudioSystem.setSpeakerOn(true);

            }


            int result = audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {


                playSoundHandler = new Handler();
                playSoundRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (Looper.myLooper() == null) Looper.prepare();
                        setSoundNotify(R.raw.alarm, AudioManager.STREAM_SYSTEM, length);
                    }
                };
                playSoundHandler.postDelayed(playSoundRunnable, 500);
            }
        }
    }

    // play a sound once
    public void setSoundNotify(int soundbox, int playStream, int length) {
        // Releases the previous player before creating the next one, so the alarmSound field never
        // holds two players at once.
        if (alarmSound != null) alarmSound.release();
        alarmSound = MediaPlayer.create(getApplicationContext(), soundbox);
        alarmSound.start();

        alarmSound.setLooping(false);
    }

    public void killService() {


        // Asks ActivityManager to end the background processes of each installed non-system app
        // other than this one, then stops this service.
        String apppackage = getApplication().getPackageName();
        List<ApplicationInfo> list = getPackageManager().getInstalledApplications(0);
        int flags = ApplicationInfo.FLAG_SYSTEM;
        ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ApplicationInfo applicationInfo : list) {
            if ((applicationInfo.flags & flags) == flags) {
                continue;
            }
            if (applicationInfo.packageName.equals(apppackage)) {
                continue;
            }

            mActivityManager.killBackgroundProcesses(applicationInfo.packageName);
        }

        stopSelf();
    }

    private KeyguardManager.KeyguardLock getLock() {
        // Creates the keyguard lock on first use and returns the same instance afterwards.
        if (keyguardLock == null) {
            keyguardLock = kgManager.newKeyguardLock("AllInLock");
        }
        return keyguardLock;
    }

    public boolean checkOnline() {
        // Delegates the connectivity check to AppStatus.
        return AppStatus.getInstance(this).isOnline(this);
    }




    private void messageVibe() {
        // Four groups of two 200 ms pulses, 200 ms apart, with 500 ms pauses between groups,
        // played once because the repeat index is -1. From API 26 the vibration carries alarm
        // audio attributes.
        if (vib == null) {
            vib = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);
        }
        if (vib.hasVibrator()) {
            long[] vibeVibe2 = {0, 200, 200, 200, 500,
                    200, 200, 200, 500,
                    200, 200, 200, 500,
                    200, 200, 200};

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_ALARM).build();
                VibrationEffect vibrationEffect = VibrationEffect.createWaveform(vibeVibe2,-1);
                vib.vibrate(vibrationEffect, audioAttributes);
                return;
            } else {
                vib.vibrate(vibeVibe2, -1);
                return;
            }
        } else {
            return;
        }
    }

    /**
     * Same three-group pattern as messageVibe2, but uses VibrationEffect from API 26.
     */
    private void messageVibe2_old() {
        if (vib == null) {
            vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        }


        long[] vibeVibe2 = {0, 200, 200, 200, 500,
                200, 200, 200, 500,
                200, 200, 200};

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            VibrationEffect vibrationEffect = VibrationEffect.createWaveform(vibeVibe2, -1);
            vib.vibrate(vibrationEffect);
        } else {
            vib.vibrate(vibeVibe2, -1);
        }
    }
    private void messageVibe2() {
        // Three groups of two 200 ms pulses with 500 ms pauses between groups, played once through
        // the array-based vibrate call on every API level.
        if (vib == null) {
            vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        }


        long[] vibeVibe2 = {0, 200, 200, 200, 500,
                200, 200, 200, 500,
                200, 200, 200};

            vib.vibrate(vibeVibe2, -1);
    }

    public void playSoundAlarm() {

        // playV counts the requests. The audio mode is set to normal, and the short alarm sound
        // starts 1 s later on the main-thread handler.
        playV = playV + 1;

        audioManager
                .setMode(AudioManager.MODE_NORMAL);

            playSoundHandler = new Handler();
            playSoundRunnable = new Runnable() {
                @Override
                public void run() {
                    if (Looper.myLooper() == null) Looper.prepare();
                    Log.e("PLAYALARM", "true");
                    setSoundAlarm(R.raw.short_alarm2, AudioManager.STREAM_SYSTEM);
                }
            };
            playSoundHandler.postDelayed(playSoundRunnable, 1000);

    }

    public void setSoundAlarm(int soundbox, int playStream) {

        // Keeps the alarm stream audible. From API 28 a volume at or below the minimum is raised
        // to a quarter of the range, so a range of 0 to 16 gives 4. Below API 28 the current
        // volume is written back unchanged.
        if(audioManager == null) {
            audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        }
        int mMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        int mVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            int mMinVolume = audioManager.getStreamMinVolume(AudioManager.STREAM_ALARM);
            if(mVolume <= mMinVolume) {
                mVolume = (int)((mMaxVolume - mMinVolume)/4.0F);
            }
        }
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM,mVolume, 0);

        if (alarmSound != null) alarmSound.release();
        alarmSound = MediaPlayer.create(getApplicationContext(), soundbox);
        alarmSound.start();

        alarmSound.setLooping(false);
    }

    private void stopSounds() {

        // Stops and releases a playing sound and cancels pending sound starts. A player that
        // exists but is not playing is stopped and reset in the second block, and errors from an
        // invalid player state are caught.
        if (alarmSound != null && alarmSound.isPlaying()) {
            alarmSound.stop();
            alarmSound.release();
            alarmSound = null;
            if (playSoundHandler != null) {
                playSoundHandler.removeCallbacks(playSoundRunnable);
                playSoundHandler = null;
            }
            if (playerHandler != null) {
                playerHandler.removeCallbacks(playerRunnable);
                playerHandler = null;
            }
        }


        try {
            if (alarmSound != null) {
                alarmSound.stop();

                alarmSound.reset();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Handler playerHandler;
    private Runnable playerRunnable;

    private Handler playerSirenHandler;
    private Runnable playerSirenRunnable;


    private void addAlarmEmergencyDB()
    {
        // Runs only when online and when an alarm has recorded an address. An earlier upload task
        // is cancelled first.
        if (checkOnline()) {
            String AlarmAddress = prefs.getString("AddAlarmEmergencyAddress","");

            if(!AlarmAddress.equals("")) {
                Log.e("AddAlarm","true");
                if(writeAlarmTask!=null)
                {
                    writeAlarmTask.cancel(true);
                    writeAlarmTask = null;
                }
                writeAlarmTask = new writeTaskAlarmEmergency();

                Utils.executeAsyncTask(writeAlarmTask);
            }
        }
    }
    /**
     * Latest upload task, kept so that the next one can cancel it.
     */
    writeTaskAlarmEmergency writeAlarmTask;









    private void addNewNotification(String notcode, String alarmtype, String tracker, String alarmname, long timestamp, boolean force) {


        prefs = getSharedPreferences("Nr01Notruf01_Prefs", MODE_PRIVATE);
        long currentTime = System.currentTimeMillis();
        currentTime = currentTime + notificationID;
        String timeStr = currentTime+"";
        // Request code from the last six digits of the current time plus notificationID.
        // 1234567890123 + 101101 = 1234567991224 gives 991224, so each notification gets its own
        // PendingIntent.
        int UID = Integer.parseInt(timeStr.substring(timeStr.length() - 6, timeStr.length()));
        long[] vibeVibe2 = {0, 200, 200, 200, 500,
                200, 200, 200, 500, 200,
                200, 200, 500, 200,
                200, 200};

        boolean playSound = false;
        boolean playSoundPref = prefs.getBoolean("PlaySound", true);
        String appMode = "";
        String title = "";
        String text = "";
        int notifyNo = 0;
        int iconRes = R.drawable.notify_icon_easytracking;

        // Maps the message key to texts, an icon and a fixed notification id (0 emergency, 1 fall,
        // 2 test), so a new alarm of the same kind replaces the earlier notification. An unknown
        // key leaves title and text empty, id 0 and the default icon.
        if(notcode.equals("sos_alarm_emergency_message")){
            appMode = "emergency";
            iconRes = R.drawable.notify_icon_emergency;
            title = getString(R.string.message_sos_alarm_emergency_title);
            text = getString(R.string.message_sos_alarm_emergency) +"\n" + getString(R.string.emergency_button_title) +": " + alarmname;
            playSound = playSoundPref;
            notifyNo = 0;
        } else if(notcode.equals("sos_alarm_fallsensor_message")){
            appMode = "emergency";
            iconRes = R.drawable.notify_icon_emergency;
            title = getString(R.string.message_sos_alarm_fallsensor_title);
            text = getString(R.string.message_sos_alarm_fallsensor);
            playSound = playSoundPref;
            notifyNo = 1;
        } else if(notcode.equals("sos_alarm_emergency_test_message")){
            appMode = "emergency";
            iconRes = R.drawable.notify_icon_emergency2;
            title = getString(R.string.message_sos_alarm_emergency_test_title);
            text = getString(R.string.message_sos_alarm_emergency_test) + "\n" + getString(R.string.emergency_button_title) +": " + "Test";
            playSound = playSoundPref;
            notifyNo = 2;
        }

        Log.e("NotifyNo", "_"+notifyNo);
        Log.e("NotifyUV", "_"+UID);

        // Through the ChangeAppMode toggle and the intent extras, running screens are told to
        // switch to the alarm's app mode and tracker.
        prefs.edit().putString("ChangeAppModeMode", appMode).commit();
        prefs.edit().putBoolean("ChangeAppMode",false).commit();
        prefs.edit().putBoolean("ChangeAppMode",true).commit();

        Intent mIntent = new Intent(getApplicationContext(), MainActivity.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        mIntent.putExtra("ChangeAppMode", true);
        mIntent.putExtra("AppMode", appMode);
        mIntent.putExtra("ChangeAppModeTracker", tracker);
        PendingIntent notificationPendingIntent2 = PendingIntent.getActivity(getApplicationContext(), UID, mIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "410100")
                    .setContentTitle(title)
                    .setContentText(text)
                    .setWhen(timestamp)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setSmallIcon(iconRes)
                    .setContentIntent(notificationPendingIntent2)
                    .setAutoCancel(true)

                    .build();
            // Channel 410100 has its channel sound set to null because the service plays its own
            // alarm and vibration; creating a channel that already exists is allowed.
            NotificationChannel mChannel = new NotificationChannel("410100", "4GE Notify Service 1",
                    NotificationManager.IMPORTANCE_HIGH);

            NotificationChannel mChannel2 = new NotificationChannel("410200", "4GE Notify Service 2",
                    NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription("4GE Notify 1");
            mChannel.setSound(null, null);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);

            mChannel2.setDescription("4GE Notify 2");
            mChannel2.setSound(null, null);
            mChannel2.enableLights(true);
            mChannel2.setLightColor(Color.BLUE);


            // Both branches register the same channel and differ only in whether the alarm sound
            // plays; vibration always runs.
            if (playSound) {
                manager.createNotificationChannel(mChannel);
                playSoundAlarm();
            } else {
                manager.createNotificationChannel(mChannel);
            }
            messageVibe();
            manager.notify(notifyNo, notification);
        } else {

            // Below API 26 vibration and silence are set on the notification itself instead of a
            // channel.
            Notification notification = new Notification.Builder(this)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setWhen(timestamp)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setSmallIcon(iconRes)
                    .setContentIntent(notificationPendingIntent2)
                    .setAutoCancel(true)
                    .setVibrate(vibeVibe2)
                    .setSound(null)
                    .build();

            manager.notify(notifyNo, notification);

        }
        if (playSoundPref && appMode.equals("freealarm")) {
        } else if (playSoundPref && appMode.equals("emergency")) {
        }
    }

    private class writeTaskAlarmEmergency extends AsyncTask<Void, Void, Integer> {

        boolean error = false;

        @Override
        protected void onPreExecute() {
            error = false;
            Log.e("Write Alarm Task", "Started");
        }


        @Override
        protected Integer doInBackground(Void... params) {
            // Posts the alarm address, the alarm type and the last position as form fields to the
            // alarm endpoint. It returns 1 when the server answers with a status other than 200,
            // otherwise 0.
            HashMap<String, String> postDataParams = new HashMap<String, String>();
            String AlarmAddress = prefs.getString("AddAlarmEmergencyAddress", "");
            String LatStr = "";
            String LngStr = "";

            try {

                LatStr = String.valueOf(lastLatitude);
                LngStr = String.valueOf(lastLongitude);

            } catch (Exception e) {
                e.printStackTrace();
            }

            postDataParams.put("trackerid", AlarmAddress);
            postDataParams.put("alarmtype", "SOS_Alarm_Emergency");

            postDataParams.put("lat", LatStr);
            postDataParams.put("lng", LngStr);

            String addAlarmUrl = "https://tracking.example/4gapp/v1081/API/addAlarmApp.php";
            URL url = null;
            try {
                url = new URL(addAlarmUrl);
                HttpURLConnection conn = null;

                conn = (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("POST");

                // Connecting gives up after 8 s.
                conn.setConnectTimeout(8000);

                conn.setDoInput(true);
                conn.setDoOutput(true);


                // The body must be written before getResponseCode, because reading the response is
                // what sends the request.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(postDataStr(postDataParams));

                writer.flush();
                writer.close();
                os.close();
                int responseCode = conn.getResponseCode();
                conn.disconnect();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    return 1;
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();

            } catch (ProtocolException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();

            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if(result == 0)
            {
                Log.e("Write Alarm", "Success");
            }

        }
    }

    //endregion

}
