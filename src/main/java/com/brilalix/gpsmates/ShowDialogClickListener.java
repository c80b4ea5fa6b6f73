/*
 * Apply-button handler for GpsDatePickerDialog. It opens dialog 15 on that dialog's GPSMate and
 * ignores the dialog and button passed in.
 */
package com.brilalix.gpsmates;

import android.content.DialogInterface;

final class ShowDialogClickListener implements DialogInterface.OnClickListener
{
	private GpsDatePickerDialog	dialog;

	ShowDialogClickListener( GpsDatePickerDialog datePickerDialog )
	{
		dialog = datePickerDialog;
	}

	@Override
	public final void onClick( DialogInterface dialog, int which )
	{
		this.dialog.gpsMate.showDialog( 15 );
	}

}
