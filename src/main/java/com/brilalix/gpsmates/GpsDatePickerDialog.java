/*
 * Date picker that records each change in GPSMate's picked year, month and day. Its apply button
 * opens dialog 15, which then works with those values.
 */
package com.brilalix.gpsmates;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import com.brilalix.locmate.R;

public final class GpsDatePickerDialog extends DatePickerDialog
{
	final GPSMate gpsMate;

	public GpsDatePickerDialog( GPSMate mate, Context context,
			int year, int monthOfYear, int dayOfMonth )
	{
		// No date-set listener is passed, so the picked values come only from onDateChanged.
		super( context, null, year, monthOfYear, dayOfMonth );
		gpsMate = mate;
		setTitle( R.string.title_date );

		// The positive button opens dialog 15.
		this.setButton( BUTTON_POSITIVE, GPSMate.instance
				.getString( R.string.dlg_apply ), new ShowDialogClickListener( this ) );

	}

	/**
	 * @see android.app.DatePickerDialog#onDateChanged(android.widget.DatePicker,
	 *      int, int, int)
	 */
	@Override
	public final void onDateChanged( DatePicker view, int year, int month,
			int day )
	{

		// These values go to GPSMate.instance, not to the gpsMate field. The month is zero-based,
		// as DatePicker reports it.
		GPSMate.instance.pickedYear = year;
		GPSMate.instance.pickedMonth = month;
		GPSMate.instance.pickedDay = day;

	}

}
