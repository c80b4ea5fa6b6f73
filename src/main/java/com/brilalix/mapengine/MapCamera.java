/*
 * Plain mutable holder of camera positions and scale with no behaviour of its own; callers read
 * and write the fields directly and must keep them consistent themselves.
 */
package com.brilalix.mapengine;

/**
 * Camera of a MapController. Positions are radians times 1e8: gps is the last GPS fix, center the
 * position shown in the middle of the view and target the position panning moves towards. scale
 * is the current scale value, e.g. 25000.
 */
public final class MapCamera
{
    public int gpsLongitude;
    public int gpsLatitude;
    public int centerLongitude;
    public int centerLatitude;
    public int targetLongitude;
    public int targetLatitude;
    public int scale;
}
