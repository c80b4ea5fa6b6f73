/*
 * Turns the records of a route file into markers in a WaypointTracker while the inherited readAll
 * runs in the constructor. recordSize handles each record. It reads the optional name and
 * description from elsewhere in the file, builds a marker at the most recent point passed to
 * addPoint, then appends and selects it. addPoint keeps that latest point and whether it was a
 * waypoint, and that flag sets the distance recorded for the next marker.
 */
package com.brilalix.mapengine;

/**
 * Reads a route and adds one marker per record to the tracker. When addsEndMarker is set, it also
 * adds Start and End markers.
 */
public final class RouteRecordReader extends TrackReader {
	private Marker current;
	private boolean firstPoint;
	private TrackPoint anchorPoint;
	private WaypointTracker pathList;
	private TrackPoint lastRecord;
	private boolean gapped;
	private boolean addsEndMarker;

	public RouteRecordReader(DashedTrackLayer source, WaypointTracker waypoints, boolean addsEndMarker) {
		super(source);
		this.pathList = waypoints;
		this.anchorPoint = null;
		this.addsEndMarker = addsEndMarker;
		this.firstPoint = true;
		this.current = null;
		readAll();
		// The distance is given in kilometres: 12500 from getDistance gives 12.5 for the End
		// marker.
		float totalDistance = (float) (getDistance() / 1000.0);
		// A route without points gets no End marker, as it got no Start marker.
		if(this.addsEndMarker && this.lastRecord != null) {
			Marker first = waypoints.entries.get(waypoints.selected);
			Marker last = waypoints.entries.get(waypoints.selected);
			Marker end = new Marker(totalDistance, "End", null, new TrackPoint(this.lastRecord));
			waypoints.entries.add(end);
			// As after every add in this class, selected moves to the newest entry.
			waypoints.selected = waypoints.entries.size() - 1;
		}
	}

	@Override
	protected final int recordSize(byte[] data, int offset) {
		int tag = TrackPoint.readInt(data, offset) & 0x1FFFFFFF;
		int o = 0;
		// Starts at 1 and gains one for each name or description flag. The icon name then sits at
		// (headerWords + 1) * 4: offset 16 with both flags set, offset 8 with neither.
		int headerWords = 1;
		byte[] nameBuffer = null;
		byte[] descriptionBuffer = null;
		int blen = 0;
		int mlen = 0;

		if((TrackPoint.readInt(data, offset) & 0x40000000) != 0)
			headerWords ++;
		if((TrackPoint.readInt(data, offset) & 0x80000000) != 0)
			headerWords ++;
		try {
			// Names and descriptions are read only for tag 4095 records in version 6 and later
			// files. The words at offset+4 and offset+8 are positions relative to this.fileOffset,
			// and zero means there is none.
			if(tag == 4095 && version >= 6) {
				if((TrackPoint.readInt(data, offset) & 0x80000000) != 0)
					if(TrackPoint.readInt(data,offset + 4) != 0) {
						// The file position is saved and restored around the read so the base
						// reader continues where it was.
						o = (int) this.file.file.getFilePointer();
						this.file.file.seek(this.fileOffset + TrackPoint.readInt(data,offset + 4));
						byte[] n = new byte[12];
						this.file.file.read(n, 0, 12);
						blen = TrackPoint.readInt(n, 8);
						// The length word sits 8 bytes into a 12-byte header; a negative length,
						// or one running past the end of the file, is treated as empty.
						if(blen < 0 || blen > this.file.file.length() - this.file.file.getFilePointer())
							blen = 0;
						nameBuffer = new byte[blen];
						this.file.file.read(nameBuffer, 0, blen);
						this.file.file.seek(o);
					}

				if((TrackPoint.readInt(data, offset) & 0x40000000) != 0)
					if(TrackPoint.readInt(data, offset + 8) != 0) {
						o = (int) this.file.file.getFilePointer();
						this.file.file.seek(this.fileOffset + TrackPoint.readInt(data, offset + 8));
						byte[] n = new byte[12];
						this.file.file.read(n, 0, 12);
						mlen = TrackPoint.readInt(n, 8);
						if(mlen < 0 || mlen > this.file.file.length() - this.file.file.getFilePointer())
							mlen = 0;
						descriptionBuffer = new byte[mlen];
						this.file.file.read(descriptionBuffer, 0, mlen);
						this.file.file.seek(o);
					}
			}
			else {
				mlen = 0;
				blen = 0;
				nameBuffer = null;
			}
		}
		catch(Exception e) {
		}
		// The text is UTF-16LE. The scan walks byte pairs, stops at a 00 00 pair and turns
		// carriage returns into spaces, so A 0 B 0 0 0 keeps 4 bytes and reads AB. Missing text
		// becomes one zero byte with length 0, which gives an empty string.
		if(blen == 0)
			nameBuffer = new byte[] {
				0
			};
		else {
			int i;
			for(i = 0; i + 1 < blen; i += 2) {
				if(nameBuffer[i] == 0 && nameBuffer[i + 1] == 0)
					break;
				if(nameBuffer[i] == '\r' && nameBuffer[i + 1] == 0)
					nameBuffer[i] = ' ';
			}
			blen = i;
		}
		if(mlen == 0)
			descriptionBuffer = new byte[] {
				0
			};
		else {
			int i;
			for(i = 0; i + 1 < mlen; i += 2) {
				if(descriptionBuffer[i] == 0 && descriptionBuffer[i + 1] == 0)
					break;
				if(descriptionBuffer[i] == '\r' && descriptionBuffer[i + 1] == 0)
					descriptionBuffer[i] = ' ';
			}
			mlen = i;
		}
		try {
			String wpName = new String(nameBuffer, 0, blen, "UTF-16LE");
			String wpDescription = new String(descriptionBuffer, 0, mlen, "UTF-16LE");
			float delta;
			// After a waypoint, the marker gets distance -1 instead
			// of kilometres along the route.
			if(this.gapped)
				delta = -1.0f;
			else
				delta = (float)(this.distance / 1000.0);
			// Every record gets a marker, with an empty name and description when it carries none.
			Marker waypoint = new Marker(delta, wpName, wpDescription, new TrackPoint(this.lastRecord));
			waypoint.details.source = this.file;
			waypoint.details.index = this.fileOffset;
			int p;
			for(p = 0; p < 32; p++) {
				if(data[offset + (headerWords + 1) * 4 + p] == 0)
					break;
			}
			String iconName = new String(data, offset + (++ headerWords) * 4, p);
			if(iconName.equalsIgnoreCase("67"))
				iconName = "67";
			waypoint.details.iconName = iconName;
			this.pathList.entries.add(waypoint);
			this.pathList.selected = this.pathList.entries.size() - 1;
		}
		catch(Exception e) {
		}
		try {
			// current follows the newest marker unless the previous point was a waypoint.
			if(this.gapped == false)
				this.current = this.pathList.entries.get(this.pathList.selected);
		}
		catch(ArrayIndexOutOfBoundsException e) {
		}
		return super.recordSize(data, offset);
	}

	@Override
	protected final void addPoint(TrackPoint record) {
		super.addPoint(record);
		// lastRecord supplies the position for every later marker, including End.
		this.lastRecord = record;
		if(this.firstPoint) {
			if(this.addsEndMarker) {
				@SuppressWarnings("unused")
				int count = this.pathList.entries.size();
				TrackPoint point = new TrackPoint(record);
				this.current = new Marker(0, "Start", null, point);
				this.pathList.entries.add(this.current);
				this.pathList.selected = this.pathList.entries.size() - 1;
			}
			this.firstPoint = false;
		}
		// This flag is set after the Start marker is handled and describes only this point, for
		// the record that follows.
		this.gapped = isWaypoint(record);
	}

}
