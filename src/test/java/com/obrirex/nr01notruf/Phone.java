/*
 * Puts the Robolectric device into the state a real phone would give the app, then lets tests feed
 * it events and read back what it showed. The constructor grants runtime permissions, enables
 * Bluetooth, sets a network operator, registers a stub SMS binder, adds an accelerometer and
 * registers two raw sounds as playable. All of this must happen before the code under test looks
 * these services up. advertise and accelerate push Bluetooth LE scan results and sensor events to
 * whatever listeners the app has registered. notificationTitles and soundPlaying inspect the
 * notification manager and the media players recorded since construction.
 */
package com.obrirex.nr01notruf;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** Sets the phone's state as a phone would have it: permissions, Bluetooth, SIM, sensors, sounds; and feeds it. */
final class Phone {

    /**
     * Bluetooth address the tests treat as the paired bracelet; advertising from any other address
     * stands for a foreign device.
     */
    static final String BRACELET = "C4:7C:8D:6A:00:01";

    /**
     * The application every system service below is taken from, so state set here is what the app
     * sees.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every MediaPlayer created after construction, in creation order; filled by the create
     * listener registered at the end of the constructor.
     */
    final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Sensor stamped on each event from accelerate; it is the same instance added to the sensor
     * manager.
     */
    Sensor accelerometer;

    Phone() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE,
                Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.READ_PHONE_STATE);
        // The LE scanner the app uses hangs off this adapter, so the adapter is enabled before any
        // scan starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("26201");
        // SmsManager reaches the SMS service through the binder registered under this name; the
        // dynamic proxy answers every ISms call without sending anything.
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
                ISms.class.getClassLoader(), new Class<?>[]{ISms.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    // asBinder is the one call that gets a non-null object, a fresh Binder.
                    if (method.getName().equals("asBinder")) return new android.os.Binder();
                    // Primitive results get their zero value because a proxy returning null for a
                    // primitive return type throws NullPointerException; every other call gets
                    // null.
                    if (type == boolean.class) return false;
                    if (type == int.class) return 0;
                    if (type == long.class) return 0L;
                    return null;
                }));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        // For each of the two raw sounds, the resource URI the app plays gets a 1500 ms duration
        // and no preparation delay, so the shadow player can prepare and start it.
        for (int sound : new int[]{R.raw.alarm, R.raw.short_alarm2}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + sound),
                    new ShadowMediaPlayer.MediaInfo(1500, 0));
        }
        // The listener stays set after construction; soundPlaying depends on it seeing every
        // player the app creates.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** An advertisement from the address; iBeacon or another kind of record. */
    void advertise(String address, boolean iBeacon) {
        // A 30-byte advertising record: a fixed head chosen by the iBeacon flag, then filler.
        byte[] record = new byte[30];
        // Both heads are 9 bytes long, so the filler always starts at index 9.
        byte[] head = iBeacon
                ? new byte[]{2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15}
                : new byte[]{2, 1, 6, 0x1A, (byte) 0xFF, 0x59, 0x00, 0x01, 0x16};
        System.arraycopy(head, 0, record, 0, head.length);
        // Each filler byte holds its own index, for example record[9] is 9 and record[29] is 29,
        // so the payload is the same on every run.
        for (int i = head.length; i < record.length; i++) record[i] = (byte) i;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // RSSI of -60 and timestamp 0; getRemoteDevice rejects a malformed address, so the address
        // must be a valid Bluetooth address.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), -60, 0);
        // Delivered synchronously to every callback registered with the shadow scanner; if no scan
        // is running, nothing receives it.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }


    /**
     * Sends one accelerometer sample, timestamped with the current nanoTime, synchronously to
     * every listener registered on the sensor manager.
     */
    void accelerate(float x, float y, float z) {
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{x, y, z})
                        .setTimestamp(System.nanoTime()).build());
    }

    List<String> notificationTitles() {
        List<String> titles = new ArrayList<>();
        // Titles of all notifications currently posted, in the order the shadow manager returns
        // them; a notification without a title adds null.
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        }
        return titles;
    }

    boolean soundPlaying() {
        // Only the most recently created player counts: true when it is in the STARTED state,
        // false when no player has been created.
        return !players.isEmpty() && shadowOf(players.get(players.size() - 1)).getState() == ShadowMediaPlayer.State.STARTED;
    }
}
