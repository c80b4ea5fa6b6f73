package com.brilalix.mapengine;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.brilalix.gpsmates.GPSMate;

/**
 * Handles taps on the map. Any tap turns off position following, and a double tap on a marker
 * opens its details dialog.
 */
final class DoubleTapListener implements GestureDetector.OnDoubleTapListener {

   private AndroidTrackingView view;
   DoubleTapListener(AndroidTrackingView view) {
      this.view = view;
   }

   @Override
   public final boolean onDoubleTap(MotionEvent e) {

      this.view.mapRenderer.followPosition = false;
      AndroidTrackingView.scratchPoint.x = (int) e.getX();
      AndroidTrackingView.scratchPoint.y = (int) e.getY();
      // scratchPoint is static and shared, so hit tests must run on one thread.
      this.view.mapOverlay = MarkerLayer.getInstance().hitTest(AndroidTrackingView.scratchPoint);
      if (this.view.mapOverlay != null) {
         GPSMate.instance.selectedOverlay = this.view.mapOverlay;
         GPSMate.instance.selectedLayerId = this.view.mapOverlay.layer.layerId;
         GPSMate.dialogMode = 1;
         GPSMate.instance.selectedLayer = this.view.mapOverlay.layer;
         // Falls back to the first entry if the loop below finds no entry with this marker's id.
         GPSMate.selectedIndex = 0;
         WaypointTracker t = GPSMate.instance.waypointTracker;
         if (t.entries!=null) t.entries.removeAllElements();         
         // The selected layer must be a DashedTrackLayer, or this cast throws.
         t.load((DashedTrackLayer)GPSMate.instance.selectedLayer, false);
         // find the list position of the tapped marker
         for (int i=0; i<(int)(GPSMate.instance.waypointTracker.entries.size()); i++) {
            Marker w = (Marker)GPSMate.instance.waypointTracker.entries.get(i);
            int k = w.details.id;
            int j = this.view.mapOverlay.markerId;
            if (k == j) {
               GPSMate.selectedIndex = i;
               break;
            }
         }
         GPSMate.instance.selectedCategory = this.view.mapOverlay.category;
         GPSMate.instance.selectedName = MarkerLayer.readName(this.view.mapOverlay);
         GPSMate.instance.selectedDescription = MarkerLayer.readDescription(this.view.mapOverlay);
         GPSMate.instance.showDialog(6);
         return true;
      } else {
         // The double tap is consumed even when no marker was hit.
         return true;
      }
   }

   @Override
   public final boolean onDoubleTapEvent(MotionEvent e) {
      this.view.mapRenderer.followPosition = false;
      // Returns false so the gesture detector keeps passing the event on.
      return false;
   }

   @Override
   public final boolean onSingleTapConfirmed(MotionEvent e) {
      this.view.mapRenderer.followPosition = false;
      return false;
   }

}
