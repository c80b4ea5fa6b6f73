/*
 * Holds an integer bounding box as minimum and maximum corners.
 */
package com.brilalix.mapengine;

public final class IntBox
{
	public int minX, minY, maxX, maxY;
}
