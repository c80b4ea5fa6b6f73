/*
 * Holds a list row's text view so that a reused row skips findViewById.
 */
package com.brilalix.gpsmates;

import android.widget.TextView;

final class LocationViewHolder {
	TextView text;
}
