package com.brilalix.mapengine;

import android.view.View;

import com.brilalix.gpsmates.AppSettings;

final class ZoomInListener implements View.OnClickListener {

    private ProfileViewLayout layout;
    
    ZoomInListener(ProfileViewLayout layout) {
        this.layout = layout;
    }
    
    @Override
    public final void onClick(View v) {
        // While the screen is locked, the click is passed to ProfileViewLayout instead; zooming also needs a
        // current track.
        if (!AppSettings.screenLocked) {
            if (AppState.getInstance().getSelectedTour() != null) {
                layout.graph.zoomWidth *= 2;
                if (layout.graph.zoomWidth > 1600) {
                    // Doubling is capped, e.g. 1000 becomes 1600.
                    layout.graph.zoomWidth = 1600;
                }
                layout.graph.requestLayout();
                layout.graph.renderToBitmap(layout.graph.cachedBitmap, 0, 0);
            }
        } else {
            ProfileViewLayout.showLockScreenToast();
        }
    }

}
