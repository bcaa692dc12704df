package com.obrirex.nr01notruf;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * Routes the phone's sound through the hidden android.media.AudioSystem forced-use settings.
 */
public class AudioSystem {

    // android.media.AudioSystem's forced-use kinds and values
    private static final int FOR_COMMUNICATION = 0;
    private static final int FOR_MEDIA = 1;
    private static final int FOR_RECORD = 2;
    private static final int FORCE_NONE = 0;
    private static final int FORCE_SPEAKER = 1;

    // calls go through the loudspeaker (true) or the earpiece (false)
    public static void setSpeakerOn(boolean on) {
        setForceUse(FOR_COMMUNICATION, on ? FORCE_SPEAKER : FORCE_NONE);
    }

    // no other route is forced for media or recording
    public static void setAllOff() {
        setForceUse(FOR_MEDIA, FORCE_NONE);
        setForceUse(FOR_RECORD, FORCE_NONE);
    }

    private static void setForceUse(int usage, int config) {
        try {
            Class<?> audioSystem = Class.forName("android.media.AudioSystem");
            Method setForceUse = audioSystem.getMethod("setForceUse", int.class, int.class);
            setForceUse.invoke(null, usage, config);
        } catch (Throwable e) {
            Log.e("AudioSystem", "setForceUse not available", e);
        }
    }
}
