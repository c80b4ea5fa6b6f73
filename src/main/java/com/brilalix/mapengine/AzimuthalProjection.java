/*
 * Maps between stored coordinates and screen pixels with the spherical Lambert azimuthal
 * equal-area projection, centred on the origin given to the constructor. toPoint projects a point
 * onto the unit-sphere plane with projectPoint and passes the result to the inherited
 * planeToScreen. toCoord runs the inverse formulas on the output of the inherited screenToPlane.
 * Angles are carried in ints as radians times 1E08, so each entry point divides by 1E08 and
 * toCoord multiplies back.
 */
package com.brilalix.mapengine;

import android.graphics.Point;

public final class AzimuthalProjection extends GeoReference {

   private double originLon;
   private double originLat;
   /**
    * 
    * azimuthal projection constructor
    * 
    */
   public AzimuthalProjection(int origin_lon, int origin_lat) {
      // Origin angles arrive as radians times 1E08 and are kept as plain radians for the trig
      // calls.
      this.originLon = (double)origin_lon;
      this.originLon /= 1.0E08;
      this.originLat = (double)origin_lat;
      this.originLat /= 1.0E08;
   }

   /**
    * 
    * @return pixel position
    */
   @Override
   public final Point toPoint(TrackPoint latLon) {
      return this.toPoint(latLon, false);
   }

   @Override
   public final Point toPoint(TrackPoint latLon, boolean halfPixelScale) {

      Point point = new Point(0x64, 0x64);
      FloatPoint p = new FloatPoint();
      p.x = (float) latLon.longitude;
      p.y = (float) latLon.latitude;
      this.adjustScale(p.x);
      p = this.planeToScreen(this.projectPoint(p));
      point.x = (int)p.x;
      point.y = (int)p.y;
      return point;
   }

   @Override
   protected final FloatPoint projectPoint(FloatPoint p) {

      FloatPoint r = new FloatPoint();
      double k;
      // Scales the caller's point in place, so the argument must not be reused afterwards; toPoint
      // passes a local object.
      p.x = (float) (p.x / 1.0E08);
      p.y = (float) (p.y / 1.0E08);
      // When p equals the origin, the denominator is 1 + sin² + cos² = 2, so k = 1 and both
      // outputs below are 0. The origin therefore lands at plane (0,0).
      k = Math.sqrt(2.0/(1.0+Math.sin(originLat)*Math.sin(p.y)+Math.cos(originLat)*Math.cos(p.y)*Math.cos(p.x-originLon)));
      r.x = (float) (Math.cos(p.y)*k*Math.sin(p.x-originLon));
      r.y = (float) (k*(Math.cos(originLat)*Math.sin(p.y)-Math.sin(originLat)*Math.cos(p.y)*Math.cos(p.x-originLon)));
      return r;
   }

   /**
    * 
    * @param pos
    *           pixel position
    * @return longitude, latitude
    */
   @Override
   public final TrackPoint toCoord(Point pos) {
      return this.toCoord(pos, false);
   }

   @Override
   public final TrackPoint toCoord(Point pos, boolean halfPixelScale) {
      TrackPoint t = new TrackPoint();
      FloatPoint q = new FloatPoint();
      double rho, c, latitude, longitude;
      t.longitude = 0;
      t.latitude = 0;
      t.easting = 0;
      t.northing = 0;
      q.x = (float) pos.x;
      q.y = (float) pos.y;
      q = this.screenToPlane(q);
      // algorithm computes longitude and latitude
      rho = Math.sqrt(q.x*q.x + q.y*q.y);
      // c is the angular distance from the origin. asin needs rho of at most 2, the plane radius
      // that covers the whole sphere, and larger values give NaN.
      c = 2*Math.asin(rho/2.0);
      latitude = Math.asin(Math.cos(c)*Math.sin(originLat)+q.y*Math.sin(c)*Math.cos(originLat)/rho);
      longitude = originLon+Math.atan(q.x*Math.sin(c)/
         (rho*Math.cos(originLat)*Math.cos(c)-q.y*Math.sin(originLat)*Math.sin(c)));

      // Converts back to radians times 1E08, truncating toward zero.
      t.latitude = (int) ((latitude) * 1.0E08);
      t.longitude = (int) ((longitude) * 1.0E08);
      return t;
   }

   @Override
   public final boolean solveAffine() {
      return super.solveAffine();
   }
}
