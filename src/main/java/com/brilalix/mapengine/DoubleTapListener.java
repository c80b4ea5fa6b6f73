/*
 * Handles tap gestures on the tracking view, and each of them turns off position following. A
 * double tap on a marker loads that marker's layer into the app's waypoint list and opens a dialog
 * prefilled with the marker's icon, name and description. The selection is handed over through
 * static and instance fields of GPSMate rather than through arguments.
 */
package com.brilalix.mapengine;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.brilalix.gpsmates.GPSMate;

final class DoubleTapListener implements GestureDetector.OnDoubleTapListener {

   private AndroidTrackingView view;
   DoubleTapListener(AndroidTrackingView view) {
      this.view = view;
   }

   @Override
   public final boolean onDoubleTap(MotionEvent e) {

      this.view.mapRenderer.followPosition = false;
      AndroidTrackingView.sharedPoint.x = (int) e.getX();
      AndroidTrackingView.sharedPoint.y = (int) e.getY();
      // sharedPoint is static and shared, so hit tests must run on one thread.
      this.view.routeMarker = MarkerLayer.getInstance().hitTest(AndroidTrackingView.sharedPoint);
      if (this.view.routeMarker != null) {
         GPSMate.instance.pendingRecord = this.view.routeMarker;
         GPSMate.instance.selectedLayerId = this.view.routeMarker.source.mode;
         GPSMate.dialogMode = 1;
         GPSMate.instance.selectedLayer = this.view.routeMarker.source;
         GPSMate.selectedEntryIndex = 0;
         WaypointTracker t = GPSMate.instance.waypointTracker;
         // Entries are cleared before the reload, so the list holds only the tapped marker's
         // layer.
         if (t.entries!=null) t.entries.removeAllElements();         
         t.load(GPSMate.instance.selectedLayer, false);
         // find the list position of the tapped marker
         for (int i=0; i<GPSMate.instance.waypointTracker.entries.size(); i++) {
            Marker w = GPSMate.instance.waypointTracker.entries.get(i);
            if (w.details.index == this.view.routeMarker.index) {
               GPSMate.selectedEntryIndex = i;
               break;
            }
         }
         GPSMate.instance.tourIcon = this.view.routeMarker.iconName;
         GPSMate.instance.tourNameField = MarkerLayer.readName(this.view.routeMarker);
         GPSMate.instance.tourComment = MarkerLayer.readDescription(this.view.routeMarker);
         GPSMate.instance.showDialog(6);
         // Both branches return true, so every double tap is consumed.
         return true;
      } else {
         return true;
      }
   }

   @Override
   public final boolean onDoubleTapEvent(MotionEvent e) {
      this.view.mapRenderer.followPosition = false;
      return false;
   }

   @Override
   public final boolean onSingleTapConfirmed(MotionEvent e) {
      this.view.mapRenderer.followPosition = false;
      return false;
   }

}
