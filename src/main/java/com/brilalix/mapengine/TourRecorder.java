package com.brilalix.mapengine;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brilalix.gpsmates.AppSettings;
import com.brilalix.gpsmates.GPSMate;

/**
 * Writes each position accepted by the filter to a tour file and sums the filter's distances.
 */
public final class TourRecorder extends PositionListener {

	/**
	 * Make a new TourRecorder object. Starts a new tour in the tour directory.
	 */
	public TourRecorder() {
		initialize(AppSettings.tourDir + com.android.vending.licensing.p.b(), null);
	}

	/**
	 * Make a new TourRecorder object that records into the tour file at "path".
	 */
	public TourRecorder(String path) {
		initialize(path, null);
	}

	/**
	 * Make a new TourRecorder object. The points captured will be appended to the given tour.
	 */
	public TourRecorder(DashedTrackLayer tour) {
		initialize(null, tour);
	}

	private TourFileWriter writer;
	private TrackPoint point;
	/**
	 * This filter is static and shared by every recorder. setPointFilter also changes it for a
	 * recorder that is already running.
	 */
	private static TrackFilter pointFilter = new SmallGapTrackFilter();
	public double totalDistance;

	public static void setPointFilter(TrackFilter pointFilter) {
		TourRecorder.pointFilter = pointFilter;
	}

	private void initialize(String path, DashedTrackLayer tour) {

		totalDistance = 0;
		pointFilter.reset();
		point = new TrackPoint();

		if (tour != null)
			writer = new TourFileWriter(tour);
		else
			writer = new TourFileWriter(path);

		// The recorder keeps receiving positions until stopRecording removes it.
		GPSMate.instance.tours.add(this);
		AppSettings.recording = 1;
		AppSettings.keepLocationOnPause = 1;

	}

	public final TourFileWriter getWriter() {
		return writer;
	}

	@Override
	public final void onPosition(TrackPoint p, int bearing) {

		if (pointFilter.accept(p, bearing)) {
			// The filter supplies the stored point; the same TrackPoint object is reused for every
			// write.
			pointFilter.fillLastPoint(point);

			writer.appendPoint(false, 0, point);

			totalDistance += pointFilter.getDistance();
		}

	}

	/**
	 * Stops the recorder, ensuring that the final data is written to disk.
	 */
	public final void stopRecording() {
		// Undoes the recording and keepLocationOnPause flags that initialize set to 1.
		AppSettings.recording = 0;
		AppSettings.keepLocationOnPause = 0;
		writer.endTour();
		GPSMate.instance.tours.remove(this);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GPSMate.instance);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		// Clears data_curtour. commit() writes synchronously.
		prefsEditor.putString("data_curtour", "");
		prefsEditor.commit();

	}

}
