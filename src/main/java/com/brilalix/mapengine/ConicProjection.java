/*
 * Maps between stored coordinates and screen pixels with a spherical conic projection defined by
 * an origin and two standard parallels. The constructor derives the cone constant n, the scale c
 * and the origin radius rho0 once. projectPoint turns an angle pair into polar coordinates around
 * the cone apex, and toCoord inverts that on the output of the inherited screenToPlane. Angles
 * travel in ints as radians times 1E08.
 */
package com.brilalix.mapengine;

import android.graphics.Point;

public final class ConicProjection extends GeoReference {

   private double originLon;
   private double originLat;
   private double standardLat1;
   private double standardLat2;
   // derived values
   private double n;
   private double c;
   /**
    * Apex distance of the origin parallel. projectPoint subtracts from it so that the origin maps
    * to plane y = 0.
    */
   private double rho0;
   /**
    * 
    * conic projection constructor
    * 
    */
   public ConicProjection(
      int origin_lon, 
      int origin_lat, 
      int standardlat1, 
      int standardlat2
   ) {
      this.originLon = (double)origin_lon;
      this.originLon /= 1.0E08;
      this.originLat = (double)origin_lat;
      this.originLat /= 1.0E08;
      this.standardLat1 = (double)standardlat1;
      this.standardLat1 /= 1.0E08;
      this.standardLat2 = (double)standardlat2;
      this.standardLat2 /= 1.0E08;
      // 0.7853981633974483 is π/4. If both standard parallels are equal, both logarithms are 0 and
      // n becomes NaN.
      this.n = Math.log(Math.cos(this.standardLat1)/Math.cos(this.standardLat2))/
               Math.log(Math.tan(this.standardLat2/2+0.7853981633974483)/Math.tan(this.standardLat1/2+0.7853981633974483));
      this.c = Math.cos(this.standardLat1)/Math.pow(Math.tan(this.standardLat1/2+0.7853981633974483),this.n);
      this.rho0 = this.c*Math.pow (1/Math.tan(this.originLat/2+0.7853981633974483),this.n);
      // Recomputes n with both ratios inverted. Both logarithms change sign, so the value equals
      // the first one, which c and rho0 already used.
      this.n = Math.log(Math.cos(this.standardLat2)/Math.cos(this.standardLat1))/
               Math.log(Math.tan(this.standardLat1/2+0.7853981633974483)/Math.tan(this.standardLat2/2+0.7853981633974483));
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
      // Divides the caller's point in place; toPoint passes a local object.
      p.x = (float) (p.x / 1.0E08);
      p.y = (float) (p.y / 1.0E08);
      // rho is the distance from the apex for latitude p.y. At originLat it equals rho0, so the
      // origin projects to (0,0).
      double rho = this.c*Math.pow(1/Math.tan(0.7853981633974483+p.y/2),this.n);
      r.x = (float) (rho*Math.sin(this.n*(p.x-this.originLon)));
      r.y = (float) (this.rho0-rho*Math.cos(this.n*(p.x-this.originLon)));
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
      t.longitude = 0;
      t.latitude = 0;
      t.easting = 0;
      t.northing = 0;
      q.x = (float) pos.x;
      q.y = (float) pos.y;
      q = this.screenToPlane(q);
      // algorithm computes longitude and latitude
      double rho = Math.sqrt(q.x*q.x + (this.rho0-q.y)*(this.rho0-q.y));
      double theta = Math.atan(q.x/(this.rho0-q.y)); 
      // Inverts rho = c·cot(π/4+φ/2)^n: tan(π/4+φ/2) = (c/rho)^(1/n), so φ = 2·atan((c/rho)^(1/n))
      // − π/2, where 1.5707963267948966 is π/2.
      double latitude = (Math.atan(Math.pow(this.c/rho,1/this.n))*2.0-1.5707963267948966);
      // theta is the angle around the apex, which projectPoint had multiplied by n.
      double longitude = (this.originLon+theta/this.n);
      t.latitude = (int) ((latitude) * 1.0E08);
      t.longitude = (int) ((longitude) * 1.0E08);
      return t;
   }

   @Override
   public final boolean solveAffine() {
      return super.solveAffine();
   }
}
