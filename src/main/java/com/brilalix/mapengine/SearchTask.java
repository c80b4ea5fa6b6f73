/*
 * Runs one place search on a worker thread and reports the outcome to the app's message handler.
 */
package com.brilalix.mapengine;

import android.os.Message;

import com.brilalix.gpsmates.GPSMate;

/**
 * Posts arg1 = 1 on success and 2 on failure; an exception counts as a failure.
 */
final class SearchTask implements Runnable {

   private String input;
   private PlaceSearch ps;

   SearchTask(PlaceSearch ps, String input) {
      this.input = input;
      this.ps = ps;
   }

   @Override
   public final void run() {
      try {
         Message msg = new Message();
         // Starts as failure, so a false return needs no extra branch.
         msg.arg1 = 2;
         if (this.ps.searchGoogleMaps(this.input)) msg.arg1 = 1;
         GPSMate.messageHandler.sendMessage(msg);
      } catch (Exception e) {
         Message msg = new Message();
         msg.arg1 = 2;
         GPSMate.messageHandler.sendMessage(msg);
      }
   }
}
