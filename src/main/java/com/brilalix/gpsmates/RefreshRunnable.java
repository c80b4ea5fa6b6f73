package com.brilalix.gpsmates;

import android.os.Message;

/**
 * Ticks GPSMate, posts message arg1 5 and redraws the map view. Any exception is ignored.
 */
final class RefreshRunnable implements Runnable {
	private GPSMate gpsMate;

	RefreshRunnable(GPSMate gpsMate) {
		this.gpsMate = gpsMate;
	}

	@Override
	public final void run() {
		try {
			GPSMate.tick();
			Message msgSpeed = new Message();
			msgSpeed.arg1 = 5;
			GPSMate.uiHandler.sendMessage(msgSpeed);
			gpsMate.trackingLayout.trackingView.postInvalidate();
		} catch (Exception e) {

		}

	}
}
