package com.landadex.enel.carsharing.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A date picker dialog that opens on the given date and hands the chosen date to its listener.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Receives the date the user picked.
     */
    public interface DateSelectedListener {
        void onDateSelected(Date date);
    }

    private final int year;
    private final int month;
    private final int day;
    private final Activity activity;
    private final DateSelectedListener listener;

    /**
     * month is 0-based, as in Calendar.MONTH.
     */
    public DatePickerFragment(int year, int month, int day, Activity activity, DateSelectedListener listener) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new DatePickerDialog(activity, this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        listener.onDateSelected(new GregorianCalendar(year, month, dayOfMonth).getTime());
    }
}
