/*
 * On confirm, parses the two fields into a position and saves it as data_enterposlon and
 * data_enterposlat. It also copies the position into the renderer's default position and centres
 * the map there. Unlike PositionEntryClickListener it leaves the navigation target alone.
 */
package com.brilalix.gpsmates;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.brilalix.mapengine.CoordParser;
import com.brilalix.mapengine.TrackPoint;

final class SavePositionClickListener implements android.content.DialogInterface.OnClickListener
{
  private EditText longitudeInput;
  private EditText latitudeInput;
  private SharedPreferences preferences;
  
  SavePositionClickListener(EditText longView, EditText latView, SharedPreferences prefs)
  {
    this.longitudeInput = longView;
    this.latitudeInput = latView;
    this.preferences = prefs;
  }
  
  public final void onClick(DialogInterface dialog, int which)
  {
    TrackPoint pos = new TrackPoint();
    pos.longitude = CoordParser.parseCoordinate(this.longitudeInput.getText().toString());
    pos.latitude = CoordParser.parseCoordinate(this.latitudeInput.getText().toString());
    SharedPreferences.Editor editor = this.preferences.edit();
    // The parsed integers are stored, not the typed text.
    editor.putInt("data_enterposlon", pos.longitude);
    editor.putInt("data_enterposlat", pos.latitude);
    editor.commit();
    // The default position is what onDraw marks with foundMarker, drawn only while its longitude
    // differs from the 190-degree value.
    GPSMate.instance.trackingLayout.trackingView.mapRenderer.getDefaultPosition().longitude = pos.longitude;
    GPSMate.instance.trackingLayout.trackingView.mapRenderer.getDefaultPosition().latitude = pos.latitude;
    GPSMate.instance.trackingLayout.trackingView.mapRenderer.setCenter(pos);
  }
}
