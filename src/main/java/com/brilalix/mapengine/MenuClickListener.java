package com.brilalix.mapengine;

import android.view.View;

import com.brilalix.gpsmates.AppSettings;
import com.brilalix.gpsmates.GPSMate;

final class MenuClickListener implements View.OnClickListener {

	MenuClickListener(TrackingViewLayout owner) {
		layout = owner;
	}

	private TrackingViewLayout layout;

	@Override
	public final void onClick(View v) {
		if ((AppSettings.tracking == false)
				&& (AppSettings.testMode || AppSettings.liveServer)) {
			// altMenu is set before the context menu opens. AltMenuClickListener differs only in
			// setting it true.
			GPSMate.a.altMenu = false;

			GPSMate.a.openContextMenu(GPSMate.a.trackingLayout.trackingView);
		} else
			TrackingViewLayout.dispatch();

	}
}
