/*
 * Lets the user search for and then create or modify a car-sharing booking. Pickup and delivery
 * date-times come from a picker dialog, along with a deposit and, depending on display settings, a
 * vehicle type, a destination and a ZTL flag. startSearch checks the dates, builds
 * SearchSolutionCriteria and starts SearchBookingTask; its receiver offers the first solution for
 * confirmation, or shows alternatives, or shows an empty-result dialog. A booking goes through
 * CreateBookingTask to BookingTaskReceiver, which fetches the user state again for
 * VersionCheckReceiver; that receiver updates AppState, may demand or suggest an app update, and
 * otherwise closes the screen. Tasks report back through PendingIntents taken from these
 * receivers, and all the receivers share progressHelper and bookingId.
 */
package com.landadex.enel.carsharing.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.landadex.enel.carsharing.AlertBuilder;
import com.landadex.enel.carsharing.AlertDialogs;
import com.landadex.enel.carsharing.AlertHelper;
import com.landadex.enel.carsharing.AppState;
import com.landadex.enel.carsharing.R;
import com.landadex.enel.carsharing.Tracker;
import com.landadex.enel.carsharing.fragments.ButtonFragment;
import com.landadex.enel.carsharing.fragments.DateTimePickerFragment;
import com.landadex.enel.carsharing.fragments.SolutionListFragment;
import com.landadex.enel.carsharing.model.Depositi;
import com.landadex.enel.carsharing.model.Destinazioni;
import com.landadex.enel.carsharing.model.SearchBooking;
import com.landadex.enel.carsharing.model.SearchSolutionCriteria;
import com.landadex.enel.carsharing.model.Solution;
import com.landadex.enel.carsharing.model.VehicleType;
import com.landadex.enel.carsharing.service.ActionReceiver;
import com.landadex.enel.carsharing.service.AuthService;
import com.landadex.enel.carsharing.service.SettingsService;
import com.landadex.enel.carsharing.task.CreateBookingTask;
import com.landadex.enel.carsharing.task.SearchBookingTask;
import com.landadex.enel.carsharing.util.DateUtils;
import com.landadex.enel.carsharing.util.Logger;
import com.landadex.enel.carsharing.util.VersionChecker;

import java.util.List;
import java.util.Map;

public class CreateBookingActivity extends BaseActivity implements View.OnClickListener, ButtonFragment.SearchListener,
        SolutionListFragment.SolutionListener, DateTimePickerFragment.DateListener {
    private TextView titleView;
    private EditText pickupDateField;
    private EditText deliveryDateField;
    private Spinner vehicleSpinner;
    /**
     * pickupDate and deliveryDate only hold the field text copied in onClick to pass to the
     * picker; startSearch reads the fields themselves, not these.
     */
    private String pickupDate = "";
    private String deliveryDate;
    /**
     * Shared by all three receivers: created in startSearch, shown again when a solution is
     * confirmed, and dismissed from the receivers' onFinished or VersionCheckReceiver.onSuccess.
     */
    private AlertHelper progressHelper;
    /**
     * Stays null for a new booking and is set in onStart when modifying; it goes into both the
     * search criteria and every CreateBookingTask.
     */
    private Long bookingId = null;
    /**
     * Read once in onCreate; they decide which spinners are shown, which criteria startSearch
     * sends and which message variant SearchBookingReceiver formats.
     */
    private Boolean vehicleSelectionEnabled;
    private Boolean destinationSelectionEnabled;
    private Spinner depositSpinner;
    private Spinner destinationSpinner;
    private SearchBookingReceiver searchReceiver;
    private CheckBox ztlCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_bookingv2);

        vehicleSelectionEnabled = AppState.getInstance(this).loadContextApp().getDisplaySettings().getVehicleSelectionEnabled();
        destinationSelectionEnabled = AppState.getInstance(this).loadContextApp().getDisplaySettings().getDestinationSelectionEnabled();
        getActionBar().setDisplayHomeAsUpEnabled(true);
        titleView = (TextView) findViewById(R.id.txt_title_create_booking);
        deliveryDateField = (EditText) findViewById(R.id.ed_new_booking_date_delivery);
        pickupDateField = (EditText) findViewById(R.id.ed_new_booking_date_pickup);
        vehicleSpinner = (Spinner) findViewById(R.id.spn__new_booking_vehicle);
        ArrayAdapter<VehicleType> adapter = new ArrayAdapter<VehicleType>(this, R.layout.spinner_custom_item, appState.getVehicleTypes());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vehicleSpinner.setAdapter(adapter);
        vehicleSpinner.setBackground(null);
        // The spinner and its label are both hidden, and startSearch then leaves the vehicle type
        // out of the criteria; the destination block below follows the same rule.
        if (!vehicleSelectionEnabled){
            vehicleSpinner.setVisibility(View.GONE);
            findViewById(R.id.textView4).setVisibility(View.GONE);
        }

        destinationSpinner = (Spinner) findViewById(R.id.spn__new_booking_destinazione);
        ArrayAdapter<Destinazioni> adapterDest = new ArrayAdapter<Destinazioni>(this, R.layout.spinner_custom_item, appState.getDestinations());
        adapterDest.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        destinationSpinner.setAdapter(adapterDest);
        destinationSpinner.setBackground(null);
        if (!destinationSelectionEnabled){
            destinationSpinner.setVisibility(View.GONE);
            findViewById(R.id.textView_destinazione).setVisibility(View.GONE);
        }

        ztlCheckBox = (CheckBox) findViewById(R.id.chb_ztl);

        depositSpinner = (Spinner) findViewById(R.id.spn__new_booking_deposit);
        ArrayAdapter<Depositi> adapterDep = new ArrayAdapter<Depositi>(this, R.layout.spinner_custom_item, appState.getDepots());
        adapterDep.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        depositSpinner.setAdapter(adapterDep);
        depositSpinner.setBackground(null);

        // Not focusable, so a tap opens the picker through onClick instead of the keyboard; the
        // text only changes through onDateSelected or onStart.
        deliveryDateField.setFocusable(false);
        pickupDateField.setFocusable(false);

        deliveryDateField.setOnClickListener(this);
        pickupDateField.setOnClickListener(this);

        titleView.setText(getResources().getString(R.string.title_create_booking));
        showFragment(ButtonFragment.newInstance(""));
    }

    @Override
    protected void onStart() {
        // INVISIBLE rather than GONE keeps the row's space in the layout; this check runs on every
        // start, before super.onStart.
        if (!appState.loadContextApp().getDisplaySettings().getShowZtlOption()){
            findViewById(R.id.textView6).setVisibility(View.INVISIBLE);
            ztlCheckBox.setVisibility(View.INVISIBLE);
        }

        // Any extras at all switch the screen into modify mode. Because onStart runs on each
        // return to the screen, the booking's dates, deposit and ZTL flag are written back over
        // any edits each time.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            titleView.setText(R.string.title_modify_booking);
            // With extras present but no id key this gives 0, not null, and that 0 then goes into
            // the criteria and the booking task.
            bookingId = extras.getLong("globalIdBooking", 0);
            String dateStart = extras.getString("data_start");
            String dateEnd = extras.getString("data_end");
            boolean isZtlEnabled = extras.getBoolean("isZtl", false);
            // The deposit is found in AppState's list by equality through indexOf; a deposit not
            // in the list gives -1.
            Depositi deposito = (Depositi) extras.getSerializable("deposit");

            //selezione deposito
            depositSpinner.setSelection(AppState.getInstance(this).getDepots().indexOf(deposito));

            pickupDateField.setText(DateUtils.formatDateTime(dateStart));
            deliveryDateField.setText(DateUtils.formatDateTime(dateEnd));
            ztlCheckBox.setChecked(isZtlEnabled);
        }
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // Only the search receiver is unregistered here, so an answer that comes while the screen
        // is paused still arrives; booking receivers unregister themselves in their own callbacks.
        if (searchReceiver != null) {
            searchReceiver.unregister(this);
        }
        super.onDestroy();
    }

    /**
     * Replacing under the fixed tag "buttonFragment" means a later call swaps the fragment in the
     * container instead of stacking another.
     */
    private void showFragment(Fragment buttonFragment) {

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.search_booking_button_ll, buttonFragment, "buttonFragment");
        fragmentTransaction.commit();
    }

    @Override
    protected String getScreenName() {
        return "CreateBooking";
    }

    /**
     * Both date fields share this handler. The picker gets both current values plus a fieldId,
     * which it hands back to onDateSelected.
     */
    @Override
    public void onClick(View v) {
        DateTimePickerFragment newFragment = new DateTimePickerFragment();

        Bundle data = new Bundle();
        // The current text is read at click time, so the picker opens on what is shown, empty
        // strings included.
        pickupDate = pickupDateField.getText().toString();
        deliveryDate = deliveryDateField.getText().toString();
        int fieldId = 0;
        // Any view other than the pickup field maps to 1, so this listener must stay limited to
        // the two date fields.
        if (v.getId() == R.id.ed_new_booking_date_pickup) {
            fieldId = 0;
        } else {
            fieldId = 1;
        }
        data.putInt("fieldId_param", fieldId);
        data.putString("paramDateDelivery", deliveryDate);
        data.putString(DateTimePickerFragment.PARAM_DATE_PICKUP, pickupDate);

        newFragment.setArguments(data);
        newFragment.show(getFragmentManager(), "TAG");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are inflated; returning true still lets the menu show, and the up arrow enabled
        // in onCreate is handled in onOptionsItemSelected.
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;

        switch (item.getItemId()) {
            // Up finishes this activity instead of navigating to a parent activity.
            case android.R.id.home: {
                finish();
                consumed = true;
                break;
            }
            default: {
                consumed = super.onOptionsItemSelected(item);
            }
        }

        return consumed;
    }

    @Override
    public void onDateSelected(int fieldId, String textDateTime) {

        // Ids other than 0 and 1 are ignored.
        switch (fieldId) {
            //***Se id == 0 la data scelta è la data di ritiro**////
            case 0:
                pickupDateField.setText(textDateTime);
                break;
            //***Se id == 1 la data scelta è la data di riconsegna**////
            case 1:
                deliveryDateField.setText(textDateTime);
                break;
        }
    }

    /**
     * Used when the search has no direct solution but does have alternatives: the positive button
     * opens them in a SolutionListFragment, the negative one only closes so the user can change
     * the criteria.
     */
    private void showAlternativesDialog(final List<Solution> alternativeList) {
        AlertBuilder builder = new AlertBuilder(this);
        Resources res = getResources();
        String title = res.getString(R.string.label_empty_solution);
        String message = res.getString(R.string.messege_empty_solution);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setButtonIcons(R.drawable.matita, R.drawable.alternative, -1);

        builder.setPositiveButton(res.getString(R.string.label_alternative_list), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                new SolutionListFragment(alternativeList).show(getFragmentManager(), "");
            }
        }).setNegativeButton(res.getString(R.string.label_modify_criteria), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    private void showEmptySolutionDialog() {
        AlertBuilder builder = new AlertBuilder(this);
        Resources res = getResources();
        String message = res.getString(R.string.empty_search_result);
        // The configurable not-found text is appended directly after the base message, with no
        // separator.
        if (appState.loadContextApp().getSolutionNotFoundMessage().length() > 0){
            message += appState.loadContextApp().getSolutionNotFoundMessage();
        }

        builder.setTitle(res.getString(R.string.label_empty_solution));
        builder.setMessage(message);
        builder.setButtonIcons(R.drawable.matita, -1, -1);
        builder.setSingleButton(true);

        builder.setPositiveButton(res.getString(R.string.label_modify_criteria), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        }).show();
    }

    @Override
    public void onSolutionSelected(Solution solution) {
        BookingTaskReceiver receiver = new BookingTaskReceiver();
        CreateBookingTask task = new CreateBookingTask(receiver.getPendingIntent(this), this, solution, bookingId);
        task.doExecute();

    }

    @Override
    public void startSearch() {
        String pickupDateString = pickupDateField.getText().toString();
        String deliveryDateString = deliveryDateField.getText().toString();

        //controllo campi data vuoti
        if ("".equals(deliveryDateString) || "".equals(pickupDateString)) {

            Toast.makeText(this, R.string.invalid_date, Toast.LENGTH_LONG).show();

            return;
        }

        if (DateUtils.isNotAfter(pickupDateString, deliveryDateString)) {
            Toast.makeText(this, R.string.invalid_date, Toast.LENGTH_LONG).show();
            return;
        }

        // 300000 ms is five minutes: at 10:00 a pickup of 10:04 fails while 10:06 passes, and the
        // delivery time is checked against the same bound.
        if (DateUtils.parseDateTime(pickupDateString).isBefore(org.joda.time.DateTime.now().plus(300000L))
                || DateUtils.parseDateTime(deliveryDateString).isBefore(org.joda.time.DateTime.now().plus(300000L))) {
            Toast.makeText(this, R.string.invalid_date, Toast.LENGTH_LONG).show();
            return;
        }

        // The display strings are converted for the criteria only after every check has passed.
        String dateStart = DateUtils.convertDateTime(pickupDateString);
        String dateEnd = DateUtils.convertDateTime(deliveryDateString);
        SearchSolutionCriteria criteria = new SearchSolutionCriteria();
        criteria.setIdBooking(bookingId);
        criteria.setDateEnd(dateEnd);
        criteria.setDateStart(dateStart);

        criteria.setZtl(ztlCheckBox.isChecked());

        // The deposit is always sent; vehicle type and destination are sent only when enabled,
        // matching the spinners onCreate hid.
        criteria.setIdDeposit(((Depositi) depositSpinner.getSelectedItem()).getId());
        if (vehicleSelectionEnabled)
            criteria.setVehicleType((VehicleType) vehicleSpinner.getSelectedItem());
        if (destinationSelectionEnabled) {
            criteria.setIdDestinazione(((Destinazioni) destinationSpinner.getSelectedItem()).getId());
        }
        // A new receiver is made for each search; the previous one is unregistered first, and
        // onDestroy unregisters the latest.
        if (searchReceiver != null) {
            searchReceiver.unregister(this);
        }
        searchReceiver = new SearchBookingReceiver();
        PendingIntent bookingResultIntent = searchReceiver.getPendingIntent(this);
        SearchBookingTask task = new SearchBookingTask(bookingResultIntent, this, criteria);
        // A new progress helper for each search; SearchBookingReceiver.onFinished dismisses it.
        progressHelper = new AlertHelper(this);
        progressHelper.showProgress();
        task.doExecute();
    }

    private class SearchBookingReceiver extends ActionReceiver {
        @Override
        public void onSuccess(Context context, Intent intent) {
            // The result arrives as a serialized SearchBooking under the "data" extra.
            final SearchBooking searchBooking = (SearchBooking) intent.getSerializableExtra("data");

            if (!searchBooking.getListaSoluzioni().isEmpty()) {

                // Only the first solution is offered, and the confirm button books that same
                // element.
                Solution soluzione = searchBooking.getListaSoluzioni().get(0);
                String message;
                String start = DateUtils.formatDateTime(soluzione.getDataStart());
                String end = DateUtils.formatDateTime(soluzione.getDataEnd());
                // isDaAutorizzare picks the warning text and vehicleSelectionEnabled picks whether
                // the vehicle label is the first format argument; with selection off the format
                // gets three arguments: start, end and deposit name.
                if (soluzione.isDaAutorizzare()) {
                    if (vehicleSelectionEnabled)
                        message = String.format(getResources().getString(R.string.messege_car_found_warning_fuori_orario), soluzione.getVehicleType().getLabel(), start, end, soluzione.getDeposits().getName());
                    else
                        message = String.format(getResources().getString(R.string.messege_car_found_warning_fuori_orario_nocar), start, end, soluzione.getDeposits().getName());
                } else {
                    if (vehicleSelectionEnabled)
                        message = String.format(getResources().getString(R.string.messege_car_find), soluzione.getVehicleType().getLabel(), start, end, soluzione.getDeposits().getName());
                    else
                        message = String.format(getResources().getString(R.string.messege_car_find_nocar), start, end, soluzione.getDeposits().getName());
                }

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Confirming starts CreateBookingTask and shows progressHelper again,
                        // which BookingTaskReceiver.onFinished later dismisses.
                        BookingTaskReceiver bookingReceiver = new BookingTaskReceiver();
                        CreateBookingTask task = new CreateBookingTask(
                                bookingReceiver.getPendingIntent(CreateBookingActivity.this), CreateBookingActivity.this, searchBooking.getListaSoluzioni().get(0), bookingId);
                        task.doExecute();
                        progressHelper.showProgress();
                    }
                };

                AlertDialogs.showConfirmDialog(CreateBookingActivity.this, listener, message);
            } else {
                // With no solutions, alternatives take priority over the plain empty dialog;
                // either way the whole response is then logged as JSON.
                if (!searchBooking.getListaAlternative().isEmpty()) {

                    showAlternativesDialog(searchBooking.getListaAlternative());

                } else {

                    showEmptySolutionDialog();

                }
                Logger.error("REsponseBookingList", new com.google.gson.Gson().toJson(searchBooking));
            }

        }

        @Override
        public void onFinished() {
            progressHelper.dismissProgress();
        }

        @Override
        public void onError(Context context, Intent intent) {
            // A failed search is shown as an empty result rather than through the base error
            // dialog.
            Logger.error("Search booking failed", "Failed");
            showEmptySolutionDialog();
        }

    }

    /**
     * Handles CreateBookingTask results and unregisters itself after success or error, whereas the
     * search receiver is released by startSearch or onDestroy.
     */
    private class BookingTaskReceiver extends ActionReceiver {

        @Override
        public void onFinished() {
            progressHelper.dismissProgress();
        }

        /**
         * Shows the error dialog of super.onError, then unregisters.
         */
        @Override
        public void onError(Context context, Intent intent) {
            super.onError(context, intent);
            unregister(context);
        }

        @Override
        public void onSuccess(final Context context, Intent intent) {
            // After a booking is made the user state is fetched again; VersionCheckReceiver gets
            // an error title, a message and a handler that closes this screen, all passed on to
            // ActionReceiver.
            VersionCheckReceiver versionCheckReceiver = new VersionCheckReceiver(
                    R.string.alert_error_title,
                    R.string.splash_dialog_startup_error,
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CreateBookingActivity.this.finish();
                        }
                    });
            PendingIntent versionCheckIntent = versionCheckReceiver.getPendingIntent(CreateBookingActivity.this);
            SettingsService.getInstance(CreateBookingActivity.this).fetchUserState(versionCheckIntent);
            unregister(context);
        }

    }

    /**
     * Last step of the booking chain: it applies the fetched user state to AppState, then uses
     * VersionChecker to decide whether to force a logout, suggest an update or close this screen.
     */
    private class VersionCheckReceiver extends ActionReceiver  {

        public VersionCheckReceiver(int titleId, int messageId, DialogInterface.OnClickListener positiveHandler) {
            super(titleId, messageId, positiveHandler);
        }

        @Override
        public void onFinished() {
            super.onFinished();
            // Unregisters itself once the fetch ends, after the base onFinished has run.
            unregister(CreateBookingActivity.this);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onSuccess(final Context context, Intent intent) {
            progressHelper.dismissProgress();
            Bundle b = intent.getExtras();
            // The "data" extra is a serialized map merged into AppState before the version check,
            // so checkVersion reads the fresh username and authentication state.
            Map<String, Object> data = (Map<String, Object>) b.getSerializable("data");
            appState.updateFromMap(data);

            // The answer selects a branch below; any value other than 1 or 2 closes the screen.
            int res = VersionChecker.checkVersion(CreateBookingActivity.this, appState.getUsername(), appState.isAuthenticated());
            // 1: update required, 2: update suggested
            if (res == 1) {
                AlertBuilder builder = new AlertBuilder(context);
                builder.setMessage(Html.fromHtml(context.getString(R.string.update_version_alert_message_mandatory)))
                        .setTitle(context.getString(R.string.update_version_alert_title));
                builder.setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Logger.debug("egoCarsharing", "App non aggiornata, logout");
                        // Mandatory update: lock the app, log out and restart at SplashActivity
                        // with the task cleared, so no screen of the old session stays behind.
                        AppState.getInstance(CreateBookingActivity.this).setLocked(true);
                        AuthService.getInstance(CreateBookingActivity.this).logout();
                        Intent intent = new Intent(CreateBookingActivity.this, SplashActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        Tracker.getInstance().trackEvent("M", "L1");
                    }
                });
                builder.create().show();
            } else if (res == 2) {
                AlertBuilder builder = new AlertBuilder(context);
                builder.setMessage(Html.fromHtml(context.getString(R.string.update_version_alert_message)))
                        .setTitle(context.getString(R.string.update_version_alert_title));
                builder.setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Logger.debug("egoCarsharing", "App non aggiornata, continuo");
                        // Locking here suppresses later suggested-update prompts: VersionChecker
                        // then answers 0.
                        AppState.getInstance(CreateBookingActivity.this).setLocked(true);
                        // Both the suggested-update dialog and the default branch close with
                        // RESULT_CANCELED, even though a booking was created.
                        CreateBookingActivity.this.setResult(Activity.RESULT_CANCELED);
                        CreateBookingActivity.this.finish();
                    }
                });
                // Once locked, VersionChecker answers 0 and the branch below closes the screen.
                if (!AppState.getInstance(context).isLocked()) builder.create().show();
            } else {
                CreateBookingActivity.this.setResult(Activity.RESULT_CANCELED);
                CreateBookingActivity.this.finish();
            }
        }
    }
}
