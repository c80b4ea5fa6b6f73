/*
 * Holds one third-party link entry: a name and sort order, plus an icon and URL filled in later.
 */
package com.brilalix.gpsmates;

import android.graphics.Bitmap;

final class IconLink {
	public IconLink(String name, int order) {
		this.name = name;
		this.icon = null;
		this.url = "";
		this.order = order;
	}

	public String name;
	public Bitmap icon;
	public String url;
	public int order;
}
