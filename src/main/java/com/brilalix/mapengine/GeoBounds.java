/*
 * Four mutable int edges of a rectangle, with no ordering checks.
 */
package com.brilalix.mapengine;

/** boundary record */
public final class GeoBounds {
	public int left;
	public int right;
	public int top;
	public int bottom;
}
