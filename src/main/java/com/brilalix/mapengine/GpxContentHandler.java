/*
 * Reads GPX, KML and LOC documents into the tour that MapTextImporter.instance is writing. All
 * parse state except the KML coordinate buffer lives on that shared importer. startElement raises
 * flags for the element just opened and reads coordinate attributes, characters routes text into
 * the field those flags select, and endElement clears the flags and writes finished points or
 * waypoints through its TourFileWriter. Closing a gpx, kml or loc root sets parsed, which tells
 * ImportTask not to retry the input as plain text. The importer's point object is reused, so a
 * field an element does not set keeps the previous point's value.
 */
package com.brilalix.mapengine;

import android.os.Message;

import com.brilalix.gpsmates.GPSMate;

import java.util.Scanner;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;

final class GpxContentHandler implements ContentHandler {

    /**
     * Scratch value for one latitude or longitude during conversion; it carries nothing between
     * calls.
     */
    private double coord;
    // text of the open KML coordinates element, null outside it
    private StringBuilder coordinates;

    public final void characters(char[] ch, int start, int length) {
        // While a KML coordinates element is open, all text goes to the buffer ahead of every
        // other flag, because SAX may deliver it in several chunks.
        if (coordinates != null)
            coordinates.append(ch, start, length);
        else
        if (MapTextImporter.instance.inName) {
            // Name chunks are appended so they join, but outside a point trackName is replaced by
            // each chunk, keeping the latest name text seen outside points.
            MapTextImporter.instance.name += new String(ch, start, length);
            if (!MapTextImporter.instance.inTrkpt)
                MapTextImporter.instance.trackName = new String(ch, start, length);
        } else
        if (MapTextImporter.instance.inSym) {
            MapTextImporter.instance.symbol += new String(ch, start, length);
        } else
        if (MapTextImporter.instance.inGpx && MapTextImporter.instance.inEle) {
            // GPX elevation in metres becomes hundredths, e.g. "123.45" gives 12345; the flag is
            // cleared after the first chunk, so later chunks of the same element are ignored.
            String s = new String(ch, start, length);
            double ele = Double.parseDouble(s);
            ele *= 100;
            MapTextImporter.instance.point.elevation = (int)ele;
            MapTextImporter.instance.inEle = false;
        } else
        if (MapTextImporter.instance.inGpx && MapTextImporter.instance.inSpeed) {
            String s = new String(ch, start, length);
            // Speed is stored in tenths in the point's precision field, e.g. "1.5" gives 15,
            // truncated by the short cast.
            double speed = Double.parseDouble(s);
            speed *= 10;
            MapTextImporter.instance.point.precision = (short)speed;
            MapTextImporter.instance.inSpeed = false;
        }
        // add desc data to waypoint description data
        else
        if (MapTextImporter.instance.inGpx && MapTextImporter.instance.inDesc) {
            MapTextImporter.instance.description += new String(ch, start, length);
        } else
        // add geocache hint to waypoint description data
        if (MapTextImporter.instance.inGpx && MapTextImporter.instance.inHints) {
            // hintStarted is reset when each encoded_hints element opens, so the HINT prefix, set
            // off by two line breaks, is added once per element.
            if (!MapTextImporter.instance.hintStarted) {
                MapTextImporter.instance.hintStarted = true;
                MapTextImporter.instance.description += "\r\n\r\nHINT: ";
            }
            MapTextImporter.instance.description += new String(ch, start, length);
        } else
        if (MapTextImporter.instance.inGpx && MapTextImporter.instance.inTime) {
            DateTimeFields dt = new DateTimeFields();
            String s = new String(ch, start, length);
            // Tokens are read as year, month, day, hour, minute and second; digits after a '.'
            // form a seventh token that is never read.
            Scanner dateTime = new Scanner(s);
            // the zone letter and fractional seconds end the seconds field
            dateTime.useDelimiter("[- T:.Z]+");
            if (dateTime.hasNext())
            {
                // A failed nextInt leaves its token in the Scanner, so every later field fails too
                // and keeps the value DateTimeFields held after construction.
                try { dt.year = dateTime.nextInt(); } catch (Exception e) {};
                try { dt.month = dateTime.nextInt(); } catch (Exception e) {};
                try { dt.day = dateTime.nextInt(); } catch (Exception e) {};
                try { dt.hour = dateTime.nextInt(); } catch (Exception e) {};
                try { dt.minute = dateTime.nextInt(); } catch (Exception e) {};
                try { dt.second = dateTime.nextInt(); } catch (Exception e) {};
                MapTextImporter.instance.point.timestamp = TimeUtil.toTimestamp(dt);
                MapTextImporter.instance.inTime = false;
            }
        } else
        if (MapTextImporter.instance.inGpx && MapTextImporter.instance.inSat) {
            String s = new String(ch, start, length);
            // The satellite count is narrowed to a byte and kept in the point's mode field.
            MapTextImporter.instance.point.mode = (byte)Integer.parseInt(s);
            MapTextImporter.instance.inSat = false;
        }
        // add link data to waypoint description data
        else
        if (MapTextImporter.instance.inLoc && MapTextImporter.instance.inLink) {
            MapTextImporter.instance.description += new String(ch, start, length);
        }
    }

    public final void endDocument()
    {
    }

    public final void endElement(String uri, String localName, String qName) {
        // The name and sym/styleUrl tests come before any format check, so they close those flags
        // for GPX, KML and LOC alike.
        if (localName.equalsIgnoreCase("name"))
            MapTextImporter.instance.inName = false;
        else
        if (localName.equalsIgnoreCase("sym") || localName.equalsIgnoreCase("styleUrl"))
            MapTextImporter.instance.inSym = false;
        else
        if (MapTextImporter.instance.inGpx && localName.equalsIgnoreCase("gpx"))
        {
            // parsed marks the input as a complete GPX document, which makes ImportTask skip its
            // text-format retry.
            MapTextImporter.instance.inGpx = false;
            MapTextImporter.instance.parsed = true;
        }
        else
        if (MapTextImporter.instance.inGpx && (localName.equalsIgnoreCase("desc") || localName.equalsIgnoreCase("short_description")
            || localName.equalsIgnoreCase("long_description")))
            MapTextImporter.instance.inDesc = false;
        else
        if (MapTextImporter.instance.inGpx && (localName.equalsIgnoreCase("trkpt") || localName.equalsIgnoreCase("rtept")))
        {
            MapTextImporter.instance.inTrkpt = false;
            // The point is written with the current pointFlags, which are then cleared, so a value
            // set when a trkseg or rte opens reaches only the first point written after it.
            MapTextImporter.instance.store.writePoint(1, 1, 0, 0, false, MapTextImporter.instance.pointFlags, MapTextImporter.instance.point, false);
            MapTextImporter.instance.pointFlags = 0;

            MapTextImporter.instance.trackPointCount++;
            // report progress
            if (MapTextImporter.instance.fileLength != 0) {
                CountingInputStream in = (CountingInputStream)MapTextImporter.instance.stream;
                Message msg = new Message();
                // Percent of bytes read, e.g. 250000 of 1000000 gives 25; the stream must be a
                // CountingInputStream, and a zero fileLength skips this because the size is
                // unknown.
                msg.arg1 = in.totalRead * 100 / MapTextImporter.instance.fileLength;
                GPSMate.instance.handler.sendMessage(msg);
            }
        }
        else
        if (MapTextImporter.instance.inGpx && localName.equalsIgnoreCase("wpt"))
        {
            MapTextImporter.instance.inWpt = false;
            MapTextImporter.instance.inTrkpt = false;
            // A finished wpt is appended with the same flag value the text parser gives W lines,
            // and the symbol text becomes its tour name.
            MapTextImporter.instance.store.appendPoint(true, 67108864, MapTextImporter.instance.point);
            TourFileWriter.writeTourName(MapTextImporter.instance.store.getTour(), MapTextImporter.instance.symbol);
            RouteMarker wp = new RouteMarker();

            wp.index = -1;
            try {
                // If length() throws, the index stays -1 before the subtraction below.
                wp.index = (int)MapTextImporter.instance.store.getTour().file.length();
            }
            catch(Exception e) {};
            // Steps back from the file end by 16 + 32 + 9 * 4 = 84 bytes for record versions above
            // 6, or 80 bytes otherwise; a length of 1000 with version 9 gives 916.
            wp.index -= (16 + 32 + ((MapTextImporter.instance.store.getTour().recordVersion <= 6) ? 8 : 9) * 4);
            wp.source = MapTextImporter.instance.store.getTour();

            wp.iconName = MapTextImporter.instance.symbol;
            // The marker record is written only when the name or the description has text; the wpt
            // start emptied both.
            if (!MapTextImporter.instance.name.equals("") || !MapTextImporter.instance.description.equals(""))
                MarkerLayer.writeRecords(wp, MapTextImporter.instance.name, MapTextImporter.instance.description);
            MapTextImporter.instance.pointFlags = 0;

            MapTextImporter.instance.waypointCount++;
            // report progress
            if (MapTextImporter.instance.fileLength != 0) {
                CountingInputStream in = (CountingInputStream)MapTextImporter.instance.stream;
                Message msg = new Message();
                msg.arg1 = in.totalRead * 100 / MapTextImporter.instance.fileLength;
                GPSMate.instance.handler.sendMessage(msg);
            }
        }
        else
        if (MapTextImporter.instance.inGpx && localName.equalsIgnoreCase("encoded_hints"))
        {
            MapTextImporter.instance.inHints = false;
        }
        // .KML: each "lon,lat[,alt]" tuple of a Point becomes a waypoint, the others track points
        else
        if (MapTextImporter.instance.inKml && coordinates != null && localName.equalsIgnoreCase("coordinates"))
        {
            // Commas followed by spaces are joined first so "lon, lat" stays one tuple, then the
            // text is split on whitespace; "8.5,47.3,400 8.6,47.4" gives two points, the first
            // with elevation 40000.
            for (String tuple : coordinates.toString().replaceAll(",\\s+", ",").trim().split("\\s+")) {
                String[] v = tuple.split(",");
                // Tuples with fewer than two values are skipped; a tuple without an altitude keeps
                // the previous elevation.
                if (v.length < 2)
                    continue;
                MapTextImporter.instance.point.longitude = (int)(Double.parseDouble(v[0]) * 1.7453292519943295E06);
                MapTextImporter.instance.point.latitude = (int)(Double.parseDouble(v[1]) * 1.7453292519943295E06);
                if (v.length > 2)
                    MapTextImporter.instance.point.elevation = (int)(Double.parseDouble(v[2]) * 100);
                // Inside a KML Point each tuple becomes a waypoint named by the styleUrl text, but
                // unlike GPX and LOC no marker record is written.
                if (MapTextImporter.instance.inWpt) {
                    MapTextImporter.instance.store.appendPoint(true, 67108864, MapTextImporter.instance.point);
                    TourFileWriter.writeTourName(MapTextImporter.instance.store.getTour(), MapTextImporter.instance.symbol);
                    MapTextImporter.instance.waypointCount++;
                } else {
                    MapTextImporter.instance.store.writePoint(1, 1, 0, 0, false, MapTextImporter.instance.pointFlags, MapTextImporter.instance.point, false);
                    MapTextImporter.instance.pointFlags = 0;
                    MapTextImporter.instance.trackPointCount++;
                }
            }
            // Dropping the buffer stops characters from collecting and ends the waypoint scope
            // that Point opened.
            MapTextImporter.instance.inWpt = false;
            coordinates = null;
        }
        else
        if (MapTextImporter.instance.inKml && localName.equalsIgnoreCase("kml"))
        {
            MapTextImporter.instance.inKml = false;
            // Like the gpx root end, this marks the KML input as parsed.
            MapTextImporter.instance.parsed = true;
        }
        else
        // .LOC
        if (MapTextImporter.instance.inLoc && localName.equalsIgnoreCase("loc"))
        {
            MapTextImporter.instance.inLoc = false;
            MapTextImporter.instance.parsed = true;
        } else
        if (MapTextImporter.instance.inLoc && localName.equalsIgnoreCase("type"))
        {
            // In LOC files the type element carries the symbol text, so its end closes that text.
            MapTextImporter.instance.inSym = false;
        } else
        // end of link text
        if (MapTextImporter.instance.inLoc && localName.equalsIgnoreCase("link"))
        {
            MapTextImporter.instance.inLink = false;
        } else
        // .LOC
        if (MapTextImporter.instance.inLoc && MapTextImporter.instance.inWpt && localName.equalsIgnoreCase("waypoint"))
        {
            // LOC waypoints finish like GPX wpt elements: append, name with the type text,
            // optional marker record, progress report.
            MapTextImporter.instance.inWpt = false;
            MapTextImporter.instance.store.appendPoint(true, 67108864, MapTextImporter.instance.point);
            TourFileWriter.writeTourName(MapTextImporter.instance.store.getTour(), MapTextImporter.instance.symbol);
            RouteMarker wp = new RouteMarker();
            wp.index = -1;
            try {
                wp.index = (int)MapTextImporter.instance.store.getTour().file.length();
            }
            catch(Exception e) {};
            wp.index -= (16 + 32 + ((MapTextImporter.instance.store.getTour().recordVersion <= 6) ? 8 : 9) * 4);
            wp.source = MapTextImporter.instance.store.getTour();

            wp.iconName = MapTextImporter.instance.symbol;
            if (!MapTextImporter.instance.name.equals("") || !MapTextImporter.instance.description.equals(""))
                MarkerLayer.writeRecords(wp, MapTextImporter.instance.name, MapTextImporter.instance.description);
            MapTextImporter.instance.pointFlags = 0;

            MapTextImporter.instance.waypointCount++;
            // report progress
            if (MapTextImporter.instance.fileLength != 0) {
                CountingInputStream in = (CountingInputStream) MapTextImporter.instance.stream;
                Message msg = new Message();
                msg.arg1 = in.totalRead * 100 / MapTextImporter.instance.fileLength;
                GPSMate.instance.handler.sendMessage(msg);
            }
        }
    }

    public final void endPrefixMapping(String prefix) {
    }

    public final void ignorableWhitespace(char ch[], int start, int length) {
    }

    public final void processingInstruction(String s, String localName) {
    }

    public final void setDocumentLocator(Locator locator) {
    }

    public final void skippedEntity(String name) {
    }

    public final void startDocument() {
    }

    public final void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Root elements are tested first and set the format flag that every later branch needs, so
        // elements are recognised only inside their own root.
        if (localName.equalsIgnoreCase("gpx"))
            MapTextImporter.instance.inGpx = true;
        else
        if (localName.equalsIgnoreCase("kml"))
            MapTextImporter.instance.inKml = true;
        else
        if (localName.equalsIgnoreCase("loc"))
            MapTextImporter.instance.inLoc = true;
        else
        if (MapTextImporter.instance.inGpx && (MapTextImporter.instance.inTrkseg && localName.equalsIgnoreCase("trkpt")
            || localName.equalsIgnoreCase("wpt")
            || localName.equalsIgnoreCase("rtept")))
        {
            // trkpt counts only inside a trkseg, while wpt and rtept count anywhere in the GPX;
            // only wpt clears the name, description and symbol left from the previous waypoint.
            MapTextImporter.instance.inTrkpt = true;
            if (localName.equalsIgnoreCase("wpt")) {
                MapTextImporter.instance.inWpt = true;
                MapTextImporter.instance.name = "";
                MapTextImporter.instance.description = "";
                MapTextImporter.instance.symbol = "";
            }
            // Only the first two attributes are examined, so lat and lon must be among them;
            // lat="47.5" gives 47.5 * 1745329.25, truncated toward zero to 82903139.
            for (int i = 0; i < 2; i++) {
                // degrees to radians * 1e8
                if (attributes.getLocalName(i).equalsIgnoreCase("lat")) {
                    String s3 = attributes.getValue(i);
                    coord = Double.parseDouble(s3);
                    coord *= 1.7453292519943295E06;
                    MapTextImporter.instance.point.latitude = (int)coord;
                }
                if (attributes.getLocalName(i).equalsIgnoreCase("lon")) {
                    String s3 = attributes.getValue(i);
                    coord = Double.parseDouble(s3);
                    coord *= 1.7453292519943295E06;
                    MapTextImporter.instance.point.longitude = (int)coord;
                }
            }
        }
        else
        if (MapTextImporter.instance.inGpx && localName.equalsIgnoreCase("ele"))
            MapTextImporter.instance.inEle = true;
        else
        if (MapTextImporter.instance.inGpx && localName.equalsIgnoreCase("name"))
            MapTextImporter.instance.inName = true;
        else
        if (MapTextImporter.instance.inGpx && localName.equalsIgnoreCase("sym"))
            MapTextImporter.instance.inSym = true;
        else
        if (MapTextImporter.instance.inGpx && localName.equalsIgnoreCase("desc"))
            MapTextImporter.instance.inDesc = true;
        else
        if (MapTextImporter.instance.inGpx && localName.equalsIgnoreCase("groundspeak:cache"))
        {
        }
        else
        if (MapTextImporter.instance.inGpx && localName.equalsIgnoreCase("groundspeak:name"))
            MapTextImporter.instance.inName = true;
        else
        // the reader is namespace-aware: localName is the local name, without the groundspeak: prefix
        // (so <groundspeak:name> is taken by the name branch above)
        if (MapTextImporter.instance.inGpx && localName.equalsIgnoreCase("short_description"))
            MapTextImporter.instance.inDesc = true;
        else
        if (MapTextImporter.instance.inGpx && localName.equalsIgnoreCase("long_description"))
            MapTextImporter.instance.inDesc = true;
        else
        if (MapTextImporter.instance.inGpx && localName.equalsIgnoreCase("long_description"))
            MapTextImporter.instance.inDesc = true;
        else
        if (MapTextImporter.instance.inGpx && localName.equalsIgnoreCase("encoded_hints"))
        {
            MapTextImporter.instance.inHints = true;
            MapTextImporter.instance.hintStarted = false;
        } else
        if (MapTextImporter.instance.inGpx && localName.equalsIgnoreCase("time"))
            MapTextImporter.instance.inTime = true;
        else
        if (MapTextImporter.instance.inGpx && localName.equalsIgnoreCase("sat"))
            MapTextImporter.instance.inSat = true;
        else
        if (MapTextImporter.instance.inGpx && localName.equalsIgnoreCase("trk"))
            MapTextImporter.instance.inTrk = true;
        else
        if (MapTextImporter.instance.inGpx && MapTextImporter.instance.inTrk && localName.equalsIgnoreCase("trkseg")) {
            // trkseg counts only inside a trk; opening it sets the flag that the first following
            // point carries.
            MapTextImporter.instance.inTrkseg = true;
            MapTextImporter.instance.pointFlags = 134217728;
        }
        else
        if (MapTextImporter.instance.inGpx && localName.equalsIgnoreCase("rte"))
        {
            MapTextImporter.instance.pointFlags = 134217728;
        }
        else
        if (MapTextImporter.instance.inGpx && localName.equalsIgnoreCase("speed"))
            MapTextImporter.instance.inSpeed = true;
        else

        if (MapTextImporter.instance.inKml && localName.equalsIgnoreCase("Folder"))
        {
            // The KML branches below apply only after a Folder has opened.
            MapTextImporter.instance.inFolder = true;
        }
        else
        if (MapTextImporter.instance.inKml && MapTextImporter.instance.inFolder && localName.equalsIgnoreCase("Placemark"))
        {
        }
        else
        if (MapTextImporter.instance.inKml && MapTextImporter.instance.inFolder && localName.equalsIgnoreCase("Point"))
        {
            // Makes the tuples of the next coordinates element waypoints; endElement clears this
            // after those coordinates.
            MapTextImporter.instance.inWpt = true;
        }
        else
        if (MapTextImporter.instance.inKml && MapTextImporter.instance.inFolder && localName.equalsIgnoreCase("LineString"))
        {
            // LineString and Polygon set the same flag as a GPX segment start, so it reaches the
            // first tuple of their coordinates.
            MapTextImporter.instance.pointFlags = 134217728;
        }
        else
        if (MapTextImporter.instance.inKml && MapTextImporter.instance.inFolder && localName.equalsIgnoreCase("Polygon"))
        {
            MapTextImporter.instance.pointFlags = 134217728;
        }
        else
        if (MapTextImporter.instance.inKml && MapTextImporter.instance.inFolder && localName.equalsIgnoreCase("coordinates"))
        {
            // Each coordinates element gets a fresh buffer, which characters fills and endElement
            // parses.
            coordinates = new StringBuilder();
        }
        else
        if (MapTextImporter.instance.inKml && MapTextImporter.instance.inFolder && localName.equalsIgnoreCase("description"))
            MapTextImporter.instance.inDesc = true;
        else
        if (MapTextImporter.instance.inKml && MapTextImporter.instance.inFolder && localName.equalsIgnoreCase("styleUrl"))
        {
            // The symbol is emptied here so the new styleUrl text does not join the previous one.
            MapTextImporter.instance.inSym = true;
            MapTextImporter.instance.symbol = "";
        }
        else
        if (MapTextImporter.instance.inKml && MapTextImporter.instance.inFolder && localName.equalsIgnoreCase("time"))
            MapTextImporter.instance.inTime = true;
        else
        if (MapTextImporter.instance.inKml && MapTextImporter.instance.inFolder && localName.equalsIgnoreCase("sat"))
            MapTextImporter.instance.inSat = true;
        else
        // .LOC
        if (MapTextImporter.instance.inLoc && localName.equalsIgnoreCase("waypoint"))
        {
            // Each LOC waypoint starts with an empty name, description and symbol, so text from
            // the previous waypoint does not carry over.
            MapTextImporter.instance.inWpt = true;
            MapTextImporter.instance.name = "";
            MapTextImporter.instance.description = "";
            MapTextImporter.instance.symbol = "";
        } else
        if (MapTextImporter.instance.inLoc && localName.equalsIgnoreCase("type"))
        {
            MapTextImporter.instance.symbol = "";
            MapTextImporter.instance.inSym = true;
        } else
        // waypoint name, its id goes to the description
        if (MapTextImporter.instance.inLoc && MapTextImporter.instance.inWpt && localName.equalsIgnoreCase("name"))
        {
            MapTextImporter.instance.inName = true;
            MapTextImporter.instance.name = "";
            // An id attribute, when it is the first attribute, replaces the description; link text
            // added later follows it.
            if (attributes.getLocalName(0).equalsIgnoreCase("id"))
                MapTextImporter.instance.description = attributes.getValue(0);
        } else
        // add link with link text to waypoint description data
        if (MapTextImporter.instance.inLoc && MapTextImporter.instance.inWpt && localName.equalsIgnoreCase("link"))
        {
            MapTextImporter.instance.inLink = true;
            // A text attribute, when it is first, is appended, and the element's own text follows
            // through characters while inLink is set.
            if (attributes.getLocalName(0).equalsIgnoreCase("text"))
                MapTextImporter.instance.description += attributes.getValue(0);
        } else
        // waypoint coordinates
        if (MapTextImporter.instance.inLoc && MapTextImporter.instance.inWpt && localName.equalsIgnoreCase("coord"))
        {
            // Uses the same degree conversion and two-attribute limit as GPX points.
            for (int i = 0; i < 2; i++) {
                if (attributes.getLocalName(i).equalsIgnoreCase("lat")) {
                    String s3 = attributes.getValue(i);
                    coord = Double.parseDouble(s3);
                    coord *= 1.7453292519943295E06;
                    MapTextImporter.instance.point.latitude = (int)coord;
                }
                if (attributes.getLocalName(i).equalsIgnoreCase("lon")) {
                    String s3 = attributes.getValue(i);
                    coord = Double.parseDouble(s3);
                    coord *= 1.7453292519943295E06;
                    MapTextImporter.instance.point.longitude = (int)coord;
                }
            }
            MapTextImporter.instance.inLink = true;
            if (attributes.getLocalName(0).equalsIgnoreCase("text"))
                MapTextImporter.instance.description += attributes.getValue(0);
        }
    }

    public final void startPrefixMapping(String prefix, String uri) {
    }
}
