/*
 * Logs in through the real form against a local API server. Each test types into both fields and
 * presses the button, then waits either for MainActivity to start or for the visible error. A
 * success must store the user's details in the preferences and finish the login screen. Every
 * failure must show its own message, store nothing and leave the screen open.
 */
package com.obrirex.nr01notruf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private ApiServer server;
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        server = new ApiServer().start();
        // A fresh login screen is built for each test, after the server is up so its requests
        // reach it.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        Screens.letSnackbarsRunOut();
        server.stop();
    }

    /**
     * Fills both fields and clicks; the request runs asynchronously, which is why the tests wait
     * for its outcome.
     */
    private void type(String user, String password) {
        ((EditText) login.findViewById(R.id.usernameInput)).setText(user);
        ((EditText) login.findViewById(R.id.passwordInput)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
    }

    private Intent waitForMainActivity() {
        // A one-element array lets the lambda hand out the intent it finds, because the wait
        // condition both searches for it and records it.
        Intent[] started = new Intent[1];
        Screens.waitFor(() -> (started[0] = Screens.nextStarted(shadowOf(login)::getNextStartedActivity, MainActivity.class)) != null);
        return started[0];
    }

    @Test
    public void logInByUserNameStoresTheUserAndOpensTheMainScreen() {
        type("anna", "sicher2024");
        Intent next = waitForMainActivity();

        // Most stored fields come from the server's answer, not from the input: the user id, the
        // mail address and the split first and last name.
        assertTrue(Screens.prefs().getBoolean("LoggedIn", false));
        assertEquals("anna", Screens.prefs().getString("Username", ""));
        assertEquals("00000017", Screens.prefs().getString("UserID", ""));
        assertEquals("anna.berg@mail.example", Screens.prefs().getString("Email", ""));
        assertEquals("Berg", Screens.prefs().getString("Name", ""));
        assertEquals("Anna", Screens.prefs().getString("Prename", ""));
        assertEquals("sicher2024", Screens.prefs().getString("Password", ""));
        assertTrue(login.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Screens.assertSnackbar(main, main.getString(R.string.login_success_text));
    }

    @Test
    public void logInByEmailInAnyCase() {
        // A mail address typed in mixed case must still match its account and store that account's
        // user name and id.
        type("TOM.kranz@MAIL.example", "geheim123");
        waitForMainActivity();

        assertEquals("tom", Screens.prefs().getString("Username", ""));
        assertEquals("00000023", Screens.prefs().getString("UserID", ""));
    }

    @Test
    public void loginErrorsAreShownAndNothingIsStored() {
        String error = login.getString(R.string.login_error_text);
        String unreachable = login.getString(R.string.login_error_text2);

        // An empty password is rejected locally with a snackbar, and two seconds later there is
        // still no toast, so no request was sent.
        type("anna", "");
        Screens.assertSnackbar(login, login.getString(R.string.login_empty_text));
        Screens.idle(2000);
        assertNull(ShadowToast.getTextOfLatestToast());

        type("anna", "falsch");
        Screens.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));

        type("nobody", "sicher2024");
        // The toast is reset after this click, because the expected error text equals the previous
        // one and the wait must see a fresh toast.
        ShadowToast.reset();
        Screens.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));

        // With the server stopped, the same valid credentials yield the unreachable message, which
        // differs from the wrong-credentials one.
        server.stop();
        type("anna", "sicher2024");
        Screens.waitFor(() -> unreachable.equals(ShadowToast.getTextOfLatestToast()));

        ConnectivityManager connectivity = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an active network, the offline snackbar appears without a request being made.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        type("anna", "sicher2024");
        Screens.assertSnackbar(login, login.getString(R.string.login_offlne_text));

        // After all five failed attempts, nobody is logged in and the login screen is still open.
        assertFalse(Screens.prefs().getBoolean("LoggedIn", false));
        assertFalse(login.isFinishing());
    }
}
