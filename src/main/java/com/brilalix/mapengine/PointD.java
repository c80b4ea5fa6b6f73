/*
 * Holds a latitude and longitude pair as doubles.
 */
package com.brilalix.mapengine;

public final class PointD
{
	public double latitude;
	public double longitude;

	public PointD()
	{
	}
}
