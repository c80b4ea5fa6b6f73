/*
 * Counts the satellites reported on each satellite-status event and stores the count in
 * MapConfig's lastFix.maxX, together with a flag in maxY. It also forwards the count and the
 * maximum to the display. Any other event sets the count to zero, so the final block clears speed
 * and precision.
 */
package com.brilalix.gpsmates;

import android.location.GpsSatellite;
import android.location.GpsStatus;

import java.util.Iterator;

import com.brilalix.mapengine.MapConfig;

public final class GpsStatusListener implements GpsStatus.Listener
{
    private GPSMate gpsMate;

    public GpsStatusListener(GPSMate gpsMate)
    {
        this.gpsMate = gpsMate;
    }

    @Override
    public final void onGpsStatusChanged(int event)
    {
        int i;
        if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS)
        {
            gpsMate.gpsStatus = gpsMate.locationManager
                    .getGpsStatus(null);
            Iterator<GpsSatellite> satellites = gpsMate.gpsStatus
                    .getSatellites().iterator();
            i = 0;
            while (satellites.hasNext())
            {
                // The count includes every listed satellite, whether or not it is used in the fix.
                i++;
                satellites.next();
            }
            MapConfig.getInstance().lastFix.maxX = i;
            // Four or more satellites set maxY to 3; three or fewer set it to 0.
            if (i >= 4)
            {
                MapConfig.getInstance().lastFix.maxY = 3;
            }
            else
            {
                MapConfig.getInstance().lastFix.maxY = 0;
            }

            if ((gpsMate.trackingLayout != null)
                    && (gpsMate.gpsStatus != null))
            {
                gpsMate.updateSatellites(i,
                        gpsMate.gpsStatus.getMaxSatellites());
            }
        }
        else
        {
            // Every non-status event, including start and first fix, arrives here with a count of
            // zero, so the block below always clears the speed for it.
            i = 0;
        }
        // With no satellites or a stopped GPS, the speed and precision are cleared.
        if ((i == 0) || (event == GpsStatus.GPS_EVENT_STOPPED))
        {
            MapConfig.getInstance().speed = 0;
            GPSMate.currentPosition.precision = 0;
            gpsMate.updateSpeed(0.0f);
        }
        return;
    }
}
