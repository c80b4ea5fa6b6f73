/*
 * Robolectric tests of the Profile screen, which graphs the altitude and speed of a tour picked in
 * the tour list. openProfile reaches it through the map's hidden forward button, and statistics
 * draws the graph and then reads the lines of the context-button dialog. imperialSettings selects
 * a tour and sets imperial units in PreferencesProfile. The tests cover zoom and scroll kept in
 * the default shared preferences, saving the graph as PNG behind the liveServer gate, profile
 * settings read back by both Profile and GeoCaching, and the scale of the speed curve.
 */
package com.brilalix.screens;

import static com.brilalix.locmate.LocMateStartTest.drawnText;
import static com.brilalix.locmate.LocMateStartTest.option;
import static com.brilalix.locmate.LocMateStartTest.start;
import static com.brilalix.screens.ScreensApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import com.brilalix.gpsmates.AppSettings;
import com.brilalix.gpsmates.GeoCaching;
import com.brilalix.gpsmates.PreferencesProfile;
import com.brilalix.gpsmates.Profile;
import com.brilalix.locmate.LocMate;
import com.brilalix.locmate.R;
import com.brilalix.mapengine.ProfileViewGraph;
import com.brilalix.mapengine.TimeUtil;
import com.brilalix.mapengine.TourFileWriter;
import com.brilalix.mapengine.TrackPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreensProfileTest {

  /**
   * LocMate hides the map's forward button (liveServer is already set when the map inflates), but
   * its listener lets liveServer through: the tap goes to the button's own listener.
   */
  static ActivityController<Profile> openProfile(LocMate app) {
    app.findViewById(R.id.imgbutforward).performClick();
    return open(app, Profile.class);
  }

  /** The statistics menu of the context button, once the graph has been drawn. */
  static String statistics(Profile profile) {
    // Drawing comes first because the statistics menu is filled only once the graph has been
    // drawn; the drawn text itself is discarded.
    drawnText(profile.findViewById(R.id.profgraph));
    profile.findViewById(R.id.imgbutcontext).performClick();
    idle();
    ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
    // Each dialog item is followed by " | ", so the result ends with a separator, as the expected
    // strings do.
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < items.getCount(); i++) {
      s.append(items.getItem(i)).append(" | ");
    }
    return s.toString();
  }

  @Test
  public void profileShowsTheSelectedTourWithStatisticsAndZoom() throws Exception {
    LocMate app = start();
    writeTour("Hill");
    ActivityController<Profile> profile = openProfile(app);
    ProfileViewGraph graph = (ProfileViewGraph) profile.get().findViewById(R.id.profgraph);
    selectTour(profile, "Hill");
    assertEquals("Profile - Hill", profile.get().getTitle());
    assertEquals("Distance: 4.453km | Duration: 0:20:00 | Max. speed: 20km/h | Avg. speed: 13km/h | "
        + "Max. altitude: 620m | Min. altitude: 500m | Ascent: 120m | Descent: 40m | ", statistics(profile.get()));

    // Zooming out halves zoomWidth; the graph is then zoomWidth/100 scroll views wide.
    android.view.View scroll = profile.get().findViewById(R.id.profgraphscroll);
    // Worked: the start width is 1600, zooming out gives 800, and 800/100 makes the graph 8 times
    // the inner width of the scroll view, its width less both paddings.
    profile.get().findViewById(R.id.imgbutzo).performClick();
    idle();
    assertEquals(800, graph.zoomWidth);
    assertEquals(8 * (scroll.getWidth() - scroll.getPaddingLeft() - scroll.getPaddingRight()), graph.getWidth());
    // Two zoom-ins from 800 end at 1600, not 3200, so 1600 is the widest step; a single zoom-out
    // then brings it back to 800.
    profile.get().findViewById(R.id.imgbutzi).performClick();
    profile.get().findViewById(R.id.imgbutzi).performClick();
    assertEquals(1600, graph.zoomWidth);
    profile.get().findViewById(R.id.imgbutzo).performClick();
    scroll.scrollTo(300, 0);
    // "Select" again deselects: the Profile asks for a tour, and keeps zoom and scroll for the
    // next visit.
    selectTour(profile, "Hill");
    assertEquals("Profile", profile.get().getTitle());
    assertEquals("No tour selected. | Select a tour in the tour list. | ", drawnText(graph));
    // Deselecting stores zoomWidth 800 and the scroll position 300 under data_profzoom and
    // data_profxpos.
    assertEquals(800, PreferenceManager.getDefaultSharedPreferences(app).getInt("data_profzoom", 0));
    assertEquals(300, PreferenceManager.getDefaultSharedPreferences(app).getInt("data_profxpos", 0));
  }

  @Test
  public void savesTheProfileAsPngNextToTheTourBehindTheGate() throws Exception {
    LocMate app = start();
    String tour = writeTour("Ridge");
    ActivityController<Profile> profile = openProfile(app);
    selectTour(profile, "Ridge");
    drawnText(profile.get().findViewById(R.id.profgraph));
    // Save, option 2, is disabled while liveServer is set; the check comes before the gate is
    // lifted.
    assertFalse(option(profile.get(), 2).isEnabled());
    AppSettings.liveServer = false; // behind the gate: Save is disabled while liveServer is set
    pick(profile.get(), 2);
    // The PNG sits beside the tour file, with the tour's four-character extension replaced.
    String png = tour.substring(0, tour.length() - 4) + ".png";
    assertEquals("Profile saved to " + png, org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    byte[] b = java.nio.file.Files.readAllBytes(new java.io.File(png).toPath());
    // Bytes 1 to 3 of a PNG file are the letters PNG of its standard signature.
    assertEquals("PNG", new String(b, 1, 3, "US-ASCII"));
  }

  @Test
  public void profileSettingsAreReadBackByProfileAndGeoCaching() throws Exception {
    LocMate app = start();
    writeTour("Valley");
    ActivityController<Profile> profile = openProfile(app);
    ActivityController<PreferencesProfile> prefs = imperialSettings(profile, "Valley");
    // Rows 1 and 2 of the profile settings are toggled by one tap each; row 0 was the unit choice.
    tapRow(prefs.get().getListView(), 1); // speed curve off
    tapRow(prefs.get().getListView(), 2); // time on the x axis
    back(prefs);
    returnTo(profile, prefs);
    // Imperial units; altitude labels without the speed scale, the x axis in hours.
    assertEquals("Distance: 2.767mi | Duration: 0:20:00 | Max. speed: 12mph | Avg. speed: 8mph | "
        + "Max. altitude: 2066ft | Min. altitude: 1666ft | Ascent: 400ft | Descent: 133ft | ", statistics(profile.get()));
    // With the speed curve off, only altitude labels in feet and the x-axis unit h are drawn.
    assertEquals("1600 | h | 1700 | 1800 | 1900 | 2000 | 2100 | ft | ", drawnText(profile.get().findViewById(R.id.profmain)));

    profile.get().findViewById(R.id.imgbutforward).performClick();
    ActivityController<GeoCaching> geo = open(profile, GeoCaching.class);
    // GeoCaching reads the same unit setting, so its distance field ends in mi.
    assertTrue(drawnText(compass(geo.get())).endsWith("\u0394d 0.000mi | "));
  }

  @Test
  public void aLongLegThenAStopKeepTheDistanceAndTheSpeedCurveFitsItsMphScale() throws Exception {
    LocMate app = start();
    // 200 km by ferry at 8 then 20 km/h, then a stop: the last two fixes are the same point.
    TourFileWriter w = new TourFileWriter(AppSettings.tourDir + "Ferry.TUR");
    // 47.56 to 49.36 is 1.8 degrees of latitude along 11.5°E, about 200 km, which the imperial
    // statistics show as 124.5 mi; the repeated last point adds no distance.
    double[] lat = {47.56, 49.36, 49.36};
    int[] speed = {80, 200, 100};
    for (int i = 0; i < 3; i++) {
      // Coordinates are scaled by DEG into the integers TrackPoint takes; precision carries the
      // speed, 80, 200 and 100 for 8, 20 and 10 km/h, and the timestamps are 10000 apart.
      TrackPoint p = new TrackPoint((int) (11.5 * DEG), (int) (lat[i] * DEG));
      p.elevation = 50000 + 1000 * i;
      p.precision = (short) speed[i];
      p.timestamp = TimeUtil.now() - 36000 + 10000 * i;
      w.appendPoint(false, 0, p);
    }
    w.endTour();
    ActivityController<Profile> profile = openProfile(app);
    ActivityController<PreferencesProfile> prefs = imperialSettings(profile, "Ferry");
    back(prefs);
    returnTo(profile, prefs);
    assertTrue(statistics(profile.get()).startsWith("Distance: 124.5"));
    // Speeds 8 to 20 km/h (5 to 12.4 mph) get the scale 4 to 14 mph: the peak is 84% up.
    ProfileViewGraph graph = (ProfileViewGraph) profile.get().findViewById(R.id.profgraph);
    android.graphics.RectF r = new android.graphics.RectF();
    ((android.graphics.Path) ReflectionHelpers.getField(graph.graphData, "secondaryPath")).computeBounds(r, true);
    // Worked: 20 km/h is 12.43 mph, which on a 4 to 14 mph scale is (12.43 - 4)/10 = 0.843 of the
    // height, so the path's top edge lies 0.157 of pixelHeight below the top, within 2 px.
    assertEquals(graph.graphData.pixelHeight * (1 - (20 / 1.609344 - 4) / 10), r.top, 2);
  }

  /** Selects the tour, opens the profile settings and picks imperial units. */
  static ActivityController<PreferencesProfile> imperialSettings(ActivityController<Profile> profile, String tour) {
    selectTour(profile, tour);
    // Menu item 6 opens the profile settings; row 0 there is the unit list, whose item 1 is
    // Imperial.
    pick(profile.get(), 6);
    ActivityController<PreferencesProfile> prefs = open(profile, PreferencesProfile.class);
    tapRow(prefs.get().getListView(), 0);
    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // Imperial
    idle();
    return prefs;
  }

  static void tapRow(android.widget.ListView rows, int row) {
    // Clicks the child view at that index, passing the index as position and id, and lets the main
    // looper run the result.
    rows.performItemClick(rows.getChildAt(row), row, row);
    idle();
  }
}
