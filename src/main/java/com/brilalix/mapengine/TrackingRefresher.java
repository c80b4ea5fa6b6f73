/*
 * Runnable that updates the blink and tracking state, then reposts itself on the view's handler so
 * it repeats about every second.
 */
package com.brilalix.mapengine;

final class TrackingRefresher implements Runnable {
    
    private AndroidTrackingView view;

    TrackingRefresher(AndroidTrackingView view) {
        this.view = view;
    }
    
    @Override
    public final void run() {
        AndroidTrackingView.updateBlinkAndTracking();
        view.handler.postDelayed(this, 1000);
    }

}
