package com.brilalix.mapengine;

final class BoundsRecord {
    public GeoBounds bounds;
    public int count;

    public BoundsRecord() {
        bounds = new GeoBounds();
    }

    public final void readFrom(byte[] temp, int offset) {
        bounds.top = TrackPoint.readInt(temp, offset);
        bounds.bottom = TrackPoint.readInt(temp, offset + 4);
        bounds.right = TrackPoint.readInt(temp, offset + 8);
        bounds.left = TrackPoint.readInt(temp, offset + 12);
        count = TrackPoint.readInt(temp, offset + 16);
    }
}
