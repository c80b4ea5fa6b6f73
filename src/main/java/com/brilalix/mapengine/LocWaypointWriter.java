/*
 * Exports the waypoint records of a track file as a LOC XML document next to the source path. The
 * constructor writes the header, sets stage 1 and reads the file once with the inherited readAll.
 * recordSize appends one waypoint element per record for version 6 and later files, while addPoint
 * only remembers the last track point, so each waypoint takes that position. The buffer is written
 * out as UTF-8 when it reaches 3840 characters and again before the closing element.
 */
package com.brilalix.mapengine;

import android.widget.Toast;

import com.brilalix.gpsmates.GPSMate;
import java.io.FileOutputStream;
import java.util.Locale;

public final class LocWaypointWriter extends TrackReader {
	private TrackPoint currentPoint;
	private TrackPoint previousTrackPoint;
	private int stage;
	private FileOutputStream output;
	private StringBuilder buffer;
	private int pointIndex;

	@Override
	protected final void onRecordHeader(byte[] data, int offset) {
	}

	// ============================================================== //

	public LocWaypointWriter(DashedTrackLayer source) {
		super(source);
		this.previousTrackPoint = new TrackPoint();
		this.currentPoint = new TrackPoint();

		if(source != null) {

			String directory = com.android.vending.licensing.p.c(source.path) +"/";
			String fileName = directory + com.android.vending.licensing.p.b(source.path) + ".LOC";
			try {
				output = new FileOutputStream(fileName);

				buffer = new StringBuilder(4096);

				//  construct file header
				buffer.setLength(0);
				buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
				buffer.append("<loc version=\"1.0\" src=\"www.mapmaker.example\">\r\n");
				// Stage is set to 1 before reading because recordSize writes nothing at any other
				// stage.
				this.stage = 1;
				pointIndex = 0;
				readAll();
				output.write(buffer.toString().getBytes("UTF-8"));
				buffer.setLength(0);

				// construct file footer
				buffer.append("</loc>\r\n");

				output.write(buffer.toString().getBytes("UTF-8"));

				output.close();

			}
			catch(Exception e) {
				try {
					output.close();
				}
				catch(Exception e2) {
				}
				GPSMate.instance.showMessage(e.toString(), Toast.LENGTH_LONG);
			}
		}
	}

	// ============================================================== //

	@Override
	protected final int recordSize(byte[] data, int offset) {
		int tag = TrackPoint.readInt(data, offset) & 0x1FFFFFFF;
		// Each waypoint starts as a copy of the most recent point from addPoint; tag 535 records
		// then take their timestamp from 12 bytes into the record.
		if(version >= 6 && stage == 1) {
			pointIndex++;
			this.currentPoint.copyFrom(previousTrackPoint);
		}

		// retrieve full TimeStamp event
		String styleName = null;
		if(tag == 535 && stage == 1) {
			this.currentPoint.timestamp = TrackPoint.readInt(data, offset + 12);
			styleName = "TimeStamp";
		}

		// write markers, labels, and related objects
		if(version >= 6 && stage == 1) {


			// read point name (if any)
			String objectName = null;
			String objectDescription = null;
			// Bit 31 flags a name and bit 30 a description; both are read from the file at
			// this.fileOffset.
			boolean hasName = (TrackPoint.readInt(data, offset) & 0x80000000) != 0;
			if(hasName) {
				RouteMarker waypointData = new RouteMarker();
				waypointData.source = this.file;
				waypointData.index = this.fileOffset;
				objectName = MarkerLayer.readName(waypointData);
			}

			// read point description (if any)
			boolean hasDescription = (TrackPoint.readInt(data, offset) & 0x40000000) != 0;
			if(hasDescription) {
				RouteMarker waypointData = new RouteMarker();
				waypointData.source = this.file;
				waypointData.index = this.fileOffset;
				objectDescription = MarkerLayer.readDescription(waypointData);
			}

			// read icon name (if any)
			if(tag == 4095) {
				int l;
				for(l = 0; l < 32; l ++) {
					if(data[offset + 16 + l] == 0)
						break;
				}
				styleName = new String(data, offset + 16, l);
				try {
					styleName = new String(data, offset + 16, l);
				}
				catch(Exception e) {
				}
			}

			TimeUtil.toDateTime(this.currentPoint.timestamp);
			double longitude = currentPoint.longitude / 1.7453292519943295E06;
			double latitude = currentPoint.latitude / 1.7453292519943295E06;

			// output data
			buffer.append("	<waypoint>\r\n");
			// Latitude is written before longitude here, and Locale.ENGLISH keeps a dot as the
			// decimal separator.
			buffer.append(String.format(Locale.ENGLISH,
					"		<coord lat=\"%.14f\" lon=\"%.14f\"/>\r\n",
					latitude, longitude));

			if (objectName != null) {
				buffer.append("		<name id=\"\">");
				buffer.append(GpxTrackWriter.escapeXml(objectName));
				buffer.append("</name>\r\n");
			}
			if (objectDescription != null) {
				buffer.append("		<link text =\"Cache Details\">");
				buffer.append(GpxTrackWriter.escapeXml(objectDescription));
				buffer.append("</link>\r\n");
			}
			if (styleName != null) {
				buffer.append("		<type>");
				buffer.append(GpxTrackWriter.escapeXml(styleName));
				buffer.append("</type>\r\n");
			}
			buffer.append("	</waypoint>\r\n");

			// A failed write keeps the text in the buffer for the next attempt.
			if(buffer.length() >= 3840) {
				try {
					output.write(buffer.toString().getBytes("UTF-8"));
					buffer.setLength(0);
				}
				catch(Exception e) {
				}
			}
		}

		return super.recordSize(data, offset);
	}

	@Override
	protected final void addPoint(TrackPoint record) {
		// Nothing is written here; copying the point is what gives later waypoints their position.
		TimeUtil.toDateTime(record.timestamp);
		previousTrackPoint.copyFrom(record);
	}

}
