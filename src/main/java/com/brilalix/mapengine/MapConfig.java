/*
 * Keeps one shared set of position, speed, bearing and label-opacity values, created on the first
 * getInstance call and returned on every later one. The constructor seeds the longitude and
 * latitude of lastFix with a fixed default converted by GeoReference.degreesMinutesToInt.
 */
package com.brilalix.mapengine;

public final class MapConfig {
    private static MapConfig instance = null;
    public int longitude = 0;
    public int latitude = 0;
    public int altitude = 0;
    public int speed = 0;
    public float bearing = 0;
    public float labelOpacity = 0.0F;
    /** Last known position (minY longitude, minX latitude), satellite count (maxX) and fix type (maxY). */
    public Bounds lastFix = new Bounds();

    public MapConfig() {
        this.lastFix.minY = GeoReference.degreesMinutesToInt(11.0F, 34.0F, 33.0F);
        this.lastFix.minX = GeoReference.degreesMinutesToInt(48.0F, 8.0F, 12.0F);
    }

    public static MapConfig getInstance() {
        if (instance == null) {
            instance = new MapConfig();
        }

        return instance;
    }
}
