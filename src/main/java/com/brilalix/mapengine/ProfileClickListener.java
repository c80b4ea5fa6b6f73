package com.brilalix.mapengine;

import android.content.Intent;
import android.view.View;

import com.brilalix.gpsmates.AppSettings;
import com.brilalix.gpsmates.GPSMate;
import com.brilalix.gpsmates.Profile;

final class ProfileClickListener implements View.OnClickListener {

	ProfileClickListener(TrackingViewLayout owner) {
		layout = owner;
	}

	private TrackingViewLayout layout;

	@Override
	public final void onClick(View v) {

		if ((AppSettings.screenLocked == false)
				&& (AppSettings.testMode || AppSettings.liveServer)) {
			// Request code 11 identifies the Profile result when it returns. keepLocationOnPause is set to
			// 1 before the activity starts.
			AppSettings.keepLocationOnPause = 1;

			Intent myIntent = new Intent(GPSMate.instance, Profile.class);
			GPSMate.instance.startActivityForResult(myIntent, 11);
		} else
			TrackingViewLayout.showLockToast();
	}
}
