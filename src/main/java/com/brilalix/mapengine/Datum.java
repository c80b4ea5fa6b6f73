package com.brilalix.mapengine;

/**
 * Reference ellipsoid of a UtmCoordinate.
 */
public abstract class Datum
{
}
