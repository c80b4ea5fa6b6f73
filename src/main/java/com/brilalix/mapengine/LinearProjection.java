/*
 * Maps between coordinates and tile pixels with one independent linear scale per axis, taken from
 * the first two reference points of GeoReference. solveAffine copies those two points into anchors
 * and stores their pixel differences dx and dy and their coordinate differences du and dv. toPoint
 * and toCoord scale offsets from the first point by those ratios, with no rotation or shear.
 */
package com.brilalix.mapengine;

import android.graphics.Point;

public final class LinearProjection extends GeoReference
{
  @Override
  public final Point toPoint(final TrackPoint p, final boolean adjust)
  {
    final Point r = new Point(100,100);
    if (du == 0 || dv == 0)
      return r;
    // Example: with dx = 200 and du = 1000000, a point 500000 units east of the first reference
    // point lands 100 pixels from its tileX.
    double fr = (double)(p.longitude - points.get(0).lonMicro) * (double)dx / (double)du * 1.0;
    r.x = points.get(0).tileX + (int)fr;
    fr = (double)(p.latitude - points.get(0).latMicro) * (double)dy / (double)dv * 1.0;
    r.y = points.get(0).tileY + (int)fr;
    return r;
  }

  @Override
  public final TrackPoint toCoord (final Point p, final boolean adjust)
  {
    final TrackPoint r = new TrackPoint();
    r.longitude = 0;
    r.latitude = 0;
    r.easting = 0;
    r.northing = 0;
    // A zero pixel difference returns the all-zero point rather than dividing by zero.
    if (dx == 0 || dy == 0)
      return r;
    double fr = (p.x - points.get(0).tileX) * (double)du / (double)dx / 1.0;
    r.longitude = points.get(0).lonMicro + (int)fr;
    fr = (p.y - points.get(0).tileY) * (double)dv / (double)dy / 1.0;
    r.latitude = points.get(0).latMicro + (int)fr;
    return r;
  }

  @Override
  protected final boolean solveAffine()
  {
    anchors.get(0).tileX = points.get(0).tileX;
    anchors.get(0).tileY = points.get(0).tileY;
    anchors.get(0).lonMicro = points.get(0).lonMicro;
    anchors.get(0).latMicro = points.get(0).latMicro;
    anchors.get(1).tileX = points.get(1).tileX;
    anchors.get(1).tileY = points.get(1).tileY;
    anchors.get(1).lonMicro = points.get(1).lonMicro;
    anchors.get(1).latMicro = points.get(1).latMicro;
    dx = anchors.get(0).tileX - anchors.get(1).tileX;
    dy = anchors.get(0).tileY - anchors.get(1).tileY;
    du = anchors.get(0).lonMicro - anchors.get(1).lonMicro;
    dv = anchors.get(0).latMicro - anchors.get(1).latMicro;
    // Succeeds only when the two reference points differ in both pixel axes and both coordinates.
    // points and anchors must each hold at least two entries.
    boolean rc = dx != 0 && dy != 0 && du != 0 && dv != 0;

    /* units return conversion */
    scale = dv;
    // Uses the same factor as CoordParser's planar distance to turn coordinate units into metres,
    // so scale is metres per vertical pixel.
    scale *= 0.06378137;
    if (dy != 0)
      scale /= (double)dy;
    bias = 0.0;
    return rc;
  }

}
