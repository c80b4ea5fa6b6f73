package com.brilalix.gpsmates;

import android.view.View;

/**
 * Closes the cockpit with result 11. Clicks are ignored while the screen is locked.
 */
final class CockpitCloseListener implements View.OnClickListener {
	private Cockpit cockpit;

	CockpitCloseListener(Cockpit cockpit) {
		this.cockpit = cockpit;
	}

	@Override
	public final void onClick(View v) {
		if (!AppSettings.screenLocked) {
			AppSettings.keepLocationOnPause = 1;
			cockpit.setResult(11);
			cockpit.finish();
		}
	}
}
