/*
 * On click, discards a pending save by clearing GPSMate's pending record and its save-as-new-tour
 * flag.
 */
package com.brilalix.mapengine;

import android.content.DialogInterface;

import com.brilalix.gpsmates.GPSMate;

final class ResetPendingClickListener
 implements DialogInterface.OnClickListener
{
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    GPSMate.instance.pendingRecord = null;
    GPSMate.instance.saveAsNewTour = false;
  }
}
