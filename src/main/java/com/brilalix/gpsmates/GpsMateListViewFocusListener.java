package com.brilalix.gpsmates;

import android.content.DialogInterface;

/**
 * Gives keyboard focus back to the list of the mate's list dialog when a dialog button is clicked.
 */
final class GpsMateListViewFocusListener implements android.content.DialogInterface.OnClickListener
{
  private GPSMate mate;
  
  GpsMateListViewFocusListener(GPSMate gpsMate)
  {
    // The mate must already hold a built smsInfoDialog by the time a click arrives.
    this.mate = gpsMate;
  }
  
  public final void onClick(DialogInterface dialog, int which)
  {
    this.mate.smsInfoDialog.getListView().requestFocus();
  }
}
