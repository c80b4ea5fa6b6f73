package com.brilalix.mapengine;

public abstract class PositionListener {

    /**
     * Subclasses must implement this to receive each delivered track point with the bearing in whole degrees.
     */
    public abstract void onPosition(TrackPoint trackPoint, int bearing);

}
