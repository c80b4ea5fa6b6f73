/*
 * Dialog listener that, on any button, sets the longitude of the tracking map renderer's default
 * position to what GeoReference.degreesMinutesToInt returns for 190, 0, 0; the dialog and the
 * button are ignored.
 */
package com.brilalix.gpsmates;

import android.content.DialogInterface;

import com.brilalix.mapengine.GeoReference;

final class RemoveMarkerClickListener implements DialogInterface.OnClickListener {
  /**
   * The parent.
   */
  private GPSMate mate;

  RemoveMarkerClickListener(GPSMate mate) {
    this.mate = mate;
  }

  @Override
  public final void onClick(DialogInterface arg0, int arg1) {
    mate.trackingLayout.trackingView.mapRenderer.getDefaultPosition().longitude = GeoReference.degreesMinutesToInt(190.0F, 0.0F, 0.0F);
  }
}
