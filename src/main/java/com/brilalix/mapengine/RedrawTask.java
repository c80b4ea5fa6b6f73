/*
 * Requests a redraw of the view every 250 ms by rescheduling itself on GeoCacheView's handler
 * after each run.
 */
package com.brilalix.mapengine;

final class RedrawTask implements Runnable {

   private GeoCacheView view;

   RedrawTask(GeoCacheView view) {
      this.view = view;
   }

   @Override
   public final void run() {
      this.view.postInvalidate();
      GeoCacheView.handler.postDelayed(this, 250L);
   }
}
