/*
 * Tells the user the car is being unlocked and offers a retry, an assistance call or continuing.
 * Retry builds an UnlockRetryAlert with assistance and retry listeners, turns it into a pending
 * intent and runs RetryPickupTask for the rental id from appState. On success the returned id is
 * unboxed and passed to onPickupConfirmed, which opens the drawer. Go shows a toast and opens the
 * drawer directly, and Back is blocked with a toast.
 */
package com.landadex.enel.carsharing.activity.pickup;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.landadex.enel.carsharing.AlertDialogs;
import com.landadex.enel.carsharing.AlertHelper;
import com.landadex.enel.carsharing.CallAssistance;
import com.landadex.enel.carsharing.R;
import com.landadex.enel.carsharing.TextViewUtils;
import com.landadex.enel.carsharing.Tracker;
import com.landadex.enel.carsharing.service.ActionAlert;
import com.landadex.enel.carsharing.activity.BaseActivity;
import com.landadex.enel.carsharing.activity.DrawerActivity;
import com.landadex.enel.carsharing.task.RetryPickupTask;

public class PickupConfermaAperturaActivity extends BaseActivity {
	
	private AlertHelper alertHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pickup_conferma_apertura);
		alertHelper = getAlertHelper();
		showUnlockText();
	}
	
	private void showUnlockText() {
		TextView unlockText = (TextView) findViewById(R.id.pickup_conferma_unlock_text_bottom);
		// The resource is parsed as HTML first so its markup is rendered; the literal phrase "Call
		// assistance" is then passed to addClickableText with the assistance handler.
		unlockText.setText(Html.fromHtml(getResources().getString(R.string.pickup_conferma_apertura_bottom)));
		TextViewUtils.addClickableText(unlockText, "Call assistance", getResources().getColor(R.color.fca_blue), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCallAssistanceClick();
			}
		});
	}
	
	private void onCallAssistanceClick() {
		Tracker.getInstance().trackEvent("P2", "call");
		CallAssistance.call(this, this);
	}

	public void onRetryButtonClick(View view) {
		Tracker.getInstance().trackEvent("P2", "retry");
		retryUnlock();
	}

	public void onGoButtonClick(View view) {
		Tracker.getInstance().trackEvent("P2", "go");
		// The toast is shown before the switch, and a toast stays on screen after the activity
		// that raised it is gone.
		showToast();
		openDrawer();
	}
	
	private void showToast() {
		Toast.makeText(this, R.string.pickup_conferma_toast_text, Toast.LENGTH_LONG).show();
	}

	@Override
	protected String getScreenName() {
		return "pickupConfirmUnlockCar";
	}
	
	@Override
	public void onBackPressed() {
		Toast.makeText(this, R.string.cannot_cancel, Toast.LENGTH_LONG).show();
	}
	
	private void openDrawer() {
		Intent intent = new Intent(this, DrawerActivity.class);
		// The task-clearing flags leave the drawer as the only screen, so Back cannot return to
		// this page.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}
	
	private void retryUnlock() {
		PickupConfermaAperturaActivity.UnlockRetryAlert unlockRetryAlert = new UnlockRetryAlert(R.layout.alert_call_pickup_retry, R.string.alert_error_title, R.string.alert_message_problems_occurred, AlertDialogs.callAssistanceListener(), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The retry listener calls retryUnlock again, creating a new alert, pending intent
				// and task each time.
				retryUnlock();
			}
		});
		unlockRetryAlert.setAlertHelper(alertHelper);
		PendingIntent pendingIntent = unlockRetryAlert.createPendingIntent(this);
		// appState is not declared in this class; it comes from BaseActivity, unlike the session
		// fields the other screens fetch themselves.
		new RetryPickupTask(appState.getRentalId(), pendingIntent, this).doExecute();
	}
	
	/**
	 * Any confirmed id leads to the same drawer opening; the id does not change the route.
	 */
	public void onPickupConfirmed(long rentalId) {
		openDrawer();
	}
	
	private class UnlockRetryAlert extends ActionAlert {
		public UnlockRetryAlert(int layoutId, int titleText, int bodyText, android.content.DialogInterface.OnClickListener firstOption, android.content.DialogInterface.OnClickListener secondOption) {
			super(layoutId, titleText, bodyText, firstOption, secondOption);
		}
		
		@Override
		public void onSuccess(Context appContext, Intent intent) {
			// The "data" extra is cast to Long and unboxed into a long before it is passed on.
			long rentalId = (Long)intent.getSerializableExtra("data");
			onPickupConfirmed(rentalId);
		}
	}
}
