package com.brilalix.mapengine;

import android.view.View;

import com.brilalix.gpsmates.AppSettings;

final class ZoomOutListener implements View.OnClickListener {

    private ProfileViewLayout layout;
    
    ZoomOutListener(ProfileViewLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onClick(View v) {
        // While the screen is locked, the click is passed to ProfileViewLayout instead; zooming also needs a
        // current track.
        if (!AppSettings.screenLocked) {
            if (AppState.getInstance().getSelectedTour() != null) {
                layout.graph.zoomWidth /= 2;
                if (layout.graph.zoomWidth < 100) {
                    // Halving is floored, e.g. 150 halves to 75, raised to 100.
                    layout.graph.zoomWidth = 100;
                }
                layout.graph.requestLayout();
                layout.graph.renderToBitmap(layout.graph.cachedBitmap, 0, 0);
            }
        } else {
            ProfileViewLayout.showLockScreenToast();
        }
    }

}
