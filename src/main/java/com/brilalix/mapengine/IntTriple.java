package com.brilalix.mapengine;

/**
 * Plain holder for a zoom value with tileX and tileY.
 */
public final class IntTriple
{
	public int zoom;
	public int tileX;
	public int tileY;
}
