package com.brilalix.gpsmates;

import android.widget.ImageView;
import android.widget.TextView;

final class TourIconViewHolder2 {
  TextView label;
  ImageView icon;
}
