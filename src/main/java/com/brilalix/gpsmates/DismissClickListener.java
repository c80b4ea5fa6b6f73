/*
 * Dialog button handler that closes GPSMate's current dialog through dismissDialog, whichever
 * button was pressed.
 */
package com.brilalix.gpsmates;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
	private GPSMate gpsMate;

	DismissClickListener(GPSMate gpsMate) {
		this.gpsMate = gpsMate;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		gpsMate.dismissDialog();
	}
}
