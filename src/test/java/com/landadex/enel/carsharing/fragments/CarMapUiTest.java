/*
 * Robolectric tests that drive the map screen of the drawer activity against the shared test
 * server from AppTestSupport, plus one direct check of the pin rules on the renderer's static
 * method. Each screen test starts with openMap. It signs in, optionally grants location
 * permissions, starts the launcher and follows the intent it starts to the drawer activity. It
 * then waits until four titled vehicle markers and two polygons are on the map. closeMap runs
 * after every test and destroys that controller. Helpers find markers by title and views by id,
 * and push a simulated GPS fix. A shadow geocoder answers address searches from a static map.
 */
package com.landadex.enel.carsharing.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonParser;
import com.landadex.enel.carsharing.AppState;
import com.landadex.enel.carsharing.AppTestSupport;
import com.landadex.enel.carsharing.R;
import com.landadex.enel.carsharing.activity.AccountActivity;
import com.landadex.enel.carsharing.activity.DrawerActivity;
import com.landadex.enel.carsharing.activity.FaqActivity;
import com.landadex.enel.carsharing.activity.QuickTourActivity;
import com.landadex.enel.carsharing.activity.RoadAssistanceActivity;
import com.landadex.enel.carsharing.activity.SplashActivity;
import com.landadex.enel.carsharing.activity.VehicleClusterRenderer;
import com.landadex.enel.carsharing.activity.dropoff.DropoffInfoActivity;
import com.landadex.enel.carsharing.activity.pickup.PickupQrCodeActivity;
import com.landadex.enel.carsharing.model.Veicolo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map screen's controls: the vehicle panel, refresh and the update warning, filters, address
 * search, my location, the menu and the pickup and end buttons; then the pin and filter rules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CarMapUiTest.ShadowPlaceGeocoder.class)
public class CarMapUiTest extends AppTestSupport {
    /**
     * The application whose shadow grants or denies permissions and records started activities;
     * every helper goes through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<DrawerActivity> controller;
    /**
     * The map taken from the child map fragment once setup is done; all marker, polygon and camera
     * checks read it.
     */
    private GoogleMap map;

    /** Answers names from PLACES. */
    @Implements(Geocoder.class)
    public static class ShadowPlaceGeocoder {
        /**
         * Keyed by the exact query text; addressSearch puts an entry here before it searches.
         */
        static final Map<String, Address> PLACES = new HashMap<>();

        /**
         * Replaces the geocoder's listener-based lookup. It ignores the result limit and the
         * bounding box and answers at once, with a one-element list for a known name and an empty
         * list otherwise. For example, "Nowhere" gets an empty result.
         */
        @Implementation
        protected void getFromLocationName(String name, int max, double south, double west, double north,
                                           double east, Geocoder.GeocodeListener listener) {
            Address place = PLACES.get(name);
            listener.onGeocode(place == null ? new ArrayList<>() : Collections.singletonList(place));
        }
    }

    /** Signs in, opens the map with or without the location permissions, waits for the vehicles. */
    private void openMap(boolean located) throws Exception {
        // signIn comes from AppTestSupport and makes the server treat later calls as this user's.
        signIn("mario.rossi");
        if (located) {
            // When located is false nothing is granted here; myLocation denies both permissions
            // itself before calling with false.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // From the launcher, which fetches the app context, as far as the map.
        Robolectric.buildActivity(SplashActivity.class).setup();
        // A one-element array, because the polling lambda cannot assign a local variable but must
        // hand back the intent it found.
        Intent[] next = new Intent[1];
        // nextStarted idles the main looper on every poll, so the launcher's posted work runs
        // until it starts its next screen.
        waitFor(() -> (next[0] = nextStarted()) != null);
        // The drawer activity is built from the launcher's own intent, so it receives whatever
        // extras the launcher put there.
        controller = Robolectric.buildActivity(DrawerActivity.class, next[0]).setup();
        CarMapFragment fragment = (CarMapFragment) controller.get().getSupportFragmentManager().findFragmentByTag("map");
        map = ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentByTag("MAPS_CORPORATE")).getMap();
        // The fixture gives four vehicles and two parking areas; only when both have been drawn is
        // the initial load complete.
        waitFor(() -> titles().size() == 4 && map.getPolygons().size() == 2);
    }

    @After
    public void closeMap() {
        if (controller != null) {
            // destroy comes from AppTestSupport and tears the activity down before the next test
            // signs in again.
            destroy(controller);
            controller = null;
        }
    }

    /**
     * Only titled markers count, since the position marker added by fix has no title. The list is
     * sorted so tests can compare it as a fixed string.
     */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            if (marker.getTitle() != null) {
                titles.add(marker.getTitle());
            }
        }
        Collections.sort(titles);
        return titles;
    }

    /**
     * Returns the first marker with this title; a missing title fails the test instead of
     * returning null.
     */
    private Marker marker(String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    private View view(int id) {
        return controller.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * The accuracy of 10 is what pickupAndEndButtons later expects in the drop-off intent's
     * accuracy extra.
     */
    private void fix(double lat, double lng) throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        // The fix goes through the shadow location manager, so the app receives it as a real GPS
        // update.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // The position marker is the one without a title.
        waitFor(() -> map.getMarkers().size() > titles().size());
    }

    /**
     * Idles first so any posted startActivity call has happened. getNextStartedActivity consumes
     * the intent, so each call returns a later start or null.
     */
    private Intent nextStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Idles so pending camera moves are applied, then requires exact LatLng equality with no
     * tolerance.
     */
    private void assertTarget(double lat, double lng) {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new LatLng(lat, lng), map.getCameraPosition().target);
    }

    /** A tapped vehicle fills the panel; the close button and a downward swipe hide it. */
    @Test
    public void vehicleDetails() throws Exception {
        openMap(true);
        // Taps the marker as the map would, which opens and fills the vehicle panel.
        map.performMarkerClick(marker("EZ102AA"));
        assertEquals(View.VISIBLE, view(R.id.car_pop_fragment).getVisibility());
        // Five panel fields joined with "|" so one assertion shows every mismatch together.
        assertEquals("Renault Zoe|Via Marsala 29|150 Km|5|EZ102AA", text(R.id.nome_veicolo) + "|"
                + text(R.id.indirizzo_veicolo) + "|" + text(R.id.autonomia_residua_text_valore) + "|"
                + text(R.id.numero_posti_text_valore) + "|" + text(R.id.numero_targa_text_valore));
        // The charge value may be formatted as "55%" or "55.0%"; the pattern accepts both.
        assertTrue(text(R.id.stato_ricarica_text_valore).matches("55(\\.0)?%"));
        // The battery image is identified by the resource id its drawable was created from.
        assertEquals(R.drawable.battery_gray_3, shadowOf(((ImageView) view(R.id.stato_ricarica_image_view))
                .getDrawable()).getCreatedFromResId());
        view(R.id.dragger_close_car_pop).performClick();
        assertEquals(View.GONE, view(R.id.car_pop_fragment).getVisibility());

        map.performMarkerClick(marker("TW104AA"));
        View panel = view(R.id.car_pop_fragment);
        long now = SystemClock.uptimeMillis();
        // A down event at y 10 followed 50 ms later by a move to y 60 is a 50-pixel downward
        // swipe.
        panel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10, 60, 0));
        // Advances the main looper by 250 ms so any delayed work posted by the swipe runs before
        // the visibility check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(View.GONE, panel.getVisibility());
    }

    /** Refresh fetches the user state, then the rental; the button comes back on every outcome. */
    @Test
    public void refresh() throws Exception {
        openMap(true);
        // The button is waited on first because it is not enabled until the initial loading ends.
        waitFor(() -> view(R.id.map_button_refresh).isEnabled());
        // A start four minutes in the past, formatted with milliseconds and a numeric zone offset.
        String start = OffsetDateTime.now().minusMinutes(4)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX"));
        // Adds a rental for the signed-in user in PRE_PICKUP state on vehicle EZ102AA.
        server.data.getAsJsonArray("rentals").add(JsonParser.parseString("{rentalId: 200, username: 'mario.rossi',"
                + " vehicleId: 'V2', plate: 'EZ102AA', state: 'PRE_PICKUP', dateStart: '" + start + "'}"));

        view(R.id.map_button_refresh).performClick();
        // The button is disabled as soon as the refresh starts.
        assertFalse(view(R.id.map_button_refresh).isEnabled());
        // With the rental found, the map keeps only the booked vehicle's marker.
        waitFor(() -> titles().equals(Collections.singletonList("EZ102AA")));
        assertEquals(200L, AppState.getInstance(app).getRentalId().longValue());
        // The booked vehicle gets the booked pin.
        assertEquals(BitmapDescriptorFactory.fromResource(R.drawable.pin_car_2_prenotata), marker("EZ102AA").getIcon());
        waitFor(() -> view(R.id.map_button_refresh).isEnabled());

        // A failing user-state call still ends with the button enabled.
        server.data.remove("settings");
        view(R.id.map_button_refresh).performClick();
        assertFalse(view(R.id.map_button_refresh).isEnabled());
        // Even after that failure the button must be enabled again.
        waitFor(() -> view(R.id.map_button_refresh).isEnabled());
    }

    /** An optional update is told once; once it is closed, later checks go on with the refresh. */
    @Test
    public void optionalUpdateWarnsOnceThenGoesOn() throws Exception {
        openMap(true);
        waitFor(() -> view(R.id.map_button_refresh).isEnabled());
        // Sets the server's last app version so that the next refresh's check brings up the
        // optional-update alert waited for below.
        server.data.getAsJsonObject("settings").addProperty("lastAppVersion", "1.5");
        view(R.id.map_button_refresh).performClick();
        waitFor(() -> shownWithTitle(R.string.update_version_alert_title).size() == 1);
        // Closing the alert with its positive button lets the refresh go on to re-enable the
        // button.
        shownWithTitle(R.string.update_version_alert_title).get(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> view(R.id.map_button_refresh).isEnabled());

        // This rental starts now; the next refresh should pick it up without a second alert.
        String start = OffsetDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX"));
        server.data.getAsJsonArray("rentals").add(JsonParser.parseString("{rentalId: 200, username: 'mario.rossi',"
                + " vehicleId: 'V2', plate: 'EZ102AA', state: 'PRE_PICKUP', dateStart: '" + start + "'}"));
        view(R.id.map_button_refresh).performClick();
        waitFor(() -> titles().equals(Collections.singletonList("EZ102AA")) && view(R.id.map_button_refresh).isEnabled());
        // Still exactly one update alert across both refreshes.
        assertEquals(1, shownWithTitle(R.string.update_version_alert_title).size());
    }

    /** The alert dialogs shown so far with the title, oldest first. */
    private List<AlertDialog> shownWithTitle(int title) {
        List<AlertDialog> found = new ArrayList<>();
        // Shown dialogs are kept in the order they appeared, so index 0 is the oldest.
        // String.valueOf turns a missing title into text instead of throwing.
        for (Dialog shown : ShadowDialog.getShownDialogs())
            if (shown instanceof AlertDialog
                    && app.getString(title).equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle())))
                found.add((AlertDialog) shown);
        return found;
    }

    /** The filter dialog shows the counts; its choices are kept and redraw the map. */
    @Test
    public void mapFilters() throws Exception {
        // The flag stored here is the one behind the semi-fast switch, which the dialog must then
        // show checked.
        AppState.getInstance(app).setShowTwizyColonnineInMap(true);
        openMap(true);
        fix(41.853, 12.476);
        // Chargers with plug type "02" only (C2, C4) follow the semi-fast flag.
        waitFor(() -> titles().contains("C2"));
        // The four vehicles plus the semi-fast chargers; no combo chargers and no parking markers
        // have titles here.
        assertEquals("[C2, C4, EZ101AA, EZ102AA, TW103AA, TW104AA]", titles().toString());
        view(R.id.map_button_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The filter dialog is a framework fragment, so it is looked up in the activity's
        // framework fragment manager by its tag.
        AlertDialog dialog = (AlertDialog) ((MapFilterDialog) controller.get().getFragmentManager()
                .findFragmentByTag("DIALOG_SETTINGS")).getDialog();
        Switch zoe = dialog.findViewById(R.id.map_filter_zoe);
        Switch combo = dialog.findViewById(R.id.map_filter_combo);
        Switch semiFast = dialog.findViewById(R.id.map_filter_semi_fast);
        Switch parking = dialog.findViewById(R.id.map_filter_parking);
        // Each label carries its count: two of each vehicle model, two fast and three semi-fast
        // chargers, two parking areas.
        assertEquals("ZOE (2)|Twizy (2)|Fast chargers (2)|Semi-fast chargers (3)|Parking areas (2)",
                zoe.getText() + "|" + ((Switch) dialog.findViewById(R.id.map_filter_twizy)).getText() + "|"
                        + combo.getText() + "|" + semiFast.getText()
                        + "|" + parking.getText());
        assertTrue(zoe.isChecked());
        assertFalse(combo.isChecked());
        assertTrue(semiFast.isChecked());
        zoe.setChecked(false);
        combo.setChecked(true);
        semiFast.setChecked(false);
        parking.setChecked(false);
        // The positive button applies and stores the switch states.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AppState state = AppState.getInstance(app);
        // The flags map to switches as follows: ZOE is off, combo (the ZOE charger flag) is on,
        // semi-fast (the Twizy charger flag) is off and parking is off.
        assertFalse(state.isShowZoeInMap());
        assertTrue(state.isShowZoeColonnineInMap());
        assertFalse(state.isShowTwizyColonnineInMap());
        assertFalse(state.isShowDepositiInMap());
        // Chargers with plug type "01" (C1, and C3 with "01,02") follow the combo flag.
        assertEquals("[C1, C3, TW103AA, TW104AA]", titles().toString());
        // With parking areas off, both polygons are removed.
        assertEquals(0, map.getPolygons().size());
    }

    /** The settings button, enabled at once, opens the filters before the parking areas have come. */
    @Test
    public void mapFiltersBeforeTheParkingAreas() throws Exception {
        signIn("mario.rossi");
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted()) != null);
        // Setup and the click run while this thread holds the server object's monitor, so any
        // server code synchronized on that object waits until the dialog is open.
        synchronized (server) {
            controller = Robolectric.buildActivity(DrawerActivity.class, next[0]).setup();
            view(R.id.map_button_settings).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The dialog is showing although the load has not finished, which proves the button is
        // enabled from the start.
        assertTrue(((MapFilterDialog) controller.get().getFragmentManager().findFragmentByTag("DIALOG_SETTINGS"))
                .getDialog().isShowing());
    }

    /** The camera goes to the first match; no match shows the toast; an empty query does nothing. */
    @Test
    public void addressSearch() throws Exception {
        openMap(true);
        // A null locale is enough, since only the coordinates are read.
        Address colosseo = new Address(null);
        colosseo.setLatitude(41.8902);
        colosseo.setLongitude(12.4922);
        ShadowPlaceGeocoder.PLACES.put("Colosseo", colosseo);
        EditText search = (EditText) view(R.id.search_text);
        search.setText("Colosseo");
        view(R.id.search_edit).performClick();
        // The camera moves to the first match at zoom 17.
        assertTarget(41.8902, 12.4922);
        assertEquals(17.0F, map.getCameraPosition().zoom, 0.0F);

        search.setText("Nowhere");
        view(R.id.search_edit).performClick();
        // An unmatched query produces a toast of the no-result text followed by the query.
        assertEquals(app.getString(R.string.search_no_result) + " Nowhere", ShadowToast.getTextOfLatestToast());

        // Toasts are reset so the count below covers the empty query alone.
        ShadowToast.reset();
        search.setText("");
        view(R.id.search_edit).performClick();
        assertEquals(0, ShadowToast.shownToastCount());
        // The empty query leaves the camera where the first search put it.
        assertTarget(41.8902, 12.4922);
    }

    /** My-location centres on the fix; without permissions the permission dialog. */
    @Test
    public void myLocation() throws Exception {
        openMap(true);
        fix(41.86, 12.49);
        // The camera is moved far from the fix first, so the assertion proves the button moved it
        // back.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.0, 9.0), 12.0F));
        view(R.id.map_button_mylocation).performClick();
        assertTarget(41.86, 12.49);
        // The first map is closed before a second one is opened without permissions.
        closeMap();

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        openMap(false);
        // Without permissions the button asks for them instead of moving the camera.
        view(R.id.map_button_mylocation).performClick();
        assertEquals(app.getString(R.string.gps_title_permission),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** With location off the map offers the location settings. */
    @Test
    public void locationOff() throws Exception {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        openMap(true);
        // The last dialog with this title is used, in case the offer was shown more than once
        // during loading.
        List<AlertDialog> offers = shownWithTitle(R.string.gps_title);
        AlertDialog dialog = offers.get(offers.size() - 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button opens the system location-source settings.
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
    }

    /** SOS, account, FAQ and tour open their screens. */
    @Test
    public void menu() throws Exception {
        openMap(true);
        int[] items = {R.id.action_sos, R.id.action_account, R.id.action_faq, R.id.action_tour};
        Class<?>[] screens = {RoadAssistanceActivity.class, AccountActivity.class, FaqActivity.class,
                QuickTourActivity.class};
        for (int i = 0; i < items.length; i++) {
            // clickMenuItem returns true only when the activity handled the item.
            assertTrue(shadowOf(controller.get()).clickMenuItem(items[i]));
            Intent next = nextStarted();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Each started screen is built and destroyed within its iteration, so none is still
            // alive during the next one.
            destroy(Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class), next).setup());
        }
    }

    /** Direct pickup opens the QR screen; end of rental the drop-off with the fix. */
    @Test
    public void pickupAndEndButtons() throws Exception {
        openMap(true);
        // This fix is what the end-of-rental button must pass on.
        fix(41.8531, 12.4762);
        view(R.id.direct_pickup_map_button).performClick();
        assertEquals(PickupQrCodeActivity.class.getName(), nextStarted().getComponent().getClassName());
        view(R.id.btnOkTermina).performClick();
        Intent dropoff = nextStarted();
        assertEquals(DropoffInfoActivity.class.getName(), dropoff.getComponent().getClassName());
        // The drop-off intent carries the fix's latitude, longitude and accuracy as extras.
        assertEquals(41.8531, dropoff.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(12.4762, dropoff.getDoubleExtra("lon", 0), 1e-9);
        assertEquals(10.0F, dropoff.getFloatExtra("accuracy", 0), 0.0F);
    }

    /** Pins: model first, then booked, then the truncated battery level with strict thresholds. */
    @Test
    public void pinsByModelAndBattery() throws Exception {
        openMap(true);
        // A Twizy from the fixture with its loaded battery level.
        assertEquals(BitmapDescriptorFactory.fromResource(R.drawable.pin_car_1_2), marker("TW103AA").getIcon());

        // These levels straddle the thresholds: the level is truncated and must be strictly above
        // 75, 50 or 25. For example, 75.9 truncates to 75, which is not above 75, so it gets the
        // same pin as 51. Likewise 50 matches 26 and 25 gets the lowest pin.
        double[] levels = {76, 75.9, 51, 50, 26, 25};
        int[] zoe = {R.drawable.pin_car_2_4, R.drawable.pin_car_2_3, R.drawable.pin_car_2_3, R.drawable.pin_car_2_2,
                R.drawable.pin_car_2_2, R.drawable.pin_car_2_1};
        for (int i = 0; i < levels.length; i++) {
            assertEquals("level " + levels[i], zoe[i], VehicleClusterRenderer.getPinResource(vehicle("Zoe", levels[i])));
        }
        // The model name "TWIZY 45" falls in the Twizy family just as "Twizy" does.
        assertEquals(R.drawable.pin_car_1_4, VehicleClusterRenderer.getPinResource(vehicle("TWIZY 45", 90)));
        Veicolo booked = vehicle("Twizy", 10);
        // Being booked takes precedence over the battery level.
        booked.setPrenotata(true);
        assertEquals(R.drawable.pin_car_1_prenotata, VehicleClusterRenderer.getPinResource(booked));
        // An unknown model gets resource 0, meaning no pin.
        assertEquals(0, VehicleClusterRenderer.getPinResource(vehicle("Other", 90)));
    }

    /**
     * Builds a vehicle from the smallest JSON the constructor reads, varying only the model name
     * and fuel level.
     */
    private static Veicolo vehicle(String model, double fuel) throws Exception {
        return new Veicolo(new JSONObject("{plate: 'X', vehicleModel: {name: '" + model + "', numberOfSeats: 2},"
                + " currentVehicleStatus: {latitude: 41.9, longitude: 12.5, fuelLevel: " + fuel
                + ", rangeKm: 1, accuracy: 1}, currentParkingLot: {address: 'A'}}"));
    }
}
