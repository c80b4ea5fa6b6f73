/*
 * Copies the name and description typed into two text fields into shared GPSMate state, then
 * writes them as marker records. When saveAsNewTour is set, it creates a new .TUR file under the
 * POI directory holding the current track point and a marker. Otherwise it writes into the
 * recorder's tour file, or onto the pending record if one exists. Each path clears the shared
 * state it consumed.
 */
package com.brilalix.mapengine;

import android.content.DialogInterface;
import android.widget.EditText;

import com.brilalix.gpsmates.AppSettings;
import com.brilalix.gpsmates.GPSMate;

final class SaveTrackClickListener
 implements DialogInterface.OnClickListener
{
  private EditText nameInput;
  private EditText descriptionInput;

  SaveTrackClickListener(EditText nameEdit, EditText descriptionEdit)
  {
    this.nameInput = nameEdit;
    this.descriptionInput = descriptionEdit;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    GPSMate.instance.trackName = this.nameInput.getText().toString();
    GPSMate.instance.trackDescription = this.descriptionInput.getText().toString();

    if (GPSMate.instance.saveAsNewTour)
    {
      TourFileWriter writer;
      // An empty name falls back to POI plus the counter padded to three digits, so counter 7
      // gives POI007.TUR.
      if (GPSMate.instance.trackName.equals(""))
        writer = new TourFileWriter(AppSettings.poiDir + "POI" + String.format("%03d", GPSMate.instance.poiCounter) + ".TUR", 2, (byte) 0);
      else
        writer = new TourFileWriter(AppSettings.poiDir + GPSMate.instance.trackName + ".TUR", 2, (byte) 0);
      writer.reopenFile();
      writer.appendPoint(true, 0, GPSMate.instance.trackPoint);
      TourFileWriter.writeTourName(writer.getTour(), GPSMate.instance.tourIcon);
      RouteMarker marker = new RouteMarker();
      marker.index = -1;
      try
      {
        marker.index = (int)writer.getTour().file.length();
      }
      catch (Exception ignored)
      {
        // index stays -1 when the file length can't be read
      }
      // The marker points back from the current end of the file: 32+16+32 = 80 bytes when the version
      // is at most 6, else 84. For example, a 1000-byte file at version 6 gives index 920.
      marker.index -= (writer.getTour().recordVersion <= 6 ? 32 : 36) + 16 + 32;
      marker.source = writer.getTour();
      marker.iconName = GPSMate.instance.tourIcon;
      MarkerLayer.writeRecords(marker, GPSMate.instance.trackName, GPSMate.instance.trackDescription);
      writer.endTour();
      GPSMate.instance.saveAsNewTour = false;
    }
    else
    {
      if (GPSMate.instance.pendingRecord == null)
      {
        // The first entry of tours must be a TourRecorder, or the cast throws.
        TourFileWriter recorderWriter = ((TourRecorder)GPSMate.instance.tours.get(0)).getWriter();
        recorderWriter.reopenFile();
        RouteMarker recordMarker = new RouteMarker();
        // The offset is counted back from the recorded length rather than the file length, using
        // the same 80- or 84-byte step as the new-tour path.
        recordMarker.index = GPSMate.instance.recordLength;
        recordMarker.index -= (recorderWriter.getTour().recordVersion <= 6 ? 32 : 36) + 16 + 32;
        recordMarker.source = recorderWriter.getTour();
        recordMarker.iconName = GPSMate.instance.tourIcon;
        MarkerLayer.writeRecords(recordMarker, GPSMate.instance.trackName, GPSMate.instance.trackDescription);
        recorderWriter.closeFile();
        // opened again, or the recorder's next points would find no file
        recorderWriter.reopenFile();
      }
      else
      {
        MarkerLayer.writeRecords(GPSMate.instance.pendingRecord, GPSMate.instance.trackName, GPSMate.instance.trackDescription);
      }
      // Cleared on both inner paths, so a later click starts with no pending record.
      GPSMate.instance.pendingRecord = null;
    }
  }
}
