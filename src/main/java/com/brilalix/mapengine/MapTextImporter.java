/*
 * Runs one import at a time: the constructor claims the static instance, opens the .TUR output
 * through TourFileWriter, shows the progress dialog and starts ImportTask on a new thread.
 * GpxContentHandler reads and writes the flags and point on instance as it parses, and ImportTask
 * falls back to parseTextFormat for PCX5 text. Progress reaches GPSMate's handler as Message.arg1:
 * -1 when the length is unknown, a percentage while parsing, and 200 at the end.
 */
package com.brilalix.mapengine;

import android.os.Message;

import com.brilalix.gpsmates.AppSettings;
import com.brilalix.gpsmates.GPSMate;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class MapTextImporter {
// imports .gpx, .kml, .loc and PCX5 text files into a .TUR tour file
	public static MapTextImporter	instance;
	static boolean			initialized = false;

	public boolean parsed;

	public TourFileWriter	store;
	public BufferedInputStream bufferedStream;
	public InputStream				stream;
	public TrackPoint				point = new TrackPoint();
	public int	   					fileLength;
	public int						trackPointCount;
	public int						waypointCount;

	// BEGIN: .gpx parser related members
	String name, description, symbol;
	public int pointFlags;
	public boolean inGpx, inKml, inLoc, inTrk, inTrkseg, inTrkpt, inEle,
			 inSpeed, inWpt, inName, inSym, inDesc, inTime, inSat, inHints, hintStarted,
			 inFolder, inLink;
	// END: .gpx parser related members

	// BEGIN: .TXT file parser related members
	public String trackName;
	// END: .TXT file parser related members

	public MapTextImporter(String pathName, InputStream sourceStream, int fileLength) {
		// A second construction while an import runs returns at once, leaving this object's fields
		// unset and starting nothing.
		if (!initialized) {
			initialized = true;
			instance = this;
		} else
			return;
		stream = sourceStream;
		bufferedStream = new BufferedInputStream(stream);
		this.fileLength = fileLength;

		// BEGIN: .gpx parser members initialization
		name = ""; description = ""; symbol = "";
		pointFlags = 0;
		inGpx = false; inKml = false; inLoc = false; inTrk = false; inTrkseg = false; inTrkpt = false; inEle = false;
		inSpeed = false; pointFlags = 0; inWpt = false; inName = false; inSym = false; inDesc = false;
		inTime = false; inSat = false; inHints = false; hintStarted = false; inFolder = false; inLink = false;
		// END: .gpx parser members initialization

		// BEGIN: .TXT parser members initialization
		trackName = "";
		// END: .TXT parser members initialization

		if (!AppSettings.liveServer) {
			int tourType = 1;
			// Names ending in LOC or loc give tour type 2; all others give 1.
			if (pathName.endsWith("LOC") || pathName.endsWith("loc"))
				tourType = 2;
			store = new TourFileWriter(com.android.vending.licensing.p.d(pathName) + ".TUR", tourType, (byte)0);
			store.reopenFile();

			GPSMate.instance.showDialog(16);
			// With a zero length no percentage can be computed, so -1 is sent instead.
			if (fileLength == 0) {
				Message msg = new Message();
				msg.arg1 = -1;
				GPSMate.instance.handler.sendMessage(msg);
			}

			(new Thread(new ImportTask(this))).start();
	    }
	}

	final boolean parseTextFormat(InputStream sourceStream) {
		BufferedReader in;
		try {
			in = new BufferedReader(new InputStreamReader(sourceStream));
		}
		catch (Exception ex) {
			return false;
		}
		try {
			String line;
			String[] tokens;
			int longitudeIndex = -1, latitudeIndex = -1, altIndex = -1, idntIndex = -1, descIndex = -1, lineCount = 0;
			boolean pcx = false;

			while ((line = in.readLine()) != null) {
				// The PCX5 identification line turns parsing on and is not counted toward the line
				// limit below.
				if (line.startsWith("I") && line.contains("PCX5")) {
					pcx = true;
					continue;
				}
				else if (pcx && line.startsWith("H")) {
					// An H line whose second token is TN names the track; any other H line is a
					// column header whose token positions are kept for the T and W lines.
					tokens = line.split("[ ]+");
					if (tokens[1].equals("TN"))
						trackName = tokens[2];
					else
						for(int index = 0; index < tokens.length; index++) {
							if (tokens[index].equals("LONGITUDE"))
								longitudeIndex = index;
							if (tokens[index].equals("LATITUDE"))
								latitudeIndex = index;
							if (tokens[index].equals("ALT"))
								altIndex = index;
							if (tokens[index].equals("IDNT"))
								idntIndex = index;
							if (tokens[index].equals("DESCRIPTION"))
								descIndex = index;
							if (tokens[index].equals("DATE"))
								;
							if (tokens[index].equals("TIME"))
								;
						}
				}
				else if ((line.startsWith("T") || line.startsWith("W")) && longitudeIndex != -1 && latitudeIndex != -1) {
					// Values are taken by position after splitting on runs of spaces, so data
					// tokens must line up with the header tokens; ALT is scaled by 100.
					tokens = line.split("[ ]+");
					point.longitude = CoordParser.parseCoordinate(tokens[longitudeIndex]);
					point.latitude = CoordParser.parseCoordinate(tokens[latitudeIndex]);
					if (altIndex != -1)
						point.elevation = Integer.parseInt(tokens[altIndex]) * 100;

					int pointFlags = 0;
					if (line.startsWith("W"))
						pointFlags = 67108864;
					// Only W lines get the waypoint flag, the "Waypoint" tour name and a marker
					// record built from the IDNT and DESCRIPTION columns.
					store.writePoint(1, 1, 0, 0, line.startsWith("W"), pointFlags, point, false);
					if (line.startsWith("W")) { // waypoint: also store its name and description
						TourFileWriter.writeTourName(store.getTour(), "Waypoint");
						String name = "";
						String addr = "";
						if (idntIndex != -1)
							name = tokens[idntIndex];
						if (descIndex != -1)
							addr = tokens[descIndex];
						RouteMarker wp = new RouteMarker();

						wp.index = -1;
						try {
							wp.index = (int)store.getTour().file.length();
						}
						catch(Exception e) {};
						// Same offset as in GpxContentHandler: 84 bytes back from the file end for
						// record version 9.
						wp.index -= (16 + 32 + ((store.getTour().recordVersion <= 6) ? 8 : 9) * 4);
						wp.source = store.getTour();

						wp.iconName = "Waypoint";
						if (!name.equals("") || !addr.equals(""))
							MarkerLayer.writeRecords(wp, name, addr);
					}
					parsed = true;
				}
				lineCount++;
				// If no PCX5 line turns up within the first 11 counted lines, reading stops.
				if (lineCount > 10 && !pcx)
					break;
			}
		}
		catch (Exception ex) {
			// a malformed line ends the import, points read so far are kept
		}

		// Returns true even when no point was read; parsed tells whether any point was stored.
		return true;
	}
}
