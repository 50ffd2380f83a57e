/*
 * Robolectric tests of SettingsService calls against the AppTestSupport server. They cover the
 * user-state request and what it changes in AppState: the rental id, the server time, the free
 * state and the PRE_PICKUP_UPDATE broadcast. They also cover the version check that VersionChecker
 * makes from that request, and the settings, push id and app version calls. The tests seed the
 * server by editing server.data and seed the app by setting AppState directly. Each call is
 * started with an Answer's PendingIntent and awaited until its answer arrives.
 */
package com.landadex.enel.carsharing.service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.landadex.enel.carsharing.AppState;
import com.landadex.enel.carsharing.AppTestSupport;
import com.landadex.enel.carsharing.util.VersionChecker;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user state with the version check, and the platform settings. */
@RunWith(RobolectricTestRunner.class)
public class UserStateAndSettingsTest extends AppTestSupport {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Only onSuccess stores the intent, so await returns only for a successful answer.
     */
    private static class Answer extends ActionResultReceiver {
        Intent intent;

        @Override
        public void onSuccess(Context context, Intent intent) {
            this.intent = intent;
        }
    }

    private AppState appState() {
        return AppState.getInstance(app);
    }

    private Answer answer() {
        return new Answer();
    }

    private Intent await(Answer answer) throws Exception {
        waitFor(() -> answer.intent != null);
        return answer.intent;
    }

    private Intent fetchUserState() throws Exception {
        Answer answer = answer();
        SettingsService.getInstance(app).fetchUserState(answer.getPendingIntent(app));
        return await(answer);
    }

    private JsonObject user(int index) {
        return server.data.getAsJsonArray("users").get(index).getAsJsonObject();
    }

    /** How many PRE_PICKUP_UPDATE broadcasts were sent. */
    private long announced() {
        // Counts over every broadcast the application has recorded so far in the test, so a later
        // count includes the earlier broadcasts too.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "PRE_PICKUP_UPDATE".equals(intent.getAction())).count();
    }

    /** Rental 7 of mario.rossi in the given state. */
    private void rentOnTheServer(String state) {
        JsonObject rental = new JsonObject();
        rental.addProperty("rentalId", 7);
        rental.addProperty("username", "mario.rossi");
        rental.addProperty("state", state);
        server.data.getAsJsonArray("rentals").add(rental);
    }

    @Test
    public void userStateGivesRentalIdsAndServerTime() throws Exception {
        signIn("mario.rossi");
        rentOnTheServer("PRE_PICKUP");
        Map<?, ?> state = (Map<?, ?>) fetchUserState().getSerializableExtra("data");
        // idRental arrives in the data map as a Long, so it must be compared with 7L; an Integer 7
        // would not be equal.
        assertEquals(7L, state.get("idRental"));
        assertEquals(7L, (long) appState().getRentalId());
        assertNotNull(appState().getServerTime());
    }

    @Test
    public void rentalEndedOnTheServerIsAnnounced() throws Exception {
        signIn("mario.rossi");
        // The app believes it has a PRE_PICKUP rental while the server has none for this user. The
        // user state therefore announces the change once, and isLibero turns true.
        appState().setRentalStatus(AppState.RentalStatus.PRE_PICKUP);
        fetchUserState();
        assertEquals(1, announced());
        assertTrue(appState().isLibero());
    }

    @Test
    public void theSameRentalIsNotAnnouncedAgainButANewOneIs() throws Exception {
        signIn("mario.rossi");
        rentOnTheServer("PICKUP");
        // AppState already matches the server's PICKUP rental 7, so the first fetch broadcasts
        // nothing.
        appState().setRentalId(7L);
        appState().setRentalStatus(AppState.RentalStatus.PICKUP);
        fetchUserState();
        assertEquals(0, announced());
        // After reset, the same rental is new to the app, so the second fetch announces it and the
        // running count becomes 1.
        appState().reset();
        fetchUserState();
        assertEquals(1, announced());
    }

    /**
     * Stores the latest version and its mandatory flag on the server, lets fetchUserState carry
     * them into the app, then returns VersionChecker's code for the signed-in user.
     */
    private int versionCheckAfterUserState(String lastAppVersion, boolean mandatory) throws Exception {
        server.data.getAsJsonObject("settings").addProperty("lastAppVersion", lastAppVersion);
        server.data.getAsJsonObject("settings").addProperty("lastAppVersionMandatory", mandatory);
        fetchUserState();
        return VersionChecker.checkVersion(app, appState().getUsername(), appState().isAuthenticated());
    }

    @Test
    public void versionCodesFollowTheServersLastVersion() throws Exception {
        signIn("mario.rossi");
        // Worked cases: a newer mandatory 2.0 gives 1, a newer optional 1.5 gives 2, and an older
        // 1.0 gives 0 even when mandatory.
        assertEquals(1, versionCheckAfterUserState("2.0", true));
        assertEquals(2, versionCheckAfterUserState("1.5", false));
        assertEquals(0, versionCheckAfterUserState("1.0", true));
        assertEquals(2, versionCheckAfterUserState("1.0.1", false));
    }

    @Test
    public void platformSettingsReachAppStateAndPushIdAndVersionAreStored() throws Exception {
        signIn("anna.bianchi");
        // The quick tour is off before the settings are fetched and on afterwards, together with
        // passwordModified, so fetchSettings is what copies these flags into AppState.
        assertFalse(appState().isShowQuickTourOnLogin());
        Answer settings = answer();
        SettingsService.getInstance(app).fetchSettings(settings.getPendingIntent(app));
        await(settings);
        assertTrue(appState().isPasswordModified());
        assertTrue(appState().isShowQuickTourOnLogin());

        Answer pushId = answer();
        SettingsService.getInstance(app).updatePushId("push-42", pushId.getPendingIntent(app));
        // The push id is checked both in the answer's data and in the second server user, the
        // anna.bianchi signed in here.
        assertEquals("push-42", ((Map<?, ?>) await(pushId).getSerializableExtra("data")).get("mobilePushNotificationId"));
        assertEquals("push-42", user(1).get("mobilePushNotificationId").getAsString());

        Answer version = answer();
        SettingsService.getInstance(app).sendAppVersion(version.getPendingIntent(app));
        await(version);
        // The server stores the version this build reports, 1.0.1.
        assertEquals("1.0.1", user(1).get("appVersion").getAsString());
    }
}
