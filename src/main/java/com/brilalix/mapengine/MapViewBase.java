/*
 * Minimal base for a map view. draw hands the visible rectangle to the onDraw hook, which does
 * nothing until a subclass overrides it, and refresh repaints by invalidating the tracking view.
 */
package com.brilalix.mapengine;

import android.graphics.Canvas;
import android.graphics.Rect;

public abstract class MapViewBase
{
  public Object trackingView = null;
  public int baseWidth = 100;
  public int baseHeight = 200;
  public Canvas canvas;
  public boolean dirty = false;

  /**
   * linkview is ignored. trackingView must be set to an AndroidTrackingView before refresh is
   * called.
   */
  public MapViewBase(final Object linkview) { }

  /**
   * Nothing happens besides the onDraw call, so a subclass that overrides onDraw sees every draw
   * request.
   */
  public void draw (final Rect visible) { onDraw(visible); }

  /**
   * Invalidates the whole view, whatever all says.
   */
  public void refresh (final boolean all) { ((AndroidTrackingView)trackingView).invalidate(); }

  public void onDraw (final Rect visible) {}
}
