/*
 * Exports a track file as a KML document written next to the source path. The constructor writes
 * the document head, then reads the track twice through the inherited readAll. With stage 0,
 * addPoint appends every track point as a line coordinate. With stage 1, recordSize appends one
 * point placemark per record for version 6 and later files, placed at the last point addPoint saw.
 * Text gathers in one shared buffer that is written out as UTF-8 when it reaches 3840 characters
 * and after each section, so the stage value and section order decide where each piece lands.
 */
package com.brilalix.mapengine;

import android.widget.Toast;

import com.brilalix.gpsmates.GPSMate;
import java.io.FileOutputStream;
import java.util.Locale;

public final class KmlTrackWriter extends TrackReader {
	/**
	 * currentPoint is the position used for a record placemark; previousTrackPoint holds a copy of
	 * the most recent point given to addPoint.
	 */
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

	public KmlTrackWriter(DashedTrackLayer source) {
		super(source);
		previousTrackPoint = new TrackPoint();
		currentPoint = new TrackPoint();
		if(source != null) {
			// The output name is built from source.path and ends in .KML; a null source writes
			// nothing.
			String directory = com.android.vending.licensing.p.c(source.path) + "/";
			String fileName;
			fileName = directory + com.android.vending.licensing.p.b(source.path) + ".KML";
			try {
				output = new FileOutputStream(fileName);
				buffer = new StringBuilder(4096);

				//  construct file header
				buffer.setLength(0);
				buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
				buffer.append("<kml xmlns=\"http://earth.google.com/kml/2.1\">\r\n");
				buffer.append("<Document>\r\n");
				buffer.append("	<name>");
				buffer.append("LocMate");
				buffer.append("</name>\r\n");
				buffer.append("	<description>http://www.mapmaker.example</description>\r\n");
				buffer.append("	<Style id=\"khStyle6482009246512\">\r\n");
				buffer.append("		<IconStyle id=\"khIconStyle650\">\r\n");
				buffer.append("			<Border id=\"khBorder651\">\r\n");

				buffer.append("			</Border>\r\n");
				buffer.append("			<Icon>\r\n");

				buffer.append("			</Icon>\r\n");
				buffer.append("		</IconStyle>\r\n");
				buffer.append("		<LineStyle id=\"khLineStyle653\">\r\n");
				buffer.append("			<antialias>0</antialias>\r\n");
				buffer.append("		</LineStyle>\r\n");
				buffer.append("		<PolyStyle id=\"khPolyStyle654\">\r\n");
				buffer.append("			<fill>0</fill>\r\n");
				buffer.append("			<outline>0</outline>\r\n");
				buffer.append("		</PolyStyle>\r\n");
				buffer.append("	</Style>\r\n");
				buffer.append("	<Style id=\"tour20960457\">\r\n");
				buffer.append("		<IconStyle>\r\n");
				buffer.append("			<Icon>\r\n");
				buffer.append("			</Icon>\r\n");
				buffer.append("		</IconStyle>\r\n");
				buffer.append("	</Style>\r\n");
				buffer.append("	<Style id=\"tutorial20960456\">\r\n");
				buffer.append("		<IconStyle>\r\n");
				buffer.append("			<Icon>\r\n");
				buffer.append("			</Icon>\r\n");
				buffer.append("		</IconStyle>\r\n");
				buffer.append("	</Style>\r\n");

				// The folder stays open until the file footer, so the track placemark and all
				// record placemarks sit inside it.
				buffer.append("	<Folder>\r\n");
				buffer.append("		<name>");
				buffer.append(GpxTrackWriter.escapeXml(this.file.label));
				buffer.append("</name>\r\n");
				buffer.append("		<visibility>0</visibility>\r\n");

				output.write(buffer.toString().getBytes("UTF-8"));
				buffer.setLength(0);

				// construct track header

				buffer.append("		<Placemark>\r\n");
				buffer.append("		<name>Track: ");
				buffer.append(GpxTrackWriter.escapeXml(this.file.label));
				buffer.append("</name>\r\n");
				buffer.append("		<description>");
				buffer.append(GpxTrackWriter.escapeXml(this.file.description));
				buffer.append("</description>\r\n");
				buffer.append("			<Style>\r\n");
				buffer.append("				<LineStyle>\r\n");
				// KML colours are aabbggrr: the ff prefix makes the line opaque and the RGB colour
				// is written blue first, so red 0xff0000 gives ff0000ff.
				buffer.append(String.format("					<color>ff%06x</color>\r\n",
						Integer.reverseBytes(this.file.getColor()) >>> 8));
				buffer.append("					<width>3</width>\r\n");
				buffer.append("				</LineStyle>\r\n");
				buffer.append("			</Style>\r\n");
				buffer.append("			<LineString>\r\n");
				buffer.append("				<coordinates>\r\n");

				output.write(buffer.toString().getBytes("UTF-8"));
				buffer.setLength(0);

				// First pass: only addPoint writes, filling the coordinates of the LineString
				// opened above.
				stage = 0;
				readAll();

				// construct track footer

				buffer.append("				</coordinates>\r\n");
				buffer.append("			</LineString>\r\n");
				buffer.append("		</Placemark>\r\n");

				output.write(buffer.toString().getBytes("UTF-8"));
				buffer.setLength(0);

				// Second pass, after the LineString is closed: stage 1 lets recordSize emit the
				// record placemarks, and the write that follows flushes whatever stayed below the
				// threshold.
				stage ++;
				readAll();
				output.write(buffer.toString().getBytes("UTF-8"));
				buffer.setLength(0);

				// construct file footer

				buffer.append("	</Folder>\r\n");
				buffer.append("</Document>\r\n");
				buffer.append("</kml>\r\n");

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
		// The low 29 bits hold the record tag; the top two bits flag an attached name and
		// description.
		int tag = TrackPoint.readInt(data, offset) & 0x1FFFFFFF;
		// The placemark reuses the previous track point's position; for tag 535 records only the
		// timestamp, read 12 bytes in, is replaced.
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
			// The name and description are read from the file at this.fileOffset through
			// MarkerLayer, with a RouteMarker serving only to point at this record.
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
			buffer.append("		<Placemark>\r\n");
			if (objectName != null) {
				buffer.append("		<name>");
				buffer.append(GpxTrackWriter.escapeXml(objectName));
				buffer.append("</name>\r\n");
			}
			if (objectDescription != null) {
				buffer.append("		<description>");
				buffer.append(GpxTrackWriter.escapeXml(objectDescription));
				buffer.append("</description>\r\n");
			}
			if (styleName != null) {
				buffer.append("			<styleUrl>");
				buffer.append(GpxTrackWriter.escapeXml(styleName));
				buffer.append("</styleUrl>\r\n");
			}
			buffer.append("			<Point>\r\n");
			buffer.append("				<coordinates>\r\n");
			// Locale.ENGLISH keeps a dot as the decimal separator. The order is longitude,
			// latitude, then elevation stored in hundredths and shown with two decimals, so 12345
			// gives 123.45.
			buffer.append(String.format(Locale.ENGLISH,
					"				%.14f, %.14f, %.2f\r\n",
					longitude, latitude,
					currentPoint.elevation / 100.0));
			buffer.append("				</coordinates>\r\n");
			buffer.append("			</Point>\r\n");
			buffer.append("		</Placemark>\r\n");

			// A failed write leaves the text in the buffer, and it is tried again with the next
			// flush.
			if(buffer.length() >= 3840) {
				try {
					output.write(buffer.toString().getBytes("UTF-8"));
					buffer.setLength(0);
				}
				catch(Exception e) {
				}
			}
		}

		// The base class still decides the record length, so reading continues at the right
		// offset.
		return super.recordSize(data, offset);
	}

	@Override
	protected final void addPoint(TrackPoint record) {
		double lon = record.longitude / 1.7453292519943295E06;
		double lat = record.latitude / 1.7453292519943295E06;
		TimeUtil.toDateTime(record.timestamp);

		// Only the first pass writes coordinates, but previousTrackPoint is updated on both
		// passes, and the second pass relies on that for its positions.
		if(stage == 0) {
			pointIndex++;
			buffer.append(String.format(Locale.ENGLISH,
					"				%.14f, %.14f, %.2f\r\n",
					lon, lat,
					record.elevation / 100.0));
			if(buffer.length() >= 3840) {
				try {
					output.write(buffer.toString().getBytes("UTF-8"));
					buffer.setLength(0);
				}
				catch(Exception e) {
				}
			}
		}
		previousTrackPoint.copyFrom(record);
	}

}
