/*
 * Covers recording a GPS track and planning one by map taps, both started and stopped from the
 * tour list's menu, and the settings screen that sets the distance filter and the header colours
 * of new tours. Fixes come through LocMateStartTest.fix, each after nextSecond, so each carries
 * its own time. The written .TUR is then read back with TrackReader and TourFileWriter.readHeader
 * to compare its point count, distance and colour with what the app showed live. Every test first
 * lifts the live-server gate, because recording and planning are hidden without that.
 */
package com.brilalix.tours;

import static com.brilalix.locmate.LocMateStartTest.option;
import static com.brilalix.tours.TourSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import com.brilalix.gpsmates.AppSettings;
import com.brilalix.gpsmates.GPSMate;
import com.brilalix.gpsmates.ListMaps;
import com.brilalix.gpsmates.PreferencesTour;
import com.brilalix.locmate.LocMate;
import com.brilalix.locmate.LocMateStartTest;
import com.brilalix.mapengine.AndroidTrackingView;
import com.brilalix.mapengine.CoordParser;
import com.brilalix.mapengine.DashedTrackLayer;
import com.brilalix.mapengine.TourFileWriter;
import com.brilalix.mapengine.TourRecorder;
import com.brilalix.mapengine.TrackReader;

import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 8, J28-J30: recording, the tour settings and planning, from the tour list. */
@RunWith(RobolectricTestRunner.class)
public class TourRecordTest {

  /** The tour file read back with the app's reader. */
  static TrackReader read(String path) {
    TrackReader r = new TrackReader(new DashedTrackLayer("read", path));
    // readAll has to succeed, so a truncated or unreadable file fails here.
    assertTrue(r.readAll());
    return r;
  }

  /** The colour in the header of a tour file. */
  static int headerColour(String path) {
    DashedTrackLayer t = new DashedTrackLayer("read", path);
    assertTrue(TourFileWriter.readHeader(t, false));
    return t.getColor();
  }

  @Test
  public void recordsAGpsTrack() throws Exception {
    LocMate app = LocMateStartTest.start();
    AppSettings.liveServer = false; // recording is off in the live-server edition: tested behind the gate
    startTour(app, 3, "rec", "Morning");
    assertEquals("Morning is being recorded.", ShadowToast.getTextOfLatestToast());
    // While a recording runs, its recorder is the only entry in GPSMate's tours.
    TourRecorder rec = (TourRecorder) GPSMate.instance.tours.get(0);
    for (int i = 0; i < 3; i++) {
      LocMateStartTest.nextSecond();
      LocMateStartTest.fix(app, 48.1372 + i * 0.002, 11.5754, 520.0, 5.0f);
    }
    // 0.002 degrees of latitude are 222.6 m; every fix passes the filter and adds its distance.
    assertEquals(445.2, rec.totalDistance, 0.5);
    // The info bar shows the running total in the app's own distance format.
    assertTrue(infoBar(app).contains(CoordParser.formatDistance("%.3f", rec.totalDistance)));
    String path = rec.getWriter().getTour().path;
    assertEquals(AppSettings.tourDir + "rec/Morning.TUR", path);

    stopTour(app, 3);
    assertEquals("Morning: recording stopped.", ShadowToast.getTextOfLatestToast());
    // Stopping removes the recorder, which leaves the list empty.
    assertEquals(0, GPSMate.instance.tours.size());
    TrackReader file = read(path);
    assertEquals(3, file.getPointCount());
    // The distance the reader gets from the stored points matches the recorder's running total
    // within half a metre.
    assertEquals(rec.totalDistance, file.getDistance(), 0.5);
    RandomAccessFile raf = new RandomAccessFile(path, "r");
    // The last 16 bytes hold the end record. Its first int is stored little-endian, so
    // reverseBytes turns RandomAccessFile's big-endian read into -1.
    raf.seek(raf.length() - 16);
    assertEquals(-1, Integer.reverseBytes(raf.readInt())); // the end record
    raf.close();

    // The next recording starts from nothing: its first point adds no distance.
    startTour(app, 3, "rec", "Evening");
    for (int i = 0; i < 2; i++) {
      LocMateStartTest.nextSecond();
      LocMateStartTest.fix(app, 48.1372 + i * 0.002, 11.5754, 520.0, 5.0f);
    }
    // Two fixes 0.002 degrees apart give 222.6 m and not 445.2 + 222.6, which shows the total was
    // reset.
    assertEquals(222.6, ((TourRecorder) GPSMate.instance.tours.get(0)).totalDistance, 0.5);
    stopTour(app, 3);
  }

  /** Picks a choice of the setting in this row of the settings screen. */
  static void choose(PreferenceActivity settings, int row, String choice) {
    ListView rows = settings.getListView();
    // Clicking the preference's row opens its choice dialog, which pick then answers.
    rows.performItemClick(rows.getChildAt(row), row, rows.getAdapter().getItemId(row));
    idle();
    pick(ShadowDialog.getLatestDialog(), choice);
    // The summary that shows the chosen entry proves the value was stored.
    assertEquals(choice, ((Preference) rows.getAdapter().getItem(row)).getSummary().toString());
  }

  /** Records three fixes this many degrees of latitude apart; returns the tour file. */
  static String record(LocMate app, String name, double step) throws Exception {
    startTour(app, 3, "rec", name);
    for (int i = 0; i < 3; i++) {
      LocMateStartTest.nextSecond();
      LocMateStartTest.fix(app, 48.2 + i * step, 11.5, 520.0, 5.0f);
    }
    // The path is read before stopping, because the recorder is gone from tours after stopTour.
    String recorded = ((TourRecorder) GPSMate.instance.tours.get(0)).getWriter().getTour().path;
    stopTour(app, 3);
    return recorded;
  }

  /** Starts and ends planning a tour; returns its file. */
  static String plan(LocMate app, String name) {
    startTour(app, 13, "planned", name);
    // The path is read before stopping, because activeTour is null once planning ends.
    String planned = GPSMate.instance.activeTour.getTour().path;
    stopTour(app, 13);
    return planned;
  }

  @Test
  public void tourSettingsSetTheFilterAndTheColours() throws Exception {
    // Chosen before this start: "2 km (flying)", Magenta for recorded and Cyan for planned tours.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString("pref_filter", "3").putString("pref_col_newtour", "5").putString("pref_col_plantour", "4").commit();
    LocMate app = LocMateStartTest.start();
    AppSettings.liveServer = false; // recording and planning are off in the live-server edition
    // The fixes lie 0, 890 and 1780 m from the first. Both later ones are within 2 km of it, so
    // only one point remains.
    String far = record(app, "Far", 0.008); // 890 m apart, all within 2 km: only the first fix is kept
    assertEquals(1, read(far).getPointCount());
    // Preference "5" gave magenta for recorded tours, stored as 0xff00ff.
    assertEquals(0xff00ff, headerColour(far));
    assertEquals(0x00ffff, headerColour(plan(app, "Cyan")));

    ListMaps list = openList(app, 1);
    // Option 6 of the tour list opens the tour settings screen.
    list.onOptionsItemSelected(option(list, 6));
    PreferenceActivity settings = Robolectric.buildActivity(PreferencesTour.class,
        shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
    ListView rows = settings.getListView();
    // Row 2 is the filter, and it shows the "3" stored before the start.
    assertEquals("2 km (flying)", ((Preference) rows.getAdapter().getItem(2)).getSummary().toString());
    // Row 0 sets the recorded-tour colour and row 1 the planned-tour colour, as the header checks
    // below confirm.
    choose(settings, 0, "Blue");
    choose(settings, 1, "Green");
    choose(settings, 2, "150 m (driving)");

    String wide = record(app, "Wide", 0.0009); // 100 m apart
    // The fixes lie 0, 100 and 200 m apart under a 150 m filter, so two of the three are stored.
    assertEquals(2, read(wide).getPointCount()); // the fix 100 m on is under 150 m: dropped
    assertEquals(0x0000ff, headerColour(wide));
    assertEquals(0x00ff00, headerColour(plan(app, "Green")));
  }

  @Test
  public void plansATourByTappingTheMap() throws Exception {
    LocMate app = LocMateStartTest.start();
    AppSettings.liveServer = false; // planning is off in the live-server edition: tested behind the gate
    AndroidTrackingView map = GPSMate.instance.trackingLayout.trackingView;
    // The cursor marks where the tour will begin; a tap on the corner of the old cursor would clear
    // it instead, so the second tap places it for sure.
    tap(map, 280, 400);
    tap(map, 80, 140);
    startTour(app, 13, "planned", "Hike");
    // Each tap adds the cursor's point to the tour and moves the cursor.
    tap(map, 80, 340);
    tap(map, 280, 340);
    tap(map, 280, 140);
    // trackDistance is the planned tour's length as shown in the info bar.
    double distance = GPSMate.instance.trackDistance;
    // The taps are 200 px apart at the map's zoom, which adds up to more than a kilometre.
    assertTrue(distance > 1000);
    assertTrue(infoBar(app).contains(CoordParser.formatDistance("%.3f", distance)));
    String path = GPSMate.instance.activeTour.getTour().path;
    assertEquals(AppSettings.tourDir + "planned/Hike.TUR", path);

    stopTour(app, 13);
    assertEquals("Hike: planning finished.", ShadowToast.getTextOfLatestToast());
    assertNull(GPSMate.instance.activeTour);
    TrackReader file = read(path);
    assertEquals(3, file.getPointCount());
    // The saved file holds the tapped points, and its distance matches what was shown during
    // planning.
    assertEquals(distance, file.getDistance(), 0.5);
  }
}
