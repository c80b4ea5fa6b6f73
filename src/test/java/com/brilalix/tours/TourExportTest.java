/*
 * Robolectric tests of a tour's Export context item, which writes the tour as GPX, KML or LOC
 * beside its file. export opens the item from the tour list's context menu, ticks one format box,
 * confirms, and parses the written file as XML, so a file that is not well-formed fails the test.
 * first and number read elements and numeric attributes. Each test makes a tour with
 * TourSteps.tour and checks its waypoint and track in the format's own tags.
 */
package com.brilalix.tours;

import static com.brilalix.tours.TourSteps.*;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;

import com.brilalix.gpsmates.AppSettings;
import com.brilalix.locmate.LocMate;
import com.brilalix.locmate.LocMateStartTest;
import com.brilalix.locmate.R;
import com.brilalix.mapengine.DashedTrackLayer;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Issue 8, J32-J34: a tour's context item "Export" writes GPX, KML or LOC next to its file. */
@RunWith(RobolectricTestRunner.class)
public class TourExportTest {

  /** Exports the tour in the format of this check box and parses the file written next to it. */
  static Document export(LocMate app, DashedTrackLayer tour, int box, String extension) throws Exception {
    AppSettings.liveServer = false; // "Export" is off in the live-server edition: tested behind the gate
    // Context item Export of the tour in list 1 shows a dialog with one check box per format.
    contextItem(app, 1, tour, "Export");
    AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
    ((CheckBox) d.findViewById(box)).setChecked(true);
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    // The output path swaps .TUR in the tour path for the format's extension, so the tour file
    // must carry that upper-case suffix.
    File out = new File(tour.path.replace(".TUR", extension));
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(out);
  }

  static Element first(Document doc, String tag) {
    // Takes the first element with that tag anywhere in the document; a missing tag gives null.
    return (Element) doc.getElementsByTagName(tag).item(0);
  }

  static double number(Element e, String attribute) {
    return Double.parseDouble(e.getAttribute(attribute));
  }

  @Test
  public void exportsGpx() throws Exception {
    LocMate app = LocMateStartTest.start();
    Document gpx = export(app, tour("ToGpx", 1, 48.1, "Flag"), R.id.id_dlg_check_gpx, ".GPX");
    Element wpt = first(gpx, "wpt");
    assertEquals(48.105, number(wpt, "lat"), 1e-6);
    assertEquals(11.5, number(wpt, "lon"), 1e-6);
    // Names holding & and < read back as written, which the XML parse allows only if the writer
    // escaped them.
    assertEquals("Bed & Breakfast", wpt.getElementsByTagName("name").item(0).getTextContent());
    assertEquals("Rooms < 10", wpt.getElementsByTagName("desc").item(0).getTextContent());
    assertEquals("Flag", wpt.getElementsByTagName("sym").item(0).getTextContent());
    // The three fixes of the tour become three trkpt elements, the third at 48.11.
    assertEquals(3, gpx.getElementsByTagName("trkpt").getLength());
    assertEquals(48.11, number((Element) gpx.getElementsByTagName("trkpt").item(2), "lat"), 1e-6);
  }

  @Test
  public void exportsKml() throws Exception {
    LocMate app = LocMateStartTest.start();
    Document kml = export(app, tour("Kml & Co", 1, 48.1, "Park & Ride"), R.id.id_dlg_check_kml, ".KML");
    assertEquals("Kml & Co", first(kml, "Folder").getElementsByTagName("name").item(0).getTextContent());
    // KML takes longitude first; a red tour's line colour is aabbggrr.
    String[] line = first(kml, "LineString").getTextContent().trim().split("\\s*\n\\s*");
    assertEquals(3, line.length);
    assertEquals("11.50000, 48.10000", String.format(java.util.Locale.ENGLISH, "%.5f, %.5f",
        Double.parseDouble(line[0].split(",")[0]), Double.parseDouble(line[0].split(",")[1])));
    // Worked: read as aabbggrr, ff0000ff is full alpha, blue 00, green 00 and red ff, so the line
    // is red.
    assertEquals("ff0000ff", first(kml, "color").getTextContent());
    // The second Placemark is the waypoint, and its symbol goes into styleUrl.
    Element hut = (Element) kml.getElementsByTagName("Placemark").item(1);
    assertEquals("Bed & Breakfast", hut.getElementsByTagName("name").item(0).getTextContent());
    assertEquals("Rooms < 10", hut.getElementsByTagName("description").item(0).getTextContent());
    assertEquals("Park & Ride", hut.getElementsByTagName("styleUrl").item(0).getTextContent());
    String[] point = hut.getElementsByTagName("coordinates").item(0).getTextContent().trim().split(",");
    assertEquals(11.5, Double.parseDouble(point[0]), 1e-6);
    assertEquals(48.105, Double.parseDouble(point[1]), 1e-6);
  }

  @Test
  public void exportsLoc() throws Exception {
    LocMate app = LocMateStartTest.start();
    Document loc = export(app, tour("ToLoc", 1, 48.1, "Flag"), R.id.id_dlg_check_loc, ".LOC");
    // The one waypoint is the only one written; its description goes into link and its symbol into
    // type.
    assertEquals(1, loc.getElementsByTagName("waypoint").getLength());
    assertEquals("Bed & Breakfast", first(loc, "name").getTextContent());
    assertEquals("Rooms < 10", first(loc, "link").getTextContent());
    assertEquals(48.105, number(first(loc, "coord"), "lat"), 1e-6);
    assertEquals(11.5, number(first(loc, "coord"), "lon"), 1e-6);
    assertEquals("Flag", first(loc, "type").getTextContent());
  }
}
