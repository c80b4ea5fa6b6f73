/*
 * Connects a tap to the TrackingViewLayout given at construction, whose map renderer's tracking it
 * toggles, or else to its static lock toast.
 */
package com.brilalix.mapengine;

import android.view.View;

import com.brilalix.gpsmates.AppSettings;

final class LockClickListener implements View.OnClickListener {

	LockClickListener(TrackingViewLayout owner) {
		layout = owner;
	}

	private TrackingViewLayout layout;

	@Override
	public final void onClick(View v) {
		// Toggles tracking only when the screen is unlocked and in test or live-server mode; otherwise the
		// tap goes to showLockToast().
		if ((AppSettings.screenLocked == false)
				&& (AppSettings.testMode || AppSettings.liveServer)) {
			// The renderer is reached through the layout at tap time, so a replaced tracking view
			// or renderer is used.
			layout.trackingView.mapRenderer.toggleTracking();
		} else
			TrackingViewLayout.showLockToast();

	}
}
