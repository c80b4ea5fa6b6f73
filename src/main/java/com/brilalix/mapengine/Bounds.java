/*
 * Mutable box given by minimum and maximum X and Y integers.
 */
package com.brilalix.mapengine;

public final class Bounds {
	public int minX;
	public int maxX;
	public int minY;
	public int maxY;
}
