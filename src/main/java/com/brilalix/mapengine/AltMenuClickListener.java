/*
 * Opens the tracking view's context menu with GPSMate.altMenu set to true when the screen is
 * unlocked and test or live-server mode is on. Otherwise it shows the lock toast.
 */
package com.brilalix.mapengine;

import android.view.View;

import com.brilalix.gpsmates.AppSettings;
import com.brilalix.gpsmates.GPSMate;

final class AltMenuClickListener implements View.OnClickListener {

	AltMenuClickListener(TrackingViewLayout owner) {
		layout = owner;
	}

	private TrackingViewLayout layout;

	@Override
	public final void onClick(View v) {
		if ((AppSettings.screenLocked == false)
				&& (AppSettings.testMode || AppSettings.liveServer)) {
			GPSMate.instance.altMenu = true;
			GPSMate.instance.openContextMenu(GPSMate.instance.trackingLayout.trackingView);
		} else
			TrackingViewLayout.showLockToast();

	}
}
