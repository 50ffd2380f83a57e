/*
 * Cancels a pending pickup by QR code and, on success, returns the user to a fresh drawer screen.
 * The negative action calls abortPickup. abortPickup builds a CancelAlert holding an assistance
 * listener, a retry listener and two recoverable error messages, turns it into a pending intent,
 * and starts AnnullaPickupQrCodeTask with the code and the session's rental id.
 * CancelAlert.onSuccess resets the session and restarts the drawer. The plate button opens
 * PickupAnnullaTargaActivity as the other way to cancel.
 */
package com.landadex.enel.carsharing.activity.pickup;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.landadex.enel.carsharing.AlertHelper;
import com.landadex.enel.carsharing.AppState;
import com.landadex.enel.carsharing.R;
import com.landadex.enel.carsharing.Tracker;
import com.landadex.enel.carsharing.service.ActionAlert;
import com.landadex.enel.carsharing.activity.BasePickupActivity;
import com.landadex.enel.carsharing.activity.DrawerActivity;
import com.landadex.enel.carsharing.task.AnnullaPickupQrCodeTask;
import com.landadex.enel.carsharing.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class PickupAnnullaQrCodeActivity extends BasePickupActivity {
	private AlertHelper alertHelper;
	private AppState session;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	// requestWindowFeature has to run before any content view is set, so it comes ahead of
    	// super.onCreate, which may set one.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Every CancelAlert built later receives this helper, so it must be assigned before
		// abortPickup can run.
		alertHelper = getAlertHelper();
		session = AppState.getInstance(this);
	}

	@Override
	protected String getScreenName() {
		return "pickupQrCodeKo";
	}

	@Override
	protected int getCancelTextRes() {
		return R.string.qr_code_pickup_annulla_text;
	}

	@Override
	protected int getTitleRes() {
		return R.string.qr_code_pickup_title;
	}
	
	@Override
	protected void onNegativeAction() {
		abortPickup();
	}
	
	private void abortPickup() {
		// The first listener calls assistance; the second re-runs abortPickup, which builds a new
		// alert, pending intent and task on each retry.
		PickupAnnullaQrCodeActivity.CancelAlert cancelAlert = new CancelAlert(R.layout.alert_call_assistance, R.string.alert_error_title, R.string.alert_error_text, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PickupAnnullaQrCodeActivity.this.callAssistance();
			}
		}, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				abortPickup();
			}
		});
		Map<String, Integer> recoverableErrors = new HashMap<String, Integer>();
		recoverableErrors.put("QRCODE_ERRATO", R.string.QRCODE_ERRATO);
		recoverableErrors.put("VEICOLO_NON_CORRISPONDENTE", R.string.pickup_annulla_wrong_vehicle);
		// The error map and helper are set before createPendingIntent, so both are in place when
		// the pending intent is built.
		cancelAlert.setRecoverableErrors(recoverableErrors);
		cancelAlert.setAlertHelper(alertHelper);
		PendingIntent pendingIntent = cancelAlert.createPendingIntent(this);
		Long rentalId = session.getRentalId();
		new AnnullaPickupQrCodeTask(code, rentalId, pendingIntent, this).doExecute();
	}

	@Override
	public void onInputTargaClick(View view) {
		Tracker.getInstance().trackEvent("P2", "P4");
		startActivity(new Intent(this, PickupAnnullaTargaActivity.class));
	}

	/**
	 * Non-static inner class, so onSuccess can reach the outer session field and the activity's
	 * startActivity.
	 */
	private class CancelAlert extends ActionAlert {
		public CancelAlert(int layoutId, int titleText, int bodyText, android.content.DialogInterface.OnClickListener firstOption, android.content.DialogInterface.OnClickListener secondOption) {
			super(layoutId, titleText, bodyText, firstOption, secondOption);
		}
		
		@Override
		public void onSuccess(Context appContext, Intent intent) {
			Logger.debug("CarSharing", "Passo la palla alla prossima activity");
			Intent drawer = new Intent(appContext, DrawerActivity.class);
			// NEW_TASK with CLEAR_TASK empties the existing task, so the drawer becomes the only
			// screen and Back cannot reach the cancelled pickup screens.
			drawer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			// The session is reset before the drawer starts, so the drawer opens on the reset
			// state.
			session.reset();
			PickupAnnullaQrCodeActivity.this.startActivity(drawer);
		}
	}
}
