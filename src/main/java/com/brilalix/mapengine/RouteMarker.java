package com.brilalix.mapengine;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * The RouteMarker object holds information 
 * for track/waypoints drawn on the map at anchor
 * points.
 */
public final class RouteMarker {
    /**
     * points[0] is where the icon and label are drawn.
     */
    public Point[] points = new Point[2];
    public Rect iconRect;
    public Rect labelRect;
    public int index;
    public String label;
    public DashedTrackLayer source;
    public String iconName;
    
    public RouteMarker() {
        points[0] = new Point();
        points[1] = new Point();
        iconRect = new Rect();
        labelRect = new Rect();
        label = "";
        iconName = "";

        // left = -1 marks both rects as not yet laid out.
        iconRect.left = -1;
        labelRect.left = -1;
    }

}
