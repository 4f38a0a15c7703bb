/*
 * Shows a date picker dialog opened at the date given to setDate, and hands the date the user
 * confirms to the DateSelectedListener set by setListener, so both setters are meant to be called
 * before the dialog is shown.
 */
package com.alralia.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.text.ParseException;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private int year = 0;
    private int month = 0;
    private int day = 0;
    private DateSelectedListener listener;

    /**
     * m goes to the dialog unchanged, so it must be zero-based as DatePickerDialog expects (0 for
     * January); without this call all three values stay 0.
     */
    public void setDate(int y, int m, int d) {
        year = y;
        month = m;
        day = d;
    }

    public void setListener(DateSelectedListener listener) {
        this.listener = listener;
    }

    public interface DateSelectedListener {
        void onDateChosen(int year, int month, int day) throws ParseException;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day){
        try {
            // The dialog reports a zero-based month, so adding one sends a calendar month: the
            // third month arrives as 2 and leaves as 3.
            listener.onDateChosen(year, month + 1, day);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
}
