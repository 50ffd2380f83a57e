/*
 * Tests the rental detail screen, which picks its tabs from the rental status in AppState and
 * keeps fetching the vehicle's state while it is in the foreground. Each test seeds a rental with
 * PickupTest.rent, sets the status, builds the screen and waits for a text field to reach an
 * expected value. Changing fuelLevel in the server JSON and then advancing the main looper shows
 * whether another fetch ran.
 */
package com.landadex.enel.carsharing.activity;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.landadex.enel.carsharing.AppState;
import com.landadex.enel.carsharing.AppTestSupport;
import com.landadex.enel.carsharing.R;
import com.landadex.enel.carsharing.activity.dropoff.DropoffInfoActivity;
import com.landadex.enel.carsharing.activity.pickup.PickupTest;
import com.landadex.enel.carsharing.fragments.DropOffFragment;
import com.landadex.enel.carsharing.fragments.PickUpFragment;
import com.landadex.enel.carsharing.fragments.PickupPriceFragment;
import com.landadex.enel.carsharing.fragments.PrePickupInfoFragment;
import com.landadex.enel.carsharing.fragments.RentalInfoFragment;
import com.landadex.enel.carsharing.fragments.StandardPriceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The detail of mario.rossi's rental 101 of V1 (battery 90%, parked in Via Ostiense 131).
 */
@RunWith(RobolectricTestRunner.class)
public class DettaglioNoleggioActivityTest extends AppTestSupport {

    @Test
    public void rentedVehicleDetailIsPolledAndItsButtonLeadsToDropOff() throws Exception {
        // The coordinates become the last known fix, and later the lat extra passed to the
        // drop-off screen.
        PickupTest.rent("PICKUP", 41.8531, 12.4762);
        DettaglioNoleggioActivity screen = open(AppState.RentalStatus.PICKUP).get();
        // Compared as sets, so the order in which the fragment manager lists the fragments does
        // not matter.
        assertEquals(classes(RentalInfoFragment.class, PickupPriceFragment.class, DropOffFragment.class), shown(screen));
        waitFor(() -> text(screen, R.id.vehicle_info_battery).equals(screen.getString(R.string.detail_vehicle_battery, 90)));
        // Rate and range are checked only after the battery text has appeared, so the detail has
        // arrived.
        assertEquals(screen.getString(R.string.detail_price_rate, 0.25), text(screen, R.id.price_rate));
        assertEquals(screen.getString(R.string.detail_vehicle_range, 250), text(screen, R.id.vehicle_info_extra));

        PickupTest.vehicle("V1").getAsJsonObject("currentVehicleStatus").addProperty("fuelLevel", 42);
        // Advancing the main looper by 60 seconds lets a delayed poll run, and the new level 42
        // must then appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor(() -> text(screen, R.id.vehicle_info_battery).equals(screen.getString(R.string.detail_vehicle_battery, 42)));

        screen.findViewById(R.id.dropOffButton).performClick();
        // The drop-off screen receives the fix's latitude; the 1e-9 tolerance only absorbs double
        // rounding.
        assertEquals(41.8531, PickupTest.started(DropoffInfoActivity.class).getDoubleExtra("lat", 0), 1e-9);
    }

    /** A booked vehicle gets the pre-pickup tab, the plain price and the pickup button; pausing stops the polling. */
    @Test
    public void bookedVehicleGetsThePickupTabsAndPollingStopsOnPause() throws Exception {
        PickupTest.rent("PRE_PICKUP", 41.8531, 12.4762);
        ActivityController<DettaglioNoleggioActivity> controller = open(AppState.RentalStatus.PRE_PICKUP);
        DettaglioNoleggioActivity screen = controller.get();
        assertEquals(classes(PrePickupInfoFragment.class, StandardPriceFragment.class, PickUpFragment.class), shown(screen));
        waitFor(() -> text(screen, R.id.vehicle_info_extra)
                .equals(screen.getString(R.string.detail_vehicle_address, "Via Ostiense 131")));

        // Paused before the data changes, so a fetch that still ran would show 42.
        controller.pause();
        PickupTest.vehicle("V1").getAsJsonObject("currentVehicleStatus").addProperty("fuelLevel", 42);
        // Two minutes of looper time, then half a second of real time for any background request,
        // then one more idle to deliver its result; the battery must still read 90.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.detail_vehicle_battery, 90), text(screen, R.id.vehicle_info_battery));
    }

    /** Back on the screen after leaving it, the detail is polled again. */
    @Test
    public void pollingRestartsOnResume() throws Exception {
        PickupTest.rent("PICKUP", 41.8531, 12.4762);
        ActivityController<DettaglioNoleggioActivity> controller = open(AppState.RentalStatus.PICKUP);
        DettaglioNoleggioActivity screen = controller.get();
        waitFor(() -> text(screen, R.id.vehicle_info_battery).equals(screen.getString(R.string.detail_vehicle_battery, 90)));
        // Stopped first and changed to 42 afterwards, so only a fetch after the resume can show
        // the new level.
        controller.pause().stop();
        PickupTest.vehicle("V1").getAsJsonObject("currentVehicleStatus").addProperty("fuelLevel", 42);
        controller.restart().start().resume();
        waitFor(() -> text(screen, R.id.vehicle_info_battery).equals(screen.getString(R.string.detail_vehicle_battery, 42)));
    }

    private static ActivityController<DettaglioNoleggioActivity> open(AppState.RentalStatus status) {
        // The status is set before the build, because the tabs shown depend on it.
        AppState.getInstance(PickupTest.app()).setRentalStatus(status);
        return Robolectric.buildActivity(DettaglioNoleggioActivity.class,
                new Intent(PickupTest.app(), DettaglioNoleggioActivity.class).putExtra("SCHEDA", 0)).setup();
    }

    /**
     * Collects the class of every fragment the activity's support fragment manager holds.
     */
    private static Set<Class<?>> shown(DettaglioNoleggioActivity screen) {
        Set<Class<?>> shown = new HashSet<Class<?>>();
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments())
            shown.add(fragment.getClass());
        return shown;
    }

    private static Set<Class<?>> classes(Class<?>... classes) {
        return new HashSet<Class<?>>(Arrays.asList(classes));
    }

    private static String text(DettaglioNoleggioActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
