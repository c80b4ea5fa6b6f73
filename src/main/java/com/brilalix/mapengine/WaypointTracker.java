package com.brilalix.mapengine;

import com.brilalix.gpsmates.AppSettings;

import java.util.Vector;

/**
 * Picks the route marker being approached, judged against a reference position that only moves
 * after large position changes.
 */
public final class WaypointTracker {
    /* markers of the loaded route */
    public Vector<Marker> entries = new Vector<Marker>(); 
    
    /* last proximated position */
    private TrackPoint lastPosition = new TrackPoint();
    
    int selected = -1;

    /**
     * lastPosition starts at 1,1 so the first findNearest call passes the non-zero longitude
     * check; load(null, ...) only empties entries.
     */
    public WaypointTracker() {
        super();

        /* initialize without a route */
        lastPosition.longitude = 1;
        lastPosition.latitude = 1;
        load(null, true);
    }
    
    /**
     * compute the marker nearest from a specific point
     * 
     * @param currentPosition the actual position to compare
     * @param nearestMarker receives the nearest marker from the route
     *             (may be null)
     * @param name user defined prefix string for the name of nearest marker
     * 
     * @return if no nearest point is found, returns -1
     *         otherwise, returns the index of the nearest marker in the route
     */
    public final int findNearest(TrackPoint currentPosition, Marker nearestMarker, String name) {
        // This local selected hides the field, so the field is never changed here.
        int i, nearest = Integer.MAX_VALUE, selected = -1, p;
        int dl;
        Marker candidate;
        UtmCoordinate utm;

        if (entries.size() == 0) return -1;

        /* search only if the last position has a longitude */
        if (lastPosition.longitude != 0) {
            /* get nearest and previous nearest from all sequential request
             * Hint: distances have to be rounded to get more stability of results
             * (i.e. don't change the result if distances are nearly equal)
             * Every new distance must differ by more than 5 meter from the previous distance
             * to avoid selection by gps distance errors (~5m).
             */
            for (i = 0; i < entries.size(); i ++) {

                candidate = entries.get(i);

                p = (int) CoordParser.distanceMeters(candidate.position, currentPosition);
                c : {
                    /* avoid changing selection when distance goes down and up */
                    dl = (int) CoordParser.distanceMeters(candidate.position, lastPosition);
                    // A marker qualifies only when it is now more than 5 m closer than it was from
                    // lastPosition. For example, 100 m now against 110 m before qualifies, but 100
                    // against 104 does not. The smallest qualifying distance wins.
                    if (Math.abs(p - dl) > 5) {
                        if (p < dl) {
                            /* only little steps closer to marker */
                            if (p < nearest) {
                                nearest = p;
                                selected = i;
                            } else break c;
                        } else break c;
                    } else break c;
                    
                    // nearestMarker is overwritten by every new best candidate, so after the loop
                    // it holds the winner.
                    if (nearestMarker != null) {
                        /* found nearest marker */
                        nearestMarker.position.copyFrom(candidate.position);

                    } else break c;
                    
                    if (nearestMarker != null) {
                        /* reallocate string to point to new nearest marker */
                        nearestMarker.name = name;
                        if (candidate.name != null) {
                            nearestMarker.name += candidate.name;
                        } else {
                            /* waypoint has no name? then use its coordinates */
                            if (AppSettings.positionFormat == 0) {
                                nearestMarker.name +=
                                    CoordParser.formatLatitude(candidate.position.latitude, 3);
                                nearestMarker.name += " ";
                                nearestMarker.name +=
                                    CoordParser.formatLongitude(candidate.position.longitude, 3);
                            } else {
                                /* UTM selected by user */
                                utm = new UtmCoordinate();
                        
                                utm.setLatLon(candidate.position.latitude, candidate.position.longitude);
                                nearestMarker.name += String.format("%d%s, %d, %d",
                                        utm.getZoneNumber(), utm.getBandLetter(),
                                        utm.getEasting(), utm.getNorthing());

                            }
                        }
                    } else break c;
                }
                
            }
        }

        /* remember last position only after a large position change */
        if (Math.abs(lastPosition.longitude - currentPosition.longitude) > 160 ||
            Math.abs(lastPosition.latitude - currentPosition.latitude) > 160) {
            // Moving the reference only after a change over 160 in either coordinate keeps the
            // approach test comparing against an older point.
            lastPosition.copyFrom(currentPosition);
        }
        
        // -1 when the route is empty, no marker is being approached, or lastPosition has zero
        // longitude.
        return selected;
    }
    
    /**
     * load the markers of a selected route 
     * (no markers if track parameter is null)
     */
    public final void load(DashedTrackLayer track, boolean addsEndMarker) {
        // Cleared first so a newly loaded route never mixes with the previous markers.
        if (entries != null) entries.removeAllElements();
        
        if (track != null) {
            new RouteRecordReader(track, this, addsEndMarker);
        } 
    }
}
