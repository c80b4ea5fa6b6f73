package com.brilalix.mapengine;

import android.content.DialogInterface;
import android.widget.CheckBox;

import com.brilalix.gpsmates.GPSMate;

final class ExportOptionsClickListener
  implements DialogInterface.OnClickListener
{
  private CheckBox gpxBox;
  private CheckBox kmlBox;
  private CheckBox locBox;

  ExportOptionsClickListener(CheckBox gpxCheck, CheckBox kmlCheck, CheckBox locCheck)
  {
    this.gpxBox = gpxCheck;
    this.kmlBox = kmlCheck;
    this.locBox = locCheck;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    // Each checked box runs its own export, so one click can write several files. The writers are
    // not kept, so their constructors do all the work while dialog 1 is shown. selectedMap must
    // be a DashedTrackLayer, or the cast throws.
    if (this.gpxBox.isChecked())
    {
      GPSMate.instance.showDialog(1);
      new GpxTrackWriter((DashedTrackLayer)GPSMate.instance.selectedMap);
      GPSMate.instance.removeDialog(1);
    }
    if (this.kmlBox.isChecked())
    {
      GPSMate.instance.showDialog(1);
      new KmlTrackWriter((DashedTrackLayer)GPSMate.instance.selectedMap);
      GPSMate.instance.removeDialog(1);
    }
    if (this.locBox.isChecked())
    {
      GPSMate.instance.showDialog(1);
      new LocWaypointWriter((DashedTrackLayer)GPSMate.instance.selectedMap);
      GPSMate.instance.removeDialog(1);
    }
  }
}
