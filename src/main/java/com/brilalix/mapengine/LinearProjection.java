package com.brilalix.mapengine;

import android.graphics.Point;

/**
 * Maps coordinates to pixels by scaling each axis linearly from the first reference point, with no
 * rotation or shear.
 */
public final class LinearProjection extends GeoReference
{
  @Override
  public final Point toPoint(final TrackPoint p, final boolean adjust)
  {
    final Point r = new Point(100,100);
    // A degenerate calibration returns the fixed point (100,100).
    if (du == 0 || dv == 0)
      return r;
    double fr = (double)(p.longitude - ((ControlPoint)points.get(0)).lonMicro) * (double)dx / (double)du * 1.0;
    r.x = ((ControlPoint)points.get(0)).tileX + (int)fr;
    fr = (double)(p.latitude - ((ControlPoint)points.get(0)).latMicro) * (double)dy / (double)dv * 1.0;
    r.y = ((ControlPoint)points.get(0)).tileY + (int)fr;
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
    // A degenerate calibration returns a point with all values zero.
    if (dx == 0 || dy == 0)
      return r;
    double fr = (p.x - ((ControlPoint)points.get(0)).tileX) * (double)du / (double)dx / 1.0;
    r.longitude = ((ControlPoint)points.get(0)).lonMicro + (int)fr;
    fr = (p.y - ((ControlPoint)points.get(0)).tileY) * (double)dv / (double)dy / 1.0;
    r.latitude = ((ControlPoint)points.get(0)).latMicro + (int)fr;
    return r;
  }

  @Override
  protected final boolean solveAffine()
  {
    ((ControlPoint)anchors.get(0)).tileX = ((ControlPoint)points.get(0)).tileX;
    ((ControlPoint)anchors.get(0)).tileY = ((ControlPoint)points.get(0)).tileY;
    ((ControlPoint)anchors.get(0)).lonMicro = ((ControlPoint)points.get(0)).lonMicro;
    ((ControlPoint)anchors.get(0)).latMicro = ((ControlPoint)points.get(0)).latMicro;
    ((ControlPoint)anchors.get(1)).tileX = ((ControlPoint)points.get(1)).tileX;
    ((ControlPoint)anchors.get(1)).tileY = ((ControlPoint)points.get(1)).tileY;
    ((ControlPoint)anchors.get(1)).lonMicro = ((ControlPoint)points.get(1)).lonMicro;
    ((ControlPoint)anchors.get(1)).latMicro = ((ControlPoint)points.get(1)).latMicro;
    dx = ((ControlPoint)anchors.get(0)).tileX - ((ControlPoint)anchors.get(1)).tileX;
    dy = ((ControlPoint)anchors.get(0)).tileY - ((ControlPoint)anchors.get(1)).tileY;
    du = ((ControlPoint)anchors.get(0)).lonMicro - ((ControlPoint)anchors.get(1)).lonMicro;
    dv = ((ControlPoint)anchors.get(0)).latMicro - ((ControlPoint)anchors.get(1)).latMicro;
    // False when the two points share a column, row, longitude or latitude. At least two points
    // are required.
    boolean rc = dx != 0 && dy != 0 && du != 0 && dv != 0;

    /* units return conversion */
    scale = dv;
    // Metres per pixel vertically: dv 100000 (0.001 rad) over dy 200 gives about 31.9.
    scale *= 0.06378137;
    if (dy != 0)
      scale /= (double)dy;
    bias = 0.0;
    return rc;
  }

}
