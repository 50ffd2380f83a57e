/*
 * Lets the user decide what to do after an unlock needs a retry: call assistance, end the pickup
 * through the QR-code cancellation screen, or continue to the drawer. No task runs here; each
 * button tracks an event and starts another screen. Back shows a toast instead of leaving.
 */
package com.landadex.enel.carsharing.activity.pickup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.landadex.enel.carsharing.CallAssistance;
import com.landadex.enel.carsharing.R;
import com.landadex.enel.carsharing.TextViewUtils;
import com.landadex.enel.carsharing.Tracker;
import com.landadex.enel.carsharing.activity.BaseActivity;
import com.landadex.enel.carsharing.activity.DrawerActivity;

public class PickupConfermaRetryActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pickup_conferma_retry);
		showCallAssistance();
	}
	
	private void showCallAssistance() {
		// The literal phrase "Calling assistance" in the header is passed to addClickableText so
		// that tapping it starts the assistance call.
		TextViewUtils.addClickableText((TextView) findViewById(R.id.pickup_conferma_retry_text_header), "Calling assistance", getResources().getColor(R.color.fca_blue), new View.OnClickListener() {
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
	
	public void onTerminateButtonClick(View view) {
		Tracker.getInstance().trackEvent("P2", "end");
		// The cancellation screen is started on top without finish, so this screen stays on the
		// stack beneath it.
		startActivity(new Intent(this, PickupAnnullaQrCodeActivity.class));
	}

	public void onGoButtonClick(View view) {
		Tracker.getInstance().trackEvent("P2", "go");
		showToast();
		openDrawer();
	}
	
	private void showToast() {
		Toast.makeText(this, R.string.pickup_conferma_toast_text, Toast.LENGTH_LONG).show();
	}
	
	private void openDrawer() {
		Intent intent = new Intent(this, DrawerActivity.class);
		// The task-clearing flags make the drawer the only screen, so none of the pickup screens
		// can be reached with Back.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	@Override
	protected String getScreenName() {
		return "pickupConfirmRetryUnlock";
	}
	
	@Override
	public void onBackPressed() {
		// super is not called, so Back leaves the user here and only shows the toast.
		Toast.makeText(this, R.string.cannot_cancel, Toast.LENGTH_LONG).show();
	}
}
