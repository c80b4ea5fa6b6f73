/*
 * Turns magnetometer and accelerometer readings into a compass heading and, when a target is set,
 * a bearing to that target. Each sensor event stores its latest values in static arrays on
 * GPSMate. Once both kinds have arrived, every event builds the rotation matrix, remaps it and
 * turns it into orientation angles held by the tracking view. The azimuth is corrected by the
 * magnetic declination at the current fix, smoothed through compassFilter and written back as the
 * view's heading.
 */
package com.brilalix.gpsmates;

import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.brilalix.mapengine.TimeUtil;

final class CompassSensorListener implements SensorEventListener {
	private GPSMate gpsMate;

	CompassSensorListener(GPSMate gpsMate) {
		this.gpsMate = gpsMate;
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public final void onSensorChanged(SensorEvent event) {
		int value;
		switch (event.sensor.getType()) {
		case Sensor.TYPE_MAGNETIC_FIELD:
			// The values are copied because the platform may reuse the event's array for later
			// events.
			GPSMate.magneticValues = event.values.clone();
			break;
		case Sensor.TYPE_ACCELEROMETER:
			GPSMate.accelerometerValues = event.values.clone();
			break;
		case Sensor.TYPE_ORIENTATION:
			event.values.clone();
			break;
		}
		if ((GPSMate.magneticValues != null) && (GPSMate.accelerometerValues != null)) {
			SensorManager.getRotationMatrix(GPSMate.rotationMatrix, GPSMate.inclinationMatrix, GPSMate.accelerometerValues,
					GPSMate.magneticValues);
			SensorManager.remapCoordinateSystem(GPSMate.rotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X,
					GPSMate.remappedMatrix);
			// Index 0 of the result is the azimuth in radians; the tracking view's sensorValues
			// array is overwritten in place.
			SensorManager.getOrientation(GPSMate.remappedMatrix, gpsMate.trackingLayout.trackingView.sensorValues);

			value = (int) (gpsMate.trackingLayout.trackingView.sensorValues[0] * 180 / Math.PI);

			GeomagneticField gmf = new GeomagneticField(gpsMate.currentLatitude, gpsMate.currentLongitude,
					gpsMate.currentAltitude, System.currentTimeMillis());

			// The compound assignment adds the float declination and truncates the sum back to an
			// int.
			value += gmf.getDeclination();

			// adjust display orientation
			value = value - 90 + gpsMate.headingOffset;
			// 720 is added so the sample stays positive before averaging. For example, azimuth 10,
			// declination 2 and offset 0 give -78, which is stored as 642; 642 % 360 is 282.
			GPSMate.compassFilter.addSample(value + 720);
			gpsMate.trackingLayout.trackingView.heading = GPSMate.compassFilter.getAverage() % 360;

			if (gpsMate.target != null) {
				// The longitude difference is scaled by the cosine of the latitude so that
				// east-west and north-south offsets use a comparable scale.
				double dx = gpsMate.target.longitude - GPSMate.currentPosition.longitude;
				// latitude is stored in units of 1e-8 radians
				double dLong = Math.cos(GPSMate.currentPosition.latitude
						/ 1E08) * dx;
				double dy = gpsMate.target.latitude - GPSMate.currentPosition.latitude;

				gpsMate.targetBearing = (int) (180 * Math.atan2(dy, dLong) / 3.14159265);
				// atan2 counts counterclockwise from east, and 450 minus that angle gives a
				// clockwise bearing from north. North (90) becomes 360 % 360 = 0, and south (-90)
				// becomes 540 % 360 = 180.
				gpsMate.targetBearing = (450 - gpsMate.targetBearing) % 360;
				// The difference is not wrapped into 0..359 here.
				gpsMate.relativeBearing = gpsMate.targetBearing - gpsMate.trackingLayout.trackingView.heading;
			}

		}
		if (gpsMate.trackingLayout.trackingView != null) {
			TimeUtil.now();
		}

	}
}
