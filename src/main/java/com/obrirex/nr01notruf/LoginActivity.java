/*
 * Runs a login screen that checks a user name or e-mail address and a password against a remote
 * JSON endpoint and, on a match, stores the user's details in shared preferences and opens
 * MainActivity. A button tap strips spaces, checks for empty input and connectivity, and 100 ms
 * later doLogin shows a blocking progress dialog and, one second after that, starts a
 * JsonReadUserTask. The task fetches the response off the main thread and ListUser parses it,
 * setting userLoginFound and the "LoggedIn" flag. onPostExecute then hides the dialog and either
 * navigates or shows an error toast. onCreate skips the screen when "LoggedIn" is already set, and
 * onStart requests missing permissions and posts a one-time welcome notification.
 */
package com.obrirex.nr01notruf;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Request code that identifies the combined permission request made in
     * checkDefaultPermissions.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 223;

    private AppBarLayout topBar;
    private LinearLayoutCompat mainView;
    private EditText UserInput;
    private EditText PasswordInput;
    private TextView LoginButton;

    /**
     * The network task currently in use; doLogin cancels any previous one before creating a new
     * one, and ListUser sets its error flag when parsing fails.
     */
    private JsonReadUserTask readUserTask;
    /**
     * Delayed-start pair used by doLogin; onStop removes the runnable so a login still waiting for
     * its one-second delay does not start after the activity stops.
     */
    public  Handler  loginHandler;
    public  Runnable loginRunnable;

    /**
     * Space-stripped input; ListUser reads both values on the background thread to find the
     * matching entry and to store the password.
     */
    private String inpUser = "";
    private String inpPassword = "";
    private boolean progressShown = false;

    /**
     * Set by ListUser on a match, cleared in onPreExecute, and read by onPostExecute to choose
     * between opening MainActivity and the not-found toast.
     */
    private boolean userLoginFound=false;

    /**
     * Raw response body, written by doInBackground and parsed by ListUser.
     */
    private String jsonResult;

    private SharedPreferences prefs;
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    private Vibrator vib;

    ProgressDialog progressDialog;
    public  Handler progressHandler;
    public  Runnable progressRunnable;

    /**
     * Time in milliseconds of the last haptic feedback, used by vibrate(View) to throttle it.
     */
    long lastVibTime = 0;

    private NotificationManager manager;

    /**
     * Offset added to the current time in showWelcomeNotification to derive the PendingIntent
     * request code.
     */
    int notificationID=201101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Installed as the default handler for every thread before the rest of setup, so an
        // uncaught exception from any later step goes to UnCaughtException.
        Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(getApplicationContext()));

        topBar = findViewById(R.id.topbar);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.app_name);

        // Private preferences that hold the login flag, the user's details and the one-time flags
        // checked below.
        prefs = this.getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);
        manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        topBar.setBackgroundColor(Color.parseColor("#051f6d"));
        vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);


        mainView = findViewById(R.id.mainView);
        UserInput = findViewById(R.id.usernameInput);
        PasswordInput = findViewById(R.id.passwordInput);
        LoginButton = findViewById(R.id.loginButton);
        // inpUser is still "" in a new instance, so the user field starts empty.
        UserInput.setText(inpUser);

        LoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate();
                inpUser = UserInput.getText().toString();
                inpPassword = PasswordInput.getText().toString();
                // replaceAll removes every space, not just leading or trailing ones: " jo hn "
                // becomes "john". The password is stripped the same way before it is sent.
                inpUser = inpUser.replaceAll(" ", "");
                inpPassword = inpPassword.replaceAll(" ","");
                // Input made only of spaces counts as empty here, because the stripping above
                // leaves "".
                if (inpUser.equals("") || inpPassword.equals("")) {
                    Snackbar.make(mainView, getString(R.string.login_empty_text), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    return;
                }
                boolean online = checkOnline();
                if (!online) {
                    Snackbar.make(mainView, getString(R.string.login_offlne_text), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    return;
                } else {
                    // The keyboard is hidden first; the login then starts 100 ms later on the main
                    // thread.
                    hideKeyboard();
                    Handler reqHandler = new Handler();
                    reqHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doLogin();
                        }
                    }, 100);
                }
            }
        });

        // RESET LOGIN
        if (!prefs.getBoolean("SingleLoginResetDone", false) ) {
            // The flag is committed before the reset runs, so the reset happens once per
            // preferences file. It runs before the LoggedIn check below, so that check sees the
            // state after the reset.
            prefs.edit().putBoolean("SingleLoginResetDone", true).commit();
            GeneralFunctions.resetLogin(getApplicationContext());
        }

        // ********* IF ALREADY LOGGED IN ***************************
        if ( prefs.getBoolean("LoggedIn", false)) {
            // An existing login opens MainActivity without the "Login" extra. Calling finish()
            // inside onCreate makes Android go straight to onDestroy, so onStart below does not
            // run.
            openMain(false);
            finish();
            return;
        }


    }

    @Override
    public void onStart() {
        super.onStart();

        boolean logoutReq = false;
        // A "Logout" extra shows the success snackbar once; removing it from the intent keeps the
        // snackbar from showing again when onStart runs after the activity returns.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            logoutReq = bundle.getBoolean("Logout");
            getIntent().removeExtra("Logout");
        }
        if (logoutReq) {
            Snackbar.make(mainView, getString(R.string.logout_success_text), Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }

        // Permissions are only requested while no user is logged in.
        if ( !prefs.getBoolean("LoggedIn", false) ) {
            checkDefaultPermissions();
        }

        // The flag is committed before posting, so the welcome notification appears at most once
        // per preferences file.
        if (!prefs.getBoolean("WelcomeNotificationShown", false)) {
            prefs.edit().putBoolean("WelcomeNotificationShown", true).commit();
            showWelcomeNotification();
        }

    }


    @Override
    public void onStop() {
        // Dismisses the dialog and cancels a delayed start that has not run yet; a task that is
        // already executing is left to finish.
        hideProgress();
        if (loginHandler != null) {
            loginHandler.removeCallbacks(loginRunnable);
            loginHandler=null;
        }
        super.onStop();
        Log.e("OnStop", "true");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("OnPause", "true");
    }

    @Override
    protected void onResume() {
        super.onResume();

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean checkOnline() {
        // Delegates the connectivity check to the AppStatus singleton.
        return AppStatus.getInstance(this).isOnline(this);
    }

    /**
     * loggedIn = true adds the "Login" extra, which marks a fresh login as opposed to the
     * automatic open from onCreate. FLAG_ACTIVITY_CLEAR_TOP makes Android reuse an existing
     * MainActivity in the task and clear the activities above it.
     */
    private void openMain(boolean loggedIn) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (loggedIn) {
            intent.putExtra("Login",true);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.push_right_in_fast, R.anim.push_left_out_fast);
    }

    private boolean checkDefaultPermissions() {
        // Runtime permission checks apply only on API 23 and above; on older versions the method
        // returns true without requesting anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int bluetooth = checkSelfPermission(Manifest.permission.BLUETOOTH);
            int bluetoothAdmin = checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN);
            int location = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            int locationCoarse = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            int vibrate = checkSelfPermission(Manifest.permission.VIBRATE);
            int internet = checkSelfPermission(Manifest.permission.INTERNET);
            int bluetoothScan = checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN);
            int bluetoothConnect = checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
            int phoneCall = checkSelfPermission(Manifest.permission.CALL_PHONE);
            int readPhoneState = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            int sendSMS = checkSelfPermission(Manifest.permission.SEND_SMS);
            List<String> listPermissionsNeeded = new ArrayList<>();
            if (bluetooth != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.BLUETOOTH);
            }
            if (bluetoothAdmin != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_ADMIN);
            }
            if (location != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (locationCoarse != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (vibrate != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.VIBRATE);
            }
            if (internet != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.INTERNET);
            }
            if (bluetoothScan != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_SCAN);
            }
            if (bluetoothConnect != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
            if (phoneCall != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.CALL_PHONE);
            }
            if (readPhoneState != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
            }
            if (sendSMS != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.SEND_SMS);
            }

            // All missing permissions go into one request, and false is returned when a request
            // was made. onStart ignores the return value.
            if (!listPermissionsNeeded.isEmpty()) {
                Log.e("ListPERMISSIONS", listPermissionsNeeded.toString());
                ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
                return false;
            }
        }
        return true;
    }

    private void doLogin() {
        // The dialog cannot be cancelled, so the screen stays blocked until hideProgress runs from
        // onPostExecute or onStop.
        showProgress(getString(R.string.please_wait),  false);
        loginHandler = new Handler();
        loginRunnable = new Runnable() {
            @Override
            public void run() {
                if (readUserTask != null) {
                    readUserTask.cancel(true);
                    readUserTask = null;
                }
                // An AsyncTask instance can execute only once, so each attempt gets a fresh task
                // after any earlier one is cancelled.
                readUserTask = new JsonReadUserTask();
                String restUrl = "https://api.example/4gapp/v1081/API/checkuserlogin.php?user=" + Uri.encode(inpUser) + "&pwd=" + Uri.encode(inpPassword);
                readUserTask.execute(new String[]{restUrl});
            }
        };
        // The request starts one second after the progress dialog appears.
        loginHandler.postDelayed(loginRunnable, 1000);
    }


    /**
     * Called from doInBackground, so it runs on the worker thread. It scans the "trackeruser"
     * array for an entry matching the input and, on a match, commits that entry's fields to
     * preferences.
     */
    private void ListUser() {

        if (jsonResult == null) return;

        try {
            JSONObject json = new JSONObject(jsonResult);
            // A missing or non-array "trackeruser" yields null, which leaves userLoginFound false
            // and error false, so the user sees the not-found toast.
            JSONArray jsonArray = json.optJSONArray("trackeruser");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    String user = jsonObj.optString("username");
                    String userID = jsonObj.optString("userid");
                    String email = jsonObj.optString("email");
                    String name = jsonObj.optString("name");
                    String prename = jsonObj.optString("prename");

                    // login may be done with the username or the e-mail address
                    String check = user.toLowerCase();
                    if (inpUser.contains("@")) {
                        check = email.toLowerCase();
                    }
                    // The loop does not stop at a match, so if several entries match, the last
                    // one's values end up in preferences. "LoggedIn" is committed after the
                    // details.
                    if (check.equals(inpUser.toLowerCase())) {
                        userLoginFound=true;
                        prefs.edit().putString("Username", user).commit();
                        prefs.edit().putString("UserID", userID).commit();
                        prefs.edit().putString("Email", email).commit();
                        prefs.edit().putString("Name", name).commit();
                        prefs.edit().putString("Prename", prename).commit();
                        prefs.edit().putString("Password", inpPassword).commit();
                        prefs.edit().putBoolean("LoggedIn", true).commit();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A malformed response shows login_error_text2 instead of the not-found message;
            // readUserTask is the task currently running this method.
            readUserTask.error = true;
        }
    }


    /**
     * Dismisses any dialog that is showing before creating a new one, so at most one progress
     * dialog is visible.
     */
    public void showProgress(String msg, boolean force) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressShown=true;
        progressDialog = new ProgressDialog(this,  R.style.MyDialogStyle);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void hideProgress() {
        // An exception thrown while dismissing is logged rather than propagated, so the rest of
        // the cleanup still runs.
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        progressShown=false;

        if(progressHandler!=null){
            progressHandler.removeCallbacks(progressRunnable);
            progressHandler=null;
        }
    }


    private void hideKeyboard()
    {
        // The keyboard is only hidden when some view has focus, since its window token is needed.
        View view = this.getCurrentFocus();
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(),0);
        }
    }

    public void vibrate() {
        // Haptic feedback is performed on the root view of the main layout.
        View v = mainView.getRootView();
        vibrate(v);
    }

    // haptic feedback, at most once every 500 ms
    public void vibrate(View v) {
        long mCurrentTimeMillis = System.currentTimeMillis();
        // With taps at 1000 ms and 1300 ms, only the first gives feedback because 300 is not above
        // 500. FLAG_IGNORE_GLOBAL_SETTING makes it play even when the user has turned haptic
        // feedback off.
        if (mCurrentTimeMillis - lastVibTime > 500) {
            lastVibTime=mCurrentTimeMillis;
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
    }


    @SuppressLint("NewApi")
    private void showWelcomeNotification() {

        Log.e("NewWelcomeNotification", "true");

        long mCurrentTimeMillis = System.currentTimeMillis();
        // Request code: the time plus 201101, written in decimal, with the last six digits parsed.
        // 1234567890123 + 201101 = 1234568091224 gives "091224", which is 91224. The result always
        // lies between 0 and 999999.
        String mCurrentTimeStr="" + (mCurrentTimeMillis + notificationID);
        int mCurrentTimeShort = Integer.parseInt(mCurrentTimeStr.substring(mCurrentTimeStr.length() - 6, mCurrentTimeStr.length()));
        Bitmap icon = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.logo_nr01notruf_trans);
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), mCurrentTimeShort, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // API 26 and above use the compat builder on channel "210100"; the branch below
                // uses the platform builder with a different small icon and turns off sound on the
                // notification itself.
                Notification builtNotification = new NotificationCompat.Builder(getApplicationContext(), "210100")
                        .setContentTitle(getString(R.string.welcome_notify_title))
                        .setContentText(getString(R.string.welcome_notify_text))
                        .setWhen(mCurrentTimeMillis)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setSmallIcon(R.drawable.notify_icon_emergency)
                        .setLargeIcon(icon)
                        .setContentIntent(pIntent)
                        .setAutoCancel(true).build();
                NotificationChannel notificationChannel = new NotificationChannel("210100", "4GC Notify Service 1", NotificationManager.IMPORTANCE_HIGH);
                NotificationChannel notificationChannel2 = new NotificationChannel("210200", "4GC Notify Service 2", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription("4GC Notify 1");
                notificationChannel.setSound(null, null);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel2.setDescription("4GC Notify 2");
                notificationChannel2.setSound(null, null);
                notificationChannel2.enableLights(true);
                notificationChannel2.setLightColor(Color.BLUE);
                // The channel is registered before notify because on API 26 and above a
                // notification posted to an unregistered channel is not shown.
                manager.createNotificationChannel(notificationChannel);
                // Both branches use ID 0, so a later notify with ID 0 through this manager would
                // replace this notification.
                manager.notify(0, builtNotification);
        } else {
                Notification builtNotification = new Notification.Builder(this)
                        .setContentTitle(getString(R.string.welcome_notify_title))
                        .setContentText(getString(R.string.welcome_notify_text))
                        .setWhen(mCurrentTimeMillis)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setSmallIcon(R.drawable.notify_icon_easytracking)
                        .setLargeIcon(icon)
                        .setContentIntent(pIntent)
                        .setAutoCancel(true)
                        .setSound(null)
                        .build();
                manager.notify(0, builtNotification);
        }

    }


    /**
     * Performs the login GET off the main thread. Results travel through jsonResult,
     * userLoginFound and error rather than through the return value, which is always null.
     */
    private class JsonReadUserTask extends AsyncTask<String, Void, String> {

        boolean error = false;

        @Override
        protected void onPreExecute() {
            Log.e("read users", "started");
            // Both flags are reset on the main thread before the request starts, so a retry never
            // sees the previous attempt's outcome.
            error = false;
            userLoginFound=false;
        }

        @Override
        protected String doInBackground(String... params) {
            InputStream content = null;
            HttpsURLConnection urlConnection = null;

            try {
                String reqURL = params[0];
                URL url = new URL(reqURL);
                urlConnection = (HttpsURLConnection) url.openConnection();
                // Connecting gives up after five seconds; the resulting exception is caught below
                // and becomes the error toast.
                urlConnection.setConnectTimeout(5000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.connect();
                content = urlConnection.getInputStream();

                // getInputStream throws an IOException for HTTP error status codes, so a server
                // error ends in the catch blocks with error set.
                if (content != null) {
                    // ListUser runs here, on the worker thread, so its preference commits happen
                    // off the main thread.
                    jsonResult = inputStreamToString(content).toString();
                    ListUser();
                } else {
                    error = true;
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                error = true;
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            } catch (Exception e) {
                e.printStackTrace();
                error = true;
            } finally {
                // The connection is released on every path, including the failing ones.
                if (urlConnection != null) urlConnection.disconnect();
            }

            return null;
        }

        /**
         * Lines are joined without separators, which keeps the JSON valid because raw newlines can
         * only occur between tokens. On a read error, error is set and the partial text is still
         * returned.
         */
        private StringBuilder inputStreamToString(InputStream is) {
            String line;
            StringBuilder result = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            try {
                while ((line = br.readLine()) != null) {
                    result.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String list) {
            Log.e("read users", "finished");
            // Runs on the main thread after doInBackground. The error toast takes precedence;
            // otherwise a match opens MainActivity and finishes this screen.
            hideProgress();
            if (error) {
                Toast.makeText(getApplicationContext(), getString(R.string.login_error_text2), Toast.LENGTH_LONG).show();
            } else {
                if (userLoginFound) {
                    openMain(true);
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.login_error_text), Toast.LENGTH_LONG).show();
                }
            }
        }
    }



}
