/*
 * Robolectric tests of the Cockpit statistics screen: live values while a tour is recorded,
 * starting and ending a day into DayTrips.db, clearing the totals, and choosing a stored day or
 * the current values from the DayTrips list. cockpit reaches the screen through the forward-button
 * chain, recording toggles recording from the tour list, and dayTrips opens the list from the
 * Cockpit menu. The tests share the database file that dayTripsDb locates. They also share the
 * static AppSettings.liveServer, which each test clears itself wherever a gated menu item or tap
 * is needed.
 */
package com.brilalix.screens;

import static com.brilalix.locmate.LocMateStartTest.fix;
import static com.brilalix.locmate.LocMateStartTest.option;
import static com.brilalix.locmate.LocMateStartTest.start;
import static com.brilalix.screens.ScreensApp.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import com.brilalix.gpsmates.AppSettings;
import com.brilalix.gpsmates.Cockpit;
import com.brilalix.gpsmates.DayTrips;
import com.brilalix.gpsmates.GPSMate;
import com.brilalix.gpsmates.GeoCaching;
import com.brilalix.gpsmates.ListMaps;
import com.brilalix.locmate.LocMate;
import com.brilalix.locmate.R;
import com.brilalix.mapengine.TimeUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreensCockpitTest {

  /** The Cockpit by the forward buttons: map, Profile, GeoCaching, Cockpit. */
  static ActivityController<Cockpit> cockpit(LocMate app) {
    // The Profile controller is not needed here, so a throwaway array takes it.
    ActivityController<GeoCaching> geo = ScreensChainTest.geoCaching(app, new ActivityController[1]);
    geo.get().findViewById(R.id.imgbutforward).performClick();
    return open(geo, Cockpit.class);
  }

  static String text(ActivityController<Cockpit> cockpit, int id) {
    return ((TextView) cockpit.get().findViewById(id)).getText().toString();
  }

  /** Start or stop recording: "Start/Stop recording" of the tour list (disabled with liveServer). */
  static void recording(LocMate app) {
    // Menu item 1 opens the tour list and its item 3 toggles recording, so the same call starts a
    // recording and later stops it.
    pick(app, 1);
    ActivityController<ListMaps> list = open(app, ListMaps.class);
    pick(list.get(), 3);
    returnTo(app, list);
  }

  /** DayTrips.db where Cockpit keeps it, in the app's folder on the card that the app makes. */
  static String dayTripsDb() {
    // dbPath is private and static; reading it by reflection gives the tests the very file the
    // Cockpit writes, and it is read before any Cockpit opens.
    return ReflectionHelpers.getStaticField(Cockpit.class, "dbPath");
  }

  @Test
  public void cockpitShowsTheLiveStatisticsOfTheRecording() throws Exception {
    LocMate app = start();
    // Behind the gate: the live statistics count while a tour is recorded, recording is disabled
    // while liveServer is set, and so is the info bar's way to the Cockpit.
    AppSettings.liveServer = false;
    recording(app);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    fix(app, 48.1372, 11.5754, 520.0, 5.0f);
    // Three fixes 0.01 degrees apart due north, at 5, 10 and 8 m/s and 520, 560 and 530 m: 10 m/s
    // is the 36.0 km/h max, the last 8 m/s is 28.8 km/h current, two legs of about 1.11 km each
    // make the 2.23 shown, 520 to 560 is the 40 m ascent and 560 to 530 the 30 m descent.
    fix(app, 48.1472, 11.5754, 560.0, 10.0f);
    fix(app, 48.1572, 11.5754, 530.0, 8.0f);
    // At 10,10 in the info bar, without full screen, the tap opens the Cockpit; the settings test
    // gets GeoCaching for the same tap once the compact bar is on.
    tap(app.findViewById(R.id.layout_siv), 10, 10);
    ActivityController<Cockpit> cockpit = open(app, Cockpit.class);

    // BlinkTask has the values refreshed when the blink phase of the wall clock flips.
    for (int i = 0; i < 30 && text(cockpit, R.id.cp_speed_current).isEmpty(); i++) {
      idleFor(1024);
      Thread.sleep(50);
    }
    assertEquals("28.8", text(cockpit, R.id.cp_speed_current));
    assertEquals("max. 36.0", text(cockpit, R.id.cp_speed_max));
    assertEquals("2.23", text(cockpit, R.id.cp_dist_day));
    assertEquals("(Total) 2.23", text(cockpit, R.id.cp_dist_total));
    assertEquals("530m", text(cockpit, R.id.cp_height_current));
    assertEquals("560m (max.)", text(cockpit, R.id.cp_height_max));
    assertEquals("520m (min.)", text(cockpit, R.id.cp_height_min));
    assertEquals("Ascent 40m", text(cockpit, R.id.cp_height_ascend));
    assertEquals("Descent 30m", text(cockpit, R.id.cp_height_descend));
    back(cockpit);
    returnTo(app, cockpit);
    // The same toggle stops the recording started above.
    recording(app); // stop
  }

  @Test
  public void startingAndEndingADayWritesItToDayTripsDbAndClearResetsTheTotals() throws Exception {
    LocMate app = start();
    String db = dayTripsDb();
    ActivityController<Cockpit> cockpit = cockpit(app);
    // Option 1, end day, stays off until a day has started, and option 0 turns itself off once the
    // day runs.
    assertFalse(option(cockpit.get(), 1).isEnabled());
    pick(cockpit.get(), 0); // start day
    assertFalse(option(cockpit.get(), 0).isEnabled());
    fix(app, 48.1372, 11.5754, 520.0, 5.0f);
    fix(app, 48.1472, 11.5754, 610.0, 12.0f);
    // Three seconds of looper time, so the stored day time is at least 3.
    idleFor(3000);
    pick(cockpit.get(), 1); // end day
    assertTrue(option(cockpit.get(), 0).isEnabled());

    // bcDay is the row id, and that day times 86400 seconds is what formatDate turns into the
    // stored date.
    int day = GPSMate.instance.bcDay;
    SQLiteDatabase trips = SQLiteDatabase.openDatabase(db, null, SQLiteDatabase.OPEN_READONLY);
    Cursor c = trips.rawQuery("SELECT date, maxspd, maxh, minh, timeday FROM DayTrips JOIN DayTripData"
        + " USING (id) WHERE id = " + day, null);
    assertTrue(c.moveToFirst());
    assertEquals(TimeUtil.formatDate(day * 86400), c.getString(0));
    // Worked: the top speed of 12 m/s is 43.2 km/h, stored in tenths as 432; heights 610 and 520
    // are the highest and lowest fixes.
    assertEquals(432, c.getInt(1));
    assertEquals(610, c.getInt(2));
    assertEquals(520, c.getInt(3));
    assertTrue(c.getInt(4) >= 3);
    c.close();
    trips.close();

    // Menu item 3 clears the running totals kept in GPSMate.instance.
    pick(cockpit.get(), 3); // clear
    assertEquals(0, GPSMate.instance.bcMaxSpeed);
    assertEquals(0, GPSMate.instance.bcTimeTotal);
  }

  /** Day trips of the Cockpit menu (disabled while liveServer is set), as a list of its rows. */
  static ActivityController<DayTrips> dayTrips(ActivityController<Cockpit> cockpit) {
    // Cockpit menu item 2 starts the DayTrips list, which open then brings up from the Cockpit
    // controller.
    pick(cockpit.get(), 2);
    return open(cockpit, DayTrips.class);
  }

  /**
   * Clicks the first child row whose R.id.text matches exactly, passing the row index as both
   * position and id; throws AssertionError when no row matches.
   */
  static void tapRow(ActivityController<DayTrips> trips, String text) {
    ListView rows = trips.get().getListView();
    for (int i = 0; i < rows.getCount(); i++) {
      if (((TextView) rows.getChildAt(i).findViewById(R.id.text)).getText().toString().equals(text)) {
        rows.performItemClick(rows.getChildAt(i), i, i);
        return;
      }
    }
    throw new AssertionError("no row " + text);
  }

  @Test
  public void aStoredDayTripIsChosenFromTheListAndShownBehindTheGate() throws Exception {
    LocMate app = start();
    // Two days ended earlier, as "End day" stores them.
    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dayTripsDb(), null);
    // The tables are made here with the columns the end-of-day test reads, so this test needs no
    // earlier end of day; INSERT OR REPLACE lets a file left by another test be reused.
    db.execSQL("CREATE TABLE IF NOT EXISTS DayTrips (id INTEGER PRIMARY KEY, date TEXT)");
    db.execSQL("CREATE TABLE IF NOT EXISTS DayTripData (id INTEGER PRIMARY KEY, maxspd INTEGER, avgspd INTEGER,"
        + " avgspdday INTEGER, distday INTEGER, disttotal INTEGER, maxh INTEGER, minh INTEGER, ascend INTEGER,"
        + " descend INTEGER, time INTEGER, timeday INTEGER, timetotal INTEGER)");
    for (int day = 15000; day <= 15001; day++) {
      db.execSQL("INSERT OR REPLACE INTO DayTrips VALUES (" + day + ", '" + TimeUtil.formatDate(day * 86400) + "')");
      // Values are in stored units: maxspd 254 tenths shows as max. 25.4, distday 42500 m as
      // 42.50, maxh 1220 m, and timeday 9000 s as 2:30:00.
      db.execSQL("INSERT OR REPLACE INTO DayTripData VALUES (" + day + ", 254, 187, 150, 42500, 90000, 1220, 640,"
          + " 730, 710, 8100, 9000, 20000)");
    }
    db.close();
    ActivityController<Cockpit> cockpit = cockpit(app);
    // Day trips stays disabled while liveServer is set, which is checked before the gate is
    // lifted.
    assertFalse(option(cockpit.get(), 2).isEnabled());
    AppSettings.liveServer = false; // behind the gate

    ActivityController<DayTrips> trips = dayTrips(cockpit);
    String date = TimeUtil.formatDate(15001 * 86400);
    tapRow(trips, date);
    returnTo(cockpit, trips);
    assertEquals("Cockpit - " + date, cockpit.get().getTitle());
    // A stored day has no current speed, so it shows --, and its values are drawn in blue instead
    // of the black of live values.
    assertEquals("--", text(cockpit, R.id.cp_speed_current));
    assertEquals("max. 25.4", text(cockpit, R.id.cp_speed_max));
    assertEquals("42.50", text(cockpit, R.id.cp_dist_day));
    assertEquals("1220m (max.)", text(cockpit, R.id.cp_height_max));
    assertEquals("(Day) 2:30:00", text(cockpit, R.id.cp_time_day));
    assertEquals(0xFF0000FF, ((TextView) cockpit.get().findViewById(R.id.cp_speed_max)).getCurrentTextColor());

    // "Current values" takes the Cockpit back to the live values.
    trips = dayTrips(cockpit);
    tapRow(trips, "Current values");
    returnTo(cockpit, trips);
    assertEquals("Cockpit - Current values", cockpit.get().getTitle());
    assertEquals(0xFF000000, ((TextView) cockpit.get().findViewById(R.id.cp_speed_max)).getCurrentTextColor());
  }

  @Test
  public void withNoDayEndedYetTheDayTripListOffersTheCurrentValues() throws Exception {
    LocMate app = start();
    // Deleting the file leaves no stored day, so the list holds only the Current values row.
    new File(dayTripsDb()).delete();
    ActivityController<Cockpit> cockpit = cockpit(app);
    AppSettings.liveServer = false; // behind the gate
    ActivityController<DayTrips> trips = dayTrips(cockpit);
    assertEquals(1, trips.get().getListView().getCount());
    tapRow(trips, "Current values");
    returnTo(cockpit, trips);
    assertEquals("Cockpit - Current values", cockpit.get().getTitle());
  }
}
