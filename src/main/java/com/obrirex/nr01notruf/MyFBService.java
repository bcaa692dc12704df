/*
 * Receives push messages, turns the two SOS alarm types into high-priority notifications that open
 * MainActivity, and sends the device's push token to a server. onMessageReceived reads the data
 * payload, resolves a per-user label from tracker_labels and passes each recognised alarm to
 * addNewNotification. addNewNotification stores the app mode in preferences, builds the
 * notification and vibrates the phone. onNewToken stores the token under "fbToken" before calling
 * updateTokenDB, because writeTaskToken reads the token back from preferences instead of taking it
 * as an argument. Every part shares the "Nr01Notruf01_Prefs" preferences file.
 */
package com.obrirex.nr01notruf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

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
import java.util.HashMap;
import java.util.Map;

public class MyFBService extends FirebaseMessagingService {

    private static final String TAG = "MyFBMsgService";
    /**
     * Added to the current time in addNewNotification to derive a PendingIntent request code; it
     * is not the ID passed to notify.
     */
    int notificationID = 101101;
    private Map<String,Integer> arrayNotifyID = new HashMap<>();
    public SharedPreferences prefs;
    private NotificationManager manager;
    private Vibrator vibrator;
    private MediaPlayer alarmSound = null;
    private AudioManager audioManager;
    private Handler playSoundHandler;
    private Runnable playSoundRunnable;


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e(TAG, "From: " + remoteMessage.getFrom());
        prefs = getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // The manager is fetched only while it is still null, so one instance serves the life
            // of this service object.
            if (manager == null) {
            manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        }
        Log.e("FirebaseMessage", remoteMessage.getData().toString());
        String notiType, notiVersion, trackerID, trackerLabels, trackerLabel, searchLabel,unitLat,unitLng;
        // This is the local receive time, not a time carried in the message; it becomes the
        // notification's "when" value.
        long fbTimestamp = System.currentTimeMillis();
        // Any exception while reading or matching the payload is printed and the message is
        // dropped, but the payload logging after the try still runs.
        try {
                notiType = remoteMessage.getData().get("notification_type");
                notiVersion = remoteMessage.getData().get("type");
                trackerID = remoteMessage.getData().get("tracker_id");
                trackerLabels = remoteMessage.getData().get("tracker_labels");
                unitLat = remoteMessage.getData().get("lat");
                unitLng = remoteMessage.getData().get("lng");


                // Messages without notification_type are only logged.
                if (notiType != null){
                    // The label entry to pick is keyed by this device's UserID, which falls back
                    // to "00000001" when none is stored.
                    searchLabel = prefs.getString("UserID", "00000001");

                    trackerLabel = "";
                    // Example: "00000001:Kitchen|00000002:Hall" with UserID "00000002" splits on
                    // '|' into two entries, then each entry splits on ':'. The second entry
                    // matches and trackerLabel becomes "Hall". The first match wins, entries
                    // without a colon are skipped, and for "a:b:c" only "b" is taken. With no
                    // match the label stays empty.
                    if (trackerLabels != null && !trackerLabels.equals("")) {
                        String[] trackerLabelsRaw = trackerLabels.split("\\|");
                        if (trackerLabelsRaw != null && trackerLabelsRaw.length > 0) {
                            for (int i = 0; i < trackerLabelsRaw.length; i++) {
                                String[] labelArray = trackerLabelsRaw[i].split("\\:");
                                if (labelArray != null && labelArray.length > 1) {
                                    if (labelArray[0].equals(searchLabel)) {
                                        trackerLabel = labelArray[1];
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    //Normal Emergency Message
                    if (notiType.equals("sos_alarm_emergency_message")) {
                        Log.e("FIRE NEW SOS ALARM", "true");
                        addNewNotification(notiType, notiVersion, trackerID,  trackerLabel, fbTimestamp,unitLat,unitLng);
                    }

                    //Fallsensor Emergency Message
                    else if (notiType.equals("sos_alarm_fallsensor_message")) {
                        Log.e("FIRE NEW SOS ALARM FALL", "true");
                        addNewNotification(notiType, notiVersion, trackerID,  trackerLabel, fbTimestamp,unitLat,unitLng);
                    }
                }
        } catch (Exception e){
            e.printStackTrace();
        }


        // Logging runs for every message, whatever its type and whether or not handling failed.
        if (remoteMessage.getData().size() > 0) {
            Log.e(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // getNotification is non-null only when the message carries a notification part as well as
        // data.
        if (remoteMessage.getNotification() != null) {
            Log.e(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token) {
        prefs = getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);
        Log.e(TAG, "Refreshed token");
        sendRegistrationToServer(token);
        // The token must be in preferences before updateTokenDB runs, since both its empty check
        // and the background task read it from there.
        prefs.edit().putString("fbToken",token).commit();
        Log.e("NewToken", "true");
        updateTokenDB();
        // Writing false and then true makes the key change even when it was already true, so a
        // listener on UpdateTokenDB sees a fresh change.
        prefs.edit().putBoolean("UpdateTokenDB", false).commit();
        prefs.edit().putBoolean("UpdateTokenDB", true).commit();
    }

    private void scheduleJob() {}

    private void handleNow() {
        Log.e(TAG, "Short lived task is done.");
    }

    private void sendRegistrationToServer(String token) {}

    private void sendNotification(String messageBody) {}

    //Vibrate Phone
    private void messageVibe(){
        // The vibrator is normally set in onMessageReceived; this fallback covers calls made
        // before that.
        if (vibrator == null) {
            vibrator = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);
        }

        if (vibrator.hasVibrator()) {
            // Off/on durations in milliseconds, starting with a 0 ms delay: four pairs of 200 ms
            // pulses separated by 500 ms pauses, 3900 ms in total.
            long mVibratePattern[] = { 0, 200, 200, 200, 500, 200, 200, 200, 500, 200, 200,200,500,200,200,200};
            // -1 - don't repeat
            final int indexInPatternToRepeat = -1;
            // From API 26 the waveform is tagged with alarm usage; older versions use the plain
            // long[] overload with the same pattern.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build();
                vibrator.vibrate(VibrationEffect.createWaveform(mVibratePattern, indexInPatternToRepeat),audioAttributes);
            } else {
                vibrator.vibrate(mVibratePattern, indexInPatternToRepeat);
            }

        }
    }

    public boolean checkOnline(){
        // updateTokenDB sends nothing when this returns false.
        return AppStatus.getInstance(this).isOnline(this);
    }

    /**
     * Builds a form-encoded body with UTF-8 escaping, for example {os=android, user=00000001}
     * becomes "os=android&user=00000001". The pair order follows HashMap iteration and is
     * unspecified.
     */
    private String postDataStr(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for(Map.Entry<String, String> entry : params.entrySet()){
            // The flag keeps the separator off the first pair, so the body never starts with '&'.
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return  result.toString();
    }

    /**
     * Holds the most recently started upload so a later call can cancel it.
     */
    writeTaskToken writeTokenTask;
    private void updateTokenDB(){
        prefs = getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);
        // Nothing is sent when the device is offline or no token is stored, and no retry is
        // scheduled here.
        if (checkOnline()){
            String serverToken = prefs.getString("fbToken", "");
            Log.e("CheckToken", "_" + !serverToken.equals(""));
            if (!serverToken.equals("")){
                Log.e("UpdateToken", "true");

                // A running upload is cancelled, with interruption, before it is replaced, so this
                // service object tracks at most one upload.
                if (writeTokenTask != null){
                    writeTokenTask.cancel(true);
                    writeTokenTask = null;
                }

                writeTokenTask = new writeTaskToken();
                Utils.executeAsyncTask(writeTokenTask);

            }
        }
    }

    /**
     * Posts token, appID, UserID, the current time and "os=android" to the token endpoint. The
     * result is 0 for HTTP 200 and 1 for any other status or a failed connection.
     */
    private class writeTaskToken extends AsyncTask<Void, Void, Integer> {
        boolean error = false;


        @Override
        protected void onPreExecute() {
            error = false;
            Log.e("Write Token Task","Started");
            // Preferences are loaded on the main thread before doInBackground reads them.
            prefs = getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);
        }

        @Override
        protected Integer doInBackground(Void... params) {

            // Starts as failure, so every exception path returns 1.
            int result = 1;

            HashMap<String, String> postDataParams = new HashMap<>();
            String appID = prefs.getString("appID", "");
            String user = prefs.getString("UserID", "00000001");
            String fbToken = prefs.getString("fbToken", "");
            // Epoch milliseconds written as a decimal string.
            String uptime = "" + System.currentTimeMillis();

            postDataParams.put("token", fbToken);
            postDataParams.put("appid", appID);
            postDataParams.put("user", user);
            postDataParams.put("updatetime", uptime);
            postDataParams.put("os", "android");
            //Convert String to URL

            HttpURLConnection conn = null;
            try {
                URL URLwrite = new URL("https://gps.notify-service.example/4gapp/v1081/API/updateToken.php");

                conn = (HttpURLConnection) URLwrite.openConnection();
                conn.setRequestMethod("POST");
                // Only the connect phase has a limit (8000 ms).
                conn.setConnectTimeout(8000);

                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(postDataStr(postDataParams));

                writer.flush();
                writer.close();
                os.close();

                // This call sends the request and waits for the status line.
                int responseCode = conn.getResponseCode();

                conn.disconnect();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    result = 0;
                }else {
                    result = 1;
                }
            }catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (conn != null) conn.disconnect();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Only a success touches preferences, so after a failure LastTokenUpdateTime keeps its
            // earlier value. InitialTokenUpdate is written once, the first time an upload
            // succeeds.
            if (result == 0){
                if (!prefs.getBoolean("InitialTokenUpdate", false)){
                    prefs.edit().putBoolean("InitialTokenUpdate", true).commit();
                }
                prefs.edit().putLong("LastTokenUpdateTime", System.currentTimeMillis()).commit();
                Log.e("Write Token", "Success");
            }
        }
    }

    /**
     * Maps the alarm type to an icon, texts and a fixed notify ID. It stores the app mode in
     * preferences, then posts a notification whose tap opens MainActivity with the mode and
     * tracker ID as extras. From API 26 the notification is silent, vibrates separately and
     * announces the alarm by broadcast. Below API 26 sound and vibration are set on the
     * notification itself.
     */
    private void addNewNotification(String notification_type, String notiVersion, String trackerID, String trackerLabel, long fbTimestamp,String unitLat,String unitLng) {
        Notification notification = null;
        prefs = getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);
        // Example: a sum ending in ...567890123 keeps its last six digits and gives 890123, so the
        // request code lies in 0 to 999999.
        long notificationTime = System.currentTimeMillis() + notificationID;
        String tempNotificationID = ""+notificationTime;
        int notificationIDNew = Integer.parseInt(tempNotificationID.substring(tempNotificationID.length() - 6,tempNotificationID.length()));

        boolean soundNotify = false;
        long mVibratePattern[] = { 0, 200, 200, 200, 500, 200, 200, 200, 500, 200, 200,200,500,200,200,200};
        int notifyID = 0;
        String titleMessage = "";
        String contentMessage = "";
        float lat = 0;
        float lng = 0;
        String appMode = "";

        // Sound is on unless PlaySound has been stored as false.
        soundNotify = prefs.getBoolean("PlaySound", true);

        // A missing or non-numeric coordinate throws (parseFloat on null as well), which is caught
        // and leaves 0.
        try {
            lat = Float.parseFloat(unitLat);
            lng = Float.parseFloat(unitLng);
        }catch (Exception e){
            e.printStackTrace();
        }

        int iconRes = R.drawable.notify_icon_easytracking;

        //Emergency Message
        if (notification_type.equals("sos_alarm_emergency_message")) {
            iconRes = R.drawable.notify_icon_emergency;
            titleMessage = getString(R.string.message_sos_alarm_emergency_title);
            // The tracker ID is appended to the text as is, so a null ID shows as "null".
            contentMessage = getString(R.string.message_sos_alarm_emergency) + "\n" + getString(R.string.emergency_button_title) + ": " + trackerID;
            // The notify ID is fixed per type: a new emergency alarm replaces the previous one,
            // while an emergency and a fall alarm can be shown side by side.
            notifyID = 0;
            appMode = "emergency";
        }

        //Fallsensor Emergency Message
        else if (notification_type.equals("sos_alarm_fallsensor_message")) {
            iconRes = R.drawable.notify_icon_emergency;
            titleMessage = getString(R.string.message_sos_alarm_fallsensor_title);
            contentMessage = getString(R.string.message_sos_alarm_fallsensor);
            notifyID = 1;
            appMode = "emergency";
        }

        //Unknown types never play a sound
        else {
            // Such a type keeps notifyID 0 and an empty appMode, so its notification would replace
            // a shown emergency alarm.
            soundNotify = false;
        }

        Log.e("NotifyNo", "_"+notifyID);
        Log.e("NotifyUV", "_"+notificationIDNew);


        // The mode is stored before the flag flips from false to true, so a listener on
        // ChangeAppMode reads the new mode when it fires.
        prefs.edit().putString("ChangeAppModeMode", appMode).commit();
        prefs.edit().putBoolean("ChangeAppMode", false).commit();
        prefs.edit().putBoolean("ChangeAppMode", true).commit();

        Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);

        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and delivers the extras to it.
        // NEW_TASK is needed because a service context starts the activity.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.putExtra("ChangeAppMode", true);
        resultIntent.putExtra("AppMode", appMode);

        resultIntent.putExtra("ChangeAppModeTracker", trackerID);

        // The per-alarm request code gives each alarm its own PendingIntent, so
        // FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier alarm's intent.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), notificationIDNew, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Uri alarmSound = null;
        // From O on (API 26), notifications need a channel; older versions use the plain builder below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The notification names channel "410100", which is registered below before notify is
            // called.
            notification = new NotificationCompat.Builder(getApplicationContext(), "410100")
                    .setContentTitle(titleMessage).setContentText(contentMessage)
                    .setWhen(fbTimestamp).setPriority(NotificationCompat.PRIORITY_MAX).setSmallIcon(iconRes)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .build();

            NotificationChannel mChannel1 = new NotificationChannel("410100","4GE Notify Service 1", NotificationManager.IMPORTANCE_HIGH);
            NotificationChannel mChannel2 = new NotificationChannel("410200","4GE Notify Service 2", NotificationManager.IMPORTANCE_HIGH);


            mChannel1.setDescription("4GE Notify 1");
            // The channel has no sound, so on these versions the notification itself is silent;
            // when PlaySound is on, the only audible step is the "getting_data" broadcast below.
            mChannel1.setSound(null, null);
            mChannel1.enableLights(true);
            mChannel1.setLightColor(Color.RED);

            mChannel2.setDescription("4GE Notify 2");
            mChannel2.setSound(null, null);
            mChannel2.enableLights(true);
            mChannel2.setLightColor(Color.BLUE);


            manager.createNotificationChannel(mChannel1);


            // The broadcast carries NewAlarm=true and is sent only when sound is enabled; a
            // failure to send is printed and the notification is still posted.
            if (soundNotify) {
                //announce the new alarm
                try {
                    Intent intent = new Intent("getting_data");
                    intent.putExtra("NewAlarm", true);
                    sendBroadcast(intent);
                }catch (Exception e){
                    e.printStackTrace();
                }
        }

            //Vibrate Phone
            messageVibe();

            manager.notify(notifyID, notification);

        } else {
            // Below API 26 there are no channels: the raw resource short_alarm2 is set as the
            // sound when enabled, otherwise a null sound is set, and the vibration pattern is
            // attached to the notification.
            if (soundNotify) {
                alarmSound = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/raw/short_alarm2");
            }

            notification = new Notification.Builder(this)
                    .setContentTitle(titleMessage).setContentText(contentMessage)
                    .setWhen(fbTimestamp).setPriority(Notification.PRIORITY_MAX).setSmallIcon(iconRes)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setVibrate(mVibratePattern)
                    .setSound(alarmSound)
                    .build();

            manager.notify(notifyID, notification);
        }


        if (soundNotify && appMode.equals("freealarm")){

        }else if (soundNotify){
            if (appMode.equals("emergency")) {

            }
        }
    }

    public void playSoundAlarm(){
        Log.e("PLAYALARM2","true");
        // Handler() binds to the calling thread's looper, so a looper is prepared first on a
        // thread that has none. The runnable is posted to run 100 ms later.
        if (Looper.myLooper() == null)
        {
            Looper.prepare();
        }
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        audioManager.setMode(AudioManager.MODE_NORMAL);
        playSoundHandler = new Handler();
        playSoundRunnable = new Runnable() { public void run() {

            if (Looper.myLooper() == null)
            {
                Looper.prepare();
            }

        } };
        playSoundHandler.postDelayed(playSoundRunnable, 100);
    }

    public void setSoundAlarm(int audioID, int playTime){
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }

        // Each call creates a new MediaPlayer for the raw resource ID, keeps it in the field, and
        // plays it once because looping is switched off.
        alarmSound = MediaPlayer.create(getApplicationContext(), audioID);
        alarmSound.start();
        alarmSound.setLooping(false);
    }



}
