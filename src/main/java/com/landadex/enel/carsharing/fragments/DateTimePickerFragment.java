package com.landadex.enel.carsharing.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.landadex.enel.carsharing.util.DateUtils;

import org.joda.time.DateTime;

/**
 * Picks a date, then a time, and hands "dd/MM/yyyy HH:mm" with the fieldId it was given back to
 * the hosting activity, which must implement DateListener. It opens on the chosen field's current
 * value, or on now when the field is empty.
 */
public class DateTimePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Argument key of the pickup field's text; the delivery field's text is under "paramDateDelivery".
     */
    public static final String PARAM_DATE_PICKUP = "paramDatePickup";

    /**
     * Receives the field id (0 pickup, 1 delivery) and the chosen date and time.
     */
    public interface DateListener {
        void onDateSelected(int fieldId, String textDateTime);
    }

    private DateTime initial;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String current = getArguments().getInt("fieldId_param") == 0
                ? getArguments().getString(PARAM_DATE_PICKUP) : getArguments().getString("paramDateDelivery");
        initial = current == null || current.isEmpty() ? DateTime.now() : DateUtils.parseDateTime(current);
        return new DatePickerDialog(getActivity(), this, initial.getYear(), initial.getMonthOfYear() - 1,
                initial.getDayOfMonth());
    }

    /**
     * The date is kept and the time dialog opens; its answer completes the value.
     */
    @Override
    public void onDateSet(DatePicker view, final int year, final int month, final int dayOfMonth) {
        final Activity host = getActivity();
        final int fieldId = getArguments().getInt("fieldId_param");
        new TimePickerDialog(host, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                ((DateListener) host).onDateSelected(fieldId,
                        String.format("%02d/%02d/%04d %02d:%02d", dayOfMonth, month + 1, year, hourOfDay, minute));
            }
        }, initial.getHourOfDay(), initial.getMinuteOfHour(), true).show();
    }
}
