/*
 * Handles the save-map dialog. It builds the file name under AppSettings.mapDir from the typed
 * name, adding an overlay tag and the extension, and reads the zoom range. It then stores the
 * range in preferences and runs SaveMapTask on a new thread while progress shows. On success the
 * task sends message 3, which GpsMateMessageHandler handles.
 */
package com.brilalix.gpsmates;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Toast;

final class SaveMapClickListener implements android.content.DialogInterface.OnClickListener
{
  final GPSMate mate;
  private EditText mapNameInput;
  private EditText zoomFromInput;
  private EditText zoomToInput;
  private SharedPreferences preferences;
  
  SaveMapClickListener(GPSMate gpsMate, EditText mapNameView, EditText zoomFromView, EditText zoomToView, SharedPreferences prefs)
  {
    this.mate = gpsMate;
    this.mapNameInput = mapNameView;
    this.zoomFromInput = zoomFromView;
    this.zoomToInput = zoomToView;
    this.preferences = prefs;
  }
  
  public final void onClick(DialogInterface dialog, int which)
  {
    int zoomTo;
    int zoomFrom;
    this.mate.mapFileName = AppSettings.mapDir + this.mapNameInput.getText().toString();
    // The tag is appended before ".nmap", so an overlay named Alps gets the parts Alps, (Ovly),
    // .nmap in that order.
    if (this.mate.mapExporter.isOverlay)
      this.mate.appendToMapName(" (Ovly)");
    this.mate.appendToMapName(".nmap");
    // Integer.parseInt throws on empty or non-numeric text. That happens before the preferences
    // are written or the thread starts, so nothing is saved and the error is shown.
    try
    {
      zoomFrom = Integer.parseInt(this.zoomFromInput.getText().toString());
      zoomTo = Integer.parseInt(this.zoomToInput.getText().toString());
    }
    catch (NumberFormatException e)
    {
      this.mate.showMessage(e.getMessage(), Toast.LENGTH_LONG);
      return;
    }
    // No order check is made between the two zooms; both are stored and passed to the task as
    // typed.
    SharedPreferences.Editor editor = this.preferences.edit();
    editor.putInt("data_savemap_zoomfrom", zoomFrom);
    editor.putInt("data_savemap_zoomto", zoomTo);
    editor.commit();
    this.mate.setProgressBarIndeterminateVisibility(true);
    this.mate.showProgress(0);
    // The export runs off the calling thread and reports back only through GPSMate.messageHandler.
    new Thread(new SaveMapTask(this,zoomFrom,zoomTo)).start();
  }
}
