/*
 * Robolectric tests of the main Preferences screen and of what reads its values: units, coordinate
 * and info-bar formats, name, search folder, auto-centre, heading-up, full screen, and the bell
 * rung by an alarm or by route navigation. tapPreference finds a row by preference key and clicks
 * it, and choose and type answer the dialog it opens. Each returns the preference, so a test can
 * read its summary or title. bell puts a sound file on the card and collects every media player
 * the app creates, and rings polls those players. The tests change static AppSettings fields,
 * which settingsBack resets after each test.
 */
package com.brilalix.screens;

import static com.brilalix.locmate.LocMateStartTest.drawnText;
import static com.brilalix.locmate.LocMateStartTest.fix;
import static com.brilalix.locmate.LocMateStartTest.position;
import static com.brilalix.locmate.LocMateStartTest.row;
import static com.brilalix.locmate.LocMateStartTest.start;
import static com.brilalix.screens.ScreensApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;

import com.brilalix.gpsmates.AppSettings;
import com.brilalix.gpsmates.GeoCaching;
import com.brilalix.gpsmates.GPSMate;
import com.brilalix.gpsmates.Preferences;
import com.brilalix.locmate.LocMate;
import com.brilalix.locmate.R;
import com.brilalix.mapengine.AppState;
import com.brilalix.mapengine.Overlay;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreensSettingsTest {

  @After
  public void settingsBack() {
    // headingUp and fullscreenMode are static and a test here turns them on, so they are turned
    // off again for the tests that follow.
    AppSettings.headingUp = false;
    AppSettings.fullscreenMode = false;
  }

  /** Taps the row of a preference; list and text preferences then show their dialog. */
  static Preference tapPreference(ActivityController<Preferences> prefs, String key) {
    ListView rows = prefs.get().getListView();
    for (int i = 0; i < rows.getCount(); i++) {
      Preference p = (Preference) rows.getAdapter().getItem(i);
      // Rows are matched by key through the adapter, not by title; a preference without a key is
      // skipped, since equals is called on the wanted key, and the row view comes from row so the
      // click reaches the preference.
      if (key.equals(p.getKey())) {
        rows.performItemClick(row(rows, i), i, i);
        idle();
        return p;
      }
    }
    throw new AssertionError("no preference " + key);
  }

  static Preference choose(ActivityController<Preferences> prefs, String key, int entry) {
    Preference p = tapPreference(prefs, key);
    // Clicks the entry at that index of the list dialog the tap opened.
    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(entry);
    idle();
    return p;
  }

  static Preference type(ActivityController<Preferences> prefs, String key, String text) {
    EditTextPreference p = (EditTextPreference) tapPreference(prefs, key);
    // The text goes into the preference's own EditText before OK, which is how the value and its
    // title or summary get stored.
    p.getEditText().setText(text);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    return p;
  }

  /**
   * The bell sound on the card, and the media players the app makes. Only this file is known to
   * the stand-in media player, so a player that starts plays the bell.
   */
  static List<MediaPlayer> bell() throws Exception {
    File bell = new File(Environment.getExternalStorageDirectory(), "GPS-Mate/Sound/bell.mp3");
    bell.getParentFile().mkdirs();
    // A short file with an ID3 header is enough, because the media player takes its length, 1500
    // ms, and no preparation delay from the registered media info.
    java.nio.file.Files.write(bell.toPath(), new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0});
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(bell.getPath()), new ShadowMediaPlayer.MediaInfo(1500, 0));
    List<MediaPlayer> players = new ArrayList<>();
    // Every player created from here on is added to the list that rings inspects.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    return players;
  }

  /** Waits for the bell, which BellSoundRunnable prepares on its own thread. */
  static boolean rings(List<MediaPlayer> players) throws Exception {
    // Up to 100 rounds of running the looper and sleeping 20 ms, about two seconds of real time,
    // because the player is prepared on another thread; only the first player made is checked.
    for (int i = 0; i < 100; i++) {
      idle();
      if (!players.isEmpty() && shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.STARTED) {
        return true;
      }
      Thread.sleep(20);
    }
    return false;
  }

  @Test
  public void mainSettingsChangeInfoBarFormatsNameFolderAndAutoCentre() throws Exception {
    LocMate app = start();
    pick(app, 9);
    ActivityController<Preferences> prefs = open(app, Preferences.class);
    // Each choose returns the preference, whose summary is the text of the entry picked.
    assertEquals("Imperial (mi, ft, mph)", choose(prefs, "pref_unit", 1).getSummary());
    assertEquals("Decimal degrees (47.5000\u00b0N)", choose(prefs, "pref_format", 0).getSummary());
    choose(prefs, "pref_infobarformat", 1); // UTM
    choose(prefs, "pref_infobarmainvalue", 1); // altitude
    assertEquals("My name: Alice", type(prefs, "pref_myname", "Alice").getTitle());
    String extra = Environment.getExternalStorageDirectory() + "/Extra";
    // The search-path summary lists the first folder and then the typed one, separated by a space.
    assertEquals(AppSettings.folderPaths[0] + " " + extra, type(prefs, "pref_searchpath", extra).getSummary());
    back(prefs);
    returnTo(app, prefs);
    assertEquals(extra, AppSettings.folderPaths[1]);

    fix(app, 48.1372, 11.5754, 520.0, 5.0f);
    // With UTM chosen, 48.1372°N 11.5754°E falls in zone 32U, shown with a six-digit easting and a
    // seven-digit northing.
    assertTrue(GPSMate.instance.topInfoText, GPSMate.instance.topInfoText.matches("32U \\d{6} \\d{7}"));
    // Worked: 5 m/s is 18 km/h, or 11.18 mph, shown as 11.2mph; the altitude is the main value, in
    // feet.
    assertEquals("11.2mph", GPSMate.instance.middleInfoText);
    assertEquals("1733ft", GPSMate.instance.largeInfoText);
    pick(app, 5); // the position dialog shows the coordinates in the chosen format
    assertEquals("48.1372001\u00b0N", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.id_dlg_edit_latitude)).getText().toString());
    ShadowDialog.getLatestDialog().dismiss();

    // Auto-centre off: leaving the settings stops GPS, and the map takes no more fixes.
    pick(app, 9);
    prefs = open(app, Preferences.class);
    // A tap toggles auto-centre off; the second visit below toggles it on again, which brings back
    // the single GPS listener.
    tapPreference(prefs, "pref_gps");
    back(prefs);
    returnTo(app, prefs);
    assertFalse(AppSettings.autoCenter);
    assertEquals(0, gpsListeners(app));
    pick(app, 9);
    prefs = open(app, Preferences.class);
    tapPreference(prefs, "pref_gps");
    back(prefs);
    returnTo(app, prefs);
    assertEquals(1, gpsListeners(app));

    // A tour under the search folder is listed after a new start: a new process scans the folders
    // again and knows the search folder only from the settings.
    new File(extra, "Tour").mkdirs();
    Files.move(Paths.get(writeTour("Ride")), Paths.get(extra, "Tour", "Ride.TUR"));
    // Clearing the AppState singleton and the held search folder makes start rebuild everything,
    // so the folder can only come back from the stored settings.
    ReflectionHelpers.setStaticField(AppState.class, "instance", null);
    AppSettings.folderPaths[1] = "";
    start();
    assertEquals(extra + "/Tour/Ride.TUR", ((Overlay) AppState.getInstance().getOverlays(1).get(position(1, "Ride"))).path);
  }

  @Test
  public void headingUpAndFullScreenSettingsTurnTheMapAndShowTheCompactInfoBar() throws Exception {
    LocMate app = start();
    AppSettings.liveServer = false; // behind the gate: the info bar's tap-through is off in the live-server edition
    pick(app, 9);
    ActivityController<Preferences> prefs = open(app, Preferences.class);
    tapPreference(prefs, "pref_headingup");
    tapPreference(prefs, "pref_fullscreen");
    back(prefs);
    returnTo(app, prefs);
    assertTrue(AppSettings.headingUp);
    // The full-screen setting shows up as the window's FLAG_FULLSCREEN bit.
    assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    // The info bar's left half opens GeoCaching, which shows the bearing number.
    tap(app.findViewById(R.id.layout_siv), 10, 10);
    ActivityController<GeoCaching> geo = open(app, GeoCaching.class);
    // Here the compass line begins with the target bearing number instead of dashes.
    assertTrue(drawnText(compass(geo.get())).startsWith(GPSMate.instance.targetBearing + "\u00b0 | "));
  }

  @Test
  public void alarmDateThenTimeSetTheAlarmAndTheBellRingsAtIt() throws Exception {
    List<MediaPlayer> players = bell();
    LocMate app = start();
    pick(app, 8); // Alarm
    Calendar day = Calendar.getInstance();
    // Yesterday's date at 07:45 puts the alarm in the past, so the first tick after it is set
    // already fires it.
    day.add(Calendar.DAY_OF_MONTH, -1);
    DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
    date.getDatePicker().updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
    date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
    time.getTimePicker().setHour(7);
    time.getTimePicker().setMinute(45);
    time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    // Calendar months count from 0, hence the + 1 in the expected toast.
    assertEquals(String.format("%04d/%02d/%02d 07:45", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1,
        day.get(Calendar.DAY_OF_MONTH)), ShadowToast.getTextOfLatestToast());
    // No player exists before the alarm tick; idleFor then runs one second of looper time.
    assertTrue(players.isEmpty());
    idleFor(1000); // the next tick finds the alarm time passed
    assertTrue(rings(players));
  }

  @Test
  public void theBellRingsWhenRouteNavigationTakesTheNextWaypoint() throws Exception {
    List<MediaPlayer> players = bell();
    LocMate app = start();
    receiveSms(app, "Ben", "48.15000 N 11.57540 E 600 m");
    navigateTo(app, "Ben (12h30)");
    assertTrue(players.isEmpty());
    fix(app, 48.1372, 11.5754, 520.0, 5.0f);
    // One fix makes route navigation take the waypoint, which leaves a route target set and starts
    // the bell.
    assertNotNull(GPSMate.instance.routeTarget);
    assertTrue(rings(players));
  }
}
