package com.brilalix.mapengine;

/**
 * Plain holder for a value range, min to max, split into a number of steps.
 */
public final class IntTriple
{
	public int steps;
	public int min;
	public int max;
}
