/*
 * Caches a row's label so that recycled day trip rows skip findViewById.
 */
package com.brilalix.gpsmates;

import android.widget.TextView;

/**
 * Simple view holder for a text label.
 */
final class DayTripsViewHolder {
  TextView label;
}
