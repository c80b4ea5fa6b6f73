/*
 * Pairs a pixel position with a coordinate and zone for georeferencing.
 */
package com.brilalix.mapengine;

public final class ControlPoint
{
    public int lonMicro;
    public int latMicro;
    public int tileX;
    public int tileY;
    public char zone;
}
