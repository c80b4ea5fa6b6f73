/*
 * Handles a tap on the cockpit control. If the screen is unlocked, it sets keepLocationOnPause and
 * starts Cockpit for a result from the GeoCaching activity. Otherwise it shows a lock-screen toast
 * using GPSMate's context.
 */
package com.brilalix.mapengine;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.brilalix.gpsmates.AppSettings;
import com.brilalix.gpsmates.Cockpit;
import com.brilalix.gpsmates.GPSMate;
import com.brilalix.gpsmates.GeoCaching;
import com.brilalix.locmate.R;

/**
 * Opens the cockpit picker (keepLocationOnPause 1, request code 11) unless the screen is locked.
 */
final class CockpitClickListener implements View.OnClickListener {

	private GeoCacheViewLayout layout;
	CockpitClickListener(GeoCacheViewLayout layout) {
		this.layout = layout;
	}
	
	@Override
	public final void onClick(View v) {
		// Needs GeoCaching.instance, or GPSMate.instance for the toast, to be non-null at tap
		// time.
		if(!AppSettings.screenLocked) {
	         // Set before starting the activity, so the value is already 1 when the current
	         // activity pauses.
	         AppSettings.keepLocationOnPause = 1;
	         Intent i = new Intent(GeoCaching.instance, Cockpit.class);
	         GeoCaching.instance.startActivityForResult(i, 11);
		} else {
	         // This branch only runs while the screen is locked, so it always shows entry 1.
	         Toast.makeText(GPSMate.instance, GPSMate.instance.getApplicationContext().getResources().getStringArray(R.array.toast_lockscreen)[AppSettings.screenLocked?1:0], Toast.LENGTH_SHORT).show();
		}
	}

}
