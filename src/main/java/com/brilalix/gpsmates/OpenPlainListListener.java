/*
 * Opens PlainList for a result with request code 2, after setting keepLocationOnPause so that the
 * coming pause keeps location updates running.
 */
package com.brilalix.gpsmates;

import android.content.DialogInterface;
import android.content.Intent;

final class OpenPlainListListener implements DialogInterface.OnClickListener {
  private GPSMate mate;

  OpenPlainListListener(GPSMate mate) {
    this.mate = mate;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    AppSettings.keepLocationOnPause = 1;
    Intent intent = new Intent(GPSMate.instance, PlainList.class);
    mate.startActivityForResult(intent, 2);
  }
}
