/*
 * Click handler for the geocaching button. When the screen is unlocked, it launches the GeoCaching
 * activity for a result from Profile.instance. When locked, it only shows the lock-screen toast
 * through ProfileViewLayout.
 */
package com.brilalix.mapengine;

import android.content.Intent;
import android.view.View;

import com.brilalix.gpsmates.AppSettings;
import com.brilalix.gpsmates.GeoCaching;
import com.brilalix.gpsmates.Profile;

final class GeoCachingListener implements View.OnClickListener {

    private ProfileViewLayout layout;
    
    GeoCachingListener(ProfileViewLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onClick(View v) {
        // The static lock flag is read on every click, so the branch follows the lock state at the
        // moment of the tap.
        if (!AppSettings.screenLocked) {
            Intent i;

            // keepLocationOnPause is set before the activity starts; request code 11 identifies its result
            // when it returns to Profile.
            AppSettings.keepLocationOnPause = 1;

            i = new Intent(Profile.instance, GeoCaching.class);
            Profile.instance.startActivityForResult(i, 11);

        } else {
            ProfileViewLayout.showLockScreenToast();
        }
        

    }

}
