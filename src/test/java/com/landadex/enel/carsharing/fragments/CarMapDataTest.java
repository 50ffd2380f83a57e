/*
 * Robolectric tests drive the map fragment inside the drawer activity against the test server's
 * shared JSON data, then check markers, polygons, polylines, views, dialogs and that data. Each
 * test signs in and starts the app through the splash screen via openMap, or first seeds a rental
 * with booked, then polls with waitFor until the map, the latest alert dialog or the server data
 * reaches the expected state. The showMap helper sets the controller, fragment and map fields that
 * every marker, view and dialog helper reads, so it must run before them. Edits to server data
 * hold the server object's lock, and closeMap destroys the drawer activity after every test.
 */
package com.landadex.enel.carsharing.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.landadex.enel.carsharing.AppState;
import com.landadex.enel.carsharing.AppTestSupport;
import com.landadex.enel.carsharing.R;
import com.landadex.enel.carsharing.activity.DrawerActivity;
import com.landadex.enel.carsharing.activity.FeedbackNoleggioActivity;
import com.landadex.enel.carsharing.activity.SplashActivity;
import com.landadex.enel.carsharing.activity.dropoff.DropoffTest;
import com.landadex.enel.carsharing.activity.pickup.PickupConfermaActivity;
import com.landadex.enel.carsharing.model.Veicolo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static com.landadex.enel.carsharing.activity.pickup.PickupTest.rent;
import static com.landadex.enel.carsharing.activity.pickup.PickupTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map screen's data: vehicles and parking areas, booking and its countdown, cancelling, the
 * route, nearby chargers, bill notices and a marker from a content Uri; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CarMapDataTest extends AppTestSupport {
    /**
     * Writes rental start times with milliseconds and an offset; countdownShows reads them back
     * with OffsetDateTime.parse, whose default ISO form accepts this layout, including the Z that
     * XXX writes for a zero offset.
     */
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by showMap and replaced on every reopen; closeMap destroys whichever controller is
     * current.
     */
    private ActivityController<DrawerActivity> controller;
    private CarMapFragment fragment;
    private GoogleMap map;

    private void openMap() throws Exception {
        openMap(new Intent());
    }

    /** Signs in and starts the app at its launcher, as far as the map, which gets the given extras. */
    private void openMap(Intent extras) throws Exception {
        // Location permissions are granted before the splash screen starts, so the map can receive
        // the fixes sent by fix.
        signIn("mario.rossi");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // A one-element array lets the lambda store the intent it polls for, since a local
        // captured by a lambda must be effectively final.
        Intent[] next = new Intent[1];
        // Waits until the splash screen starts its next activity; that intent is reused with the
        // given extras added, so the drawer gets both.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        showMap(next[0].putExtras(extras));
    }

    private void showMap(Intent intent) {
        controller = Robolectric.buildActivity(DrawerActivity.class, intent).setup();
        // The fragment is found by the tag "map" and its map by the child tag "MAPS_CORPORATE"; if
        // either is missing the cast or getMap call fails at once.
        fragment = (CarMapFragment) controller.get().getSupportFragmentManager().findFragmentByTag("map");
        map = ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentByTag("MAPS_CORPORATE")).getMap();
    }

    /** Leaves the map for good and comes back to a new one. */
    private void reopenMap() {
        // The old activity is destroyed before the new one is built, and showMap then replaces the
        // controller, fragment and map fields.
        destroy(controller);
        showMap(new Intent(app, DrawerActivity.class));
    }

    @After
    public void closeMap() {
        // Null when a test fails before showMap, or never opens the map, so there is nothing to
        // destroy.
        if (controller != null) {
            destroy(controller);
        }
    }

    /**
     * Only titled markers are collected, in map order, so size checks such as 4 count only those
     * markers.
     */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            if (marker.getTitle() != null) {
                titles.add(marker.getTitle());
            }
        }
        return titles;
    }

    private Marker marker(String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        // Throws so a missing marker fails the test with its title rather than with a null pointer
        // later.
        throw new AssertionError("no marker " + title);
    }

    private View view(int id) {
        return controller.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns an empty string when no dialog exists or the latest one is hidden, so contains
        // checks keep polling and a dismissed dialog reads as "".
        return dialog == null || !dialog.isShowing() ? "" : shadowOf(dialog).getMessage().toString();
    }

    private static void pressDialog(int button) {
        // Needs a dialog to exist; it presses the button on the latest one, whether it is showing
        // or not.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    /** Like waitFor, but lets the main looper's clock run, so delayed posts are delivered too. */
    private static void waitAdvancing(BooleanSupplier condition) throws InterruptedException {
        waitFor(() -> {
            // Each poll advances the main looper's clock by 100 ms, so a post delayed by 500 ms is
            // delivered after about five polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    private void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        // The fix is delivered through the shadow location manager with the current time, so
        // listeners get it as a new location.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    private static JsonObject find(String section, String key, String value) {
        // A linear search that compares the key's value as a string, so a numeric rentalId of 200
        // matches "200". It returns the first match or null, and callers that chain get on the
        // result throw when nothing matches.
        for (JsonElement element : server.data.getAsJsonArray(section)) {
            if (element.getAsJsonObject().get(key).getAsString().equals(value)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /** A booking of TW103AA by the signed-in user that started the given minutes ago. */
    private static void booked(long minutesAgo) {
        // The lock is held while the rental and vehicle are changed together.
        synchronized (server) {
            JsonObject rental = new JsonObject();
            // The fixed id 200 lets later tests find this rental with find("rentals", "rentalId",
            // "200").
            rental.addProperty("rentalId", 200);
            rental.addProperty("username", "mario.rossi");
            rental.addProperty("vehicleId", "V3");
            rental.addProperty("plate", "TW103AA");
            rental.addProperty("state", "PRE_PICKUP");
            // A negative minutesAgo puts the start in the future, which the countdown test uses
            // with -4.
            rental.addProperty("dateStart", OffsetDateTime.now().minusMinutes(minutesAgo).format(ISO));
            server.data.getAsJsonArray("rentals").add(rental);
            // The vehicle with id V3 is marked BOOKED to match the new rental.
            find("vehicles", "id", "V3").addProperty("status", "BOOKED");
        }
    }

    /**
     * Whether the countdown shows the 15 minutes of a booking less the whole minutes between its
     * start and the server time, either way round, once it has ticked: "9m" for 10 minutes left.
     */
    private boolean countdownShows(String plate) {
        // Returns false until a server time is known and the rental exists, so waitFor keeps
        // polling rather than failing.
        String serverTime = AppState.getInstance(app).getServerTime();
        JsonObject rental = find("rentals", "plate", plate);
        if (serverTime == null || rental == null) {
            return false;
        }
        OffsetDateTime start = OffsetDateTime.parse(rental.get("dateStart").getAsString());
        // Both times are cut to whole minutes before the gap is taken. A start at 10:00:50 and a
        // server time of 10:07:10 give 7 minutes and 8 left, so "7m" is expected. A start 4
        // minutes ahead gives 11 left and "10m", and 20 minutes ago gives -5, which is clamped to
        // "0m".
        long left = 15 - Math.abs(ChronoUnit.MINUTES.between(start.truncatedTo(ChronoUnit.MINUTES),
                OffsetDateTime.parse(serverTime).truncatedTo(ChronoUnit.MINUTES)));
        return (Math.max(left - 1, 0) + "m").equals(text(R.id.tempo_rimanente_valore));
    }

    private void bookFromMap(String plate) throws Exception {
        // Clicking the marker opens the vehicle panel, and the btnAnnulla button there starts a
        // booking, as the PRE_PICKUP rental checked afterwards shows.
        waitFor(() -> titles().contains(plate));
        map.performMarkerClick(marker(plate));
        view(R.id.btnAnnulla).performClick();
    }

    @Test
    public void availableVehiclesAndParkingAreas() throws Exception {
        openMap();
        // The test data holds four titled vehicle markers and two parking-area polygons.
        waitFor(() -> titles().size() == 4 && map.getPolygons().size() == 2);
        assertEquals("[EZ101AA, EZ102AA, TW103AA, TW104AA]", titles().toString());
        // Checks only the first vertex of the first polygon.
        assertEquals(new LatLng(41.8505, 12.4735), map.getPolygons().get(0).getPoints().get(0));
    }

    @Test
    public void bookingShowsTheCountdownAndOnlyTheBookedVehicle() throws Exception {
        openMap();
        bookFromMap("EZ101AA");
        waitFor(() -> countdownShows("EZ101AA"));
        // Once booked, only the booked vehicle's marker remains, and the white cancel button is
        // shown.
        assertEquals("[EZ101AA]", titles().toString());
        assertEquals(View.VISIBLE, view(R.id.btnAnnullaBianco).getVisibility());
        JsonObject rental = find("rentals", "plate", "EZ101AA");
        assertEquals("PRE_PICKUP", rental.get("state").getAsString());
        assertEquals("BOOKED", find("vehicles", "id", "V1").get("status").getAsString());
        // The rental id kept in AppState must equal the one the server created.
        assertEquals(rental.get("rentalId").getAsLong(), AppState.getInstance(app).getRentalId().longValue());
    }

    @Test
    public void cancellingBringsTheOtherVehiclesBack() throws Exception {
        openMap();
        bookFromMap("EZ101AA");
        // Waits for both the single marker and the pre-pickup state, so the white cancel button
        // belongs to the booking.
        waitFor(() -> titles().size() == 1 && AppState.getInstance(app).isPrePickup());
        view(R.id.btnAnnullaBianco).performClick();
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> titles().size() == 4);
        assertEquals("CANCELLED", find("rentals", "plate", "EZ101AA").get("state").getAsString());
        assertEquals("AVAILABLE", find("vehicles", "id", "V1").get("status").getAsString());
        assertTrue(AppState.getInstance(app).isLibero());
        // A rental id of -1 is how AppState reads after the booking is cleared.
        assertEquals(-1L, AppState.getInstance(app).getRentalId().longValue());
    }

    @Test
    public void returningWithABookingShowsItAndItsCountdown() throws Exception {
        // The booking exists before the map opens, so the map must learn of it on start rather
        // than from a click.
        booked(4);
        openMap();
        waitFor(() -> countdownShows("TW103AA") && titles().equals(List.of("TW103AA")));
        // The booked vehicle's marker uses the booked-car pin drawable.
        assertEquals(R.drawable.pin_car_1_prenotata, marker("TW103AA").getIcon().getResourceId());
    }

    /** Opened from an active booking in PICKUP, the map shows the rented vehicle and the end-rental panel. */
    @Test
    public void fromAnActiveBookingShowsTheRentedVehicle() throws Exception {
        booked(1);
        // The rental is moved to PICKUP before opening, and the intent carries the flag and the
        // vehicle built from the V3 JSON.
        find("rentals", "rentalId", "200").addProperty("state", "PICKUP");
        openMap(new Intent().putExtra("FROM_PRENOTAZIONE_ACTIVE_BOOKING", true).putExtra("VEICOLO_FROM_ACTIVE_BOOKING",
                new Veicolo(new JSONObject(find("vehicles", "id", "V3").toString()))));
        waitFor(() -> titles().equals(List.of("TW103AA")) && AppState.getInstance(app).isPickup());
        assertEquals(View.VISIBLE, view(R.id.map_car_terminanoleggio).getVisibility());
    }

    @Test
    public void routeToTheBookedVehicle() throws Exception {
        booked(1);
        openMap();
        // The fix is sent before the marker click, so a route start point is known.
        fix(41.8525, 12.4755);
        waitFor(() -> titles().contains("TW103AA"));
        map.performMarkerClick(marker("TW103AA"));
        view(R.id.percorso_auto_prenotazione).performClick();
        waitFor(() -> map.getPolylines().size() == 1);
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        // The route has two points, starting at the fix's latitude and ending at the vehicle's
        // longitude.
        assertEquals(2, route.size());
        assertEquals(41.8525, route.get(0).latitude, 1e-9);
        assertEquals(12.4731, route.get(1).longitude, 1e-9);
        assertEquals(41.8534, map.getCameraPosition().target.latitude, 1e-4);
        // A second request still leaves one polyline and one registered RouteReceiver, so repeated
        // requests do not stack routes or receivers.
        view(R.id.percorso_auto_prenotazione).performClick();
        waitFor(() -> map.getPolylines().size() == 1);
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.broadcastReceiver.getClass().getSimpleName().equals("RouteReceiver")).count());
    }

    @Test
    public void firstFixLoadsTheNearbyChargersOfTheChosenPlugType() throws Exception {
        openMap();
        // Zoe charger display is turned on before the first fix, because the chargers are loaded
        // on that fix.
        AppState.getInstance(app).setShowZoeColonnineInMap(true);
        fix(41.8525, 12.4755);
        waitFor(() -> titles().contains("C1"));
        // Charger markers come after the four vehicle markers; C2 is not among them under the
        // chosen plug type.
        assertEquals("[C1, C3]", titles().subList(4, titles().size()).toString());
        map.performMarkerClick(marker("C3"));
        View window = map.getInfoWindowView();
        // The C3 info window shows the maintenance title and its address as the snippet.
        assertEquals(app.getString(R.string.colonnine_manteinance_title),
                ((TextView) window.findViewById(R.id.title_custom_info)).getText().toString());
        assertEquals("Viale Marconi 40", ((TextView) window.findViewById(R.id.snippet_custom_info)).getText().toString());
    }

    @Test
    public void pastDueBillsOneByOneEachMarkedRead() throws Exception {
        openMap();
        waitFor(() -> titles().size() == 4);
        // The broadcast carries the code both as its action and as the code extra.
        app.sendBroadcast(new Intent("PAST_DUE_BILL").putExtra("code", "PAST_DUE_BILL"));
        waitFor(() -> dialogMessage().contains("F-2026-001"));
        assertTrue(dialogMessage().contains("12.50") && dialogMessage().contains("30/11/2026"));
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        // The next bill appears only after a delayed post, hence waitAdvancing; by then the first
        // notification is marked read on the server.
        waitAdvancing(() -> dialogMessage().contains("F-2026-002"));
        assertTrue(find("notifications", "idNotification", "1").get("isRead").getAsBoolean());
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        waitAdvancing(() -> find("notifications", "idNotification", "2").get("isRead").getAsBoolean());
        // An extra 700 ms lets any further delayed post run, after which no dialog may be showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals("", dialogMessage());
    }

    /** After a confirmed pickup the map shows the unread insolvency notice, after a drop-off the bills. */
    @Test
    public void noticesAfterAPickupAndADropOff() throws Exception {
        // Sets up a PRE_PICKUP rental through PickupTest's helper; choosing the second radio
        // button in the checklist and pressing next confirms the pickup.
        rent("PRE_PICKUP", 41.8531, 12.4762);
        PickupConfermaActivity checklist = Robolectric.buildActivity(PickupConfermaActivity.class).setup().get();
        ((RadioButton) ((RadioGroup) checklist.findViewById(R.id.car_total_radio_group)).getChildAt(1)).setChecked(true);
        checklist.onNextButtonClick(null);
        showMap(started(DrawerActivity.class));
        waitFor(() -> dialogMessage().equals(app.getString(R.string.alert_text_notification_insolvent_message)));
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        waitAdvancing(() -> find("notifications", "idNotification", "4").get("isRead").getAsBoolean());
        // The map is destroyed before the drop-off, so the next showMap builds a new one that
        // reads the bill notices.
        destroy(controller);

        DropoffTest.dropOff(41.851, 12.474);
        // Closing the feedback screen comes before the map is shown again; the first bill's dialog
        // is then expected.
        Robolectric.buildActivity(FeedbackNoleggioActivity.class, started(FeedbackNoleggioActivity.class)).setup().get()
                .onCloseClick(null);
        showMap(started(DrawerActivity.class));
        waitFor(() -> dialogMessage().contains("F-2026-001"));
    }

    @Test
    public void markerFromAContentUri() throws Exception {
        // The provider is registered under its authority before the map opens, so the content Uri
        // resolves.
        Robolectric.setupContentProvider(Places.class, "carmap.places");
        openMap();
        fix(41.8525, 12.4755);
        waitFor(() -> titles().size() == 4);
        // Of the provider's two rows only the first becomes a marker; "Other" must not appear.
        fragment.showMarkerFromUri(Uri.parse("content://carmap.places/first"));
        assertEquals(new LatLng(41.8602, 12.4853), marker("Piramide").getPosition());
        assertFalse(titles().contains("Other"));
        assertEquals(41.85635, map.getCameraPosition().target.latitude, 1e-4);
    }

    /** A place provider with the LAT, LNG and TEXT columns. */
    public static class Places extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns the same two rows for any Uri or arguments; the second row checks that only
            // the first is used.
            MatrixCursor cursor = new MatrixCursor(new String[] {"LAT", "LNG", "TEXT"});
            cursor.addRow(new Object[] {41.8602, 12.4853, "Piramide"});
            cursor.addRow(new Object[] {41.9, 12.5, "Other"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The tests only query the provider, so the other operations return null or 0.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void rentalStateBranchesOnReturn() throws Exception {
        booked(1);
        openMap();
        waitFor(() -> titles().equals(List.of("TW103AA")));
        // The server-side change is made under the lock, then pause and resume make the map query
        // the rental again.
        synchronized (server) {
            find("rentals", "rentalId", "200").addProperty("state", "PICKUP");
        }
        controller.pause().resume();
        waitFor(() -> AppState.getInstance(app).isPickup());
        // In PICKUP the refresh button is hidden.
        assertEquals(View.GONE, view(R.id.map_button_refresh).getVisibility());
        synchronized (server) {
            // An ended rental with its vehicle available brings back all four markers and clears
            // the state and rental id.
            find("rentals", "rentalId", "200").addProperty("state", "ENDED");
            find("vehicles", "id", "V3").addProperty("status", "AVAILABLE");
        }
        controller.pause().resume();
        waitFor(() -> titles().size() == 4);
        assertTrue(AppState.getInstance(app).isLibero());
        assertEquals(-1L, AppState.getInstance(app).getRentalId().longValue());
    }

    @Test
    public void countdownIsTheDurationLessTheTimeSinceEitherSideAndStopsAtZero() throws Exception {
        // A start 4 minutes in the future still counts down, since the gap is absolute: 11 minutes
        // left shows "10m", not "0m".
        booked(-4);
        openMap();
        waitFor(() -> countdownShows("TW103AA") && !"0m".equals(text(R.id.tempo_rimanente_valore)));
        synchronized (server) {
            // Moving the start 20 minutes back and opening a new map gives 15 - 20 = -5, which the
            // display clamps to "0m".
            find("rentals", "rentalId", "200").addProperty("dateStart",
                    OffsetDateTime.now().minusMinutes(20).format(ISO));
        }
        reopenMap();
        waitFor(() -> countdownShows("TW103AA") && "0m".equals(text(R.id.tempo_rimanente_valore)));
    }

    @Test
    public void bookingErrorsComeFromTheServerState() throws Exception {
        openMap();
        waitFor(() -> titles().size() == 4);
        // The vehicle is marked RENTED after its panel opens but before the booking, so the server
        // refuses it.
        map.performMarkerClick(marker("EZ101AA"));
        synchronized (server) {
            find("vehicles", "id", "V1").addProperty("status", "RENTED");
        }
        view(R.id.btnAnnulla).performClick();
        waitFor(() -> dialogMessage().equals(app.getString(R.string.pickup_error_message)));
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        // Dismissing the error leaves three markers, without the refused vehicle.
        waitFor(() -> titles().size() == 3 && !titles().contains("EZ101AA"));
        synchronized (server) {
            // An insolvent user is refused with the payment method message instead.
            find("users", "username", "mario.rossi").addProperty("insolvent", true);
        }
        bookFromMap("TW103AA");
        waitFor(() -> dialogMessage().equals(app.getString(R.string.alert_paymentMethod_message)));
        // Asserts that the rentals array holds exactly one entry after both refusals.
        assertEquals(0, server.data.getAsJsonArray("rentals").size() - 1);
    }

    @Test
    public void chargerIconsFollowPlugTypeAndState() throws Exception {
        // Each row pairs a plugType with a stato, and icons holds the expected pin for the charger
        // at the same index.
        String[][] chargers = {{"01,02", "Libera"}, {"01", "Occupata"}, {"01", "Ricarica"}, {"02", "AVAILABLE"},
                {"02", "OUT_OF_ORDER"}, {"01,02", "CHARGING"}};
        int[] icons = {R.drawable.pin_car_charge_green_3, R.drawable.pin_car_charge_blu_2,
                R.drawable.pin_car_charge_orange_2, R.drawable.pin_car_charge_green_1, R.drawable.pin_car_charge_blu_1,
                R.drawable.pin_car_charge_orange_3};
        synchronized (server) {
            for (int i = 0; i < chargers.length; i++) {
                // Existing chargers are updated in place; missing ones are added with an id and
                // address.
                JsonObject charger = find("chargers", "id", "C" + (i + 1));
                if (charger == null) {
                    charger = new JsonObject();
                    charger.addProperty("id", "C" + (i + 1));
                    charger.addProperty("address", "Address " + i);
                    server.data.getAsJsonArray("chargers").add(charger);
                }
                // Each charger sits 0.001 degrees further north, so no two markers share a
                // position.
                charger.addProperty("lat", 41.8525 + i * 0.001);
                charger.addProperty("lon", 12.4755);
                charger.addProperty("plugType", chargers[i][0]);
                charger.addProperty("stato", chargers[i][1]);
            }
        }
        openMap();
        // Both plug types are turned on so that every charger is shown.
        AppState.getInstance(app).setShowZoeColonnineInMap(true);
        AppState.getInstance(app).setShowTwizyColonnineInMap(true);
        fix(41.8525, 12.4755);
        waitFor(() -> titles().contains("C6"));
        for (int i = 0; i < icons.length; i++) {
            // The assertion message names the charger whose icon differs.
            assertEquals("C" + (i + 1), icons[i], marker("C" + (i + 1)).getIcon().getResourceId());
        }
    }
}
