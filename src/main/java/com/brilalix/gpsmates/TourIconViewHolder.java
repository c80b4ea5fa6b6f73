/*
 * Caches a tour marker row's text and icon views so the list can reuse the row.
 */
package com.brilalix.gpsmates;

import android.widget.ImageView;
import android.widget.TextView;

final class TourIconViewHolder {
	TextView text;
	ImageView icon;
}
