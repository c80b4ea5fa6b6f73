package com.brilalix.gpsmates;

import android.content.DialogInterface;

/**
 * Apply-button handler for GpsTimePickerDialog. It passes the owning GPSMate's pickedHour and
 * pickedMinute to applyTime.
 */
final class TimeApplyClickListener implements DialogInterface.OnClickListener
{
	private GpsTimePickerDialog	dialog;

	TimeApplyClickListener( GpsTimePickerDialog timePickerDialog )
	{
		dialog = timePickerDialog;
	}

	@Override
	public final void onClick( DialogInterface dialog, int which )
	{
		this.dialog.mate.applyTime( this.dialog.mate.pickedHour, this.dialog.mate.pickedMinute );
	}

}
