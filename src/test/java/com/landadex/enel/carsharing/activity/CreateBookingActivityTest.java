/*
 * Drives the booking screen end to end. Each test signs in, loads the app context so depots and
 * vehicle types exist, sets a pickup and a delivery time for tomorrow, chooses the first depot and
 * a vehicle type, and taps search. The answer comes on another thread as an AlertDialog.
 * latestDialog finds it by waiting for a showing alert that is newer than a given one and is not a
 * progress dialog. Outcomes are checked in the dialog text and in the bookings list of the server
 * JSON. The tests also edit that list to create clashes between search and confirmation.
 */
package com.landadex.enel.carsharing.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.landadex.enel.carsharing.AppState;
import com.landadex.enel.carsharing.AppTestSupport;
import com.landadex.enel.carsharing.R;
import com.landadex.enel.carsharing.model.Depositi;
import com.landadex.enel.carsharing.task.AppContextTask;
import com.landadex.enel.carsharing.util.DateUtils;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.landadex.enel.carsharing.activity.pickup.PickupTest.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Bookings by mario.rossi at the depots of data.json: Roma Termini (index 0) has one Zoe (V2) and
 * no Twizy.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateBookingActivityTest extends AppTestSupport {
    /**
     * Computed once when the class loads, so every test in a run books the same calendar day.
     */
    static final DateTime TOMORROW = DateTime.now().plusDays(1);
    /**
     * Date in the screen's dd/MM/yyyy pattern with a trailing space, so appending an HH:mm time
     * such as "10:00" gives the full text a date field holds.
     */
    static final String DAY = TOMORROW.toString("dd/MM/yyyy") + " ";

    @Test
    public void bookingIsSearchedConfirmedAndCreated() throws Exception {
        CreateBookingActivity screen = open(new Intent(app(), CreateBookingActivity.class));
        // Pickup at 10:00 and delivery at 12:00 tomorrow, set through the real date and time
        // dialogs rather than onDateSelected.
        pick(screen, R.id.ed_new_booking_date_pickup, 10);
        pick(screen, R.id.ed_new_booking_date_delivery, 12);
        // Vehicle spinner index 0; the confirmation text names the found vehicle's label, both
        // times and the depot.
        AlertDialog confirm = search(screen, 0);
        assertEquals(screen.getString(R.string.messege_car_find, "Zoe", DAY + "10:00", DAY + "12:00", "Roma Termini"),
                shadowOf(confirm).getMessage().toString());
        // Confirming sends the creation request; the failure test shows the screen stays open on
        // error, so waiting for isFinishing waits for success.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(screen::isFinishing);
        // The booking list starts empty here, as the size check of 1 in the failure test also
        // relies on, so the new booking is at index 0.
        JsonObject booking = bookings().get(0).getAsJsonObject();
        assertEquals("V2", booking.get("vehicleId").getAsString());
        // The id kept in AppState must equal the bookingId the server assigned.
        assertEquals(booking.get("bookingId").getAsLong(), (long) AppState.getInstance(app()).getBookingId());
    }

    /** The slot is taken between the search and the confirmation: the failure is told and the screen stays. */
    @Test
    public void failedCreationShowsTheError() throws Exception {
        CreateBookingActivity screen = open(new Intent(app(), CreateBookingActivity.class));
        // onDateSelected with 0 for pickup and 1 for delivery sets the fields directly, skipping
        // the picker dialogs.
        screen.onDateSelected(0, DAY + "10:00");
        screen.onDateSelected(1, DAY + "12:00");
        AlertDialog confirm = search(screen, 0);
        // A booking of the same vehicle, V2, in the same 10-12 slot is added after the search, so
        // the creation request clashes with it.
        bookings().add(booking(7, "anna.bianchi", "V2", 10, 12));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Passing the confirmation dialog makes the wait skip it and return the error dialog that
        // follows.
        AlertDialog error = latestDialog(confirm);
        assertEquals(screen.getString(R.string.core_error_generic), shadowOf(error).getMessage().toString());
        // Only the clashing booking exists: nothing was added for the signed-in user.
        assertEquals(1, bookings().size());
        assertTrue(!screen.isFinishing());
    }

    /** The screen is left while the search runs: on return its answer is there, not an endless wait. */
    @Test
    public void searchAnswerComesWhileTheScreenIsAway() throws Exception {
        // The controller is kept so the activity's lifecycle can be driven by hand.
        ActivityController<CreateBookingActivity> controller = opened(new Intent(app(), CreateBookingActivity.class));
        CreateBookingActivity screen = controller.get();
        screen.onDateSelected(0, DAY + "10:00");
        screen.onDateSelected(1, DAY + "12:00");
        // The click and the pause-stop run inside one synchronized block on server, so any server
        // work that takes the same lock must wait until the screen is stopped.
        synchronized (server) {
            screen.findViewById(R.id.searchBookingButton).performClick();
            controller.pause().stop();
        }
        // null as the earlier dialog accepts any showing alert; when no alert exists yet, latest
        // equals null and the check stops before isShowing.
        AlertDialog confirm = latestDialog(null);
        controller.start().resume();
        // The dialog raised while the screen was stopped must still be showing after the resume.
        assertTrue(confirm.isShowing());
        assertEquals(screen.getString(R.string.messege_car_find, "Zoe", DAY + "10:00", DAY + "12:00", "Roma Termini"),
                shadowOf(confirm).getMessage().toString());
    }

    @Test
    public void emptyInvertedOrPastDatesShowTheToastAndSendNothing() throws Exception {
        CreateBookingActivity screen = open(new Intent(app(), CreateBookingActivity.class));
        // Three bad pairs: an empty pickup, a delivery before its pickup, and a pickup one day in
        // the past.
        String[][] dates = {{"", DAY + "12:00"}, {DAY + "12:00", DAY + "10:00"},
                {DateTime.now().minusDays(1).toString("dd/MM/yyyy HH:mm"), DAY + "12:00"}};
        for (String[] pickupDelivery : dates) {
            // Reset so each pass reads the toast from its own pair, not from an earlier one.
            ShadowToast.reset();
            screen.onDateSelected(0, pickupDelivery[0]);
            screen.onDateSelected(1, pickupDelivery[1]);
            screen.findViewById(R.id.searchBookingButton).performClick();
            assertEquals(screen.getString(R.string.invalid_date), ShadowToast.getTextOfLatestToast());
        }
        // No dialog at all, not even a progress dialog, shows that no search was started.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Modifying booking 8 onto the slot anna.bianchi holds: an alternative is offered and taken. */
    @Test
    public void takenSlotOffersAlternativesAndNothingFittingSaysSo() throws Exception {
        // Another user holds V2 from 10 to 12; booking 8, on V1 from 15 to 16, belongs to the
        // signed-in user and is the one being modified.
        bookings().add(booking(7, "anna.bianchi", "V2", 10, 12));
        bookings().add(booking(8, "mario.rossi", "V1", 15, 16));
        // The first depot is read from the server JSON, so the extra matches the depot the spinner
        // lists at index 0.
        Depositi termini = new Gson().fromJson(server.data.getAsJsonObject("contextApp").getAsJsonArray("depots").get(0),
                Depositi.class);
        // globalIdBooking puts the screen on booking 8, and the dates travel as the ISO strings
        // that iso builds.
        CreateBookingActivity screen = open(new Intent(app(), CreateBookingActivity.class).putExtra("globalIdBooking", 8L)
                .putExtra("data_start", iso(10)).putExtra("data_end", iso(12)).putExtra("deposit", termini));
        // Vehicle type 0 is taken from 10 to 12, so the answer is the message offering
        // alternatives.
        AlertDialog offer = search(screen, 0);
        assertEquals(screen.getString(R.string.messege_empty_solution), shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the offer opens a list dialog, which is newer than the offer.
        AlertDialog list = latestDialog(offer);
        // The first alternative is taken; the checks below show it is V2 starting at 12:00, right
        // after the taken slot.
        shadowOf(list).clickOnItem(0);
        waitFor(screen::isFinishing);
        // Booking 8 was added second, so it sits at index 1.
        JsonObject moved = bookings().get(1).getAsJsonObject();
        assertEquals("V2", moved.get("vehicleId").getAsString());
        // Only the first 16 characters, date and time to the minute, are compared, so seconds,
        // fractions and any zone suffix may differ.
        assertEquals(iso(12).substring(0, 16), moved.get("dateStart").getAsString().substring(0, 16));

        // A plain new booking for 10-12 with vehicle type 1, which the depot does not offer, so
        // the search finds nothing.
        screen = open(new Intent(app(), CreateBookingActivity.class));
        screen.onDateSelected(0, DAY + "10:00");
        screen.onDateSelected(1, DAY + "12:00");
        AlertDialog none = search(screen, 1);
        // startsWith, because the message may carry more text after the fixed empty-result part.
        assertTrue(shadowOf(none).getMessage().toString().startsWith(screen.getString(R.string.empty_search_result)));
        // Still the two bookings added above: the failed search created none.
        assertEquals(2, bookings().size());
    }

    /**
     * Signs mario.rossi in, fetches the app context, and opens the screen with the intent. AppState
     * is made first on this thread, as the app's start does, so the task's thread saves into it.
     */
    private static CreateBookingActivity open(Intent intent) throws Exception {
        return opened(intent).get();
    }

    /**
     * Returns the controller after setup so tests can drive pause, stop and resume; open only
     * unwraps it.
     */
    private static ActivityController<CreateBookingActivity> opened(Intent intent) throws Exception {
        signIn("mario.rossi");
        AppState state = AppState.getInstance(app());
        // doExecute runs the app context fetch, with a broadcast PendingIntent built for it.
        new AppContextTask(PendingIntent.getBroadcast(app(), 0, new Intent("context"), 0), app()).doExecute();
        // Waits until depots have been stored, so the depot spinner has entries when the screen is
        // built.
        waitFor(() -> state.getDepots() != null);
        return Robolectric.buildActivity(CreateBookingActivity.class, intent).setup();
    }

    /** Picks tomorrow at the hour in the field's date and time dialogs. */
    private static void pick(CreateBookingActivity screen, int field, int hour) {
        // The main looper is idled after each click so the dialog the click posts is showing
        // before it is fetched.
        screen.findViewById(field).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Joda months run 1-12 and DatePickerDialog takes 0-11, hence the minus one; for example
        // month 3 is passed as 2.
        date.updateDate(TOMORROW.getYear(), TOMORROW.getMonthOfYear() - 1, TOMORROW.getDayOfMonth());
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Minute 0, so the field reads HH:00 as the expected confirmation text does.
        time.updateTime(hour, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses Roma Termini and the vehicle type, taps search, and returns the answer's dialog. */
    private static AlertDialog search(CreateBookingActivity screen, int vehicleType) throws Exception {
        ((Spinner) screen.findViewById(R.id.spn__new_booking_deposit)).setSelection(0);
        ((Spinner) screen.findViewById(R.id.spn__new_booking_vehicle)).setSelection(vehicleType);
        // Remembered so the wait ignores a dialog left over from an earlier step.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        screen.findViewById(R.id.searchBookingButton).performClick();
        return latestDialog(before);
    }

    /**
     * Polls until a new, showing alert exists that is not a ProgressDialog, so the answer is
     * returned and not the spinner shown during the request.
     */
    private static AlertDialog latestDialog(AlertDialog before) throws Exception {
        waitFor(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != before && latest.isShowing() && !(latest instanceof ProgressDialog);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The live bookings list inside the server JSON; adding to it changes what the next request
     * sees.
     */
    private static JsonArray bookings() {
        return server.data.getAsJsonObject("bookings").getAsJsonArray("list");
    }

    /**
     * Builds the ISO string by converting the screen's text format; for example hour 10 converts
     * DAY + "10:00".
     */
    private static String iso(int hour) {
        return DateUtils.convertDateTime(DAY + hour + ":00");
    }

    /**
     * A booking record with the fields the list entries carry, used to occupy a slot.
     */
    private static JsonObject booking(long id, String username, String vehicleId, int from, int to) {
        JsonObject booking = new JsonObject();
        booking.addProperty("bookingId", id);
        booking.addProperty("username", username);
        booking.addProperty("vehicleId", vehicleId);
        booking.addProperty("dateStart", iso(from));
        booking.addProperty("dateEnd", iso(to));
        return booking;
    }
}
