/*
 * Confirms a vehicle from scanned QR codes and starts its pickup. validateQrCode checks the codes
 * against the stored selected plate, or lets a pending pickup through. requestLocation then gets a
 * location fix, and sendPickupRequest sends the codes and the fix through InizioPickupQrCodeTask,
 * with a PendingIntent owned by RentalResponseReceiver. On success the rental id is stored, the
 * pending flag is cleared and registerPickupReceiver fetches the user state.
 * ServerResponseReceiver applies that state to AppState and runs a version check before the
 * confirmation screen opens. AppState holds the plate, pending flag and rental id these steps
 * share, and one loader is shown at the location request and handed to both receivers.
 */
package com.landadex.enel.carsharing.activity.pickup;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.util.Pair;
import android.view.View;

import com.landadex.enel.carsharing.AlertBuilder;
import com.landadex.enel.carsharing.AlertDialogs;
import com.landadex.enel.carsharing.AppState;
import com.landadex.enel.carsharing.R;
import com.landadex.enel.carsharing.Tracker;
import com.landadex.enel.carsharing.service.ActionAlert;
import com.landadex.enel.carsharing.service.ActionReceiver;
import com.landadex.enel.carsharing.service.AuthService;
import com.landadex.enel.carsharing.service.SessionManager;
import com.landadex.enel.carsharing.service.SettingsService;
import com.landadex.enel.carsharing.activity.BasePickupActivity;
import com.landadex.enel.carsharing.activity.SplashActivity;
import com.landadex.enel.carsharing.location.LocationListener;
import com.landadex.enel.carsharing.location.LocationProvider;
import com.landadex.enel.carsharing.model.RentalDetail;
import com.landadex.enel.carsharing.task.InizioPickupQrCodeTask;
import com.landadex.enel.carsharing.util.AlertDialogUtils;
import com.landadex.enel.carsharing.util.Logger;
import com.landadex.enel.carsharing.util.VersionChecker;

import java.util.HashMap;
import java.util.Map;

public class PickupQrCodeActivity extends BasePickupActivity {

    /**
     * Created in onCreate with a fixed value of 500; it is stopped when a fix arrives and again in
     * onDestroy.
     */
    private LocationProvider locationProvider;
    private SessionManager sessionManager;
    /**
     * Holds the most recent pickup task; each retry replaces it with a new task for the same codes
     * and location.
     */
    private InizioPickupQrCodeTask pickupTask;
    /**
     * Built by registerPickupReceiver to handle the user state reply after a rental has started.
     */
    private ServerResponseReceiver errorReceiver;
    private SettingsService notificationScheduler;
    /**
     * App-wide state read for the selected plate and pending flag, and written with the rental id,
     * the vehicle and the user state.
     */
    private AppState preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        locationProvider = new LocationProvider(this, 500.0F);
        sessionManager = SessionManager.getInstance(this);
        // The loader must exist before requestLocation shows it and before sendPickupRequest and
        // registerPickupReceiver hand it to their receivers.
        loader = createLoader();
        preferences = AppState.getInstance(this);
    }

    @Override
    protected String getScreenName() {
        return "pickupQrCode";
    }

    @Override
    protected int getDescriptionRes() {
        return R.string.qr_code_pickup_text;
    }

    @Override
    protected int getTitleRes() {
        return R.string.qr_code_pickup_title;
    }

    /**
     * The flow continues when the stored selected plate is among the scanned codes, or when a pickup
     * is flagged as pending whatever was scanned. A null or empty token never matches, so in that
     * case only the pending flag lets the flow through.
     */
    @Override
    protected void validateQrCode() {
        String qrCodeApp = preferences.getSelectedPlate();
        Boolean pickupPending = preferences.getPendingFlag();

        if ((qrCodeApp != null && qrCodeApp.length() > 0 && qrCodes.contains(qrCodeApp))
                || pickupPending == Boolean.TRUE) {
            // A match only starts the location request; the pickup itself is sent once a fix is
            // received.
            requestLocation();
        } else {
            AlertBuilder alertBuilder = new AlertBuilder(PickupQrCodeActivity.this);
            Resources res = getResources();
            String message = res.getString(R.string.incorrectQRCode);

            alertBuilder.setTitle(res.getString(R.string.alert_error_title));
            alertBuilder.setMessage(message);
            alertBuilder.setIcon(R.drawable.close_color, -1, -1);
            alertBuilder.setCancelable(true);
            alertBuilder.setPositiveButton(res.getString(R.string.button_close), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Closing the error also cancels the pickup, so a wrong code ends this attempt
                    // instead of leaving it open.
                    cancelPickup();
                    dialog.dismiss();
                }
            }).show();
        }
    }

    /**
     * Pulsante per inserire il numero di targa
     * 
     * @param view le view
     */
    @Override
    public void onInputTargaClick(View view) {
        // Records a tracking event, then opens plate entry without finishing this screen, so going
        // back returns to the scanner.
        Tracker.getInstance().track("Q", "Q1");

        Intent intent = new Intent(PickupQrCodeActivity.this, PickupTargaActivity.class);
        startActivity(intent);
    }

    /**
     * Shows the loader and starts location updates. The listener either sends the pickup with the
     * fix or, on error, hides the loader, cancels the pickup and shows the default error dialog.
     */
    protected void requestLocation() {
        LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocation(Location location) {
                // Updates are stopped before the request is sent. On the error path they are
                // stopped only in onDestroy.
                locationProvider.stop();
                sendPickupRequest(location);
            }

            @Override
            public void onLocationError(String error) {
                loader.hide();
                Logger.debug("CarSharing", "Errore in ricezione posizione " + error);
                cancelPickup();
                AlertDialogs.create(PickupQrCodeActivity.this, AlertDialogs.defaultError()).show();
            }
        };
        loader.show();
        locationProvider.start(locationListener);
    }

    /**
     * Builds the reply receiver and its error and result tables, then starts
     * InizioPickupQrCodeTask. The retry handler cancels the current pickup and calls this method
     * again with the same captured location, so a retry reuses the original fix rather than asking
     * for a new one. The cancel handler only cancels.
     */
    private void sendPickupRequest(final Location location) {
        RentalResponseReceiver pickupReceiver = new RentalResponseReceiver(R.layout.alert_call_pickup,
                R.string.pickup_error_title, R.string.pickup_error_message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelPickup();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelPickup();
                        sendPickupRequest(location);
                    }
                });
        // Maps server error codes to string resources for the receiver's error dialog. onError
        // checks for INSOLVENT_USER before handing other errors to the default handling.
        Map<String, Integer> errorCodeMappings = new HashMap<String, Integer>();
        errorCodeMappings.put("QRCODE_ERRATO", R.string.QRCODE_ERRATO);
        errorCodeMappings.put("VEICOLO_LONTANO_DA_DEPOSITO",
                R.string.alert_message_pickup_not_allowed);
        errorCodeMappings.put("VEHICLE_NOT_AVAILABLE", R.string.pickup_error_message);
        errorCodeMappings.put("ONBOARD_KEY_MISSING", R.string.dropoff_vehicle_key);
        errorCodeMappings.put("NOT_PLUGGED_IN", R.string.dropoff_vehicle_plug);
        errorCodeMappings.put("GLOVEBOX_NOT_LOCKED", R.string.dropoff_vehicle_glove);
        errorCodeMappings.put("USER_FAR_AWAY_FROM_VEHICLE",
                R.string.pickup_error_vehicle_too_far);
        errorCodeMappings.put("VEHICLE_NOT_CORRESPONDING",
                R.string.pickup_error_message_targa);
        errorCodeMappings.put("MISSING_PAYMENT_DATA", R.string.pickup_error_payment);
        errorCodeMappings.put("INSOLVENT_USER",
                R.string.alert_text_notification_insolvent_message);
        errorCodeMappings.put("USER_NOT_AUTHORIZED",
                R.string.pickup_error_authorization);
        errorCodeMappings.put("VEHICLE_NOT_EXISTS", R.string.pickup_error_notexist);
        pickupReceiver.setErrorMessages(errorCodeMappings);
        pickupReceiver.setLoader(loader);

        // Maps result codes to tracking pairs whose first element is the screen name also returned
        // by getScreenName; for example, OK becomes (pickupQrCode, Ok).
        Map<String, Pair<String, String>> resultEvents = new HashMap<String, Pair<String, String>>();
        resultEvents.put("OK", new Pair<String, String>(
                "pickupQrCode", "Ok"));
        resultEvents.put("KO", new Pair<String, String>(
                "pickupQrCode", "Ko"));
        resultEvents.put("VEICOLO_NON_CORRISPONDENTE",
                new Pair<String, String>("pickupQrCode", "NoBook"));

        pickupReceiver.setResultMessages(resultEvents);
        // The task answers through this PendingIntent, which routes the reply to pickupReceiver's
        // onSuccess or onError.
        PendingIntent pickupReplyIntent = pickupReceiver.createPendingIntent(this);

        // All scanned codes are sent, not only the one that matched the selected plate.
        pickupTask = new InizioPickupQrCodeTask(qrCodes, location, pickupReplyIntent,
                this);
        pickupTask.doExecute();
    }

    /**
     * Called only after a successful pickup reply. It asks SettingsService for the user state and
     * lets errorReceiver handle the reply. If that request fails, the dialog handler clears the
     * stored vehicle and finishes this screen.
     */
    private void registerPickupReceiver() {
        notificationScheduler = SettingsService.getInstance(this);
        errorReceiver = new ServerResponseReceiver(R.string.alert_error_title,
                R.string.splash_dialog_startup_error, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preferences.setVehicle(null);
                        finish();
                    }
                });
        errorReceiver.setLoader(loader);
        PendingIntent pendingIntent = errorReceiver.createPendingIntent(this);
        notificationScheduler.fetchUserState(pendingIntent);
    }

    /**
     * Clearing the pending flag here stops a later validateQrCode or plate entry from skipping the
     * plate match because a flag was left set.
     */
    @Override
    public void onDestroy() {
        if (locationProvider != null) {
            locationProvider.stop();
        }
        preferences.setPendingFlag(false);
        super.onDestroy();
    }

    /**
     * Opens the confirmation screen with no extras; onSuccess has already stored the rental id in
     * AppState by the time this runs.
     */
    public void openConfirmation(long rentalId) {
        Intent intent = new Intent(PickupQrCodeActivity.this, PickupConfermaActivity.class);
        startActivity(intent);
    }

    /**
     * Receives the user state fetched after a successful pickup and, from the version check,
     * decides whether to log out, warn or go on to confirmation.
     */
    private class ServerResponseReceiver extends ActionReceiver {

        public ServerResponseReceiver(int errorTitle, int errorMessage,
                DialogInterface.OnClickListener retryHandler) {
            super(errorTitle, errorMessage, retryHandler);
        }

        @Override
        public void onResponse(Context context, Intent intent) {
            Bundle result = intent.getExtras();
            @SuppressWarnings("unchecked")
            Map<String, Object> userState = (Map<String, Object>) result.getSerializable("data");
            preferences.updateFromMap(userState);

            int result_update = VersionChecker.checkVersion(PickupQrCodeActivity.this,
                    preferences.getUsername(), preferences.isAuthenticated());

            // Result 1 is a mandatory update: closing the dialog locks the app, logs out and
            // restarts at the splash screen.
            if (result_update == 1) {
                AlertBuilder alertBuilder = new AlertBuilder(context);
                alertBuilder
                        .setMessage(
                                Html.fromHtml(context
                                        .getString(R.string.update_version_alert_message_mandatory)))
                        .setTitle(
                                context.getString(R.string.update_version_alert_title));

                alertBuilder.setPositiveButton(R.string.button_close,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Logger.debug("egoCarsharing", "App non aggiornata, logout");
                                AppState.getInstance(PickupQrCodeActivity.this).setLocked(true);
                                AuthService.getInstance(PickupQrCodeActivity.this).logout();
                                Intent intent = new Intent(PickupQrCodeActivity.this,
                                        SplashActivity.class);
                                // NEW_TASK combined with CLEAR_TASK empties the back stack, so
                                // back cannot return to the pickup screens after logout.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                Tracker.getInstance().track("M", "L1");
                            }
                        });
                alertBuilder.create().show();
            } else if (result_update == 2) {
                AlertBuilder alertBuilder = new AlertBuilder(context);
                alertBuilder
                        .setMessage(
                                Html.fromHtml(context
                                        .getString(R.string.update_version_alert_message)))
                        .setTitle(
                                context.getString(R.string.update_version_alert_title));
                alertBuilder.setPositiveButton(R.string.button_close,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Logger.debug("egoCarsharing", "App non aggiornata, continuo");
                                AppState.getInstance(PickupQrCodeActivity.this).setLocked(true);
                                openConfirmation(0);
                                fallback(PickupQrCodeActivity.this);
                            }
                        });
                if (!AppState.getInstance(context).isLocked()) {
                    alertBuilder.create().show();
                }
            } else {
                // Any other version result goes straight to confirmation.
                openConfirmation(0);
                fallback(context);
            }
        }
    }

    /**
     * Handles the pickup reply; its cancel and retry handlers are the ones built in
     * sendPickupRequest.
     */
    private class RentalResponseReceiver extends ActionAlert {

        public RentalResponseReceiver(int layoutId, int titleId, int messageId,
                DialogInterface.OnClickListener cancelHandler, DialogInterface.OnClickListener retryHandler) {
            super(layoutId, titleId, messageId, cancelHandler, retryHandler);
        }

        /**
         * Stores the rental id and clears the pending flag, then fetches the user state;
         * confirmation is opened from that reply, not here.
         */
        @Override
        public void onSuccess(Context context, Intent intent) {
            Bundle res = intent.getExtras();
            RentalDetail detail = (RentalDetail) res.getSerializable("data");
            Long rentalId = detail.getRentalId();
            preferences.setRentalId(rentalId);
            preferences.setPendingFlag(false);
            registerPickupReceiver();
        }

        /**
         * A message containing INSOLVENT_USER anywhere shows the payment dialog, with the title
         * and message set on AlertDialogUtils before it is shown. Every other error goes to the
         * default handling, which has the mappings from sendPickupRequest.
         */
        @Override
        public void onError(Context context, Intent intent) {
            String errorMessage = intent.getExtras().getString("message");
            if (errorMessage.contains("INSOLVENT_USER")) {
                Resources res = PickupQrCodeActivity.this.getResources();
                String title = res.getString(R.string.alert_paymentMethod_title);
                String message = res.getString(R.string.alert_paymentMethod_message);
                AlertDialogUtils.setTitleAndMessage(title, message);
                AlertDialogUtils.showPaymentDialog(PickupQrCodeActivity.this);
            } else {
                super.onError(context, intent);
            }
        }

    }
}
