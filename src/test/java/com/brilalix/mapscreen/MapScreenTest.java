/*
 * Robolectric tests of the map screen, each started through LocMateStartTest.startOnMap and then
 * fed GPS fixes, satellite status, sensor readings, touches, keys or menu picks. The checks read
 * the MapController camera, the position ring on a ShadowCanvas, the info bar texts and toasts.
 * The static helpers reach the live map through GPSMate.instance, so they work only after a start.
 * settle, tap, drag and choose run the main looper, so that posted work is done before the
 * asserts. GpsStatusShadow replaces LocationManager for the satellite test, so that GpsStatus
 * events can be sent by hand.
 */
package com.brilalix.mapscreen;

import static com.brilalix.locmate.LocMateStartTest.draw;
import static com.brilalix.locmate.LocMateStartTest.startOnMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.brilalix.gpsmates.AppSettings;
import com.brilalix.gpsmates.Cockpit;
import com.brilalix.gpsmates.GPSMate;
import com.brilalix.gpsmates.ListMaps;
import com.brilalix.locmate.LocMate;
import com.brilalix.locmate.LocMateStartTest;
import com.brilalix.locmate.R;
import com.brilalix.mapengine.AndroidTrackingView;
import com.brilalix.mapengine.GeoReference;
import com.brilalix.mapengine.MapConfig;
import com.brilalix.mapengine.MapController;
import com.brilalix.mapengine.TrackPoint;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the map screen: position, satellites, compass, panning, zooming, cursor, menus, bars. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
  /**
   * Turns degrees into the int units of the camera and TrackPoint; for example, (int)(11.5805 *
   * DEG) = 20211785. The tests cast with (int) because the camera fields are ints.
   */
  static final double DEG = 1.7453292519943295E06; // 1e-8 radians per degree

  @After
  public void settingsBack() {
    // Both flags are static and would otherwise carry over into the next test in the same JVM.
    AppSettings.headingUp = false;
    AppSettings.screenLocked = false;
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Draws the map until the tiles of its map are loaded, as the screen does while a user looks at it. */
  static ShadowCanvas settle() throws Exception {
    draw(map());
    // Polls at most 250 times 20 ms, about five seconds, while displayMode is nonzero. The real
    // sleep gives work outside the looper time to finish, and idle runs what that work posted.
    for (int i = 0; i < 250 && ctl().displayMode != 0; i++) {
      Thread.sleep(20);
      idle();
      if (ctl().displayMode == 0) {
        draw(map()); // a new zoom or place starts the next load
      }
    }
    // One last draw, so the returned canvas holds the loaded map.
    return draw(map());
  }

  static AndroidTrackingView map() {
    // Goes through the static GPSMate.instance, so it always finds the activity of the latest
    // start.
    return GPSMate.instance.trackingLayout.trackingView;
  }

  static MapController ctl() {
    return map().mapRenderer;
  }

  static List<String> texts(ShadowCanvas c) {
    List<String> t = new ArrayList<String>();
    for (int i = 0; i < c.getTextHistoryCount(); i++) {
      t.add(c.getDrawnTextEvent(i).text);
    }
    return t;
  }

  /** The own position: the dot that the position ring is drawn around, the map view's last circle. */
  static ShadowCanvas.CirclePaintHistoryEvent ring(ShadowCanvas c) {
    return c.getDrawnCircle(c.getCirclePaintHistoryCount() - 1);
  }

  static void touch(View v, int action, float x, float y) {
    long t = SystemClock.uptimeMillis();
    // Down time and event time are both the current uptime; the event is recycled after dispatch
    // because obtain takes it from a pool.
    MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
    v.dispatchTouchEvent(e);
    e.recycle();
  }

  /** A tap, then a pause, so that the next tap is not taken for a double tap. */
  static void tap(View v, float x, float y) {
    touch(v, MotionEvent.ACTION_DOWN, x, y);
    touch(v, MotionEvent.ACTION_UP, x, y);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  static void drag(View v, float x0, float y0, float x1, float y1) {
    touch(v, MotionEvent.ACTION_DOWN, x0, y0);
    // A single MOVE jumps straight to the end point, so the whole offset arrives in one event.
    touch(v, MotionEvent.ACTION_MOVE, x1, y1);
    touch(v, MotionEvent.ACTION_UP, x1, y1);
    // A second of looper time lets any delayed work posted by the gesture run before the caller
    // reads the camera.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  /** The phone lies flat; the magnetic field is given in its axes (x right, y to its top). */
  static void compass(Context app, float mx, float my) {
    SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    // CompassSensorListener averages its last five readings.
    for (int i = 0; i < 5; i++) {
      // Each round sends gravity on z alone, which makes the phone flat, and then a magnetic
      // reading in which only x and y change between calls, so only they turn the heading.
      shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
          .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0, 0, 9.81f}).build());
      shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
          .setSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[] {mx, my, -40}).build());
    }
  }

  /** Shows a dialog's list (a context menu) and taps the row with this text. */
  static void choose(String text) {
    // Casts the latest dialog; this fails when the last dialog shown is not an AlertDialog.
    AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    ListAdapter items = menu.getListView().getAdapter();
    for (int i = 0; i < items.getCount(); i++) {
      // Compares each adapter item's toString with the exact row label; the first match wins.
      if (items.getItem(i).toString().equals(text)) {
        shadowOf(menu).clickOnItem(i);
        idle();
        return;
      }
    }
    // Fails here with the missing label, rather than letting a later assertion fail on the wrong
    // screen.
    throw new AssertionError(text + " not in the menu");
  }

  /**
   * Android delivers GpsStatus to apps that target API level 4, as this one does; Robolectric refuses
   * the listener above API level 30, so this stands in for the platform.
   */
  @Implements(LocationManager.class)
  public static class GpsStatusShadow extends ShadowLocationManager {
    /**
     * The listeners the app registered, kept so that satellites and the test can call them
     * directly.
     */
    final List<GpsStatus.Listener> gpsListeners = new ArrayList<GpsStatus.Listener>();
    /**
     * Null until satellites is first called; getGpsStatus wraps whatever value is current.
     */
    GnssStatus status;

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
      gpsListeners.add(listener);
      // Returns true, so the app takes the registration as accepted.
      return true;
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus old) {
      // Every call wraps the latest GnssStatus anew, ignores the old argument and gives 0 as the
      // time to first fix.
      return GpsStatus.create(status, 0);
    }

    /** As the platform does: the new status first, then GPS_EVENT_SATELLITE_STATUS to each listener. */
    void satellites(int n) {
      GnssStatus.Builder b = new GnssStatus.Builder();
      for (int i = 1; i <= n; i++) {
        // Satellite i gets svid i and azimuth 90*i, and is marked as used in the fix, so n
        // satellites give the n/n that the asserts read, as in 5/5 or 3/3.
        b.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30f, 45f, 90f * i, true, true, true, false, 0f, false, 0f);
      }
      status = b.build();
      for (GpsStatus.Listener l : gpsListeners) {
        l.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
      }
      // Runs what the listeners posted, so the info texts are current when the caller checks them.
      idle();
    }
  }

  // J05
  @Test
  public void aFixMovesThePositionAndInFollowModeTheMap() throws Exception {
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString("pref_infobarmainvalue", "1").commit(); // the info bar's large value: altitude
    LocMate app = startOnMap();
    // The first GPS fix; lockMode is still 0, so the map does not follow.
    LocMateStartTest.fix(app, 48.1372, 11.5754, 520.0, 5.0f);
    ShadowCanvas.CirclePaintHistoryEvent a = ring(settle());
    int centre = ctl().camera.centerLongitude;
    LocMateStartTest.fix(app, 48.1372, 11.5764, 530.0, 5.0f);
    ShadowCanvas.CirclePaintHistoryEvent b = ring(draw(map()));
    // Not following: the map stays, the position moves 0.001 degrees east, 12.6 px at scale 25000
    // (the tile map places it to its own whole pixels).
    assertEquals(centre, ctl().camera.centerLongitude);
    assertEquals(12.6, b.centerX - a.centerX, 2.0);
    assertEquals(a.centerY, b.centerY, 1.0);

    app.findViewById(R.id.imgbutlock).performClick(); // follow mode
    LocMateStartTest.fix(app, 48.1405, 11.5805, 540.0, 10.0f);
    // In follow mode, each GPS fix puts the camera exactly on it, truncated to int units.
    assertEquals((int) (11.5805 * DEG), ctl().camera.centerLongitude);
    assertEquals((int) (48.1405 * DEG), ctl().camera.centerLatitude);
    ShadowCanvas.CirclePaintHistoryEvent c = ring(draw(map()));
    // The ring lands in the view centre within a pixel, so the drawn position agrees with the
    // camera.
    assertEquals(map().getWidth() / 2, c.centerX, 1.0);
    assertEquals(map().getHeight() / 2, c.centerY, 1.0);
    List<String> info = texts(draw(app.findViewById(R.id.view_siv)));
    // 48.1405 N is 48°08.43', which is 48°08'25.8", and 11.5805 E is 11°34'49.8"; the expected 25"
    // and 49" show that the seconds are truncated, not rounded.
    assertTrue(info.toString(), info.contains("48\u00b008'25\"N 11\u00b034'49\"E"));
    // The GPS fix's speed of 10.0 is taken as m/s: 10 * 3.6 = 36.0 km/h.
    assertTrue(info.toString(), info.contains("36.0km/h"));
    assertEquals("540m", GPSMate.instance.largeInfoText); // drawn in turn with the heading
  }

  // J06
  @Test
  @Config(shadows = GpsStatusShadow.class)
  public void satellitesInViewAreShownAndTheSpeedClearedWhenGpsStops() throws Exception {
    LocMate app = startOnMap();
    // Returns the GpsStatusShadow that @Config installs, which is the same object the app
    // registered its listener with.
    GpsStatusShadow gps = Shadow.extract(app.getSystemService(Context.LOCATION_SERVICE));
    LocMateStartTest.fix(app, 48.1372, 11.5754, 520.0, 5.0f);
    gps.satellites(5);
    assertEquals(5, MapConfig.getInstance().lastFix.maxX);
    assertEquals(3, MapConfig.getInstance().lastFix.maxY); // 3D fix from four satellites on
    assertTrue(texts(draw(app.findViewById(R.id.view_siv))).contains("5/5"));
    gps.satellites(3);
    assertEquals(0, MapConfig.getInstance().lastFix.maxY);
    // Three satellites still update the count to 3/3, while the speed from the last GPS fix, 5 m/s
    // * 3.6 = 18.0 km/h, stays until GPS stops.
    assertEquals("3/3", GPSMate.instance.bottomInfoText);
    assertEquals("18.0km/h", GPSMate.instance.middleInfoText);
    // Sends GPS_EVENT_STOPPED straight to the registered listeners, as the platform does when GPS
    // goes off.
    for (GpsStatus.Listener l : gps.gpsListeners) {
      l.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
    }
    // On stopping, both the stored precision and the shown speed go to zero.
    assertEquals(0, GPSMate.currentPosition.precision);
    assertEquals("0.0km/h", GPSMate.instance.middleInfoText);
  }

  // J07
  @Test
  public void theCompassTurnsHeadingBearingAndTheHeadingUpMap() throws Exception {
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putBoolean("pref_headingup", true).commit(); // the main settings' "Heading up"
    LocMate app = startOnMap();
    LocMateStartTest.fix(app, 48.1372, 11.5754, 520.0, 0f);
    // The expected heading adds the declination at the GPS fix and the current time, because the
    // asserts expect heading = magnetic direction + declination.
    float declination = new GeomagneticField(48.1372f, 11.5754f, 520f, System.currentTimeMillis()).getDeclination();
    compass(app, 0, 20); // the phone's top to magnetic north
    assertEquals(declination, map().heading, 1.0);
    compass(app, -20, 0); // magnetic north on its left: its top to the east
    assertEquals(90 + declination, map().heading, 1.0);
    // The info bar alternates its main value with the heading, by the map's blink phase: about a
    // second of the wall clock each, so four looks 0.6 s apart see both.
    List<String> shown = new ArrayList<String>();
    for (int i = 0; i < 4; i++) {
      Thread.sleep(600);
      // The real sleep moves the wall clock that the blink phase follows, while idleFor moves only
      // the looper clock, so both are needed.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      shown.addAll(texts(draw(app.findViewById(R.id.view_siv))));
    }
    assertTrue(shown.toString(), shown.contains(GPSMate.instance.largeInfoText));
    // The heading appears as the plain String.valueOf of the float.
    assertTrue(shown.toString(), shown.contains(String.valueOf(map().heading)));

    // A target due north (menu "Enter position"): bearing 0, relative to the heading -heading.
    app.onOptionsItemSelected(new org.robolectric.fakes.RoboMenu(app).add(0, 5, 0, "Enter position"));
    idle();
    AlertDialog entry = (AlertDialog) ShadowDialog.getLatestDialog();
    ((EditText) entry.findViewById(R.id.id_dlg_edit_longitude)).setText("11.5754");
    ((EditText) entry.findViewById(R.id.id_dlg_edit_latitude)).setText("48.2");
    // The typed target has the GPS fix's longitude at 48.2 N, due north of it, so the bearing is
    // exactly 0.
    entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    // A fresh compass reading makes the app recompute both bearings with the target set.
    compass(app, -20, 0);
    assertEquals(0, GPSMate.instance.targetBearing);
    // relativeBearing = targetBearing - heading, which here is 0 - heading.
    assertEquals(-map().heading, GPSMate.instance.relativeBearing);

    // Heading up, east at the top: a finger moving right moves the map's centre north.
    settle();
    int lon = ctl().camera.centerLongitude;
    int lat = ctl().camera.centerLatitude;
    drag(map(), 100, 200, 150, 200);
    // The asserts take 189 px per 0.01 degree of latitude, within 10%, and allow longitude to
    // drift by at most 15% of 50 px at 125.5 px per 0.01 degree.
    assertEquals(50 * 0.01 / 189 * DEG, ctl().camera.centerLatitude - lat, 0.1 * 50 * 0.01 / 189 * DEG);
    assertEquals(0, ctl().camera.centerLongitude - lon, 0.15 * 50 * 0.01 / 125.5 * DEG);
  }

  // J10
  @Test
  public void dragAndDpadPanTheMapAndEndFollowing() throws Exception {
    LocMate app = startOnMap();
    LocMateStartTest.fix(app, 48.1372, 11.5754, 520.0, 5.0f);
    app.findViewById(R.id.imgbutlock).performClick(); // follow mode
    assertEquals(1, ctl().lockMode);
    settle();
    int lon = ctl().camera.centerLongitude;
    int lat = ctl().camera.centerLatitude;
    drag(map(), 200, 200, 137, 200); // 63 px to the left: 0.005 degrees at scale 25000
    // Any drag ends follow mode, so lockMode falls from 1 to 0.
    assertEquals(0, ctl().lockMode);
    // A drag to the left moves the centre east by 63 px / 12.6 px per 0.001 degree, which is 0.005
    // degrees.
    assertEquals(0.005 * DEG, ctl().camera.centerLongitude - lon, 0.0002 * DEG);
    assertEquals(lat, ctl().camera.centerLatitude, 0.0001 * DEG);

    // D-pad up: half a screen to the north.
    TrackPoint before = new TrackPoint(ctl().camera.centerLongitude, ctl().camera.centerLatitude);
    // The key reaches the map only if the map has focus.
    map().requestFocus();
    app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
    idle();
    int h = map().getHeight();
    // The old centre sat at h/2, so after half a screen north it sits near the bottom edge, y ≈ h,
    // within 10%.
    assertEquals(h, ctl().screenToMapPoint(before).y, 0.1 * h);
    // The D-pad also moves the picked point onto the new centre.
    assertEquals(ctl().camera.centerLatitude, ctl().getLastPosition().latitude);
    // D-pad right: half a screen to the east.
    before = new TrackPoint(ctl().camera.centerLongitude, ctl().camera.centerLatitude);
    app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    idle();
    // After half a screen east, the old centre sits near the left edge, x ≈ 0.
    assertEquals(0, ctl().screenToMapPoint(before).x, 0.1 * map().getWidth());
  }

  // J11
  @Test
  public void zoomButtonsChangeTheScaleChooseAMapAndCountTheMaps() throws Exception {
    LocMate app = startOnMap();
    // Drawing the window lays out and draws the views before the asserts read them.
    draw(app.getWindow().getDecorView());
    assertNull(ctl().getActiveLayer());
    int scale = ctl().camera.scale;
    // The imgbutzi click must lower camera.scale.
    app.findViewById(R.id.imgbutzi).performClick();
    idle();
    assertTrue(ctl().camera.scale < scale);
    // No map was active: the visible default map is chosen.
    assertEquals("LocMate - OpenStreetMap (online)", app.getTitle().toString());
    assertEquals("OpenStreetMap (online) activated.", ShadowToast.getTextOfLatestToast());
    // Draws again, so the quick-select button shows the newly active map's index.
    draw(app.getWindow().getDecorView());
    // the first of the 15 online maps that AppState offers
    assertEquals("1/15", GPSMate.instance.trackingLayout.quickSelectButton.getText().toString());
    scale = ctl().camera.scale;
    // imgbutzo is checked the other way: the scale grows.
    app.findViewById(R.id.imgbutzo).performClick();
    idle();
    assertTrue(ctl().camera.scale > scale);
  }

  // J12
  @Test
  public void aTapOrADraggedMarkerPicksAPointAndItsCornerClearsIt() throws Exception {
    LocMate app = startOnMap();
    AndroidTrackingView v = map();
    settle();
    int cx = v.getWidth() / 2;
    int cy = v.getHeight() / 2;
    int lon = ctl().camera.centerLongitude;
    int lat = ctl().camera.centerLatitude;
    tap(v, cx + 63, cy); // 0.005 degrees east of the centre
    // getLastPosition is the picked point; the tolerance is 0.0002 degrees in longitude and 0.0001
    // degrees in latitude, both in DEG units.
    assertEquals(lon + 0.005 * DEG, ctl().getLastPosition().longitude, 0.0002 * DEG);
    assertEquals(lat, ctl().getLastPosition().latitude, 0.0001 * DEG);
    String picked = GPSMate.instance.topInfoText;
    assertTrue(texts(draw(app.findViewById(R.id.view_siv))).contains(picked));

    // Dragging the 20 px marker: the point sits at its centre, up-left of the finger.
    drag(v, cx + 63, cy, cx + 63, cy + 60);
    // A 60 px drag moves the point only 50 px: the 10 px between the finger and the marker's
    // centre is half of the 20 px marker.
    assertEquals(cy + 50, ctl().screenToMapPoint(ctl().getLastPosition()).y, 1.0);
    // Moving the point rewrites topInfoText.
    assertNotEquals(picked, GPSMate.instance.topInfoText);

    // A tap on the marker's top right corner clears the point.
    android.graphics.Point p = ctl().screenToMapPoint(ctl().getLastPosition());
    // 5 px right of and above the point lies in the top-right quarter of the 20 px marker.
    tap(v, p.x + 5, p.y - 5);
    // Once cleared, the point's longitude is the value of degreesMinutesToInt(190, 0, 0), the same
    // value the marker removal in J14 leaves.
    assertEquals(GeoReference.degreesMinutesToInt(190, 0, 0), ctl().getLastPosition().longitude);
  }

  // J13
  @Test
  public void aPickedPointShowsItsElevation() throws Exception {
    LocMate app = startOnMap();
    AndroidTrackingView v = map();
    settle();
    tap(v, v.getWidth() / 2 - 40, v.getHeight() / 2 + 40); // the cursor starts at the centre
    // The stand-in's grid cell 48.0-48.25 N, 11.5-11.75 E holds 519 m.
    for (int i = 0; i < 100 && !"519m".equals(GPSMate.instance.largeInfoText); i++) {
      Thread.sleep(20);
      idle();
    }
    // elevation is held in hundredths of a metre: 519 m is 51900.
    assertEquals(51900, ctl().getLastPosition().elevation);
    // It stays over the next ticks, until a fix or another tap.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertEquals("519m", GPSMate.instance.largeInfoText);
  }

  // J14
  @Test
  public void theMapMenuOpensItsDialogsAndTheQuickSelectMenuActivatesAMap() throws Exception {
    LocMate app = startOnMap();
    // imgbutcontext opens the map menu as a dialog titled LocMate.
    app.findViewById(R.id.imgbutcontext).performClick();
    idle();
    assertEquals("LocMate", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
    choose("Enter position");
    AlertDialog entry = (AlertDialog) ShadowDialog.getLatestDialog();
    ((EditText) entry.findViewById(R.id.id_dlg_edit_longitude)).setText("11.5754");
    ((EditText) entry.findViewById(R.id.id_dlg_edit_latitude)).setText("48.1372");
    entry.getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // "Set home": the marker
    idle();
    // "Set home" stores the typed position as the default position.
    assertEquals((int) (11.5754 * DEG), ctl().getDefaultPosition().longitude);

    // "Search results", "Remove marker": the marker goes.
    app.findViewById(R.id.imgbutcontext).performClick();
    idle();
    choose("Search results");
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    // The neutral button of the search-results dialog removes the marker, and the default
    // longitude takes the cleared value.
    idle();
    assertEquals(GeoReference.degreesMinutesToInt(190, 0, 0), ctl().getDefaultPosition().longitude);
    app.findViewById(R.id.imgbutcontext).performClick();
    idle();
    choose("Maps");
    // "Maps" starts ListMaps for a result, read back from the shadow without running it.
    assertEquals(ListMaps.class.getName(), shadowOf(app).getNextStartedActivityForResult().intent.getComponent().getClassName());

    draw(app.getWindow().getDecorView());
    // textquicksel opens a dialog titled Maps that lists the maps by name.
    app.findViewById(R.id.textquicksel).performClick();
    idle();
    assertEquals("Maps", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
    choose("OpenCycleMap (online)");
    assertEquals("LocMate - OpenCycleMap (online)", app.getTitle().toString());
    draw(app.getWindow().getDecorView());
    // OpenCycleMap is the third of the 15 maps.
    assertEquals("3/15", GPSMate.instance.trackingLayout.quickSelectButton.getText().toString());
  }

  // J59
  @Test
  public void theInfoBarShowsTheCursorAndATapOpensCockpitOrGeoCaching() throws Exception {
    LocMate app = startOnMap();
    assertEquals(1, draw(app.findViewById(R.id.view_siv)).getCirclePaintHistoryCount()); // a cursor is set
    View bar = app.findViewById(R.id.layout_siv);
    tap(bar, 10, 10);
    assertNull(shadowOf(app).getNextStartedActivityForResult()); // off while liveServer is set

    AppSettings.liveServer = false; // behind the gate: the tap-through is off in the live-server edition
    tap(bar, 10, 10);
    // With liveServer off, the tap starts Cockpit for a result.
    Intent cockpit = shadowOf(app).getNextStartedActivityForResult().intent;
    assertEquals(Cockpit.class.getName(), cockpit.getComponent().getClassName());

    AppSettings.screenLocked = true; // the screen lock
    tap(bar, 10, 10);
    // While locked, the tap starts nothing and only raises the lock toast.
    assertNull(shadowOf(app).getNextStartedActivityForResult());
    assertEquals("Screen locked. Long-press the lock button to unlock.", ShadowToast.getTextOfLatestToast());
  }

  // J60
  @Test
  public void theScaleBarMatchesTheMap() throws Exception {
    LocMate app = startOnMap();
    View sbv = app.findViewById(R.id.view_sbv);
    settle();
    // Checks three scales: the starting one and two imgbutzo steps out.
    for (int zoom = 0; zoom < 3; zoom++) {
      ShadowCanvas c = draw(sbv);
      float bar = c.getDrawnRect(1).right - c.getDrawnRect(1).left; // a black segment
      String label = texts(c).get(0);
      // Reads the label as metres, so a km label is multiplied up; 2km gives 2000.
      double metres = label.endsWith("km") ? 1000 * Double.parseDouble(label.replace("km", ""))
          : Double.parseDouble(label.replace("m", ""));
      // metres per pixel on the map, from two points 0.01 degrees apart
      TrackPoint east = new TrackPoint(ctl().camera.centerLongitude + (int) (0.01 * DEG), ctl().camera.centerLatitude);
      TrackPoint west = new TrackPoint(ctl().camera.centerLongitude, ctl().camera.centerLatitude);
      // 111319.49 m per degree at the equator, times the cosine of the latitude (latitude / 1e8 is
      // in radians, since the units are 1e-8 radians), divided by the pixels that 0.01 degrees
      // span on screen.
      double perPixel = 0.01 * 111319.49 * Math.cos(west.latitude / 1e8)
          / (ctl().screenToMapPoint(east).x - ctl().screenToMapPoint(west).x);
      // The bar's metres per pixel must match the map's within 3%.
      assertEquals(label, metres / bar, perPixel, 0.03 * perPixel);
      // The second drawn text must be the whole-number log2 of 442368000 divided by the camera
      // scale.
      assertEquals(String.valueOf((int) (Math.log(442368000.0 / ctl().camera.scale) / Math.log(2))), texts(c).get(1));
      app.findViewById(R.id.imgbutzo).performClick();
      // Settles after each zoom, so the next measurement sees the new scale's loaded map.
      settle();
    }
  }
}
