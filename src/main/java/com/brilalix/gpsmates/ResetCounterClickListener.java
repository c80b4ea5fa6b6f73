/*
 * Resets GPSMate's attempt counter to zero once it has reached AppSettings.timeoutSeconds. The
 * current dialog is then dismissed in every case.
 */
package com.brilalix.gpsmates;

import android.content.DialogInterface;

final class ResetCounterClickListener implements DialogInterface.OnClickListener
{

	private GPSMate gpsMate;

	ResetCounterClickListener( GPSMate gpsMate )
	{
		this.gpsMate = gpsMate;
	}

	@Override
	public final void onClick( DialogInterface dialog, int whichButton )
	{
		if ( gpsMate.attempts >= AppSettings.timeoutSeconds )
		{
			GPSMate.instance.attempts = 0;
		}
		gpsMate.dismissDialog();

	}

}
