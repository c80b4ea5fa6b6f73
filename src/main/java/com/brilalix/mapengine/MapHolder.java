/*
 * Pairs a MapController view with its TileMapLayer source.
 */
package com.brilalix.mapengine;

public final class MapHolder
{
  public static boolean cancelled = false;

  public MapController view;
  public TileMapLayer source;
}
