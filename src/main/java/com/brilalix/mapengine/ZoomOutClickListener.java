package com.brilalix.mapengine;

import android.view.View;

import com.brilalix.gpsmates.AppSettings;

final class ZoomOutClickListener implements View.OnClickListener {

	ZoomOutClickListener(TrackingViewLayout owner) {
		layout = owner;
	}

	private TrackingViewLayout layout;

	@Override
	public final void onClick(View v) {
		// Zooms out (to the next larger scale) only when the screen is unlocked and in test or live-server mode; otherwise the tap goes
		// to showLockToast().
		if ((AppSettings.screenLocked == false)
				&& (AppSettings.testMode || AppSettings.liveServer)) {
			layout.trackingView.mapRenderer.zoomBy(1);
		} else
			TrackingViewLayout.showLockToast();

	}
}
