/*
 * Licence step of registration: a licence number field, an expiry date chosen through
 * DatePickerFragment, and a country chosen in a CountryPicker dialog. Each keystroke, date pick,
 * country pick, and each click or focus on the picker fields passes the current error list to the
 * host activity's OnFormChangeListener. collectErrors builds an empty list, so the host always
 * receives no errors and isValid returns true. The host must be a FragmentActivity, because the
 * country dialog uses its support fragment manager.
 */
package com.landadex.enel.carsharing.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.landadex.enel.carsharing.R;
import com.landadex.enel.carsharing.Tracker;
import com.landadex.enel.carsharing.model.Account;
import com.landadex.enel.carsharing.validation.ValidationError;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class RegistrationLicenceFragment extends Fragment implements DatePickerFragment.DateSelectedListener {

	private Account account;

	private EditText licenceIdField;
	private TextView expiryDateField;
	private TextView countryField;
	
	private OnFormChangeListener listener;
	
	/**
	 * Kept as a FragmentActivity only to reach getSupportFragmentManager for the CountryPicker.
	 */
	private FragmentActivity activity;

	/**
	 * The retained instance keeps the account across rotation.
	 */
	public RegistrationLicenceFragment(Account accountInfo) {
		super();
		this.account = accountInfo;
		setRetainInstance(true);
	}

	/**
	 * Used when the platform recreates the fragment; account stays null.
	 */
	public RegistrationLicenceFragment() {
	}

	public static RegistrationLicenceFragment newInstance(Account accountInfo) {
		return new RegistrationLicenceFragment(accountInfo);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		final View layoutView = inflater.inflate(R.layout.fragment_registration_licence, parent, false);

		licenceIdField = (EditText) layoutView.findViewById(R.id.registrationLicenceIdEditText);
		expiryDateField = (TextView) layoutView.findViewById(R.id.registrationLicenceExpiryDateEditText);
		countryField = (TextView) layoutView.findViewById(R.id.registrationLicenceCountryEditText);

		licenceIdField.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				notifyFormChanged();
			}
		});

		// Both a click and gaining focus open the date picker, so the field never takes typed
		// input.
		expiryDateField.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				showExpiryDatePicker();
			}

		});

		expiryDateField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showExpiryDatePicker();
				}
			}
		});

		
		countryField.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The host is told before the dialog opens, and told again once a country is
				// chosen.
				notifyFormChanged();
				showCountryPicker();
			}

		});

		countryField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					notifyFormChanged();
					showCountryPicker();
				}
			}
		});
		
		
		// Sends an initial state when the view is created; onAttach has already run by then, so
		// listener is set.
		notifyFormChanged();

		return layoutView;
	}

	@Override
	public void onStart() {
		super.onStart();
		Tracker.getInstance().trackScreen(getTrackingName());
	}

	protected String getTrackingName() {
		return "registration3";
	}

	public void showExpiryDatePicker() {
		// The picker starts at today. Calendar.MONTH is zero-based (January is 0) and goes to
		// DatePickerFragment unchanged.
		Calendar calendar = new GregorianCalendar();
		// Setta la data giusta
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		// This fragment is the DateSelectedListener, so the chosen date comes back through
		// onDateSelected.
		DatePickerFragment newFragment = new DatePickerFragment(year, month, day, getActivity(), this);
		newFragment.show(getFragmentManager(), "expiry_date_picker");
	}

	@Override
	public void onDateSelected(Date date) {
		onExpiryDateSet(date);
	}

	public void onExpiryDateSet(Date date) {
		// Formats the date with the device's locale-dependent short date format, then revalidates
		// the form.
		expiryDateField.setText(android.text.format.DateFormat.getDateFormat(getActivity()).format(date));
		notifyFormChanged();
	}

	@Override
	public void onAttach(Activity activity) {
		// The cast runs before the listener check, so a host that is not a FragmentActivity fails
		// with ClassCastException here.
		this.activity = (FragmentActivity) activity;
		super.onAttach(activity);
		try {
			listener = (OnFormChangeListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnFormChangeListener");
		}
	}
	
	protected void notifyFormChanged() {
		listener.onFormChanged(collectErrors());
	}
	
	
	private void showCountryPicker() {
		// A new picker is created on each request, titled "Select Country".
		final com.countrypicker.CountryPicker countryPicker = com.countrypicker.CountryPicker.newInstance("Select Country");
		countryPicker.show(activity.getSupportFragmentManager(),"COUNTRY_PICKER");
		countryPicker.setListener(new com.countrypicker.CountryPickerListener() {
			@Override
			public void onSelectCountry(String name, String code) {
				// The dialog is closed by hand, and only the country name, not its code, is
				// written to the field.
				countryPicker.dismiss();
				countryField.setText(name);
				notifyFormChanged();
			}
		});
	}

	
	
	public boolean isValid() {
		
		 // resetErrors has an empty body, so this call changes nothing.
		 resetErrors();
		 
		 List<ValidationError> errors = collectErrors();
		 boolean valida;
		 
		if (errors.isEmpty()) {
			valida = true;
		} else {
			errors.get(0).show();
			valida = false;
		}
		 
		 return valida;
		
	}

	private void resetErrors() {
	}
	
	/**
	 * Public and returns a new, empty list on each call.
	 */
	public List<ValidationError> collectErrors() {
		
		// Reset errors
		resetErrors();
		
		ArrayList<ValidationError> errors = new ArrayList<ValidationError>();

		 return errors;
	}

}
