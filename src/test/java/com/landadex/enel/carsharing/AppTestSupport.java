package com.landadex.enel.carsharing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.landadex.enel.carsharing.service.SessionManager;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: one stand-in server for the whole run, its data reloaded from data.json
 * and the app's singletons dropped before each test.
 */
public abstract class AppTestSupport {
    /** Classes whose static "instance" is reset before each test. */
    private static final String[] SINGLETONS = {"request.ApiClient", "AppState", "Tracker", "gcm.GcmRegistrar",
            "service.SessionManager", "service.AuthService", "service.SettingsService", "service.VehicleService",
            "service.NotificationService", "service.MinorIssueService", "service.GeofenceManager",
            "service.ProximityAlarm"};

    protected static StandInServer server;

    @Before
    public void resetApp() throws Exception {
        if (server == null) {
            server = StandInServer.start(0);
        }
        System.setProperty("carsharing.baseUrl", server.url());
        System.setProperty("carsharing.directionsUrl", server.url() + "maps/api/directions/json");
        synchronized (server) {
            JsonObject fresh;
            try (InputStreamReader in = new InputStreamReader(
                    StandInServer.class.getResourceAsStream("data.json"), StandardCharsets.UTF_8)) {
                fresh = JsonParser.parseReader(in).getAsJsonObject();
            }
            for (String key : fresh.keySet().toArray(new String[0]))
                server.data.remove(key);
            for (Map.Entry<String, JsonElement> section : fresh.entrySet())
                server.data.add(section.getKey(), section.getValue());
        }
        for (String name : SINGLETONS) {
            try {
                Field instance = Class.forName("com.landadex.enel.carsharing." + name).getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ClassNotFoundException | NoSuchFieldException e) {
                // not part of this build
            }
        }
    }

    /** Idles the main looper until the condition holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
        }
        throw new AssertionError("condition not met within 10 s");
    }

    /**
     * Closes a screen for good as a device does: what is queued is delivered while it still stands,
     * then on destroy the receivers it leaked are dropped, so late replies never reach it; the
     * requests still running are waited for.
     */
    public static void destroy(ActivityController<? extends Activity> controller) {
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        Context context = controller.get().getBaseContext();
        controller.destroy();
        Set<BroadcastReceiver> leaked = new HashSet<BroadcastReceiver>();
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            if (wrapper.context == context)
                leaked.add(wrapper.broadcastReceiver);
        for (BroadcastReceiver receiver : leaked)
            context.unregisterReceiver(receiver);
        // Requests still running end here, not in the next test's start.
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        try {
            drained.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs the user of data.json in through the app's session (password grant); the token answer. */
    public static JSONObject signIn(String username) throws Exception {
        String password = null;
        for (JsonElement user : server.data.getAsJsonArray("users"))
            if (user.getAsJsonObject().get("username").getAsString().equals(username))
                password = user.getAsJsonObject().get("password").getAsString();
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", username);
        params.put("password", password);
        params.put("grant_type", "password");
        return SessionManager.getInstance(RuntimeEnvironment.getApplication()).requestToken(params);
    }
}
