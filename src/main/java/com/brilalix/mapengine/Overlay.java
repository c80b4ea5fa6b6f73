/*
 * Base for map layers that attach to up to two MapController views at once and carry label,
 * visibility and path state. Subclasses implement draw, addView and removeView keep the view
 * slots, and isAttached reports whether any slot is filled.
 */
package com.brilalix.mapengine;

import android.graphics.Rect;

public abstract class Overlay
{
	GeoBounds bounds;
	public String description;
	public String label;
	public byte mode;
	public int order;
	/**
	 * Two slots; null marks a free one.
	 */
	public MapController[] views;
	boolean valid;
	protected boolean visible;
	protected boolean defaultVisible;
	public byte flags;
	public String path;

	public Overlay()
	{
		bounds = new GeoBounds();
		views = new MapController[2];
	}

	public double scaleAt(MapController view, MapCamera camera, int scale, boolean realTime)
	{
		return 0.0D;
	}

	int getSlot(int i)
	{
		return -1;
	}

	public void addView(MapController m)
	{
		// m goes into the first free slot unless an earlier slot already holds it; when both slots
		// hold other views, m is not added.
		for (int i = 0; i < 2; i++)
		{
			if (views[i] == m)
				break;
			if (views[i] == null)
			{
				views[i] = m;
				break;
			}
		}
	}

	abstract void draw(MapController mapController, Rect rect);

	public void setVisible(boolean bool)
	{
		applyVisibility(bool, true, false);
	}

	public void applyVisibility(boolean visible, boolean isDefault, boolean alsoInactive)
	{
		this.visible = visible;
		if (isDefault)
			this.defaultVisible = visible;
	}

	public void setLabel(String s) { this.label = s; }
	public final boolean getVisible()
	{
		return visible;
	}

	/**
	 * Returns true when no view remains afterwards.
	 */
	public boolean removeView(MapController m)
	{
		for (int i = 0; i < 2; i++)
		{
			if (views[i] != m)
				continue;
			views[i] = null;
			break;
		}

		return !isAttached();
	}

	public final boolean getDefaultVisible()
	{
		return defaultVisible;
	}

	public final void clearViews()
	{
		for (int i = 0; i < 2; i++)
			views[i] = null;
	}

	public final boolean hasView(MapController m)
	{
		for (int i = 0; i < 2; i++)
			if (views[i] == m)
				return true;
		return false;
	}

	public final boolean isAttached()
	{
		for (int i = 0; i < 2; i++)
			if (views[i] != null)
				return true;
		return false;
	}
}
