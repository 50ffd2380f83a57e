/*
 * Covers the launch screen's routing and the sign-in form. With no stored session the splash opens
 * sign-in. With one, it loads the server time and the app context before opening the drawer map.
 * Sign-in checks empty fields itself, shows a dialog when the password is refused, and on success
 * stores a token and hands back to the splash.
 */
package com.landadex.enel.carsharing.activity;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.landadex.enel.carsharing.AppState;
import com.landadex.enel.carsharing.AppTestSupport;
import com.landadex.enel.carsharing.R;
import com.landadex.enel.carsharing.UserSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher and the sign-in screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartAndSignInTest extends AppTestSupport {
    private final Application app = RuntimeEnvironment.getApplication();
    private Intent started;

    /**
     * Takes the next started intent off the shadow queue and keeps it in started; used as a
     * waitFor condition, it is polled until a start appears.
     */
    private boolean startedActivity() {
        started = shadowOf(app).getNextStartedActivity();
        return started != null;
    }

    @Test
    public void startWithoutSessionOpensSignIn() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash decides on another thread, so the started activity is waited for rather than
        // read at once.
        waitFor(this::startedActivity);
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void startWithSessionFetchesStateAndContextThenOpensMap() throws Exception {
        signIn("mario.rossi");
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(this::startedActivity);
        // The map opens only after the fetches, so the AppState checks below can read their
        // results at once.
        assertEquals(DrawerActivity.class.getName(), started.getComponent().getClassName());
        AppState appState = AppState.getInstance(app);
        assertNotNull(appState.getServerTime());
        // 15 is the pre-pickup duration in the context data, so this shows the context was fetched
        // before the map opened.
        assertEquals(15, appState.loadContextApp().getPrePickupDuration());
        // Two depots, and vehicle type index 1 is the label the booking tests treat as absent from
        // the first depot.
        assertEquals(2, appState.getDepots().size());
        assertEquals("Twizy", appState.getVehicleTypes().get(1).getLabel());
    }

    @Test
    public void passwordWithFormCharactersSignsIn() throws Exception {
        // The password of the user at index 1 gets &, +, = and %, characters with meaning in form
        // encoding; sign-in must still succeed with it.
        server.data.getAsJsonArray("users").get(1).getAsJsonObject().addProperty("password", "a&b+c=d%e");
        // optString with a null default gives null when the reply has no access_token.
        assertNotNull(signIn("anna.bianchi").optString("access_token", null));
    }

    @Test
    public void signInRefusesEmptyFieldsAndWrongPasswordThenOpensMapFromSplash() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText username = login.findViewById(R.id.login_username);
        EditText password = login.findViewById(R.id.login_password);

        username.setText("mario.rossi");
        // No password: the field gets an error and no request is sent, so no dialog appears.
        login.findViewById(R.id.login_button).performClick();
        assertNotNull(password.getError());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        password.setText("wrong");
        login.findViewById(R.id.login_button).performClick();
        // Waits for the alert to exist and carry the failure text; String.valueOf avoids a crash
        // while the message is still null.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && login.getString(R.string.core_login_failed)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertFalse(login.isFinishing());
        // A refused attempt starts no screen.
        assertNull(shadowOf(app).getNextStartedActivity());

        password.setText("Password1");
        login.findViewById(R.id.login_button).performClick();
        waitFor(this::startedActivity);
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(login.isFinishing());
        // A new UserSession that calls load shows the token was saved, not just held by the login
        // screen.
        UserSession saved = new UserSession(app);
        saved.load();
        assertNotNull(saved.getAccessToken());
        assertFalse(saved.isTokenExpired());
    }
}
