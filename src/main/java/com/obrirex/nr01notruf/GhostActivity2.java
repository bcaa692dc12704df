package com.obrirex.nr01notruf;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started by ScanService 2.5 s into an alarm call: wakes the screen over the lock screen, so that the
 * call runs in the foreground, and closes again without showing anything.
 */
public class GhostActivity2 extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GhostActivity.showOverLockScreen(this);
        finish();
    }
}
