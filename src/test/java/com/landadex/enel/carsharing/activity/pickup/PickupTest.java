/*
 * Pickup flow tests, plus helpers that DropoffTest, CreateBookingActivityTest and
 * DettaglioNoleggioActivityTest import. rent prepares everything a pickup needs: a sign-in, a
 * rental record in the server JSON, the vehicle status, the plate and rental id in AppState,
 * location permissions and a GPS last known fix. Tests then build one screen at a time, act on it
 * with scan or typePlate, and check results through started, alertMessage and paymentDialog. Those
 * helpers wait because the app answers on other threads. The objects returned by rent and vehicle
 * stay inside the server JSON, so the tests read state changes from them afterwards.
 */
package com.landadex.enel.carsharing.activity.pickup;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.landadex.enel.carsharing.AppState;
import com.landadex.enel.carsharing.AppTestSupport;
import com.landadex.enel.carsharing.R;
import com.landadex.enel.carsharing.activity.BasePickupActivity;
import com.landadex.enel.carsharing.activity.DrawerActivity;
import com.landadex.enel.carsharing.fragments.PickUpFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pickup of the booked vehicle V1 (plate EZ101AA) by mario.rossi, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class PickupTest extends AppTestSupport {
    /**
     * Plate of V1, used for the rental record, scans and typed plates.
     */
    public static final String PLATE = "EZ101AA";
    /**
     * A fix close enough for pickup; one test adds 0.01 degrees of latitude, about 1.1 km, to make
     * it too far.
     */
    static final double NEAR_LAT = 41.8531, NEAR_LNG = 12.4762;

    /** Signs in, gives mario.rossi rental 101 of V1 in the given state, and a fix at lat, lng. */
    public static JsonObject rent(String state, double lat, double lng) throws Exception {
        signIn("mario.rossi");
        JsonObject rental = new JsonObject();
        rental.addProperty("rentalId", 101);
        rental.addProperty("username", "mario.rossi");
        rental.addProperty("vehicleId", "V1");
        rental.addProperty("plate", PLATE);
        rental.addProperty("state", state);
        rental.addProperty("dateStart", "2026-12-17T09:00:00.000Z");
        // The record goes into the live rentals array, so the returned object reflects later
        // server changes.
        server.data.getAsJsonArray("rentals").add(rental);
        // Only PICKUP marks the vehicle RENTED; every other state leaves it BOOKED.
        vehicle("V1").addProperty("status", "PICKUP".equals(state) ? "RENTED" : "BOOKED");
        AppState session = AppState.getInstance(app());
        // AppState gets the same plate and rental id 101 as the server record.
        session.setPlate(PLATE);
        session.setRentalId(101L);
        // Both location permissions are granted so the screens can read the fix without a prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled as well as given a fix.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // Accuracy 10 and the current time, so the fix is recent.
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        return rental;
    }

    /**
     * Linear search of the vehicles array by id. It returns the live object so tests can edit or
     * read it, or null when no id matches.
     */
    public static JsonObject vehicle(String id) {
        for (JsonElement vehicle : server.data.getAsJsonArray("vehicles"))
            if (vehicle.getAsJsonObject().get("id").getAsString().equals(id))
                return vehicle.getAsJsonObject();
        return null;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Waits until the screen is started, and returns its intent. */
    public static Intent started(Class<?> screen) throws InterruptedException {
        // A one-element array lets the lambda store the result, since captured locals must be
        // effectively final.
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            // Drains every started intent on each poll and keeps the last one for the class;
            // intents for other screens, and those with no component such as a dial intent, are
            // dropped.
            for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; )
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName()))
                    found[0] = next;
            return found[0] != null;
        });
        return found[0];
    }

    /** Answers the screen's scan request as a scanner app does. */
    static void scan(Activity screen, String text) {
        // Takes the pending startActivityForResult call, checks that it asks for the scan action,
        // and answers with RESULT_OK and the text as the scan result.
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(BasePickupActivity.SCAN_ACTION, asked.intent.getAction());
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putExtra(BasePickupActivity.SCAN_RESULT, text));
    }

    public static void typePlate(Activity screen, String plate) {
        ((EditText) screen.findViewById(R.id.code_plate)).setText(plate);
        // The confirm click sends the typed plate, so results must be waited for, not read at
        // once.
        screen.findViewById(R.id.code_confirm_button).performClick();
    }

    /** Waits for the two-option error dialog and returns its message. */
    public static String alertMessage() throws InterruptedException {
        // Matches a showing dialog that has the alert_message view, rather than an AlertDialog's
        // built-in message.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.alert_message) != null
                && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_message)).getText().toString();
    }

    public static String text(int res) {
        return app().getString(res);
    }

    @Test
    public void pickupButtonChecksUserStateThenOpensQrScreen() throws Exception {
        // A near fix and PRE_PICKUP: the user checks pass and the QR screen opens.
        rent("PRE_PICKUP", NEAR_LAT, NEAR_LNG);
        // A bare FragmentActivity hosts the fragment, so only the fragment's own button logic is
        // tested.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PickUpFragment fragment = PickUpFragment.newInstance("carCard");
        // commitNow attaches the fragment at once, so getView is non-null on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.getView().findViewById(R.id.pickUpButton).performClick();
        started(PickupQrCodeActivity.class);
    }

    @Test
    public void rightQrCodeStartsPickupAndOpensChecklist() throws Exception {
        rent("PRE_PICKUP", NEAR_LAT, NEAR_LNG);
        scan(Robolectric.buildActivity(PickupQrCodeActivity.class).setup().get(), PLATE);
        started(PickupConfermaActivity.class);
        // The rental id is still 101 after the pickup starts.
        assertEquals(101L, (long) AppState.getInstance(app()).getRentalId());
    }

    @Test
    public void wrongQrCodeOnFirstVisitShowsErrorAndPlateButtonOpensPlateScreen() throws Exception {
        rent("PRE_PICKUP", NEAR_LAT, NEAR_LNG);
        PickupQrCodeActivity screen = Robolectric.buildActivity(PickupQrCodeActivity.class).setup().get();
        // EZ999ZZ differs from the rental's plate.
        scan(screen, "EZ999ZZ");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.incorrectQRCode), shadowOf(dialog).getMessage().toString());
        // The plate button is called directly with null for the view.
        screen.onInputTargaClick(null);
        started(PickupTargaActivity.class);
    }

    @Test
    public void rightPlateStartsPickup() throws Exception {
        rent("PRE_PICKUP", NEAR_LAT, NEAR_LNG);
        // The plate is typed in lower case and must still be accepted.
        typePlate(Robolectric.buildActivity(PickupTargaActivity.class).setup().get(), "ez101aa");
        started(PickupConfermaActivity.class);
    }

    @Test
    public void wrongPlateAfterQrVisitIsRefusedLocally() throws Exception {
        rent("PRE_PICKUP", NEAR_LAT, NEAR_LNG);
        // With the pending flag off, the wrong plate must be refused with a dialog.
        AppState.getInstance(app()).setPendingFlag(false);
        typePlate(Robolectric.buildActivity(PickupTargaActivity.class).setup().get(), "EZ102AA");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(text(R.string.incorrectPlate),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void serverErrorCodesShowTheirMessagesAndInsolvencyThePaymentDialog() throws Exception {
        // 0.01 degrees north, about 1.1 km, puts the fix out of range, so the too-far message is
        // expected.
        rent("PRE_PICKUP", NEAR_LAT + 0.01, NEAR_LNG);
        scan(Robolectric.buildActivity(PickupQrCodeActivity.class).setup().get(), PLATE);
        assertEquals(text(R.string.pickup_error_vehicle_too_far), alertMessage());

        // The user is marked insolvent, and the next plate attempt must end in the payment dialog.
        server.data.getAsJsonArray("users").get(0).getAsJsonObject().addProperty("insolvent", true);
        typePlate(Robolectric.buildActivity(PickupTargaActivity.class).setup().get(), PLATE);
        paymentDialog();
    }

    /** Waits for the payment dialog and returns it. */
    public static AlertDialog paymentDialog() throws InterruptedException {
        // Matched by its message text, so another alert that shows first is not mistaken for it;
        // String.valueOf guards a null message.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && text(R.string.alert_paymentMethod_message)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void checklistNeedsAnswersThenConfirmsPickup() throws Exception {
        JsonObject rental = rent("PRE_PICKUP", NEAR_LAT, NEAR_LNG);
        PickupConfermaActivity screen = Robolectric.buildActivity(PickupConfermaActivity.class).setup().get();
        ((RadioButton) screen.findViewById(R.id.car_plug_clean_no)).setChecked(true);
        screen.onNextButtonClick(null);
        // A "no" for the plug counts as missing; only the first issue is highlighted.
        assertEquals(text(R.string.segnalazione_select_value),
                ((TextView) screen.findViewById(R.id.car_exterior_plug_text)).getError().toString());
        assertNull(((TextView) screen.findViewById(R.id.car_exterior_clean_text)).getError());
        // Besides the field error, an alert sums up the failure.
        assertEquals(text(R.string.segnalazione_error_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        RadioGroup total = (RadioGroup) screen.findViewById(R.id.car_total_radio_group);
        // Checking the total group's no sets the item answers to no, as the interior check shows.
        total.check(R.id.car_total_no);
        assertTrue(((RadioButton) screen.findViewById(R.id.car_interior_clean_no)).isChecked());
        ((RadioButton) total.getChildAt(1)).setChecked(true);
        for (int yes : new int[] {R.id.car_plug_clean_yes, R.id.car_exterior_clean_yes,
                R.id.car_interior_clean_yes, R.id.tyres_inflated_yes})
            assertTrue(((RadioButton) screen.findViewById(yes)).isChecked());
        // With every item answered, the pickup is confirmed, the map opens, the rental turns
        // PICKUP and AppState reports a pickup.
        screen.onNextButtonClick(null);
        started(DrawerActivity.class);
        assertEquals("PICKUP", rental.get("state").getAsString());
        assertTrue(AppState.getInstance(app()).isPickup());

        // Back is refused after the pickup, with a toast.
        screen.onBackPressed();
        assertEquals(text(R.string.cannot_cancel), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unlockAndRetryScreens() throws Exception {
        rent("PICKUP", NEAR_LAT, NEAR_LNG);
        // Retry on the unlock confirmation screen returns to the map.
        Robolectric.buildActivity(PickupConfermaAperturaActivity.class).setup().get().onRetryButtonClick(null);
        started(DrawerActivity.class);
        PickupConfermaRetryActivity retry = Robolectric.buildActivity(PickupConfermaRetryActivity.class).setup().get();
        // Terminate opens the cancel-by-QR screen.
        retry.onTerminateButtonClick(null);
        started(PickupAnnullaQrCodeActivity.class);
        TextView header = (TextView) retry.findViewById(R.id.pickup_conferma_retry_text_header);
        ((Spanned) header.getText()).getSpans(0, header.length(), ClickableSpan.class)[0].onClick(header);
        assertEquals(Intent.ACTION_DIAL, shadowOf(app()).getNextStartedActivity().getAction());
        retry.onBackPressed();
        assertEquals(text(R.string.cannot_cancel), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelByQrCodeResetsSessionAndFreesVehicle() throws Exception {
        JsonObject rental = rent("PRE_PICKUP", NEAR_LAT, NEAR_LNG);
        PickupAnnullaQrCodeActivity screen = Robolectric.buildActivity(PickupAnnullaQrCodeActivity.class)
                .setup().get();
        // An unreadable scan makes the cancel button show the wrong-code error; the dialog is
        // dismissed before scanning again.
        scan(screen, "unreadable");
        screen.findViewById(R.id.pickup_negative_button).performClick();
        assertEquals(text(R.string.QRCODE_ERRATO), alertMessage());
        ShadowDialog.getLatestDialog().dismiss();

        // onScanClick asks for a new scan, which is answered with the right plate.
        screen.onScanClick(null);
        scan(screen, PLATE);
        screen.findViewById(R.id.pickup_negative_button).performClick();
        // A correct cancel returns to the map, cancels the rental, frees V1 and resets the rental
        // id to -1.
        started(DrawerActivity.class);
        assertEquals("CANCELLED", rental.get("state").getAsString());
        assertEquals("AVAILABLE", vehicle("V1").get("status").getAsString());
        assertEquals(-1L, (long) AppState.getInstance(app()).getRentalId());
    }

    @Test
    public void cancelByPlateOfAnotherVehicleIsRefused() throws Exception {
        JsonObject rental = rent("PRE_PICKUP", NEAR_LAT, NEAR_LNG);
        // EZ102AA is not the rental's plate, so the cancel is refused and the rental stays
        // PRE_PICKUP.
        typePlate(Robolectric.buildActivity(PickupAnnullaTargaActivity.class).setup().get(), "EZ102AA");
        assertEquals(text(R.string.pickup_annulla_wrong_vehicle), alertMessage());
        assertEquals("PRE_PICKUP", rental.get("state").getAsString());
    }

    @Test
    public void waitScreenCountsThenForwards() throws Exception {
        Intent forward = new Intent(app(), PickupConfermaActivity.class);
        // A 1000 ms timeout; the upper text shows it in seconds, 1000 / 1000 = 1.
        Intent intent = new Intent(app(), WaitActivity.class).putExtra("timeout", 1000L)
                .putExtra("forwardIntent", forward);
        WaitActivity screen = Robolectric.buildActivity(WaitActivity.class, intent).setup().get();
        assertEquals(String.format(text(R.string.wait_upper_text), 1L),
                ((TextView) screen.findViewById(R.id.wait_upper_text)).getText().toString());
        // Back is refused while waiting, and the forward still happens once the timeout ends.
        screen.onBackPressed();
        assertEquals(text(R.string.cannot_cancel), ShadowToast.getTextOfLatestToast());
        started(PickupConfermaActivity.class);
    }

    /** Once it forwards, the wait screen is closed, so back on the next screen does not return to it. */
    @Test
    public void waitScreenClosesWhenItForwards() throws Exception {
        Intent intent = new Intent(app(), WaitActivity.class).putExtra("timeout", 100L)
                .putExtra("forwardIntent", new Intent(app(), PickupConfermaActivity.class));
        // A short 100 ms timeout; after forwarding, the wait screen must be finishing.
        WaitActivity screen = Robolectric.buildActivity(WaitActivity.class, intent).setup().get();
        started(PickupConfermaActivity.class);
        waitFor(screen::isFinishing);
    }

    /** A wait screen closed before its timeout forwards nowhere. */
    @Test
    public void closedWaitScreenDoesNotForward() throws Exception {
        Intent intent = new Intent(app(), WaitActivity.class).putExtra("timeout", 3000L)
                .putExtra("forwardIntent", new Intent(app(), PickupConfermaActivity.class));
        // The screen is paused, stopped and destroyed right after setup, well before its 3000 ms
        // timeout.
        Robolectric.buildActivity(WaitActivity.class, intent).setup().pause().stop().destroy();
        // A real 3500 ms sleep passes the timeout with a margin; nothing may have been started.
        Thread.sleep(3500);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
