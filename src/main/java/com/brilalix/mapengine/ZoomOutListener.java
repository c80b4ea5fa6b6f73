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
        // While tracking, the click is passed to ProfileViewLayout instead; zooming also needs a
        // current track.
        if (!AppSettings.tracking) {
            if (AppState.getInstance().getCurrentTrack() != null) {
                layout.graph.zoom /= 2;
                if (layout.graph.zoom < 100) {
                    // Halving is floored, e.g. 150 halves to 75, raised to 100.
                    layout.graph.zoom = 100;
                }
                layout.graph.requestLayout();
                layout.graph.redraw(layout.graph.center, 0, 0);
            }
        } else {
            ProfileViewLayout.access$000();
        }
    }

}
