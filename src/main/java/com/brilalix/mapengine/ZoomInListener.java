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
        // While tracking, the click is passed to ProfileViewLayout instead; zooming also needs a
        // current track.
        if (!AppSettings.tracking) {
            if (AppState.getInstance().getCurrentTrack() != null) {
                layout.graph.zoom *= 2;
                if (layout.graph.zoom > 1600) {
                    // Doubling is capped, e.g. 1000 becomes 1600.
                    layout.graph.zoom = 1600;
                }
                layout.graph.requestLayout();
                layout.graph.redraw(layout.graph.center, 0, 0);
            }
        } else {
            ProfileViewLayout.access$000();
        }
    }

}
