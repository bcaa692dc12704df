package com.obrirex.nr01notruf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers: the app's prefs, waiting for the app's own threads, and reading what a screen shows. */
final class Screens {

    /** Looper time in which a snackbar runs out: Snackbar.LENGTH_LONG (2750 ms) and its exit animation. */
    private static final long SNACKBAR_RUN_OUT_MILLIS = 4000;

    private Screens() {
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);
    }

    static void logIn() {
        prefs().edit().putBoolean("SingleLoginResetDone", true).putBoolean("LoggedIn", true)
                .putString("Username", "anna").putString("UserID", "00000017")
                .putString("Email", "anna.berg@mail.example").putString("Name", "Berg")
                .putString("Prename", "Anna").putString("Password", "sicher2024").commit();
    }

    /** Runs the main looper (its clock too) until the condition holds: the app's requests run on real threads. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity started, from what a context has started, that is of the given class; null if none. */
    static Intent nextStarted(java.util.function.Supplier<Intent> started, Class<?> activity) {
        for (Intent next = started.get(); next != null; next = started.get()) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName())) return next;
        }
        return null;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Asserts that the activity's window shows the expected snackbar within 4 s: material's SnackbarManager
     * queues a snackbar behind one still shown.
     */
    static void assertSnackbar(Activity activity, String expected) {
        String shown = snackbar(activity);
        for (int i = 0; i < 40 && !expected.equals(shown); i++) {
            idle(100);
            shown = snackbar(activity);
        }
        assertEquals(expected, shown);
    }

    /**
     * Lets a snackbar still shown run out before a test ends: material's SnackbarManager outlives the test, but the
     * main looper's pending time-out does not, so a snackbar left up would hold back the next test's snackbar.
     */
    static void letSnackbarsRunOut() {
        idle(SNACKBAR_RUN_OUT_MILLIS);
    }

    /** The text of the snackbar shown in the activity's window, or null. */
    static String snackbar(Activity activity) {
        idle(0);
        List<View> found = new ArrayList<>();
        collectById(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text, found);
        return found.isEmpty() ? null : ((TextView) found.get(found.size() - 1)).getText().toString();
    }

    private static void collectById(View view, int id, List<View> out) {
        if (view.getId() == id) out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectById(group.getChildAt(i), id, out);
        }
    }

    /** The texts a person sees on the screen, top to bottom: labels, fields (or their hints). */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().toString();
            if (shown.isEmpty() && text.getHint() != null) shown = "[" + text.getHint() + "]";
            if (view instanceof EditText && !shown.startsWith("[")) shown = "[" + shown + "]";
            if (!shown.isEmpty()) out.add(shown);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
