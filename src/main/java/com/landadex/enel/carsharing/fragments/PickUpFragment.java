/*
 * Shows a pick-up button; a tap asks SettingsService to fetch the user state and hands it a
 * PendingIntent made by a VersionCheckReceiver. When that receiver gets its Intent, it merges the
 * returned map into AppState, runs VersionChecker and then picks one path: a mandatory-update
 * dialog that logs out, an optional-update dialog, a "pickup just done" dialog leading to
 * DrawerActivity, or the QR code pickup screen. The helper, pickupState and alarmScheduler fields
 * are filled in onCreateView and read by the click listener and the receiver, so a tap only works
 * after the view exists. The LocationProvider created with the view is stopped in onDestroy.
 */
package com.landadex.enel.carsharing.fragments;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.landadex.enel.carsharing.AlertBuilder;
import com.landadex.enel.carsharing.AlertDialogs;
import com.landadex.enel.carsharing.AlertHelper;
import com.landadex.enel.carsharing.AppState;
import com.landadex.enel.carsharing.R;
import com.landadex.enel.carsharing.Tracker;
import com.landadex.enel.carsharing.activity.DrawerActivity;
import com.landadex.enel.carsharing.activity.SplashActivity;
import com.landadex.enel.carsharing.activity.pickup.PickupQrCodeActivity;
import com.landadex.enel.carsharing.service.ActionReceiver;
import com.landadex.enel.carsharing.service.AuthService;
import com.landadex.enel.carsharing.service.SessionManager;
import com.landadex.enel.carsharing.service.SettingsService;
import com.landadex.enel.carsharing.location.LocationProvider;
import com.landadex.enel.carsharing.util.Logger;
import com.landadex.enel.carsharing.util.VersionChecker;

import java.util.Map;

public class PickUpFragment extends Fragment {
	
	private Button pickUpButton;
	private LocationProvider locationProvider;
	private AlertHelper helper;
	private SessionManager sessionStore;
	private AppState pickupState;
	private SettingsService alarmScheduler;
	private String pickupMode;

	/**
	 * Goes through the one-argument constructor, which stores pickupMode in its field.
	 */
	public static PickUpFragment newInstance(String pickupMode) {
		Logger.error("SONOPASSATO DA BUTTON FRAGMENT", "******************************");
		return new PickUpFragment(pickupMode);
	}

	/**
	 * Used when the platform recreates the fragment; pickupMode stays null.
	 */
	public PickUpFragment() {
		
	}
	
	public PickUpFragment(String pickupMode) {
		this.pickupMode = pickupMode;
	}
	
	private boolean visible;
	
	public void setVisibleState(boolean visible) {
		Logger.error("Hosettato Visible", visible + "");
		this.visible = visible;
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		
		// attachToRoot is false because the platform adds the returned view to parent itself.
		View layoutView = inflater.inflate(R.layout.fragment_pick_up_button, parent, false);
		
		pickUpButton = (Button) layoutView.findViewById(R.id.pickUpButton);
		
		// The listener reads helper and alarmScheduler, which are set further down in this same
		// call, before any click can be delivered.
		pickUpButton.setOnClickListener(new PickUpClickListener());
		
		// onDestroy() stops this provider. The null check there covers the case where onCreateView never
		// ran.
		locationProvider = new LocationProvider(getActivity(), 500.0F);

		helper = new AlertHelper(getActivity());
		sessionStore = SessionManager.getInstance(getActivity().getApplicationContext());
		// Shared with VersionCheckReceiver, which both updates it from the fetched map and reads
		// its username, authentication and pickup flags.
		pickupState = AppState.getInstance(getActivity());
		// Used only by the click listener to start the user-state fetch.
		alarmScheduler = SettingsService.getInstance(getActivity());
		
		Drawable icon = getResources().getDrawable(R.drawable.ritira_auto);
		// The drawable goes on the left of the button text, at its intrinsic size.
		pickUpButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		
		return layoutView;
	}

	private void startPickupActivity() {
		Intent intent;
		// Opens the QR code pickup screen on top of the current task, so Back returns here.
		intent = new Intent(getActivity(), PickupQrCodeActivity.class);
		startActivity(intent);
	}

	private void startDrawerActivity() {
		Intent intent;
		intent = new Intent(getActivity(), DrawerActivity.class);
		// NEW_TASK together with CLEAR_TASK replaces the whole task, so Back does not come back to
		// this screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	/**
	 * An inner, non-static class, so it can reach pickupState, helper and the start methods of the
	 * fragment that created it.
	 */
	class VersionCheckReceiver extends ActionReceiver {

		public VersionCheckReceiver(int errorTitle, int errorMessage, DialogInterface.OnClickListener listener) {
			super(errorTitle, errorMessage, listener);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(final Context context, Intent intent) {
			Bundle data = intent.getExtras();
			// The fetch result arrives as a Serializable String map under "data". It is merged
			// into AppState first, so the version check below sees the fresh username and
			// authentication flag.
			Map<String, String> resultMap = (Map<String, String>) data.getSerializable("data");
			pickupState.updateFromMap(resultMap);

			// The result code selects the branch: 1 means a mandatory update, 2 an optional
			// update, and any other value goes straight on to the pickup checks.
			int versionCheck = VersionChecker.checkVersion(context, pickupState.getUsername(),
					pickupState.isAuthenticated());

			// Mandatory update: the dialog's only button locks the app, logs out and restarts at
			// SplashActivity.
			if (versionCheck == 1) {
				AlertBuilder builder = new AlertBuilder(context);

				builder.setMessage(Html.fromHtml(context.getString(R.string.update_version_alert_message_mandatory)))
						.setTitle(context.getString(R.string.update_version_alert_title));
				builder.setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Logger.debug("egoCarsharing", "App non aggiornata, logout");
						AppState.getInstance(context).setLocked(true);

						AuthService.getInstance(context).logout();
						Intent intent = new Intent(context, SplashActivity.class);
						// NEW_TASK lets the start work from a non-Activity context such as a
						// receiver's; CLEAR_TASK drops the screens that are already open.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						context.startActivity(intent);
						Tracker.getInstance().trackEvent("M", "L1");

					}
				});

				builder.create().show();
			} else if (versionCheck == 2) {
				AlertBuilder builder = new AlertBuilder(context);

				builder.setMessage(Html.fromHtml(context.getString(R.string.update_version_alert_message)))
						.setTitle(context.getString(R.string.update_version_alert_title));
				builder.setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Logger.debug("egoCarsharing", "App non aggiornata, continuo");
						AppState.getInstance(context).setLocked(true);
						
						if (pickupState.isPickup()) {
							AlertDialogs.create(context, R.string.alert_title_pickup_just_done,
									R.string.alert_message_pickup_just_done,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											startDrawerActivity();
										}
									}).show();
						} else {
							startPickupActivity();
						}

					}
				});

				// The dialog shows only while the app is unlocked. Once its button has set the
				// lock, VersionChecker answers 0, so later taps go on as the default branch.
				if(!AppState.getInstance(context).isLocked()){
					builder.create().show();
				}
				
			} else if (pickupState.isPickup()) {
				// A pickup is already in progress, so instead of a new scan the dialog's button
				// leads to DrawerActivity.
				AlertDialogs
						.create(context, R.string.alert_title_pickup_just_done, R.string.alert_message_pickup_just_done,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										startDrawerActivity();
									}
								}).show();
			} else {
				// No pickup in progress: go straight to scanning the car's QR code.
				startPickupActivity();
			}
			
			
		}

		@Override
		public void onFallback() {
			helper.showError();
		}
	}
	
	
	 /**
	  * Stops the location provider when onDestroy() runs. The field is null if no view was created.
	  */
	 @Override
	 public void onDestroy() {
		 super.onDestroy();
		 
		 if (locationProvider != null) {
			 locationProvider.stop();
		 }
	 }
	

	/**
	 * Each tap starts a new fetch with a new receiver; nothing stops a second tap while a fetch is
	 * still pending.
	 */
	private class PickUpClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Tracker.getInstance().trackEvent("P2", "P2");
			
			// Finishes the host activity; it is passed to the receiver as the listener for its
			// startup-error dialog.
			DialogInterface.OnClickListener exitHandler = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					getActivity().finish();
				}
			};

			ActionReceiver checkUserStateReceiver = new VersionCheckReceiver(R.string.alert_error_title,
					R.string.splash_dialog_startup_error, exitHandler);

			// The helper was created in onCreateView, so this needs the view to exist.
			checkUserStateReceiver.setAlertHelper(helper);

			PendingIntent pendingIntent = checkUserStateReceiver.createPendingIntent(getActivity());

			// The receiver's PendingIntent goes with the request; its onReceive reads the "data"
			// extra from the Intent it is given.
			alarmScheduler.fetchUserState(pendingIntent);
			

		}

	}

}
