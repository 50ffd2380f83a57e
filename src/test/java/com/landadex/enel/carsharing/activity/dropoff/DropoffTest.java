/*
 * Exercises the drop-off flow. dropOff opens the info screen with a fix, follows it to the plate
 * screen and types the plate, and the tests then check the server JSON and AppState. Inside the
 * parking lot the rental ends and feedback opens. Outside it an error dialog appears and the
 * rental stays in PICKUP, and an insolvent user gets the payment dialog.
 */
package com.landadex.enel.carsharing.activity.dropoff;

import android.content.DialogInterface;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.landadex.enel.carsharing.AppState;
import com.landadex.enel.carsharing.AppTestSupport;
import com.landadex.enel.carsharing.R;
import com.landadex.enel.carsharing.activity.DrawerActivity;
import com.landadex.enel.carsharing.activity.FeedbackNoleggioActivity;
import com.landadex.enel.carsharing.activity.PaymentSettingsActivity;
import com.landadex.enel.carsharing.util.AlertDialogUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.landadex.enel.carsharing.activity.pickup.PickupTest.PLATE;
import static com.landadex.enel.carsharing.activity.pickup.PickupTest.alertMessage;
import static com.landadex.enel.carsharing.activity.pickup.PickupTest.app;
import static com.landadex.enel.carsharing.activity.pickup.PickupTest.paymentDialog;
import static com.landadex.enel.carsharing.activity.pickup.PickupTest.rent;
import static com.landadex.enel.carsharing.activity.pickup.PickupTest.started;
import static com.landadex.enel.carsharing.activity.pickup.PickupTest.text;
import static com.landadex.enel.carsharing.activity.pickup.PickupTest.typePlate;
import static com.landadex.enel.carsharing.activity.pickup.PickupTest.vehicle;
import static org.junit.Assert.assertEquals;

/**
 * Drop-off of mario.rossi's picked-up V1 (plate EZ101AA); parking lot P1 spans 41.8505-41.8518 N,
 * 12.4735-12.4750 E.
 */
@RunWith(RobolectricTestRunner.class)
public class DropoffTest extends AppTestSupport {

    /** Opens the info screen with the fix, continues, and types the plate on the plate screen. */
    public static void dropOff(double lat, double lon) {
        // Accuracy 12 is given to the info screen, and the assertion below checks that it reaches
        // the plate screen.
        Intent info = new Intent(app(), DropoffInfoActivity.class).putExtra("lat", lat).putExtra("lon", lon)
                .putExtra("accuracy", 12f);
        // onContinueClick is called directly with null for the clicked view.
        Robolectric.buildActivity(DropoffInfoActivity.class, info).setup().get().onContinueClick(null);
        // getNextStartedActivity removes the intent from the queue, so later started calls do not
        // see it.
        Intent plate = org.robolectric.Shadows.shadowOf(app()).getNextStartedActivity();
        assertEquals(DropoffTargaActivity.class.getName(), plate.getComponent().getClassName());
        assertEquals(12f, plate.getFloatExtra("accuracy", 0), 0);
        typePlate(Robolectric.buildActivity(DropoffTargaActivity.class, plate).setup().get(), PLATE);
    }

    @Test
    public void dropOffInParkingLotEndsRentalAndOpensFeedback() throws Exception {
        // 41.851, 12.474 lies inside the lot: 41.8505 ≤ 41.851 ≤ 41.8518 and 12.4735 ≤ 12.474 ≤
        // 12.4750.
        JsonObject rental = rent("PICKUP", 41.851, 12.474);
        dropOff(41.851, 12.474);
        Intent feedback = started(FeedbackNoleggioActivity.class);
        // The feedback screen gets rental id 101, the one rent creates.
        assertEquals(101L, feedback.getLongExtra("idNoleggioRec", 0));
        assertEquals("ENDED", rental.get("state").getAsString());
        JsonObject v1 = vehicle("V1");
        assertEquals("AVAILABLE", v1.get("status").getAsString());
        // The vehicle is left at the drop-off latitude.
        assertEquals(41.851, v1.getAsJsonObject("currentVehicleStatus").get("latitude").getAsDouble(), 0);
        // -1 means AppState holds no current rental.
        assertEquals(-1L, (long) AppState.getInstance(app()).getRentalId());
    }

    @Test
    public void dropOffOutsideParkingLotsIsRefused() throws Exception {
        // 41.8531 is north of the lot's 41.8518 edge, so the fix is outside it.
        JsonObject rental = rent("PICKUP", 41.8531, 12.4762);
        dropOff(41.8531, 12.4762);
        assertEquals(text(R.string.pickup_error_deposit), alertMessage());
        assertEquals("PICKUP", rental.get("state").getAsString());
    }

    @Test
    public void insolventUserGetsPaymentDialog() throws Exception {
        rent("PICKUP", 41.851, 12.474);
        // Users index 0 is the user rent signs in; being set after rent, the flag only affects the
        // drop-off request.
        server.data.getAsJsonArray("users").get(0).getAsJsonObject().addProperty("insolvent", true);
        dropOff(41.851, 12.474);
        // Positive on the payment dialog opens the payment settings.
        paymentDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent settings = started(PaymentSettingsActivity.class);

        // Cancel leaves any screen but the map for the map.
        AlertDialogUtils.showPaymentDialog(Robolectric.buildActivity(PaymentSettingsActivity.class, settings)
                .setup().get());
        // Negative cancels, and from this screen the app must then open the map.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        started(DrawerActivity.class);
    }
}
