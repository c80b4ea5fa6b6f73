package com.brilalix.mapengine;

/**
 * Point with floating point values. 
 */
public final class FloatPoint {

    /**
     * Public mutable fields; both start at 0.0.
     */
    public float x;
    public float y;

}
