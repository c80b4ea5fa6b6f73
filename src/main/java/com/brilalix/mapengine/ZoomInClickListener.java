package com.brilalix.mapengine;

import android.view.View;

import com.brilalix.gpsmates.AppSettings;

final class ZoomInClickListener implements View.OnClickListener {

	ZoomInClickListener(TrackingViewLayout owner) {
		layout = owner;
	}

	private TrackingViewLayout layout;

	@Override
	public final void onClick(View v) {
		// Zooms in (to the next smaller scale) only when the screen is unlocked and in test or live-server mode; otherwise the tap goes
		// to showLockToast().
		if ((AppSettings.screenLocked == false)
				&& (AppSettings.testMode || AppSettings.liveServer)) {
			layout.trackingView.mapRenderer.zoomBy(-1);
		} else
			TrackingViewLayout.showLockToast();

	}
}
