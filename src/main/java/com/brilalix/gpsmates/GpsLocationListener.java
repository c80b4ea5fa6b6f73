/*
 * Handles each location fix. It converts the fix to fixed-point units and stores it both in
 * MapConfig and in the shared GPSMate.currentPosition, then derives grid coordinates through
 * geoReference. After that it steers route navigation, updates the distance to a set target and
 * accumulates trip statistics while tours are open. Finally it refreshes the tracking display and
 * hands the position to the map renderer and to each open tour. currentPosition is filled first
 * because every later step reads it.
 */
package com.brilalix.gpsmates;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.brilalix.mapengine.AppState;
import com.brilalix.mapengine.CoordParser;
import com.brilalix.mapengine.GeoReference;
import com.brilalix.mapengine.MapConfig;
import com.brilalix.mapengine.PositionListener;
import com.brilalix.mapengine.TimeUtil;

public final class GpsLocationListener implements LocationListener
{
	private GPSMate gpsMate;

	public GpsLocationListener( GPSMate gpsMate )
	{
		this.gpsMate = gpsMate;
	}

	@Override
	public final void onLocationChanged( Location location )
	{
		// These float copies feed the declination lookup in the compass listener.
		gpsMate.currentLatitude = (float) location.getLatitude();
		gpsMate.currentLongitude = (float) location.getLongitude();
		gpsMate.currentAltitude = (float) location.getAltitude();

		// degrees to units of 1e-8 radians
		MapConfig.getInstance().lastFix.minY = (int) (location
				.getLongitude() * 1.7453292519943295E06);
		// For example, 48.0 degrees times 1745329.25 is about 83775804. In lastFix, minY takes the
		// longitude and minX takes the latitude.
		MapConfig.getInstance().lastFix.minX = (int) (location.getLatitude() * 1.7453292519943295E06);
		MapConfig.getInstance().longitude = (int) (location.getLongitude() * 1.7453292519943295E06);
		MapConfig.getInstance().latitude = (int) (location.getLatitude() * 1.7453292519943295E06);

		// Altitude is kept in centimetres and speed in tenths of m/s, so 12.34 m gives 1234 and
		// 5.0 m/s gives 50.
		MapConfig.getInstance().altitude = (int) (100.0 * location.getAltitude());
		MapConfig.getInstance().speed = (int) (location.getSpeed() * 10.0f);

		MapConfig.getInstance();
		MapConfig.getInstance();

		MapConfig.getInstance().bearing = location.getBearing();

		GPSMate.currentPosition.longitude = MapConfig.getInstance().longitude;
		GPSMate.currentPosition.latitude = MapConfig.getInstance().latitude;

		GPSMate.currentPosition.elevation = MapConfig.getInstance().altitude;

		// setLatLon is called first so that the easting, northing, zone and band getters below
		// read this fix.
		gpsMate.geoReference.setLatLon(GPSMate.currentPosition.latitude,
				GPSMate.currentPosition.longitude);
		GPSMate.currentPosition.easting = gpsMate.geoReference
				.getEasting();
		GPSMate.currentPosition.northing = gpsMate.geoReference
				.getNorthing();
		GPSMate.currentPosition.zoneNumber = (short) gpsMate.geoReference
				.getZoneNumber();
		GPSMate.currentPosition.bandLetter = (short) gpsMate.geoReference
				.getBandLetter();

		// precision here holds the speed in tenths of km/h: speed 50 (5 m/s) times 3.6 gives 180.
		GPSMate.currentPosition.precision = (short) (int) (3.6 * MapConfig.getInstance().speed);

		GPSMate.currentPosition.timestamp = TimeUtil.now();

		// Route following runs only when the tracker has entries and a destination is set. A
		// result of -1 from findNearest skips navigation.
		if (gpsMate.routeTracker.entries.size() != 0
				&& AppState.getInstance().getDestination() != null) {
			int tracked = gpsMate.routeTracker.findNearest(GPSMate.currentPosition,
					gpsMate.activeRoute, "");
			if (tracked != -1) {
				// take next instruction direct
				gpsMate.navigateTo(tracked, true);
			}
		}

		if (gpsMate.target != null) {
			gpsMate.distanceToTarget = (int) CoordParser.distanceMeters(GPSMate.currentPosition, gpsMate.target);

		}

		// Trip statistics are kept only while the tours list is non-empty.
		if (gpsMate.tours.size() != 0)
		{

			// Because precision holds the current speed, maxSpeed keeps the top speed in the same
			// units.
			if (GPSMate.currentPosition.precision > gpsMate.maxSpeed)
			{
				gpsMate.maxSpeed = GPSMate.currentPosition.precision;
			}

			// A lastPoint.index of 0 means there is no previous point, so the first fix adds no
			// distance. The index is set to 1 after the copy.
			if (gpsMate.lastPoint.index != 0)
			{

				gpsMate.distanceTotal += (int) CoordParser.distanceMeters(GPSMate.currentPosition, gpsMate.lastPoint);
				gpsMate.distanceSeg	+= (int) CoordParser.distanceMeters(GPSMate.currentPosition, gpsMate.lastPoint);

				// Elevations are in centimetres, so dividing by 100 gives whole metres. Only steps
				// of more than 25 m between consecutive fixes count: a 30 m rise adds 30, while a
				// 20 m rise adds nothing.
				int d = (GPSMate.currentPosition.elevation - gpsMate.lastPoint.elevation) / 100;
				if (d > 25) {
					gpsMate.ascent += d;
				}
				if (d < -25) {
					gpsMate.descent -= d;
				}
			}
			gpsMate.lastPoint.copyFrom(GPSMate.currentPosition);
			gpsMate.lastPoint.index = 1;

			if (location.getAltitude() > gpsMate.maxAltitude) {
				gpsMate.maxAltitude = (int) location.getAltitude();
			}
			if (location.getAltitude() < gpsMate.minAltitude) {
				gpsMate.minAltitude = (int) location.getAltitude();
			}

			// Integer arithmetic with a factor of 36: a distanceTotal of 1000 over an elapsedTime
			// of 360 gives 36000 / 360 = 100. A zero time is skipped, so no division by zero
			// occurs.
			if (gpsMate.elapsedTime != 0)
				gpsMate.avgSpeed = (gpsMate.distanceTotal * 36) / gpsMate.elapsedTime;
			if (gpsMate.movingTime != 0) {
				gpsMate.movingAvgSpeed = (gpsMate.distanceTotal * 36) / gpsMate.movingTime;
			}

			location.getAltitude();

		}

		if (gpsMate.trackingLayout != null)
		{
			// Speed in tenths of m/s times 3.6 gives tenths of km/h.
			gpsMate.updateSpeed(3.6f * MapConfig.getInstance().speed);
			// The map follows the position unless a target is set on tab 1. A longitude of 190 degrees,
			// outside any valid coordinate, means no target.
			if ((gpsMate.trackingLayout.trackingView.mapRenderer.getDefaultPosition() == null)
					|| (gpsMate.trackingLayout.trackingView.mapRenderer.getDefaultPosition().longitude == GeoReference
							.degreesMinutesToInt(190.0f, 0.0f, 0.0f))
					|| (AppSettings.activeScreen != 1))
			{
				gpsMate.updatePosition(MapConfig.getInstance().longitude,
						MapConfig.getInstance().latitude);
				gpsMate.updateAltitude(MapConfig.getInstance().altitude / 100);
			}
			gpsMate.trackingLayout.trackingView.postInvalidate();
		}
		// The camera gets the raw fix on every update, even when the map stays on a target.
		gpsMate.trackingLayout.trackingView.mapRenderer.camera.gpsLongitude = MapConfig.getInstance().longitude;
		gpsMate.trackingLayout.trackingView.mapRenderer.camera.gpsLatitude = MapConfig.getInstance().latitude;

		GPSMate.instance.trackingLayout.trackingView.mapRenderer
				.onLocationChanged(MapConfig.getInstance());

		// Each open tour gets the position and the bearing truncated to whole degrees.
		for (int i = 0; i < gpsMate.tours.size(); i++) {
			((PositionListener) gpsMate.tours.get(i)).onPosition(
					GPSMate.currentPosition, (int) MapConfig.getInstance().bearing);
		}
		TimeUtil.now();
	}

	@Override
	public final void onProviderDisabled(String provider) {

	}

	@Override
	public final void onProviderEnabled(String provider) {

	}

	@Override
	public final void onStatusChanged(String provider, int status,
			Bundle extras) {

	}

}
