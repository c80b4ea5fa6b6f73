/*
 * Handles import progress messages on the UI thread. Each message is mirrored to the map list's
 * own dialog when that dialog is open, then drives the main progress dialog. On completion the
 * handler labels the imported track and loads it into the map.
 */
package com.brilalix.gpsmates;

import android.os.Handler;
import android.os.Message;
import android.widget.BaseAdapter;

import com.brilalix.mapengine.MapTextImporter;

/**
 * Handler for progress messages.
 */
final class GPSMateHandler extends Handler {
  private GPSMate mate;

  GPSMateHandler(GPSMate mate) {
    super();
    this.mate = mate;
  }

  @Override
  final public void handleMessage(Message message) {
    super.handleMessage(message);
    // The list that started the import shows its own import dialog over this one.
    if (ListMaps.instance != null && ListMaps.instance.importDialog != null)
      ListMaps.instance.progressHandler.sendMessage(Message.obtain(message));

    // Progress is defined in the range 0..100. If it is greater, this means done.
    if (message.arg1 > 100) {
      mate.progressDialog.dismiss();
      MapTextImporter mapCreator = MapTextImporter.instance;
      // Only a successful parse touches the track; a failed import just closes the dialog.
      if (mapCreator.parsed) {
        // An empty track name keeps the tour's own label.
        if (!mapCreator.trackName.equals("")) mapCreator.store.getTour().setLabel(mapCreator.trackName);
        if (ListMaps.instance != null && ListMaps.instance.getListAdapter() != null) {
          ((BaseAdapter) ListMaps.instance.getListAdapter()).notifyDataSetChanged();
        }
        if (mapCreator.store.getTour() != null) mate.trackingLayout.trackingView.mapRenderer.loadTrack(mapCreator.store.getTour());
      }
    } else if (message.arg1 == -1) {
      // An arg1 of -1 means the progress is unknown, so the bar spins instead of filling.
      mate.progressDialog.setIndeterminate(true);
    } else {
      mate.progressDialog.setIndeterminate(false);
      mate.progressDialog.setProgress(message.arg1);
    }
  }
}
