package com.brilalix.mapengine;

import android.content.DialogInterface;
import android.widget.CheckBox;

import com.brilalix.gpsmates.GPSMate;

final class ExportOptionsClickListener
  implements DialogInterface.OnClickListener
{
  private CheckBox firstOptionBox;
  private CheckBox secondOptionBox;
  private CheckBox thirdOptionBox;

  ExportOptionsClickListener(CheckBox firstBox, CheckBox secondBox, CheckBox thirdBox)
  {
    this.firstOptionBox = firstBox;
    this.secondOptionBox = secondBox;
    this.thirdOptionBox = thirdBox;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    // Each checked box runs its own export, so one click can write several files. The writers are
    // not kept, so their constructors do all the work while dialog 1 is shown. selectedMap must
    // be a DashedTrackLayer, or the cast throws.
    if (this.firstOptionBox.isChecked())
    {
      GPSMate.instance.showDialog(1);
      new GpxTrackWriter((DashedTrackLayer)GPSMate.instance.selectedMap);
      GPSMate.instance.removeDialog(1);
    }
    if (this.secondOptionBox.isChecked())
    {
      GPSMate.instance.showDialog(1);
      new KmlTrackWriter((DashedTrackLayer)GPSMate.instance.selectedMap);
      GPSMate.instance.removeDialog(1);
    }
    if (this.thirdOptionBox.isChecked())
    {
      GPSMate.instance.showDialog(1);
      new LocWaypointWriter((DashedTrackLayer)GPSMate.instance.selectedMap);
      GPSMate.instance.removeDialog(1);
    }
  }
}
