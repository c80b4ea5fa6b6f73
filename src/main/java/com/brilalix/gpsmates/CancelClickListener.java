/*
 * Cancelling the dialog clears the parent's pending-SMS flag, so SmsInfoListener sends directly
 * instead of opening dialog 14.
 */
package com.brilalix.gpsmates;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
  /**
   * The parent.
   */
  private GPSMate mate;

  CancelClickListener(GPSMate mate) {
    this.mate = mate;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    mate.smsPending = false;
  }
}
