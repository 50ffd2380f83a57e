/*
 * Confirms a vehicle drop-off from a typed plate code, then sends the user on to rental feedback.
 * confirmDropoff builds a table of recoverable error codes mapped to message strings and a table
 * of outcome keys. It wraps both, with an assistance listener and a retry listener, into a pending
 * intent, and starts ConfermaDropoffTargaTask with the code and the position extras. Results
 * arrive in onTaskSuccess or onTaskError. onRetry and the retry listener both re-enter
 * confirmDropoff, so every attempt rebuilds the tables and starts a fresh task.
 */
package com.landadex.enel.carsharing.activity.dropoff;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Pair;

import com.landadex.enel.carsharing.AlertDialogs;
import com.landadex.enel.carsharing.AppState;
import com.landadex.enel.carsharing.R;
import com.landadex.enel.carsharing.Segnalazione;
import com.landadex.enel.carsharing.activity.BaseCodeActivity;
import com.landadex.enel.carsharing.activity.FeedbackNoleggioActivity;
import com.landadex.enel.carsharing.task.ConfermaDropoffTargaTask;
import com.landadex.enel.carsharing.util.AlertDialogUtils;

import java.util.HashMap;
import java.util.Map;

public class DropoffTargaActivity extends BaseCodeActivity {
	private Segnalazione report;
	private AppState session;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    session = AppState.getInstance(this);
	}

	@Override
	protected String getScreenName() {
		return "dropOffPlate";
	}

	@Override
	public void onRetry() {
		confirmDropoff();
	}
	
    private void confirmDropoff() {
    	// Error codes listed here are passed as recoverable, each paired with the string resource
    	// that explains it to the user; the map is rebuilt on every attempt.
    	Map<String, Integer> recoverableErrors = new HashMap<String, Integer>();
    	recoverableErrors.put("TARGA_ERRATA", R.string.plate_check_again);
    	recoverableErrors.put("ONBOARD_KEY_MISSING", R.string.dropoff_vehicle_key);
    	recoverableErrors.put("NOT_PLUGGED_IN", R.string.dropoff_vehicle_plug);
    	recoverableErrors.put("DROPOFF_NOT_AVAILABLE", R.string.dropoff_vehicle_available);
    	recoverableErrors.put("GLOVEBOX_NOT_LOCKED", R.string.dropoff_vehicle_glove);
    	recoverableErrors.put("USER_FAR_AWAY_FROM_VEHICLE", R.string.pickup_error_vehicle_too_far);
    	recoverableErrors.put("VEHICLE_NOT_CORRESPONDING", R.string.pickup_error_message_targa);
    	recoverableErrors.put("VEHICLE_NOT_AVAILABLE", R.string.pickup_error_message);
    	recoverableErrors.put("MISSING_PAYMENT_DATA", R.string.pickup_error_payment);
    	recoverableErrors.put("INSOLVENT_USER", R.string.alert_text_notification_insolvent_message);
    	recoverableErrors.put("VEHICLE_FAR_FROM_PARKINGLOT", R.string.pickup_error_deposit);

        // Each outcome key maps to a pair of the screen name and a label; TARGA_ERRATA appears
        // both here and in the recoverable errors.
        Map<String, Pair<String, String>> conditions = new HashMap<String, Pair<String, String>>();
        conditions.put("OK", new Pair<String, String>("dropOffPlate", "Ok"));
        conditions.put("TARGA_ERRATA", new Pair<String, String>("dropOffPlate", "NoPickup"));
        conditions.put("KO", new Pair<String, String>("dropOffPlate", "Ko"));
    	
    	// The second listener calls confirmDropoff again, so a retry rebuilds both maps and sends
    	// a new task with the same code and position.
    	PendingIntent pendingIntent = createPendingIntent("DROPOFF_CONFIRMED", R.layout.alert_call_assistance, R.string.alert_error_title, R.string.pickup_error_message_targa, recoverableErrors, conditions, AlertDialogs.callAssistanceListener(), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				confirmDropoff();
			}
		});
    	
    	// Position comes from the launching intent; a missing lat, lon or accuracy extra is sent
    	// as 0.
    	new ConfermaDropoffTargaTask(code, report, pendingIntent, this, getIntent().getDoubleExtra("lat", 0), getIntent().getDoubleExtra("lon", 0), getIntent().getFloatExtra("accuracy", 0)).doExecute();
    }

	@Override
	protected void onTaskSuccess(Intent intent) {
		Bundle extras = new Bundle();
		// The recovery rental id is read before session.reset(), so the feedback screen receives
		// the value held before the reset rather than whatever reset leaves.
		extras.putLong("idNoleggioRec", session.getRecoveryRentalId());
		session.reset();
		// The drop-off flag is set after reset so that the reset cannot clear it.
		session.setDropoffDone(true);
		Intent feedback = new Intent(this, FeedbackNoleggioActivity.class);
		feedback.putExtras(extras);
		startActivity(feedback);
		// finish removes this screen, so Back from the feedback screen does not return to plate
		// entry.
		finish();
	}

	@Override
	protected void onTaskError(Intent intent) {
        String message = intent.getExtras().getString("message");
		// Only a message containing INSOLVENT_USER gets handling here: the payment dialog's title
		// and text are set through AlertDialogUtils first, then the dialog is shown. Other error
		// messages get nothing extra from this method.
		if (message.contains("INSOLVENT_USER")) {
			Resources res = getResources();
			AlertDialogUtils.setTitleAndMessage(res.getString(R.string.alert_paymentMethod_title), res.getString(R.string.alert_paymentMethod_message));
			AlertDialogUtils.showPaymentDialog(this);
		}
	}
}
