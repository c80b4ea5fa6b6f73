package com.brilalix.gpsmates;

import android.content.DialogInterface;

/**
 * A simple no-op on-click listener for dialog buttons.
 */
final class NoOpClickListener2 implements DialogInterface.OnClickListener {
  @Override
  public final void onClick(DialogInterface dialog, int which) {
  }
}
