/*
 * Shows a 24-hour time picker opened at the time given to setTime, and passes the picked time as
 * "H:mm" text to the TimeSelectedListener set by setListener.
 */
package com.alralia.fragments;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    private int hour = 0;
    private int minute = 0;
    private TimeSelectedListener listener;

    public void setListener(TimeSelectedListener listener) {
        this.listener = listener;
    }

    public void setTime(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    public interface TimeSelectedListener {
        void onTimeChosen(String time);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The last argument selects 24-hour mode, so hourOfDay later runs from 0 to 23.
        return new TimePickerDialog(getActivity(), this, hour, minute, true);
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute){
        String hourString = Integer.toString(hourOfDay);
        String minuteString = Integer.toString(minute);
        // Only the minute is zero-padded: 9 h 5 min becomes "9:05" and 21 h 30 min becomes
        // "21:30", while an hour below 10 keeps a single digit.
        if (minuteString.length() == 1) {
            minuteString = "0" + minuteString;
        }
        listener.onTimeChosen(hourString + ":" + minuteString);
    }
}
