/*
 * Drives the main screen's account functions against a local API server. setUp starts the server,
 * marks a user as logged in with a known push token and builds MainActivity. Each test then calls
 * the bridge object that the WebView registered under "Android" directly, as the page's script
 * would. Results are checked on both sides: dialogs and snackbars in the app, and the user data
 * the server holds afterwards.
 */
package com.obrirex.nr01notruf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import apiserver.ApiServer;

/** The main screen's calls to the API server: password, tracker name, push token. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private ApiServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private WebView webView;
    private WebAppInterface page;

    @Before
    public void setUp() throws Exception {
        // The server runs before the activity is built, because starting the activity already
        // posts the push token to it.
        server = new ApiServer().start();
        Screens.logIn();
        // The first push-token test expects exactly this value to reach the server.
        Screens.prefs().edit().putString("fbToken", "token-from-start").commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        webView = main.findViewById(R.id.webview);
        // Taking the bridge from the WebView's shadow lets the tests call it without loading any
        // page.
        page = (WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    @After
    public void tearDown() {
        Screens.letSnackbarsRunOut();
        server.stop();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Types all three password fields and presses the positive button; the dialog's own checks
     * decide whether it closes.
     */
    private static void fill(AlertDialog dialog, String old, String fresh, String retype) {
        ((EditText) dialog.findViewById(R.id.oldPasswordInput)).setText(old);
        ((EditText) dialog.findViewById(R.id.newPasswordInput)).setText(fresh);
        ((EditText) dialog.findViewById(R.id.retypePasswordInput)).setText(retype);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void changePasswordThroughTheProfile() {
        page.openProfileOptions();
        AlertDialog profile = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("anna", text(profile, R.id.username_text));
        assertEquals("Anna Berg", text(profile, R.id.name_text));
        assertEquals("anna.berg@mail.example", text(profile, R.id.email_text));

        profile.findViewById(R.id.changePasswordButton).performClick();
        Screens.idle(100);
        AlertDialog change = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(change.findViewById(R.id.retypePasswordInput) != null);

        // Each invalid entry keeps the dialog open and shows its own error: an empty old password
        // gives error1, a wrong old password and a mismatched retype both give error2, and a
        // too-short new password gives error3.
        fill(change, "", "neuesPasswort1", "neuesPasswort1");
        Screens.assertSnackbar(main, main.getString(R.string.password_error1));
        fill(change, "falsch", "neuesPasswort1", "neuesPasswort1");
        Screens.assertSnackbar(main, main.getString(R.string.password_error2));
        fill(change, "sicher2024", "neuesPasswort1", "neuesPasswort2");
        Screens.assertSnackbar(main, main.getString(R.string.password_error2));
        fill(change, "sicher2024", "kurz", "kurz");
        Screens.assertSnackbar(main, main.getString(R.string.password_error3));
        assertTrue(change.isShowing());
        // The server still holds the old password after every rejected attempt.
        assertEquals("sicher2024", server.user("anna").password);

        fill(change, "sicher2024", "neuesPasswort1", "neuesPasswort1");
        // A valid entry closes the dialog at once. The server call completes later, so the test
        // waits for the success snackbar before it checks the server.
        assertFalse(change.isShowing());
        String success = main.getString(R.string.change_password_success);
        Screens.waitFor(() -> success.equals(Screens.snackbar(main)));
        assertEquals("neuesPasswort1", server.user("anna").password);
        // The new password must also replace the one stored locally.
        assertEquals("neuesPasswort1", Screens.prefs().getString("Password", ""));
    }

    @Test
    public void renameATracker() {
        page.openTrackerEdit("358240051111110", "Oma");
        Screens.idle(0);
        AlertDialog edit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("358240051111110", text(edit, R.id.imeiInput));
        assertEquals("Oma", text(edit, R.id.labelInput));

        // Blanking the WebView first lets the later assertion show that a successful rename
        // reloads the URL stored under LastLoadURL.
        webView.loadUrl("about:blank");
        ((EditText) edit.findViewById(R.id.labelInput)).setText("Omas Uhr");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        String success = main.getString(R.string.tracker_name_success);
        Screens.waitFor(() -> success.equals(Screens.snackbar(main)));
        assertEquals("Omas Uhr", server.user("anna").trackers.get("358240051111110"));
        assertEquals(Screens.prefs().getString("LastLoadURL", ""), shadowOf(webView).getLastLoadedUrl());

        // a call while the screen is stopped leaves the flag up; the next call must still open the dialog
        edit.dismiss();
        controller.pause().stop();
        page.openTrackerEdit("358240051111128", "Auto");
        controller.start().resume();
        page.openTrackerEdit("358240051111128", "Auto");
        Screens.idle(0);
        assertEquals("358240051111128", text((AlertDialog) ShadowAlertDialog.getLatestDialog(), R.id.imeiInput));
    }

    @Test
    public void pushTokenIsPostedOnStartAndWhenRenewed() {
        String appID = Screens.prefs().getString("appID", "");
        assertFalse(appID.isEmpty());
        // The app id must already be stored and non-empty. The server is then polled until it
        // holds the start token under this user id and that app id.
        Screens.waitFor(() -> "token-from-start".equals(server.token("00000017", appID)));

        // onNewToken is called on a created service. It must store the renewed token and post it
        // to the server again.
        MyFBService push = Robolectric.buildService(MyFBService.class).create().get();
        push.onNewToken("token-renewed");
        assertEquals("token-renewed", Screens.prefs().getString("fbToken", ""));
        Screens.waitFor(() -> "token-renewed".equals(server.token("00000017", appID)));
    }
}
