/*
 * Opens the registration web page through a view intent, handled by whichever app takes it. After
 * the activity has been started, it dismisses the current GPSMate dialog.
 */
package com.brilalix.gpsmates;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class RegistrationClickListener implements DialogInterface.OnClickListener {
	private GPSMate gpsMate;

	RegistrationClickListener(GPSMate gpsMate) {
		this.gpsMate = gpsMate;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		Intent i = new Intent().setAction(Intent.ACTION_VIEW);
		i.setData(Uri.parse("http://www.product.example/de/produkte/registrierung.php"));
		gpsMate.startActivity(i);
		gpsMate.dismissDialog();
	}
}
