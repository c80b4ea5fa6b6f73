/*
 * Declares an empty abstract base type with no fields or methods.
 */
package com.brilalix.mapengine;

public abstract class AbstractTrackFilter
{
}
