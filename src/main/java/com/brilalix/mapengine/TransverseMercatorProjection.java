/*
 * Spherical transverse Mercator projection between track points and screen pixels, built around a
 * fixed origin. toPoint turns radians × 1e8 into radians, projects them onto a unit-sphere plane
 * and passes the plane point to the inherited planeToScreen. toCoord runs screenToPlane and then
 * the inverse formulas. After the inherited fit succeeds, solveAffine probes two anchors to derive
 * a metres-per-pixel scale.
 */
package com.brilalix.mapengine;

import android.graphics.Point;

public final class TransverseMercatorProjection extends GeoReference
{

	/**
	 * Origin longitude in radians, subtracted from every longitude before projecting and added
	 * back after inverting.
	 */
	private double originLon;

	/**
	 * Origin latitude in radians. It shifts plane y so that the origin itself lands on y = 0.
	 */
	private double originLat;

	/**
	 * The origin is given in radians × 1e8 and is stored in radians.
	 */
	public TransverseMercatorProjection(int originLon, int originLat)
	{
		this.originLon = originLon;
		// The int is assigned first and divided afterwards, so the division runs in double:
		// 17453293 becomes 0.17453293 rad.
		this.originLon /= 1.0E8;

		this.originLat = originLat;
		this.originLat /= 1.0E8;
	}

	@Override
	public final Point toPoint(TrackPoint coord)
	{
		return toPoint(coord, false);
	}

	@Override
	public final Point toPoint(TrackPoint coord, boolean destination)
	{
		Point ret = new Point(100, 100);

		FloatPoint point = new FloatPoint();
		point.x = coord.longitude;
		point.y = coord.latitude;

		// adjustScale receives the longitude still in radians × 1e8, because projectPoint divides
		// only later.
		adjustScale(point.x);

		FloatPoint pixel = projectPoint(point);
		// projectPoint returns unit-sphere plane coordinates and planeToScreen maps them to
		// pixels. The int casts below truncate toward zero.
		pixel = planeToScreen(pixel);
		ret.x = (int) pixel.x;
		ret.y = (int) pixel.y;

		return ret;
	}

	/**
	 * Divides coord in place from radians × 1e8 to radians, so a FloatPoint passed in twice is
	 * scaled twice. toPoint always hands it a fresh one.
	 */
	@Override
	protected final FloatPoint projectPoint(FloatPoint coord)
	{
		FloatPoint out = new FloatPoint();
		/*
		 * transverse Mercator projection of a longitude/latitude point relative
		 * to the origin
		 */
		coord.x /= 1.0E8;
		coord.y /= 1.0E8;

		// v0 is cos(lat)·sin(Δlon). At the origin meridian it is 0, so x is 0 there.
		double v0 = Math.sin(coord.x - originLon) * Math.cos(coord.y);
		// This is atanh(v0). v0 reaches ±1 on the equator 90° from originLon, which makes x
		// infinite.
		out.x = (float) (Math.log((1.0 + v0) / (1.0 - v0)) / 2.0);

		// When Δlon is 0 this reduces to lat − originLat, so points on the origin meridian map to
		// their plain latitude offset.
		out.y = (float) (Math.atan(Math.tan(coord.y) / Math.cos(coord.x - originLon)) - originLat);

		return out;
	}

	@Override
	public final TrackPoint toCoord(Point point)
	{
		return toCoord(point, false);
	}

	@Override
	public final TrackPoint toCoord(Point point, boolean destination)
	{
		TrackPoint ret = new TrackPoint();
		FloatPoint pixel = new FloatPoint();
		ret.longitude = 0;
		ret.latitude = 0;
		ret.easting = 0;
		// easting and northing stay 0; only latitude and longitude are filled below.
		ret.northing = 0;

		pixel.x = point.x;
		pixel.y = point.y;

		pixel = screenToPlane(pixel);
		// Adding originLat undoes the − originLat applied in projectPoint.
		double lat = pixel.y + originLat;

		double temp = Math.sinh(pixel.x);
		double temp2 = Math.cos(lat);

		// Inverse of the forward formulas. At plane x = 0, cosh is 1 and the latitude is just lat.
		// The product is truncated to int.
		ret.latitude = (int) (Math.asin(Math.sin(lat) / Math.cosh(pixel.x)) * 1.0E8);
		// atan keeps the recovered longitude within ±π/2 of originLon.
		ret.longitude = (int) ((Math.atan(temp / temp2) + originLon) * 1.0E8);

		return ret;
	}

	@Override
	public final boolean solveAffine()
	{
		// If the inherited solve fails, scale is left untouched and false is returned.
		boolean result = super.solveAffine();

		if (result)
		{
			TrackPoint tpoint = new TrackPoint();
			Point p1;
			Point p2;
			tpoint.longitude = anchors.get(0).lonMicro;
			tpoint.latitude = anchors.get(0).latMicro;
			p1 = toPoint(tpoint);
			tpoint.latitude = anchors.get(1).latMicro;
			p2 = toPoint(tpoint);

			// Both probes use anchor 0's longitude, so only latitude differs. The gap of 1,000,000
			// (0.01 rad) times 6378137e-8 is 63,781 m; over 500 px that is about 127.6 m per
			// pixel.
			scale = (anchors.get(1).latMicro - anchors.get(0).latMicro) * 6378137.0E-8;
			// If both probes land on the same pixel row, scale is left in metres.
			if ((p2.y - p1.y) != 0) scale /= (p2.y - p1.y);
		}

		return result;
	}

}
