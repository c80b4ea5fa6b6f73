/*
 * Caches the six child views of an overlay list row, so that a reused row is rebound without
 * findViewById.
 */
package com.brilalix.gpsmates;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

final class MapListViewHolder {
	TextView titleText;
	TextView subtitleText;
	ImageView icon;
	ImageView secondIcon;
	ImageView trackImage;
	CheckBox checkBox;
}
