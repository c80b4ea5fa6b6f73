package com.brilalix.gpsmates;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TimePicker;

import com.brilalix.locmate.R;

final class GpsTimePickerDialog extends TimePickerDialog {

	final GPSMate mate;

	public GpsTimePickerDialog(GPSMate gpsMate, Context context, int hourOfDay,
			int minute) {
		// 24-hour mode with no time-set listener. Each change is stored in pickedHour and
		// pickedMinute; the positive button applies them.
		super(context, null, hourOfDay, minute, true);
		mate = gpsMate;
		setTitle(R.string.title_time);
		this.setButton(BUTTON_POSITIVE, GPSMate.instance.getString(R.string.dlg_apply),
				new TimeApplyClickListener(this));

	}

	@Override
	public final void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		mate.pickedHour = hourOfDay;
		mate.pickedMinute = minute;
	}

	// Since Android 8, show() lets the apply button call onClick instead of the listener given to
	// setButton, so apply is passed on from here.
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE)
			new TimeApplyClickListener(this).onClick(dialog, which);
		super.onClick(dialog, which);
	}

}
