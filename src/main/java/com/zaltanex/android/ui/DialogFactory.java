/*
 * Builds a date-picker dialog bound to a CKProperty. The picker starts on the stored date or on
 * today. OK writes the chosen day back unless it is before the optional lower bound, Remove clears
 * the value, and Cancel leaves it unchanged. The caller must show the returned dialog.
 */
package com.zaltanex.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.Toast;

import com.obnovia.appcorekit.kvo.CKProperty;
import com.obnovia.appcorekit.utils.DateUtils;
import com.zaltanex.android.R;

import java.util.Calendar;
import java.util.Date;

public class DialogFactory {

	/**
	 * A date picker for a Date property, not yet shown. OK stores the chosen day at local
	 * midnight, unless it falls before the lower bound's date; Remove stores null.
	 */
	public static Dialog createDialogForEditingDate(final CKProperty value, final CKProperty lowerBound, final Context context, int titleResId) {
		final DatePicker datePicker = new DatePicker(context);
		Calendar calendar = Calendar.getInstance();
		Date current = (Date)value.getValue();
		// A null value opens the picker on today; only year, month and day are read, so the stored
		// time of day is dropped.
		calendar.setTime(current != null ? current : DateUtils.today());
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);

		return new AlertDialog.Builder(context)
		.setTitle(context.getResources().getString(titleResId))
		.setView(datePicker)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Calendar chosen = Calendar.getInstance();
				// clear() zeroes every field first, so the stored value is midnight of the chosen
				// day. The picker's 0-based month matches Calendar's.
				chosen.clear();
				chosen.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
				Date lowerDate = lowerBound != null ? (Date)lowerBound.getValue() : null;
				// The bound keeps its time of day: with a bound at 14:00 on some day, choosing
				// that same day gives its midnight, which is earlier, so it is refused.
				if (lowerDate != null && chosen.getTime().before(lowerDate)) {
					Toast.makeText(context, R.string.date_picker_error, Toast.LENGTH_LONG).show();
					// The toast only reports the refusal; the value stays as it was.
					return;
				}
				value.setValue(chosen.getTime());
			}
		})
		.setNeutralButton(R.string.Remove, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				value.setValue(null);
			}
		})
		.setNegativeButton(android.R.string.cancel, null)
		.create();
	}
}
