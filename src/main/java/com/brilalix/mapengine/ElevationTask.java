/*
 * Fetches the elevation of one track point off the UI thread and can report it to the app's
 * message handler.
 */
package com.brilalix.mapengine;

import android.os.Message;

import com.brilalix.gpsmates.GPSMate;

final class ElevationTask implements Runnable {

	private TrackPoint t;
	private boolean callback;

	ElevationTask(TrackPoint t, boolean callback) {
		this.t = t;
		this.callback = callback;
	}

	@Override
	public final void run() {
		try {
			// Fetching into a copy leaves the shared point unchanged until the result is known.
			TrackPoint copy = new TrackPoint();
			copy.copyFrom(this.t);
			if (PlaceSearch.fetchElevation(copy)) {
				// only apply the result if the point has not moved meanwhile
				if ((this.t.longitude == copy.longitude) && (this.t.latitude == copy.latitude))
					this.t.elevation= copy.elevation;
				if (callback) {
					Message msg = new Message();
					msg.arg1 = 4;
					// Elevation is kept in hundredths, so 152300 is reported as 1523.
					msg.arg2 = copy.elevation / 100;
					GPSMate.messageHandler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
		}
	}
}
