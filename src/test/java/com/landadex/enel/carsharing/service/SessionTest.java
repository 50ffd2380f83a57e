/*
 * Robolectric tests of how the app keeps a signed-in session and ends it, run against the server
 * held in the `server` field inherited from AppTestSupport. Most tests sign in, then edit the
 * server's JSON data directly: they shorten the token lifetime or remove the user's stored token.
 * They then call SettingsService.fetchUserState through a PendingIntent and wait for the result
 * intent. They check the token held by SessionManager, the server's token list and any activity
 * the application started. The last test signs out from the DrawerActivity menu and checks the
 * local state it clears.
 */
package com.landadex.enel.carsharing.service;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.landadex.enel.carsharing.AppState;
import com.landadex.enel.carsharing.AppTestSupport;
import com.landadex.enel.carsharing.R;
import com.landadex.enel.carsharing.activity.DrawerActivity;
import com.landadex.enel.carsharing.activity.LoginActivity;
import com.landadex.enel.carsharing.activity.SplashActivity;
import com.landadex.enel.carsharing.request.ApiClient;
import com.landadex.enel.carsharing.request.HttpMethod;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Keeping the session (refresh, refused refresh, 401, error answers) and signing out. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends AppTestSupport {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Stores the result intent of one call, success or error alike, so a test can wait until
     * intent is non-null and then inspect it; a new Answer is made for each call.
     */
    private static class Answer extends ActionResultReceiver {
        Intent intent;

        @Override
        public void onSuccess(Context context, Intent intent) {
            this.intent = intent;
        }

        @Override
        public void onError(Context context, Intent intent) {
            this.intent = intent;
        }
    }

    /**
     * Blocks in waitFor until either callback has stored the result, so the returned intent is
     * never null.
     */
    private Intent fetchUserState() throws Exception {
        Answer answer = new Answer();
        SettingsService.getInstance(app).fetchUserState(answer.getPendingIntent(app));
        waitFor(() -> answer.intent != null);
        return answer.intent;
    }

    /**
     * Tests remove entries from this list so that the server no longer accepts the token the app
     * holds.
     */
    private JsonArray serverTokens() {
        return server.data.getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonArray("tokens");
    }

    /**
     * The server hands out access tokens valid for 1 second during sign-in, then the lifetime is
     * set back to 3600 so that the refreshed token lasts. The 1.1 s sleep makes sure the sign-in
     * token has expired before the API is called.
     */
    private void signInWithExpiredToken() throws Exception {
        JsonObject settings = server.data.getAsJsonObject("settings");
        settings.addProperty("accessTokenExpiresIn", 1);
        signIn("mario.rossi");
        settings.addProperty("accessTokenExpiresIn", 3600);
        Thread.sleep(1100);
    }

    @Test
    public void expiredTokenIsRefreshedAndTheCallGoesOn() throws Exception {
        signInWithExpiredToken();
        String expired = SessionManager.getInstance(app).getAccessToken();
        Intent answer = fetchUserState();
        // The answer succeeds, with no message and with data. The token changed, and the server
        // still holds exactly one token, so the refresh replaced the old token rather than adding
        // a second one.
        assertFalse(answer.hasExtra("message"));
        assertNotNull(answer.getSerializableExtra("data"));
        assertNotEquals(expired, SessionManager.getInstance(app).getAccessToken());
        assertEquals(1, serverTokens().size());
    }

    @Test
    public void refusedRefreshResetsTheSession() throws Exception {
        signInWithExpiredToken();
        // With its stored token gone, the server refuses the refresh of the expired token.
        serverTokens().remove(0);
        assertEquals("NO_SESSION", fetchUserState().getStringExtra("message"));
        assertNull(SessionManager.getInstance(app).getAccessToken());
        // Unlike the unauthorized case below, a refused refresh starts no sign-in screen; the
        // caller only gets NO_SESSION.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unauthorizedCallOpensSignInWithResponseIntent() throws Exception {
        signIn("mario.rossi");
        // Here the token has not expired, so the refusal comes on the call itself. That refusal
        // opens LoginActivity with a PendingIntent under responseIntent and clears the local
        // token.
        serverTokens().remove(0);
        assertTrue(fetchUserState().hasExtra("message"));
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getParcelableExtra("responseIntent") instanceof PendingIntent);
        assertNull(SessionManager.getInstance(app).getAccessToken());
    }

    @Test
    public void errorAnswersCarryTheServerCodeAndStatus() throws Exception {
        signIn("mario.rossi");
        // callApi and requestToken return failures as a JSONObject with the server's code and the
        // HTTP status under httpErrorCode. An unknown path gives NOT_FOUND and 404; a wrong
        // password gives 400.
        JSONObject answer = SessionManager.getInstance(app).callApi(HttpMethod.GET, "users/self/unknown", null, null);
        assertEquals("NOT_FOUND", answer.getString("code"));
        assertEquals(404, answer.getInt("httpErrorCode"));
        Map<String, String> wrong = new java.util.HashMap<>();
        wrong.put("username", "mario.rossi");
        wrong.put("password", "nope");
        assertEquals(400, SessionManager.getInstance(app).requestToken(wrong).getInt("httpErrorCode"));
    }

    @Test
    public void signOutFromTheMapMenuRevokesTokensClearsIdsAndRestartsAtSplash() throws Exception {
        signIn("mario.rossi");
        // A rental id and a push registration id are stored first so that the test can see
        // sign-out clear them.
        AppState.getInstance(app).setRentalId(5L);
        app.getSharedPreferences("gcm", Context.MODE_PRIVATE).edit().putString("registrationId", "device-1").commit();
        DrawerActivity map = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        shadowOf(map).clickMenuItem(R.id.action_logout);
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // The mask keeps only the two task flags, so the splash intent may carry other flags as
        // well; it must start in a new, cleared task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                splash.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertEquals(-1L, (long) AppState.getInstance(app).getRentalId());
        assertFalse(app.getSharedPreferences("gcm", Context.MODE_PRIVATE).contains("registrationId"));
        // The local token is cleared only some time after the splash screen is started, so the
        // test waits before it checks the client and the server's token list.
        waitFor(() -> SessionManager.getInstance(app).getAccessToken() == null);
        assertFalse(ApiClient.getInstance(app).isLoggedIn());
        assertEquals(0, serverTokens().size());
    }
}
