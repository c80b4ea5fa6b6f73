/*
 * On confirm, parses the two fields into a new TrackPoint that becomes GPSMate's target, clears
 * the active navigation target, starts an elevation lookup for it and centres the map on it.
 */
package com.brilalix.gpsmates;

import android.content.DialogInterface;
import android.widget.EditText;

import com.brilalix.mapengine.AppState;
import com.brilalix.mapengine.CoordParser;
import com.brilalix.mapengine.NavigationTarget;
import com.brilalix.mapengine.PlaceSearch;
import com.brilalix.mapengine.TrackPoint;

final class PositionEntryClickListener implements android.content.DialogInterface.OnClickListener
{
  private GPSMate mate;
  private EditText longitudeInput;
  private EditText latitudeInput;
  
  PositionEntryClickListener(GPSMate gpsMate, EditText longView, EditText latView)
  {
    this.mate = gpsMate;
    this.longitudeInput = longView;
    this.latitudeInput = latView;
  }
  
  public final void onClick(DialogInterface dialog, int which)
  {
    AppState.getInstance().setActiveTarget((NavigationTarget) null);
    this.mate.target = new TrackPoint();
    // Longitude comes from the first EditText passed to the constructor and latitude from the
    // second, each through CoordParser.parseCoordinate into TrackPoint's integer form.
    this.mate.target.longitude = CoordParser.parseCoordinate(this.longitudeInput.getText().toString());
    this.mate.target.latitude = CoordParser.parseCoordinate(this.latitudeInput.getText().toString());
    PlaceSearch.fetchElevationAsync(this.mate.target, false);
    GPSMate.instance.trackingLayout.trackingView.mapRenderer.setCenter(this.mate.target);
  }
}
