/*
 * Georeferences a Mercator image. Positions in 1e-8 units are projected relative to an origin
 * longitude and then mapped to pixels by the affine fit in GeoReference. toPoint projects and
 * applies planeToScreen, while toCoord applies screenToPlane and inverts the projection. Both
 * directions use the fitted matrices, so solveAffine must succeed first.
 */
package com.brilalix.mapengine;

import android.graphics.Point;

public final class MercatorReference extends GeoReference
{
    private double originLon;
    private double originLat;

    /**
     * The origin arrives in 1e-8 units and is stored divided by 1e8.
     */
    public MercatorReference(int micro_lon, int micro_lat)
    {
        originLon = micro_lon;
        originLon /= 100000000D;

        originLat = micro_lat;
        originLat /= 100000000D;
    }

    @Override
    public final Point toPoint(TrackPoint trackpoint)
    {
        return toPoint(trackpoint, false);
    }

    @Override
    public final Point toPoint(TrackPoint trackpoint, boolean flag)
    {
        Point point = new Point(100, 100);
        FloatPoint floatpoint = new FloatPoint();
        floatpoint.x = trackpoint.longitude;
        floatpoint.y = trackpoint.latitude;
        // adjustScale reads points.get(0), so points must not be empty here.
        adjustScale(floatpoint.x);
        FloatPoint fp = projectPoint(floatpoint);
        floatpoint = super.planeToScreen(fp);
        point.x = (int)floatpoint.x;
        point.y = (int)floatpoint.y;
        return point;
    }

    @Override
    protected final FloatPoint projectPoint(FloatPoint ptIn)
    {
        FloatPoint out = new FloatPoint();
        // ptIn is divided in place, so the caller's point changes. x becomes the longitude offset
        // from the origin and y the Mercator ordinate of the latitude.
        ptIn.x = (float)(ptIn.x / 100000000D);
        ptIn.y = (float)(ptIn.y / 100000000D);
        out.x = (float)(ptIn.x - originLon);
        out.y = (float)Math.log(Math.tan(0.78539816339744828D + (double)ptIn.y / 2D));
        return out;
    }

    @Override
    public final TrackPoint toCoord(Point point)
    {
        return toCoord(point, false);
    }

    @Override
    public final TrackPoint toCoord(Point point, boolean flag)
    {
        TrackPoint out = new TrackPoint();
        FloatPoint fp = new FloatPoint();
        out.longitude = 0;
        out.latitude = 0;
        out.easting = 0;
        out.northing = 0;
        fp.x = point.x;
        fp.y = point.y;
        FloatPoint pp = super.screenToPlane(fp);
        // atan(sinh(y)) inverts the Mercator ordinate; both results return to 1e-8 units,
        // truncated toward zero.
        double d1 = 1E+008D * Math.atan(Math.sinh(pp.y));
        out.latitude = (int)d1;
        d1 = 1E+008D * (pp.x + originLon);
        out.longitude = (int)d1;
        return out;
    }

    @Override
    public final boolean solveAffine()
    {
        return super.solveAffine();
    }
}
