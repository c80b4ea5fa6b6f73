/*
 * A final subclass of AbstractTrackFilter that adds no state or behaviour.
 */
package com.brilalix.mapengine;

public final class BasicTrackFilter extends AbstractTrackFilter{
}
