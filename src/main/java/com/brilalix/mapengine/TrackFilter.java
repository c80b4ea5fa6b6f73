/*
 * Implemented by the gap filters, which decide which track points to keep and report the distance
 * covered.
 */
package com.brilalix.mapengine;

public abstract interface TrackFilter
{
  public abstract int fillLastPoint(TrackPoint point);

  public abstract void reset();

  public abstract boolean accept(TrackPoint point, int bearing);

  public abstract double getDistance();
}
