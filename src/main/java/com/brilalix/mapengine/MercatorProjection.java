package com.brilalix.mapengine;

import android.graphics.Point;

/**
 * Spherical Mercator around the first tie point. Coordinates are radians times 10^8. sinPhi and
 * cosPhi hold the horizontal and vertical meters per pixel, not trigonometric values.
 */
public final class MercatorProjection extends GeoReference {
    
    public double refMercatorY;

    public double metersPerDegree;

    private double earthRadius;

    private double pixelScale;


    /**
     * convert a device coordinate to a zoom value
     * 
     * @param scale the device coordinate
     * 
     * @return the zoom factor related to the device coordinate
     */
    public static int scaleToZoom(int scale) {
        // Each halving of scale raises the zoom by one, e.g. 432000 gives log2(1024) = 10; the
        // cast truncates toward zero.
        return (int) (Math.log(442368000.0 / scale) / Math.log(2.0));
    }

    public MercatorProjection() {
        this.sinPhi = 0.0;
        this.cosPhi = 0.0;
        // Equals earthRadius * pi / 180, the length of one degree on the equator.
        this.metersPerDegree = 111319.49079327358;
        this.earthRadius = 6378137.0;
        /* 10**8 * pi / 180 */
        this.pixelScale = this.metersPerDegree / 1745329.2519943295;
    }

    public MercatorProjection(double screenScale, double pixelRatio) {
        this.sinPhi = screenScale;
        this.cosPhi = pixelRatio;
        this.metersPerDegree = 111319.49079327358;
        this.earthRadius = 6378137.0;
        /* 10**8 * pi / 180 */
        this.pixelScale = this.metersPerDegree / 1745329.2519943295;

    }
    
    /**
     * compute the scale at specific target latitude
     * 
     * @return scale at latitude of interest (that is a latitude bound ratio)
     */
    @Override
    public final double scaleAt(int latitude) {
        if (latitude == 0) return scale;
        return Math.cos(latitude / 100000000.0) * sinPhi;
    }

    /**
     * convert a coordinate point to a device point
     * 
     * @param p the coordinate point
     * 
     * @return the device point located on the screen
     */
    @Override
    public final Point toPoint(TrackPoint p) {
        return toPoint(p, false);
    }

    /**
     * convert a coordinate point to a device point
     * 
     * @param p the coordinate point
     * @param fractional not used
     * 
     * @return the device point located on the screen
     */
    @Override
    public final Point toPoint(TrackPoint p, boolean fractional) {
        // The initial 100,100 is always overwritten below.
        Point p1 = new Point(100, 100);
        float f1;

        /* determine horizontal offset from the first tie point */
        f1 = (float) (p.longitude - points.get(0).lonMicro);
        f1 = (float) (f1 * pixelScale);
        f1 = (float) (f1 / sinPhi);
        // x = tieX + (lon - lon0) * pixelScale / sinPhi, i.e. meters east divided by meters per
        // pixel.
        p1.x = points.get(0).tileX + (int) f1;

        /* determine vertical component of point p */
        f1 = (float) ((float) p.latitude / 100000000.0);
        /* compute mercator projection 
         * (y is an angle displayed as complex number -> 0.5ln((1+sin)/(1-sin)) is a real number) */
        double s = Math.sin(f1);

        /* ln((1 + sin) / (1 - sin)) */
        f1 = (float) Math.log((1.0 + s) / (1.0 - s));

        /* 0.5 * ln((1 + sin) / (1 - sin)) */
        f1 = (float) (0.5 * f1);

        /* mercator offset relative to reference point */
        f1 = (float) (refMercatorY - f1);
        /* length of Mercator in meters */
        f1 = (float) (f1 * earthRadius);
        // Screen y grows downward, so a point north of the reference gets a smaller y.
        f1 = (float) (f1 / cosPhi);

        /* map offset to view port */
        p1.y = (int) f1;

        /* add to view port offset */
        p1.y += points.get(0).tileY;

        return p1;
    }

    /**
     * convert a device point to a coordinate point
     * 
     * @param p the device point located on the screen
     * 
     * @return the coordinate point 
     */
    @Override
    public final TrackPoint toCoord(Point p) {
        return toCoord(p, false);
    }

    /**
     * convert a device point to a coordinate point
     * 
     * @param p the device point located on the screen
     * @param fractional not used
     *                  
     * @return the coordinate point 
     */
    @Override
    public final TrackPoint toCoord(Point p, boolean fractional) {
        TrackPoint t = new TrackPoint();
        double x = 0.0, y = 0.0;

        /* initialize return value */
        t.longitude = 0;
        t.latitude = 0;
        t.easting = 0;
        t.northing = 0;

        /* get lambda on cylinder */
        x = (p.x - points.get(0).tileX) * sinPhi;

        /* from meters to * 10**8 units (10**8 * pi / 180) */
        x = (x * 1745329.2519943295) / metersPerDegree;

        x = x / 1.0;

        /* offset from the first tie point's longitude */
        t.longitude = points.get(0).lonMicro + (int) x;

        /* get mercator on meters */
        y = points.get(0).tileY - p.y;
        // cosPhi * pi / (metersPerDegree * 180) equals cosPhi / earthRadius, turning the pixel
        // offset into a Mercator y difference.
        y = y * cosPhi * Math.PI;
        y = y / metersPerDegree / 180.0;

        /* get phi from mercator on meters */
        y = refMercatorY + y;
        // atan(sinh(y)) inverts 0.5 * ln((1 + sin) / (1 - sin)) used in toPoint, so the two
        // conversions round-trip.
        y = Math.atan(Math.sinh(y));

        /* from mercator to degree, cylindric to geodesic */
        y *= 100000000.0;
        y = y / 1.0;

        // The cast truncates toward zero.
        t.latitude = (int) y;

        return t;
    }
    
    /**
     * update transformation parameters from tie points
     * 
     * @return always true
     */
    @Override
    public final boolean solveAffine () {
        // Needs at least two entries in both points and anchors. Tie point 1 only supplies tileX;
        // its lon/lat are recomputed here.
        TrackPoint p;

        /* refMercatorY = ln|tan(lat)+1/cos(lat)| of first tie point */
        /* stored in radian */

        /* degree = lat / (10**8 * pi / 180), radian = degree / 180 * pi */
        refMercatorY = (double) points.get(0).latMicro;
        // refMercatorY must be set before the toCoord call below, which depends on it. ln(tan +
        // sec) equals the 0.5 * ln((1 + sin) / (1 - sin)) form used in toPoint.
        refMercatorY /= 1745329.2519943295;
        refMercatorY *= Math.PI;
        refMercatorY /= 180.0;
        
        /* compute mercator */
        refMercatorY = Math.log(Math.tan(refMercatorY) + 1/Math.cos(refMercatorY));
        
        /* compute lat/lon of second point */
        p = toCoord(new Point(points.get(1).tileX, 0), false);

        /* store to second point in tie points structure */
        points.get(1).lonMicro = p.longitude;
        points.get(1).latMicro = p.latitude;

        /* remember points for transformations
         * copy tie point 0 to anchor 0
         */
        anchors.get(0).tileX = points.get(0).tileX;
        anchors.get(0).tileY = points.get(0).tileY;
        anchors.get(0).lonMicro = points.get(0).lonMicro;
        anchors.get(0).latMicro = points.get(0).latMicro;
        
        /* copy tie point 1 to anchor 1 */
        anchors.get(1).tileX = points.get(1).tileX;
        anchors.get(1).tileY = points.get(1).tileY;
        anchors.get(1).lonMicro = points.get(1).lonMicro;
        anchors.get(1).latMicro = points.get(1).latMicro;
        
        /* evaluate difference vector */
        /* tile coordinates difference */
        dx = anchors.get(0).tileX - anchors.get(1).tileX;
        dy = anchors.get(0).tileY - anchors.get(1).tileY; 
        
        /* lat/lon difference vector */
        du = anchors.get(0).lonMicro - anchors.get(1).lonMicro;
        dv = anchors.get(0).latMicro - anchors.get(1).latMicro;

        /* clear bias */
        this.bias = 0.0;

        /* determine scale at reference point */
        /* get phi (* 10**-8) on sphere => mean value for scale on sphere */
        scale = (points.get(1).latMicro + points.get(0).latMicro) >> 1;
        /* phi on sphere to angle */
        scale = scale / 100000000.0;

        /* compute scale at mean latitude */
        scale = Math.cos(scale) * sinPhi;
        
        /* compute orientation between two lat/lon tie points */
        /* 
         * compute device points in projection plane  */
        
        /* first point */
        p.longitude = anchors.get(0).lonMicro;
        p.latitude = anchors.get(0).latMicro;
        // p is the TrackPoint returned by toCoord, reused; both projected points share a
        // longitude, so only their y values differ.
        Point p2 = toPoint(p, false);

        /* second point */
        p.latitude = anchors.get(1).latMicro;
        Point p3 = toPoint(p, false);
        
        /* compute residual in y between two control points */
        scale = anchors.get(1).latMicro - anchors.get(0).latMicro;

        /* convert the latitude difference to meters (earth radius / 10**8) */ 
        scale *= 0.06378137;

        /* divide North/South(!) difference by difference in y */
        if ((p3.y - p2.y) != 0) {
            // Leaves meters of latitude per pixel of y. For example, 1000000 units * 0.06378137 =
            // 63781 m over the y span. When both points share a row, the division is skipped.
            scale /= (p3.y - p2.y);
        }

        // Always true.
        return true;
    }

}
