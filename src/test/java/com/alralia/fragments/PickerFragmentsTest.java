/*
 * Shows DatePickerFragment and TimePickerFragment in a bare FragmentActivity host and checks both
 * directions. Each dialog opens on the values set before showing, and pressing OK reports the
 * chosen value as text through the host's listener. shown commits the fragment and runs the main
 * looper so the dialog exists before it is read.
 */
package com.alralia.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PickerFragmentsTest {

	/** No screen of the app shows the pickers yet: a host that listens as such a screen would. */
	public static class Host extends FragmentActivity implements DatePickerFragment.DateSelectedListener, TimePickerFragment.TimeSelectedListener {
		/**
		 * The last value either listener reported, as text; null until a picker reports.
		 */
		String chosen;

		public void onDateChosen(int year, int month, int day) {
			// Example: the dialog date 2025, month 0, day 7 arrives here as month 1 and gives
			// "7/1/2025".
			chosen = day + "/" + month + "/" + year;
		}

		public void onTimeChosen(String time) {
			chosen = time;
		}
	}

	static Dialog shown(Host host, android.support.v4.app.DialogFragment picker) {
		// show commits the fragment transaction asynchronously; idling runs it so the dialog has
		// been created and shown.
		picker.show(host.getSupportFragmentManager(), "picker");
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void datePickerOpensOnGivenDateAndReportsMonthFromOne() {
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		DatePickerFragment picker = new DatePickerFragment();
		// The month reads back unchanged from getMonth, which counts from zero, so this is 29
		// February 2024.
		picker.setDate(2024, 1, 29);
		picker.setListener(host);
		DatePickerDialog dialog = (DatePickerDialog) shown(host, picker);
		assertEquals(2024, dialog.getDatePicker().getYear());
		assertEquals(1, dialog.getDatePicker().getMonth());
		assertEquals(29, dialog.getDatePicker().getDayOfMonth());

		// Month 0 here is January, and the listener receives it counted from one.
		dialog.updateDate(2025, 0, 7);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("7/1/2025", host.chosen);
	}

	@Test
	public void timePickerOpensOnGivenTimeAndReportsPaddedMinutes() {
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		TimePickerFragment picker = new TimePickerFragment();
		picker.setTime(21, 30);
		picker.setListener(host);
		TimePickerDialog dialog = (TimePickerDialog) shown(host, picker);
		assertEquals(21, shadowOf(dialog).getHourOfDay());
		assertEquals(30, shadowOf(dialog).getMinute());
		// The dialog uses the 24-hour view, so 21 stays 21 rather than becoming 9 PM.
		assertEquals(true, shadowOf(dialog).getIs24HourView());

		dialog.updateTime(9, 5);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The hour is unpadded and the minutes take two digits: 9 and 5 become "9:05".
		assertEquals("9:05", host.chosen);
	}
}
