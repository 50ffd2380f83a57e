/*
 * Starts a pickup from a plate the user types, reached from the QR screen's plate button.
 * onStartPickup requests a location fix. verifyPlate then prepares the reply PendingIntent,
 * compares the plate with the stored selected plate or accepts a pending pickup, and runs
 * InizioPickupTargaTask. A successful reply reaches onRentalReceived, which stores the rental id
 * in AppState, clears the pending flag and opens confirmation directly. onFailure adds handling
 * for the insolvent user case, and the plate and loader are inherited from BaseCodeActivity.
 */
package com.landadex.enel.carsharing.activity.pickup;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.util.Pair;

import com.landadex.enel.carsharing.AlertBuilder;
import com.landadex.enel.carsharing.AlertDialogs;
import com.landadex.enel.carsharing.AppState;
import com.landadex.enel.carsharing.R;
import com.landadex.enel.carsharing.service.SessionManager;
import com.landadex.enel.carsharing.activity.BaseCodeActivity;
import com.landadex.enel.carsharing.location.LocationListener;
import com.landadex.enel.carsharing.location.LocationProvider;
import com.landadex.enel.carsharing.model.RentalDetail;
import com.landadex.enel.carsharing.task.InizioPickupTargaTask;
import com.landadex.enel.carsharing.util.AlertDialogUtils;
import com.landadex.enel.carsharing.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class PickupTargaActivity extends BaseCodeActivity {
    private LocationProvider locationProvider;
    private SessionManager sessionManager;
    private AppState preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same fixed value of 500 as the QR screen; it is stopped on a fix and in onDestroy.
        locationProvider = new LocationProvider(this, 500.0F);
        sessionManager = SessionManager.getInstance(this);
        preferences = AppState.getInstance(this);
    }

    @Override
    protected String getScreenName() {
        return "pickupPlate";
    }

    @Override
    public void onStartPickup() {
        requestLocation();
    }

    /**
     * Shows the loader and starts location updates. A fix stops them and goes to verifyPlate; an
     * error hides the loader and shows the default error dialog without cancelling the pickup.
     */
    protected void requestLocation() {
        LocationListener locationListener = new LocationListener() {

            @Override
            public void onLocation(Location location) {
                locationProvider.stop();
                verifyPlate(location);
            }

            @Override
            public void onLocationError(String error) {
                loader.hide();
                Logger.debug("CarSharing", "Errore in ricezione posizione " + error);
                AlertDialogs.create(PickupTargaActivity.this, AlertDialogs.defaultError()).show();
            }
        };
        loader.show();
        locationProvider.start(locationListener);
    }

    @Override
    public void onDestroy() {
        if (locationProvider != null) {
            locationProvider.stop();
        }
        super.onDestroy();
    }

    private void verifyPlate(final Location location) {

        // Same error table as the QR flow, except that TARGA_ERRATA replaces QRCODE_ERRATO and
        // VEHICLE_NOT_EXISTS has no entry.
        Map<String, Integer> errormessages = new HashMap<String, Integer>();
        errormessages.put("TARGA_ERRATA", R.string.plate_check_again);
        errormessages.put("USER_FAR_AWAY_FROM_VEHICLE",
                R.string.pickup_error_vehicle_too_far);
        errormessages.put("VEICOLO_LONTANO_DA_DEPOSITO",
                R.string.alert_message_pickup_not_allowed);
        errormessages.put("VEHICLE_NOT_CORRESPONDING",
                R.string.pickup_error_message_targa);
        errormessages.put("VEHICLE_NOT_AVAILABLE", R.string.pickup_error_message);
        errormessages.put("ONBOARD_KEY_MISSING", R.string.dropoff_vehicle_key);
        errormessages.put("NOT_PLUGGED_IN", R.string.dropoff_vehicle_plug);
        errormessages.put("GLOVEBOX_NOT_LOCKED", R.string.dropoff_vehicle_glove);
        errormessages.put("MISSING_PAYMENT_DATA", R.string.pickup_error_payment);
        errormessages.put("INSOLVENT_USER",
                R.string.alert_text_notification_insolvent_message);
        errormessages.put("USER_NOT_AUTHORIZED",
                R.string.pickup_error_authorization);
        // Tracking pairs use pickupPlate, the name returned by getScreenName, as their first
        // element.
        Map<String, Pair<String, String>> resultEvents = new HashMap<String, Pair<String, String>>();
        resultEvents.put("OK", new Pair<String, String>(
                "pickupPlate", "Ok"));
        resultEvents.put("VEICOLO_NON_CORRISPONDENTE",
                new Pair<String, String>("pickupPlate", "NoBook"));
        resultEvents.put("KO", new Pair<String, String>(
                "pickupPlate", "ko"));

        // The base class builds the reply PendingIntent for the PICKUP_INITIALIZED action from
        // these tables. Its retry handler reruns verifyPlate with the same location, so the plate
        // check is repeated before the request is resent.
        PendingIntent pendingIntent = this.createPendingIntent("PICKUP_INITIALIZED",
                R.layout.alert_call_pickup, R.string.alert_error_title,
                R.string.pickup_error_message_targa, errormessages,
                resultEvents, AlertDialogs.defaultError(),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        verifyPlate(location);
                    }
                });

        Boolean pickupPending = preferences.getPendingFlag();
        // The request is sent when the stored selected plate matches the plate, ignoring case.
        if ((preferences.getSelectedPlate() != null && preferences.getSelectedPlate()
                .equalsIgnoreCase(plate)) || pickupPending == Boolean.TRUE) {

            // Only the typed plate and the fix are sent.
            new InizioPickupTargaTask(plate, location, pendingIntent,
                    PickupTargaActivity.this).doExecute();
        } else {
            // No request goes out on a mismatch, so the loader shown in requestLocation is hidden
            // here.
            loader.hide();
            AlertBuilder alertBuilder = new AlertBuilder(PickupTargaActivity.this);
            Resources res = getResources();
            String message = res.getString(R.string.incorrectPlate);

            alertBuilder.setTitle(res.getString(R.string.alert_error_title));
            alertBuilder.setMessage(message);
            alertBuilder.setIcon(R.drawable.close_color, -1, -1);
            alertBuilder.setCancelable(true);
            alertBuilder.setPositiveButton(res.getString(R.string.button_close), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Closing only dismisses the dialog; unlike the QR screen the pickup is not
                    // cancelled, so the user can correct the plate here.
                    dialog.dismiss();
                }
            }).show();
        }
    }

    @Override
    protected void onRentalReceived(final Intent intent) {
        Bundle res = intent.getExtras();
        RentalDetail detail = (RentalDetail) res.getSerializable("data");
        Long rentalId = detail.getRentalId();
        preferences.setRentalId(rentalId);
        preferences.setPendingFlag(false);
        openConfirmation(0l);
    }

    @Override
    protected void onFailure(Intent intent) {
        String errorMessage = intent.getExtras().getString("message");
        if (errorMessage.contains("INSOLVENT_USER")) {
            Resources res = PickupTargaActivity.this.getResources();
            String title = res.getString(R.string.alert_paymentMethod_title);
            String message = res.getString(R.string.alert_paymentMethod_message);
            AlertDialogUtils.setTitleAndMessage(title, message);
            AlertDialogUtils.showPaymentDialog(PickupTargaActivity.this);
        }
    }

    /**
     * Opens the confirmation screen with no extras; the rental id is already in AppState.
     */
    public void openConfirmation(long rentalId) {
        Intent intent = new Intent(PickupTargaActivity.this,
                PickupConfermaActivity.class);
        startActivity(intent);
    }
}
