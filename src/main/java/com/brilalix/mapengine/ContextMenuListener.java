package com.brilalix.mapengine;

import android.view.View;

import com.brilalix.gpsmates.AppSettings;
import com.brilalix.gpsmates.Profile;
import com.brilalix.locmate.R;

final class ContextMenuListener implements View.OnClickListener {
    
    private ProfileViewLayout layout;
    
    ContextMenuListener(ProfileViewLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onClick(View v) {
        // The menu opens only when the screen is unlocked and a track is loaded; while locked,
        // ProfileViewLayout handles it.
        if (!AppSettings.screenLocked) {
            if (AppState.getInstance().getSelectedTour() != null) {
                Profile.instance.openContextMenu(layout.findViewById(R.id.profmain));
            }
        } else {
            ProfileViewLayout.showLockScreenToast();
        }
    }

}
