/*
 * Closes GPSMate only once the attempt counter has reached AppSettings.timeoutSeconds, resetting
 * the counter first. Below that limit a click does nothing.
 */
package com.brilalix.gpsmates;

import android.content.DialogInterface;

final class ResetAndFinishClickListener implements
		DialogInterface.OnClickListener {

	private GPSMate gpsMate;

	ResetAndFinishClickListener(GPSMate gpsMate) {
		this.gpsMate = gpsMate;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		if (gpsMate.attempts >= AppSettings.timeoutSeconds) {
			GPSMate.instance.attempts = 0;
			gpsMate.finish();
		}
	}
}
