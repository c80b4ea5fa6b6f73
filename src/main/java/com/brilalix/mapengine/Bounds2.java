package com.brilalix.mapengine;

/** boundary record */
public final class Bounds2 {
	public int left;
	public int right;
	public int top;
	public int bottom;
}
