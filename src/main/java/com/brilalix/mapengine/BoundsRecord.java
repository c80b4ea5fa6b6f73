/*
 * Reads one 20-byte record at the given offset as five TrackPoint.readInt values: top, bottom,
 * right and left into bounds, then count.
 */
package com.brilalix.mapengine;

final class BoundsRecord {
    public GeoBounds bounds;
    public int count;

    public BoundsRecord() {
        bounds = new GeoBounds();
    }

    public final void readFrom(byte[] buffer, int offset) {
        bounds.top = TrackPoint.readInt(buffer, offset);
        bounds.bottom = TrackPoint.readInt(buffer, offset + 4);
        bounds.right = TrackPoint.readInt(buffer, offset + 8);
        bounds.left = TrackPoint.readInt(buffer, offset + 12);
        count = TrackPoint.readInt(buffer, offset + 16);
    }
}
