package com.brilalix.gpsmates;

import android.os.Handler;
import android.os.Message;

import com.brilalix.locmate.R;
import com.brilalix.mapengine.CoordParser;
import com.brilalix.mapengine.TimeUtil;

/**
 * Refreshes the Cockpit text views from the GPSMate statistics.
 */
final class CockpitHandler extends Handler {
	CockpitHandler(Cockpit activityRef) {
		super();
		mActivityRef = activityRef;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);

		// Only display mode 0 with arg1 == 1 updates. Other messages are ignored.
		if ((Cockpit.displayMode == 0)
				&& (msg.arg1 == 1)) {
			mActivityRef.speedText.setText(CoordParser.formatDistance("%.1f",
					GPSMate.lastFix.speed));
			mActivityRef.maxSpeedText.setText("max. "
					+ CoordParser.formatDistance("%.1f", GPSMate.instance.maxSpeed));
			mActivityRef.avgSpeedText.setText("\u00D8 "
					+ CoordParser.formatDistance("%.1f", GPSMate.instance.avgSpeed));
			mActivityRef.dayAvgSpeedText.setText("("
					+ ((Cockpit) mActivityRef).getString(R.string.cp_day)
					+ ") \u00D8 "
					+ CoordParser.formatDistance("%.1f", GPSMate.instance.dayAvgSpeed));
			mActivityRef.distanceText.setText(CoordParser.formatDistance("%.2f",
					(double) GPSMate.instance.distance));
			mActivityRef.totalDistanceText.setText("("
					+ ((Cockpit) mActivityRef).getString(R.string.cp_total)
					+ ") "
					+ CoordParser.formatDistance("%.2f", (double) GPSMate.instance.totalDistance));

			// The fix altitude is divided by 100 before formatting, unlike the max and min values.
			// For example, 52300 is shown as 523.
			mActivityRef.altitudeText.setText(CoordParser
					.formatAltitude((GPSMate.lastFix.altitude / 100)));
			mActivityRef.maxAltitudeText.setText(CoordParser
					.formatAltitude(GPSMate.instance.maxAltitude)
					+ " (max.)");
			// While no minimum has been recorded yet, the maximum is shown as the minimum.
			mActivityRef.minAltitudeText.setText(CoordParser
					.formatAltitude((GPSMate.instance.minAltitude == GPSMate.UNDEFINED_ALTITUDE) ? GPSMate.instance.maxAltitude
							: GPSMate.instance.minAltitude)
					+ " (min.)");
			mActivityRef.ascentText.setText(((Cockpit) mActivityRef)
					.getString(R.string.cp_ascend)
					+ " " + CoordParser.formatAltitude(GPSMate.instance.ascent));
			mActivityRef.descentText.setText(((Cockpit) mActivityRef)
					.getString(R.string.cp_descend)
					+ " " + CoordParser.formatAltitude(GPSMate.instance.descent));

			mActivityRef.timeText.setText(TimeUtil.formatTime(GPSMate.instance.tourTime));
			mActivityRef.dayTimeText.setText("("
					+ ((Cockpit) mActivityRef).getString(R.string.cp_day)
					+ ") " + TimeUtil.formatTime(GPSMate.instance.dayTime));
			mActivityRef.totalTimeText.setText(TimeUtil.formatTime(GPSMate.instance.totalTime)
					+ " ("
					+ ((Cockpit) mActivityRef).getString(R.string.cp_total)
					+ ")");
			// postInvalidate queues a redraw of the chart rather than drawing now.
			mActivityRef.chartView.postInvalidate();
		}
	}

	private Cockpit mActivityRef = null;
}
