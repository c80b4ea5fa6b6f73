package com.brilalix.mapengine;

/**
 * The WGS84 datum, whose ellipsoid constants UtmCoordinate uses.
 */
public final class DefaultDatum extends Datum
{
}
