package com.brilalix.mapengine;

import android.view.View;

import com.brilalix.gpsmates.AppSettings;

final class LockLongClickListener implements View.OnLongClickListener {

	LockLongClickListener(TrackingViewLayout owner) {
		layout = owner;
	}

	private TrackingViewLayout layout;

	@Override
	public final boolean onLongClick(View v) {
		// Flips AppSettings.screenLocked and re-applies the current lock mode. The long click is
		// always consumed, even when the mode check fails.
		if (AppSettings.testMode || AppSettings.liveServer) {
			AppSettings.screenLocked = !AppSettings.screenLocked;
			TrackingViewLayout.showLockToast();
			layout.trackingView.mapRenderer
					.setLockModeQuietly(layout.trackingView.mapRenderer.lockMode);
		}
		return true;
	}
}
