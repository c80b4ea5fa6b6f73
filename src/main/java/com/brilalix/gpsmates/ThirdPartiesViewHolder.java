/*
 * Caches a third party row's label and icon for recycled views.
 */
package com.brilalix.gpsmates;

import android.widget.ImageView;
import android.widget.TextView;

final class ThirdPartiesViewHolder {
  TextView label;
  ImageView icon;
}
