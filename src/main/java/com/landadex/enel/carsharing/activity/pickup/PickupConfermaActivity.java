/*
 * Collects the vehicle condition report that confirms a pickup and submits it, with a separate
 * retry path for a failed unlock. onCreate wires the form: error-clearing listeners on the answer
 * groups, an assistance link, a notes field revealed on demand, and a master radio group that sets
 * four yes/no answers at once. The next button validates, saves and submits the report through
 * ConfermaPickupDropoffTask. The retry text shows the alert helper and runs RetryPickupTask. Each
 * task gets a pending intent from an ActionAlert subclass whose onSuccess either dismisses the
 * helper or marks the pickup done and opens the drawer.
 */
package com.landadex.enel.carsharing.activity.pickup;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.landadex.enel.carsharing.AlertBuilder;
import com.landadex.enel.carsharing.AlertDialogs;
import com.landadex.enel.carsharing.AlertHelper;
import com.landadex.enel.carsharing.AppState;
import com.landadex.enel.carsharing.CallAssistance;
import com.landadex.enel.carsharing.R;
import com.landadex.enel.carsharing.Segnalazione;
import com.landadex.enel.carsharing.SegnalazioneForm;
import com.landadex.enel.carsharing.TextViewUtils;
import com.landadex.enel.carsharing.Tracker;
import com.landadex.enel.carsharing.service.ActionAlert;
import com.landadex.enel.carsharing.activity.BaseActivity;
import com.landadex.enel.carsharing.activity.DrawerActivity;
import com.landadex.enel.carsharing.validation.ValidationError;
import com.landadex.enel.carsharing.task.ConfermaPickupDropoffTask;
import com.landadex.enel.carsharing.task.RetryPickupTask;
import com.landadex.enel.carsharing.util.Logger;

import java.util.ArrayList;

public class PickupConfermaActivity extends BaseActivity {
	private AppState session;
	private TextView retryText;
	private OnCheckedChangeListener checkListener;
	private AlertHelper alertHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_pickup_conferma);
		
		session = AppState.getInstance(getApplicationContext());
		retryText = (TextView) findViewById(R.id.txt_btn_retry);
		alertHelper = getAlertHelper();

		RadioGroup plug = (RadioGroup) findViewById(R.id.car_exterior_plug);
		plug.setVisibility(View.VISIBLE);
		
		// Finds the label tagged "text" inside the group that changed and clears its error, so a
		// question highlighted by validation loses the mark once it is answered.
		checkListener = new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				TextView label = (TextView) group.findViewWithTag("text");
				label.setError(null);
			}
		};
		SegnalazioneForm.setCleanListeners(this, checkListener);

		TextViewUtils.addClickableText((TextView) findViewById(R.id.segnalazione_label_notes), getResources().getString(R.string.label_for_call), getResources().getColor(R.color.fca_blue), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCallAssistanceClick(v);
			}
		});

		TextView commentsLabel = (TextView) findViewById(R.id.segnalazione_label_comments);
		commentsLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The notes field stays hidden until the comments label is tapped; later taps just
				// set it visible again, with no toggle back.
				EditText notes = (EditText) findViewById(R.id.segnalazione_notes);
				notes.setVisibility(View.VISIBLE);
			}
		});
		// The underline flag is ORed into the existing paint flags, so flags already set are kept.
		commentsLabel.setPaintFlags(commentsLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		
		retryText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The helper is shown before the task starts; RetryAlert.onSuccess is what
				// dismisses it.
				alertHelper.show();
				retryPickup();
			}
		});
		
		((TextView) findViewById(R.id.car_exterior_plug_clean)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://rental.example/media/info/plugIn"));
                startActivity(intent);
            }
        });

		RadioGroup totals = (RadioGroup) findViewById(R.id.car_total_radio_group);
		totals.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton yesPlug = (RadioButton) findViewById(R.id.car_plug_clean_yes);
				RadioButton yesExterior = (RadioButton) findViewById(R.id.car_exterior_clean_yes);
				RadioButton yesInterior = (RadioButton) findViewById(R.id.car_interior_clean_yes);
				RadioButton yesTyres = (RadioButton) findViewById(R.id.tyres_inflated_yes);
				RadioButton noPlug = (RadioButton) findViewById(R.id.car_plug_clean_no);
				RadioButton noExterior = (RadioButton) findViewById(R.id.car_exterior_clean_no);
				RadioButton noInterior = (RadioButton) findViewById(R.id.car_interior_clean_no);
				RadioButton noTyres = (RadioButton) findViewById(R.id.tyres_inflated_no);
				// Choosing car_total_no checks all four "no" answers and unchecks the "yes" ones.
				// Any other id, including -1 when the group is cleared, checks all four "yes".
				// Both buttons of every pair are set explicitly, so the outcome does not depend on
				// how they are grouped.
				if (checkedId == R.id.car_total_no) {
					yesPlug.setChecked(false);
					yesExterior.setChecked(false);
					yesInterior.setChecked(false);
					yesTyres.setChecked(false);
					noPlug.setChecked(true);
					noExterior.setChecked(true);
					noInterior.setChecked(true);
					noTyres.setChecked(true);
				} else {
					yesPlug.setChecked(true);
					yesExterior.setChecked(true);
					yesInterior.setChecked(true);
					yesTyres.setChecked(true);
					noPlug.setChecked(false);
					noExterior.setChecked(false);
					noInterior.setChecked(false);
					noTyres.setChecked(false);
				}
			}
		});
	}
	
	public void onCallAssistanceClick(View v) {
		Tracker.getInstance().trackEvent("P2", "call");
		CallAssistance.call(this, this);
	}
	
	private void retryPickup() {
		// The retry listener calls retryPickup again, building a new alert and task for each
		// attempt.
		PickupConfermaActivity.RetryAlert retryAlert = new RetryAlert(R.layout.alert_call_pickup_retry, R.string.alert_error_title, R.string.alert_message_problems_occurred, AlertDialogs.callAssistanceListener(), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				retryPickup();
			}
		});
		retryAlert.setAlertHelper(alertHelper);
		PendingIntent pendingIntent = retryAlert.createPendingIntent(this);
		new RetryPickupTask(session.getRentalId(), pendingIntent, this).doExecute();
	}

	@Override
	protected String getScreenName() {
		return "pickupStatusCar";
	}

	public void onNextButtonClick(View view) {
		confirmPickup();
	}
	
	private void confirmPickup() {
		ArrayList<ValidationError> blockingIssues = getBlockingIssues();
		// With three validation errors, for example, only the first is highlighted and one generic
		// dialog is shown; the report is neither built, saved nor sent.
		if (blockingIssues.isEmpty()) {
			final Segnalazione segnalazione = buildReport();
			Logger.debug("CarSharing", "Conferma: " + segnalazione.toString());
			Tracker.getInstance().trackEvent("P2", "confirm");
			submitReport(segnalazione);
		} else {
			ValidationError firstError = blockingIssues.get(0);
			firstError.highlight();
			
			AlertBuilder builder = new AlertBuilder(this);
			builder.setTitle(getString(R.string.segnalazione_error_title));
			builder.setMessage(getString(R.string.segnalazione_error_message));
			builder.setError(true);
			// The close button has an empty listener, so it adds no action of its own.
			builder.setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.create().show();
		}
	}

	private ArrayList<ValidationError> getBlockingIssues() {
		return SegnalazioneForm.validateForm(this, true);
	}

	private Segnalazione buildReport() {
		Segnalazione segnalazione = SegnalazioneForm.readSegnalazione(this);
		Long rentalId = session.getRentalId();
		// The report is saved with the rental id before submitReport starts the task, so the save
		// happens whatever the submission's outcome.
		SegnalazioneForm.saveSegnalazione(segnalazione, getApplicationContext(), rentalId);
		return segnalazione;
	}
	
	private void submitReport(final Segnalazione segnalazione) {
		PickupConfermaActivity.SubmitAlert submitAlert = new SubmitAlert(R.layout.alert_call_pickup, R.string.alert_error_title, R.string.alert_error_text, AlertDialogs.callAssistanceListener(), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A retry resubmits the same captured report without reading or saving the form
				// again.
				submitReport(segnalazione);
			}
		});
		submitAlert.setAlertHelper(alertHelper);
		PendingIntent pendingIntent = submitAlert.createPendingIntent(this);
		new ConfermaPickupDropoffTask(segnalazione, pendingIntent, this, session.getRentalId(), "PICKUP").doExecute();
	}
	
	public void goToDrawer() {
		openDrawer();
	}

	private void openDrawer() {
		Intent intent = new Intent(this, DrawerActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Rental status PICKUP is recorded before the drawer starts; the task-clearing flags mean
		// this form cannot be reached again with Back.
		session.setRentalStatus(AppState.RentalStatus.PICKUP);
		startActivity(intent);
	}
	
	@Override
	public void onBackPressed() {
		// super is not called, so Back never closes this screen; the shown exit is the drawer
		// after a successful submit.
		Toast.makeText(this, R.string.cannot_cancel, Toast.LENGTH_LONG).show();
	}

	/**
	 * On success, only dismisses the helper that the retry click showed, leaving the user on the
	 * form to finish the report.
	 */
	private class RetryAlert extends ActionAlert {
		public RetryAlert(int layoutId, int titleText, int bodyText, android.content.DialogInterface.OnClickListener firstOption, android.content.DialogInterface.OnClickListener secondOption) {
			super(layoutId, titleText, bodyText, firstOption, secondOption);
		}
		
		@Override
		public void onSuccess(Context appContext, Intent intent) {
			@SuppressWarnings("unused")
			long rentalId = (Long)intent.getSerializableExtra("data");
			alertHelper.dismiss();
		}
	}
	
	private class SubmitAlert extends ActionAlert {
		public SubmitAlert(int layoutId, int titleText, int bodyText, android.content.DialogInterface.OnClickListener firstOption, android.content.DialogInterface.OnClickListener secondOption) {
			super(layoutId, titleText, bodyText, firstOption, secondOption);
		}
		
		@Override
		public void onSuccess(Context appContext, Intent intent) {
			Logger.debug("CarSharing", "Passo la palla alla prossima activity");
			// pickupDone is set before goToDrawer, which in turn sets the rental status and clears
			// the task.
			session.setPickupDone(true);
			goToDrawer();
		}
	}
}
