/*
 * First registration step: an email field and three yes/no radio groups for general conditions,
 * geolocation and profiling. Every keystroke and every radio change rebuilds the full error list
 * and passes it to the host activity, which onAttach requires to implement OnFormChangeListener.
 * isValid copies the typed email into the Account it was given and shows only the first error
 * found. The conditions link opens a web page through ACTION_VIEW.
 */
package com.landadex.enel.carsharing.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.landadex.enel.carsharing.R;
import com.landadex.enel.carsharing.TextViewUtils;
import com.landadex.enel.carsharing.Tracker;
import com.landadex.enel.carsharing.model.Account;
import com.landadex.enel.carsharing.validation.RequiredFieldError;
import com.landadex.enel.carsharing.validation.ValidationError;

import java.util.ArrayList;
import java.util.List;

public class RegistrationEmailFragment extends BaseRegistrationFragment {

	private EditText emailField;
	private RadioButton generalConditionsYes;
	private RadioButton generalConditionsNo;
	private RadioButton geolocalizationYes;
	private RadioButton geolocalizationNo;
	private RadioButton profilingYes;
	private RadioButton profilingNo;
	/**
	 * Error targets for the radio groups: each RequiredFieldError is tied to one of these labels,
	 * not to a radio button.
	 */
	private TextView generalConditionsError;
	private TextView geolocalizationError;
	private TextView profilingError;
	private TextView generalConditionsLink;
	private TextView privacyDisclaimer;

	private Account account;

	/**
	 * Set in onAttach; every change notice goes through it, so notifyFormChanged must not run
	 * before attach.
	 */
	private OnFormChangeListener listener;

	public static RegistrationEmailFragment newInstance(Account accountInfo) {
		return new RegistrationEmailFragment(accountInfo);
	}

	/**
	 * Only newInstance gives this fragment its account. The account is held by reference, and isValid writes
	 * the email into it.
	 * The instance is retained across rotation, so it keeps the account.
	 */
	private RegistrationEmailFragment(Account accountInfo) {
		super();
		this.account = accountInfo;
		setRetainInstance(true);
	}

	/** For the platform, which recreates the fragment after a process restore. */
	public RegistrationEmailFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (OnFormChangeListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnFormChangeListener");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Tracked on every start, so returning to this step counts as a new screen view.
		Tracker.getInstance().trackScreen(getTrackingName());
	}

	protected String getTrackingName() {
		return "registration1";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

		View layoutView = inflater.inflate(R.layout.fragment_registration_email, parent, false);

		privacyDisclaimer = (TextView) layoutView.findViewById(R.id.privacyDisclaimerTextView);
		// Without LinkMovementMethod, links inside the disclaimer text would show but not react to
		// taps.
		privacyDisclaimer.setMovementMethod(LinkMovementMethod.getInstance());

		emailField = (EditText) layoutView.findViewById(R.id.registrationEmailEditText);
		emailField.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on each edit, so the whole form is checked again on every keystroke.
				notifyFormChanged();
			}
		});
		
		generalConditionsYes = (RadioButton) layoutView.findViewById(R.id.general_conditions_yes);
		generalConditionsNo = (RadioButton) layoutView.findViewById(R.id.general_conditions_no);
		geolocalizationYes = (RadioButton) layoutView.findViewById(R.id.geolocalization_yes);
		geolocalizationNo = (RadioButton) layoutView.findViewById(R.id.geolocalization_no);
		profilingYes = (RadioButton) layoutView.findViewById(R.id.profiling_yes);
		profilingNo = (RadioButton) layoutView.findViewById(R.id.profiling_no);
		generalConditionsError = (TextView) layoutView.findViewById(R.id.general_conditions_text);
		geolocalizationError = (TextView) layoutView.findViewById(R.id.geolocalization_text);
		profilingError = (TextView) layoutView.findViewById(R.id.profiling_text);
		
		RadioGroup generalConditionsRadio = (RadioGroup) layoutView.findViewById(R.id.general_conditions_radio);
		// A change to any of the three groups sends a fresh error list to the host.
		generalConditionsRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
        		notifyFormChanged();
            }
        });
		RadioGroup geolocalizationRadio = (RadioGroup) layoutView.findViewById(R.id.geolocalization_radio);
		geolocalizationRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
        		notifyFormChanged();
            }
        });
		RadioGroup profilingRadio = (RadioGroup) layoutView.findViewById(R.id.profiling_radio);
		profilingRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
        		notifyFormChanged();
            }
        });

		generalConditionsLink = (TextView) layoutView.findViewById(R.id.generalConditionsTextView);
		generalConditionsLink.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				openConditions();
			}
		});

		TextViewUtils tvu = new TextViewUtils();
		// Gives the disclaimer's links the green text colour.
		tvu.setLinkColor(privacyDisclaimer, getResources().getColor(R.color.green_text));

		return layoutView;
	}

	protected void notifyFormChanged() {
		listener.onFormChanged(collectErrors());
	}

	/**
	 * Checks run in a fixed order: email, conditions, geolocation, profiling. isValid shows only
	 * the first error, so with an empty email and nothing checked, four errors are built and only
	 * the email error is shown.
	 */
	private ArrayList<ValidationError> collectErrors() {

		ArrayList<ValidationError> errors = new ArrayList<ValidationError>();

		if (!isValidEmail(emailField.getText().toString())) {
			errors.add(new RequiredFieldError(emailField, getString(R.string.registration_email_syntax_error)));
		}

		// Conditions must be answered "yes"; choosing "no" fails the same way as leaving the group
		// blank.
		if (!generalConditionsYes.isChecked()) {
			errors.add(new RequiredFieldError(generalConditionsError, getString(R.string.registration_email_mandatory_condition)));
		}

		// Geolocation also has to be "yes" before the user can continue.
		if (!geolocalizationYes.isChecked()) {
			errors.add(new RequiredFieldError(geolocalizationError, getString(R.string.registration_email_yes_to_continue)));
		}

		// Profiling accepts either answer; only leaving the group blank is an error.
		if (!profilingYes.isChecked() && !profilingNo.isChecked()) {
			errors.add(new RequiredFieldError(profilingError, getString(R.string.registration_email_select_value)));
		}

		return errors;

	}

	private boolean isValidEmail(String email) {
		return !email.isEmpty() && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public boolean isValid() {

		// The email is written to the account before validation, so the account holds the typed
		// text even when the result is false.
		saveEmail();

		List<ValidationError> errors = collectErrors();
		boolean valida;

		if (errors.isEmpty()) {
			valida = true;
		} else {
			valida = false;
			// Only the first error in check order is shown; the others wait for later calls.
			ValidationError error = errors.get(0);
			error.show();
		}

		return valida;

	}

	private void saveEmail() {
		// Overwrites any email the account already holds.
		account.setEmail(emailField.getText().toString());
	}

	private void openConditions() {
		// ACTION_VIEW leaves the choice of app to the system; startActivity throws
		// ActivityNotFoundException if no app can handle the URL.
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.setData(Uri.parse("http://carsharing.example/CarSharing/condizioni.html"));
		startActivity(intent);
	}

}
