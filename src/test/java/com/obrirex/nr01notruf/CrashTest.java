/*
 * Checks the crash path. Building MainActivity must install UnCaughtException as the default
 * handler. Invoking that handler must end the process with status 0 and leave a started
 * GhostActivity behind, which in turn must start LoginActivity and finish. A security manager
 * turns the exit into an exception so the test run survives it.
 */
package com.obrirex.nr01notruf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashTest {

    /** Refuses System.exit, so that the crash handler's end of the process does not end the test run. */
    @SuppressWarnings("removal")
    private static final class NoExit extends SecurityManager {
        /**
         * Every exit attempt throws, with the status in the message so the test can check that it
         * was 0.
         */
        @Override
        public void checkExit(int status) {
            throw new SecurityException("exit " + status);
        }

        /**
         * Leaving this empty allows every other permission check, so only exit is refused while
         * the manager is installed.
         */
        @Override
        public void checkPermission(java.security.Permission permission) {
        }
    }

    @Test
    @SuppressWarnings("removal")
    public void uncaughtExceptionRelaunchesTheAppThroughGhostActivity() {
        // The previous handler is kept so that the one installed by the activity does not outlive
        // this test.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Screens.logIn();
        Robolectric.buildActivity(MainActivity.class).setup();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof UnCaughtException);

        System.setSecurityManager(new NoExit());
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
            fail("the process is to end");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // Removed in finally so that later tests run without the exit block, whether or not
            // the exit happened.
            System.setSecurityManager(null);
            Thread.setDefaultUncaughtExceptionHandler(before);
        }

        // The GhostActivity intent is taken from the application's started activities and run, to
        // see the relaunch it performs.
        Intent ghost = Screens.nextStarted(shadowOf(RuntimeEnvironment.getApplication())::getNextStartedActivity, GhostActivity.class);
        GhostActivity activity = Robolectric.buildActivity(GhostActivity.class, ghost).setup().get();
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
