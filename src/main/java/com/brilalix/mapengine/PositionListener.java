package com.brilalix.mapengine;

public abstract class PositionListener {

    /**
     * Subclasses must implement this to receive each delivered track point.
     */
    public abstract void onPosition(TrackPoint trackPoint, int i);

}
