/*
 * Holds one row's label and icon views so IconListAdapter reuses them.
 */
package com.brilalix.gpsmates;

import android.widget.ImageView;
import android.widget.TextView;

final class IconListViewHolder {
  TextView label;
  ImageView icon;
}
