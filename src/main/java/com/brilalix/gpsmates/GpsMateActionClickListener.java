/*
 * Dialog button listener that passes a click to onDialogConfirmed on the GPSMate given at
 * construction, ignoring the dialog and button index.
 */
package com.brilalix.gpsmates;

import android.content.DialogInterface;

final class GpsMateActionClickListener implements android.content.DialogInterface.OnClickListener
{
  private GPSMate mate;
  
  GpsMateActionClickListener(GPSMate gpsMate)
  {
    this.mate = gpsMate;
  }
  
  public final void onClick(DialogInterface dialog, int whichButton)
  {
    this.mate.onDialogConfirmed();
  }
}
