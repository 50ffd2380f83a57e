/*
 * Cancels a pending pickup from a typed plate code. abortPickup maps two error codes to messages
 * and wraps them, with assistance and retry listeners, into a pending intent. It then starts
 * AnnullaPickupTargaTask with the code and the session's rental id. onRetry and the retry listener
 * both call abortPickup again. On success the session is reset and the drawer replaces the whole
 * task.
 */
package com.landadex.enel.carsharing.activity.pickup;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.landadex.enel.carsharing.AlertDialogs;
import com.landadex.enel.carsharing.AppState;
import com.landadex.enel.carsharing.R;
import com.landadex.enel.carsharing.activity.BaseCodeActivity;
import com.landadex.enel.carsharing.activity.DrawerActivity;
import com.landadex.enel.carsharing.task.AnnullaPickupTargaTask;

import java.util.HashMap;
import java.util.Map;

public class PickupAnnullaTargaActivity extends BaseCodeActivity {
	private AppState session;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		session = AppState.getInstance(this);
	}

	@Override
	public void onRetry() {
		abortPickup();
	}

	@Override
	protected String getScreenName() {
		return "pickupKoPlate";
	}
	
    private void abortPickup() {
    	Map<String, Integer> recoverableErrors = new HashMap<String, Integer>();
    	recoverableErrors.put("TARGA_ERRATA", R.string.plate_check_again);
    	recoverableErrors.put("VEICOLO_NON_CORRISPONDENTE", R.string.pickup_annulla_wrong_vehicle);

    	// The outcome map argument is null here, unlike the drop-off plate screen; the second
    	// listener restarts abortPickup with freshly built maps.
    	PendingIntent pendingIntent = createPendingIntent("PICKUP_ABORTED", R.layout.alert_call_assistance, R.string.alert_error_title, R.string.alert_error_text, recoverableErrors, null, AlertDialogs.callAssistanceListener(), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				abortPickup();
			}
		});
    	
    	Long rentalId = session.getRentalId();
    	new AnnullaPickupTargaTask(code, rentalId, pendingIntent, this).doExecute();
    }

	@Override
	protected void onTaskSuccess(Intent intent) {
		Intent drawer = new Intent(this, DrawerActivity.class);
		// The task-clearing flags leave the drawer as the only screen, and the session is reset
		// before it starts.
		drawer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		session.reset();
		this.startActivity(drawer);
	}

	@Override
	protected void onTaskError(Intent intent) {
	}
}
