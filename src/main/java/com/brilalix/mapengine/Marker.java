/*
 * Holds a route waypoint's name, description and position. WaypointTracker.findNearest compares
 * candidates by position and copies the nearest into a caller's Marker.
 */
package com.brilalix.mapengine;

/** 
 * class to store marker objects 
 */
public final class Marker {
    public RouteMarker details = null;
    public String name = "";
    public String description = "";
    public TrackPoint position = new TrackPoint();

    public Marker() {
    }
    
    public Marker(float bearing, String name, String details, TrackPoint position) {
        this.details = new RouteMarker();
        this.name = name;
        this.description = details;
        this.position = position;

    }

}
