/*
 * Refreshes the cockpit statistics when a message arrives. Speeds, distances, altitudes and times
 * are read from the shared GPSMate instance and its current position, formatted by the CoordParser
 * and TimeUtil helpers, and written into the Cockpit activity's text views. The no-argument
 * Handler constructor binds to the looper of the thread that creates it, so messages sent from
 * elsewhere are handled on that thread.
 */
package com.brilalix.gpsmates;

import android.os.Handler;
import android.os.Message;

import com.brilalix.locmate.R;
import com.brilalix.mapengine.CoordParser;
import com.brilalix.mapengine.TimeUtil;

final class CockpitHandler extends Handler {
	CockpitHandler(Cockpit activityRef) {
		super();
		mActivityRef = activityRef;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);

		// Only a message with arg1 equal to 1 refreshes the views, and only while
		// selectedDayTripId is 0; any other message changes nothing.
		if ((Cockpit.selectedDayTripId == 0)
				&& (msg.arg1 == 1)) {
			mActivityRef.speedCurrent.setText(CoordParser.formatSpeed("%.1f",
					GPSMate.currentPosition.precision));
			mActivityRef.speedMax.setText("max. "
					+ CoordParser.formatSpeed("%.1f", GPSMate.instance.maxSpeed));
			mActivityRef.speedAvgMoving.setText("\u00D8 "
					+ CoordParser.formatSpeed("%.1f", GPSMate.instance.avgSpeed));
			mActivityRef.speedAvgDay.setText("("
					+ mActivityRef.getString(R.string.cp_day)
					+ ") \u00D8 "
					+ CoordParser.formatSpeed("%.1f", GPSMate.instance.bcAvgSpeedDay));
			mActivityRef.distDay.setText(CoordParser.formatDistance("%.2f",
					GPSMate.instance.distanceSeg));
			mActivityRef.distTotal.setText("("
					+ mActivityRef.getString(R.string.cp_total)
					+ ") "
					+ CoordParser.formatDistance("%.2f", GPSMate.instance.distanceTotal));

			// The elevation is divided by 100 before it reaches formatAltitude.
			mActivityRef.heightCurrent.setText(CoordParser
					.formatAltitude((GPSMate.currentPosition.elevation / 100)));
			mActivityRef.heightMax.setText(CoordParser
					.formatAltitude(GPSMate.instance.maxAltitude)
					+ " (max.)");
			// While minAltitude still holds the UNDEFINED_ALTITUDE marker, maxAltitude is shown as
			// the minimum, so the marker value is never displayed.
			mActivityRef.heightMin.setText(CoordParser
					.formatAltitude((GPSMate.instance.minAltitude == GPSMate.UNDEFINED_ALTITUDE) ? GPSMate.instance.maxAltitude
							: GPSMate.instance.minAltitude)
					+ " (min.)");
			mActivityRef.heightAscend.setText(mActivityRef
					.getString(R.string.cp_ascend)
					+ " " + CoordParser.formatAltitude(GPSMate.instance.ascent));
			mActivityRef.heightDescend.setText(mActivityRef
					.getString(R.string.cp_descend)
					+ " " + CoordParser.formatAltitude(GPSMate.instance.descent));

			mActivityRef.timeMoving.setText(TimeUtil.formatTime(GPSMate.instance.elapsedTime));
			mActivityRef.timeDay.setText("("
					+ mActivityRef.getString(R.string.cp_day)
					+ ") " + TimeUtil.formatTime(GPSMate.instance.bcTimeDay));
			mActivityRef.timeTotal.setText(TimeUtil.formatTime(GPSMate.instance.totalTime)
					+ " ("
					+ mActivityRef.getString(R.string.cp_total)
					+ ")");
			// postInvalidate asks the table to redraw itself and may be called from any thread.
			mActivityRef.statsTable.postInvalidate();
		}
	}

	/**
	 * The activity whose views are written; it is set once in the constructor.
	 */
	private Cockpit mActivityRef = null;
}
