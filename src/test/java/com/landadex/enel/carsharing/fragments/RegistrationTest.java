/*
 * Robolectric tests for registration. They cover the step sequence in RegistrationActivity and the
 * date and country pickers on the licence step. They also cover the email step fragment, hosted in
 * a bare RecordingHost activity that keeps every error list the step reports through
 * OnFormChangeListener. The account's stored email is read through reflection. rotateAndRestore
 * checks that each step fragment survives a recreate and a restore from saved state into a new
 * host.
 */
package com.landadex.enel.carsharing.fragments;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.countrypicker.CountryPicker;
import com.landadex.enel.carsharing.AppTestSupport;
import com.landadex.enel.carsharing.R;
import com.landadex.enel.carsharing.activity.RegistrationActivity;
import com.landadex.enel.carsharing.model.Account;
import com.landadex.enel.carsharing.validation.ValidationError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The registration steps in their host, and the email step's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends AppTestSupport {

    /**
     * emailRulesAreReportedInOrder reads the reports here after each change, so the email step
     * reaches its listener through the activity hosting it.
     */
    public static class RecordingHost extends FragmentActivity implements OnFormChangeListener {
        /**
         * One entry per report, in the order received; the last entry is the current state of the
         * form.
         */
        final List<List<ValidationError>> reports = new ArrayList<>();

        @Override
        public void onFormChanged(List<ValidationError> errors) {
            reports.add(errors);
        }
    }

    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Idles after the click so any work the click handler posted has run before the caller checks.
     */
    private static void click(FragmentActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Fills the email step of the activity validly and presses Next. */
    private static RegistrationActivity passEmailStep(RegistrationActivity activity) {
        // Idles so the first step's views exist before they are filled.
        idle();
        ((EditText) activity.findViewById(R.id.registrationEmailEditText)).setText("mario.rossi@example.com");
        // Every rule is met: an address with a domain, yes to the general conditions, yes to
        // geolocalization and an answer to profiling, where "no" also counts.
        click(activity, R.id.general_conditions_yes);
        click(activity, R.id.geolocalization_yes);
        click(activity, R.id.profiling_no);
        // The click handler is called directly with a null view.
        activity.onNextClick(null);
        idle();
        return activity;
    }

    @Test
    public void emailStepStaysUntilValidThenLicenceStepFollows() {
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        idle();
        // Next with nothing filled must not advance: the licence field's absence shows the email
        // step is still in place.
        activity.onNextClick(null);
        idle();
        assertNull(activity.findViewById(R.id.registrationLicenceIdEditText));

        // Tapping the conditions text opens a view intent on the conditions page.
        click(activity, R.id.generalConditionsTextView);
        Intent conditions = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, conditions.getAction());
        assertEquals("http://carsharing.example/CarSharing/condizioni.html", conditions.getDataString());

        passEmailStep(activity);
        // After a valid email step, the licence step replaces it.
        assertNotNull(activity.findViewById(R.id.registrationLicenceIdEditText));
        assertNull(activity.findViewById(R.id.registrationEmailEditText));
    }

    @Test
    public void licencePickersFillTheirFields() {
        RegistrationActivity activity = passEmailStep(Robolectric.buildActivity(RegistrationActivity.class).setup().get());

        // Tapping the expiry field opens the date picker fragment.
        click(activity, R.id.registrationLicenceExpiryDateEditText);
        DatePickerFragment datePicker = (DatePickerFragment) activity.getFragmentManager().findFragmentByTag("expiry_date_picker");
        DatePickerDialog dialog = (DatePickerDialog) datePicker.getDialog();
        // Months are zero-based, here and in GregorianCalendar below, so both refer to the same
        // day.
        dialog.updateDate(2031, 4, 20);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The expected text uses the system date format, so the assertion holds whatever the
        // locale.
        String expected = android.text.format.DateFormat.getDateFormat(activity).format(new GregorianCalendar(2031, 4, 20).getTime());
        assertEquals(expected, ((TextView) activity.findViewById(R.id.registrationLicenceExpiryDateEditText)).getText().toString());

        click(activity, R.id.registrationLicenceCountryEditText);
        CountryPicker picker = (CountryPicker) activity.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER");
        ListView list = (ListView) picker.getView();
        int italy = 0;
        // Scans the picker's adapter for the row; if the name were absent the loop would run past
        // the end and throw.
        while (!"Italy".equals(list.getAdapter().getItem(italy)))
            italy++;
        list.performItemClick(null, italy, italy);
        idle();
        assertEquals("Italy", ((TextView) activity.findViewById(R.id.registrationLicenceCountryEditText)).getText().toString());
        // Choosing a country also removes the picker.
        assertFalse(picker.isAdded());

        activity.onNextClick(null);
        // Next on the licence step, which is the last step, finishes the activity.
        assertTrue(activity.isFinishing());
    }

    /**
     * Every change reports all failing rules in the order email, general conditions,
     * geolocalization, profiling; isValid stores the email and shows only the first error.
     */
    @Test
    public void emailRulesAreReportedInOrder() {
        RecordingHost host = Robolectric.buildActivity(RecordingHost.class).setup().get();
        Account account = new Account();
        RegistrationEmailFragment step = RegistrationEmailFragment.newInstance(account);
        // commitNow makes the step's views exist immediately for the lookups below.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, step).commitNow();
        EditText email = host.findViewById(R.id.registrationEmailEditText);

        // An address without a top-level domain fails all four rules, and syntax is reported
        // first.
        email.setText("mario@example");
        assertReport(host, 4, R.id.registrationEmailEditText, R.string.registration_email_syntax_error);
        email.setText("mario@example.com");
        // With a valid address, three rules remain and the general conditions come first.
        assertReport(host, 3, R.id.general_conditions_text, R.string.registration_email_mandatory_condition);
        click(host, R.id.general_conditions_no);
        // "No" to the general conditions still fails, because accepting them is mandatory.
        assertReport(host, 3, R.id.general_conditions_text, R.string.registration_email_mandatory_condition);
        click(host, R.id.general_conditions_yes);
        assertReport(host, 2, R.id.geolocalization_text, R.string.registration_email_yes_to_continue);
        click(host, R.id.geolocalization_no);
        // "No" to geolocalization also keeps the error; only yes satisfies it.
        assertReport(host, 2, R.id.geolocalization_text, R.string.registration_email_yes_to_continue);
        click(host, R.id.geolocalization_yes);
        assertReport(host, 1, R.id.profiling_text, R.string.registration_email_select_value);
        // Profiling accepts either answer, so the last report is empty.
        click(host, R.id.profiling_no);
        assertEquals(0, host.reports.get(host.reports.size() - 1).size());
        assertTrue(step.isValid());
        // Nothing in the app reads the account back, so the test looks at its field.
        assertEquals("mario@example.com", ReflectionHelpers.getField(account, "email"));

        // Clearing the email makes the step invalid, stores the empty text and shows the syntax
        // error on the field.
        email.setText("");
        assertFalse(step.isValid());
        assertEquals("", ReflectionHelpers.getField(account, "email"));
        assertEquals(host.getString(R.string.registration_email_syntax_error), String.valueOf(email.getError()));
    }

    /** The last report has this size; its first error, shown, marks this view alone. */
    private static void assertReport(RecordingHost host, int size, int viewId, int messageId) {
        // Only the most recent report is checked.
        List<ValidationError> errors = host.reports.get(host.reports.size() - 1);
        assertEquals(size, errors.size());
        int[] targets = {R.id.registrationEmailEditText, R.id.general_conditions_text, R.id.geolocalization_text, R.id.profiling_text};
        // All four error marks are cleared first, so whatever is set afterwards comes only from
        // show().
        for (int target : targets)
            ((TextView) host.findViewById(target)).setError(null);
        errors.get(0).show();
        for (int target : targets) {
            CharSequence error = ((TextView) host.findViewById(target)).getError();
            // The target view must carry exactly the message, and every other view must carry
            // none.
            assertEquals(target == viewId ? host.getString(messageId) : null, error == null ? null : error.toString());
        }
    }

    /** Rotation keeps the email step and its account; a restored process gets the step back. */
    @Test
    public void emailStepSurvivesRotationAndRestore() {
        Account account = new Account();
        RecordingHost host = rotateAndRestore(RegistrationEmailFragment.newInstance(account));
        ((EditText) host.findViewById(R.id.registrationEmailEditText)).setText("mario@example.com");
        // Only the email is filled, so the restored step is still invalid. Its email still lands
        // in the same Account, which proves the account survived rotation.
        assertFalse(((RegistrationEmailFragment) host.getFragmentManager().findFragmentById(android.R.id.content)).isValid());
        assertEquals("mario@example.com", ReflectionHelpers.getField(account, "email"));
    }

    /** Rotation and a restored process keep the licence step. */
    @Test
    public void licenceStepSurvivesRotationAndRestore() {
        // The licence step's field exists in the restored host.
        assertNotNull(rotateAndRestore(RegistrationLicenceFragment.newInstance(new Account()))
                .findViewById(R.id.registrationLicenceIdEditText));
    }

    /** Shows the step in a host, rotates it, restores its state into a new host; the rotated host. */
    private static RecordingHost rotateAndRestore(android.app.Fragment step) {
        ActivityController<RecordingHost> controller = Robolectric.buildActivity(RecordingHost.class).setup();
        controller.get().getFragmentManager().beginTransaction().add(android.R.id.content, step).commitNow();
        // recreate stands in for a rotation of the same host.
        controller.recreate();
        Bundle state = new Bundle();
        // The recreated host's state is saved, and a new host built from it stands in for a
        // restored process.
        controller.saveInstanceState(state);
        assertNotNull(Robolectric.buildActivity(RecordingHost.class).setup(state).get()
                .getFragmentManager().findFragmentById(android.R.id.content).getView());
        // The rotated host is returned, not the restored one; callers work on the rotated copy.
        return controller.get();
    }
}
