/*
 * Drives the tour list's "Open" through the document picker with GPX, KML, LOC and PCX5 text
 * written to disk, then checks the layer that appears: its name and path, how many points its file
 * holds, its waypoints as the waypoint list reads them and where the map is centred. Each test
 * starts the app, lifts the live-server gate that hides "Open", and lets TourSteps.importFile
 * write the file, hand it back as the picker's result and wait for the progress dialog to close.
 * The helpers waypoints and points read the resulting .TUR back with the app's own WaypointTracker
 * and TrackReader, so they see only what was stored.
 */
package com.brilalix.tours;

import static com.brilalix.tours.TourSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.brilalix.gpsmates.AppSettings;
import com.brilalix.gpsmates.GPSMate;
import com.brilalix.gpsmates.ListMaps;
import com.brilalix.locmate.LocMate;
import com.brilalix.locmate.LocMateStartTest;
import com.brilalix.mapengine.DashedTrackLayer;
import com.brilalix.mapengine.Marker;
import com.brilalix.mapengine.TimeUtil;
import com.brilalix.mapengine.TrackReader;
import com.brilalix.mapengine.WaypointTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 8, J31: importing GPX, KML, LOC and PCX5 files picked in the tour list. */
@RunWith(RobolectricTestRunner.class)
public class TourImportTest {

  /** The waypoints of a file as the app's waypoint list reads them: "name (description) lat lon". */
  static String waypoints(DashedTrackLayer t) {
    // A fresh tracker loads the layer's markers. Each entry becomes one "name (description) lat
    // lon; " piece, with integer coordinates divided by DEG back to degrees, so 48.1 prints as
    // 48.100.
    WaypointTracker w = new WaypointTracker();
    w.load(t, false);
    StringBuilder s = new StringBuilder();
    for (Marker m : w.entries) {
      s.append(String.format("%s (%s) %.3f %.3f; ", m.name, m.description, m.position.latitude / DEG,
          m.position.longitude / DEG));
    }
    return s.toString();
  }

  static int points(DashedTrackLayer t) {
    TrackReader r = new TrackReader(t);
    // If the reader can't finish the file, the test fails here instead of going on with a short
    // count.
    assertTrue(r.readAll());
    return r.getPointCount();
  }

  @Test
  public void importsAGpxFile() throws Exception {
    LocMate app = LocMateStartTest.start();
    AppSettings.liveServer = false; // "Open" is off in the live-server edition: tested behind the gate
    DashedTrackLayer t = importFile(app, "Olympia Park.gpx", "<?xml version=\"1.0\"?>\n"
        + "<gpx version=\"1.1\" creator=\"test\">\n"
        + "<wpt lat=\"48.1\" lon=\"11.5\"><ele>500</ele><name>Gate</name><desc>Park entrance Ko\u010d\u00ed</desc>"
        + "<sym>Flag</sym></wpt>\n"
        + "<trk><name>Walk</name><trkseg><trkpt lat=\"48.1\" lon=\"11.5\"><ele>500</ele></trkpt>"
        + "<trkpt lat=\"48.11\" lon=\"11.5\"><ele>510</ele></trkpt></trkseg></trk>\n</gpx>\n");
    // The import dialogs of the map screen (16) and of the list are closed again.
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      // Dismissed dialogs stay in the shadow's list of shown dialogs, so the check is only that
      // none titled "Importing..." is still showing.
      assertFalse("Importing...".equals(shadowOf(d).getTitle()) && d.isShowing());
    }
    // The .TUR next to the file is named after the track.
    assertEquals("Walk", t.label);
    // The path takes the track's name, not the source file's, inside the import folder under
    // tourDir.
    assertEquals(AppSettings.tourDir + "import/Walk.TUR", t.path);
    // The two track points plus the waypoint, which is stored as a point of its own, give 3.
    assertEquals(3, points(t));
    // "\u010d" (0D 01 in UTF-16LE) is no carriage return and stays as it is.
    assertEquals("Gate (Park entrance Ko\u010d\u00ed) 48.100 11.500; ", waypoints(t));
    // The map shows the new tour from its first point on.
    assertTrue(t.getVisible());
    // The camera centre is compared in integer units: 48.1 * DEG truncated to int, the latitude of
    // the first track point.
    assertEquals((int) (48.1 * DEG), GPSMate.instance.trackingLayout.trackingView.mapRenderer.camera.centerLatitude);

    // A picked document that can't be opened as a file closes the list's import dialog again
    // and is reported.
    ListMaps list = openList(app, 1);
    // Option 7 is "Open". The picker's answer here is a content URI of a downloads document that
    // the test device doesn't have.
    list.onOptionsItemSelected(LocMateStartTest.option(list, 7));
    shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
        new Intent().setData(Uri.parse("content://com.android.providers.downloads.documents/document/7")));
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    // The toast carries the exception's text, so it begins with the exception class name.
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("java.io.FileNotFoundException"));
  }

  @Test
  public void importsKmlLocAndPcx5Files() throws Exception {
    LocMate app = LocMateStartTest.start();
    AppSettings.liveServer = false; // "Open" is off in the live-server edition: tested behind the gate
    // KML: the Point becomes a waypoint, the LineString's coordinates (longitude first) track points.
    DashedTrackLayer kml = importFile(app, "sights.kml", "<?xml version=\"1.0\"?>\n"
        + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Folder><name>Sights</name>"
        + "<Placemark><name>Tower</name><Point><coordinates>11.6,48.2,300</coordinates></Point></Placemark>"
        + "<Placemark><LineString><coordinates>11.6,48.2,0 11.61,48.2,0\n 11.62,48.21,0</coordinates>"
        + "</LineString></Placemark></Folder></Document></kml>\n");
    // One Point plus three LineString tuples make 4 points. The line break inside the coordinates
    // list separates tuples just as a space does.
    assertEquals(4, points(kml));
    // The waypoint's position 48.2 N 11.6 E comes from "11.6,48.2,300", with the longitude first.
    assertEquals(" () 48.200 11.600; ", waypoints(kml));
    TrackReader last = new TrackReader(kml);
    last.readAll();
    // After readAll the reader stands on the last point, the LineString's final tuple 11.62,48.21.
    assertEquals((int) (48.21 * DEG), last.getCurrentPoint().latitude);
    assertEquals((int) (11.62 * DEG), last.getCurrentPoint().longitude);

    // LOC: a POI file named after its waypoint.
    DashedTrackLayer loc = importFile(app, "cache.loc", "<?xml version=\"1.0\"?>\n<loc version=\"1.0\">"
        + "<waypoint><name id=\"GC1\"><![CDATA[Old Mill]]></name><coord lat=\"48.3\" lon=\"11.7\"/>"
        + "<type>Geocache</type><link text=\"Cache Details\">http://example/1</link></waypoint></loc>\n");
    // A .loc file lands in the POI group (2), which is where importFile looks for it; mode 2 is
    // the POI file type.
    assertEquals(2, loc.mode);
    assertEquals("Old Mill", loc.label);
    // The description joins the name's id, the link text and the link URL with nothing between
    // them.
    assertEquals("Old Mill (GC1Cache Detailshttp://example/1) 48.300 11.700; ", waypoints(loc));

    // PCX5: "W" lines are waypoints in degrees and minutes.
    DashedTrackLayer pcx = importFile(app, "huts.txt", "H  SOFTWARE NAME & VERSION\nI  PCX5 2.09\n\n"
        + "H  IDNT   LATITUDE    LONGITUDE    DATE      TIME     ALT   DESCRIPTION\n"
        + "W  WP1    N4824.00000 E01148.00000 01-JAN-11 10:00:00 500   Hut\n"
        + "W  WP2    N4824.60000 E01148.00000 01-JAN-11 10:00:00 510   Peak\n");
    // N4824.00000 is 48 degrees 24 minutes = 48.400; N4824.60000 adds 0.6 minutes = 0.01 degrees,
    // giving 48.410; E01148 is 11 degrees 48 minutes = 11.800.
    assertEquals("WP1 (Hut) 48.400 11.800; WP2 (Peak) 48.410 11.800; ", waypoints(pcx));
  }

  @Test
  public void importsAGeocacheFileAndEndsAFailedImport() throws Exception {
    LocMate app = LocMateStartTest.start();
    AppSettings.liveServer = false; // "Open" is off in the live-server edition: tested behind the gate
    // The cache's descriptions and hint go to its own description; a symbol over 32 characters is
    // cut; a time keeps its seconds before the zone letter.
    DashedTrackLayer t = importFile(app, "caches.gpx", "<?xml version=\"1.0\"?>\n"
        + "<gpx version=\"1.0\" xmlns:groundspeak=\"http://www.groundspeak.com/cache/1/0\">\n"
        + "<wpt lat=\"48.2\" lon=\"11.6\"><name>GC1</name><desc>Mill. </desc><groundspeak:cache>"
        + "<groundspeak:short_description>Short. </groundspeak:short_description>"
        + "<groundspeak:long_description>Long.</groundspeak:long_description>"
        + "<groundspeak:encoded_hints>Stone</groundspeak:encoded_hints>"
        + "<groundspeak:container>Small</groundspeak:container></groundspeak:cache></wpt>\n"
        + "<wpt lat=\"48.3\" lon=\"11.6\"><name>Car</name><sym>Parking Area for the Old Mill Geocache</sym></wpt>\n"
        + "<trk><name>Way</name><trkseg><trkpt lat=\"48.2\" lon=\"11.6\"><time>2011-06-01T10:20:30Z</time>"
        + "</trkpt></trkseg></trk>\n</gpx>\n");
    // (the list shows the hint's line breaks with a carriage return as a space)
    assertEquals("GC1 (Mill. Short. Long. \n \nHINT: Stone) 48.200 11.600; Car () 48.300 11.600; ", waypoints(t));
    TrackReader r = new TrackReader(t);
    assertTrue(r.readAll());
    // The two waypoints plus the single track point give 3.
    assertEquals(3, r.getPointCount());
    // readAll ends on the only track point, and its timestamp converted back keeps the 30 seconds
    // of 10:20:30Z.
    assertEquals(30, TimeUtil.toDateTime(r.getCurrentPoint().timestamp).second);

    // A file the parser stops on still ends the import and its dialog.
    importFile(app, "broken.gpx", "<gpx><trk><trkseg><trkpt lat=\"48.2\" lon=\"11.6\"><ele>n/a</ele>"
        + "</trkpt></trkseg></trk></gpx>\n");
    // The returned layer isn't checked here; what matters is that the progress dialog closed after
    // the parser stopped on the non-numeric elevation "n/a".
    assertFalse(GPSMate.instance.progressDialog.isShowing());
  }
}
