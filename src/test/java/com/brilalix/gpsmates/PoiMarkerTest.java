/*
 * Robolectric tests of POI handling through the app's screens. They cover adding a POI with the
 * icon picker, stamping one into a tour being recorded, editing from the waypoint list and by
 * double-tapping the marker, showing a POI on the map, reading its text, and building one from a
 * contact. Each test starts LocMate afresh and creates POIs through an SMS or the menus. The
 * written .TUR files are then read back with PoiApp.markers to check names, descriptions, icons
 * and positions.
 */
package com.brilalix.gpsmates;

import static com.brilalix.gpsmates.PoiApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brilalix.locmate.LocMate;
import com.brilalix.locmate.LocMateStartTest;
import com.brilalix.locmate.R;
import com.brilalix.mapengine.AndroidTrackingView;
import com.brilalix.mapengine.MapCamera;
import com.brilalix.mapengine.Marker;
import com.brilalix.mapengine.MarkerLayer;
import com.brilalix.mapengine.TourRecorder;
import com.brilalix.mapengine.TrackPoint;
import com.brilalix.stubs.ContactsStub;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** J41-J45: adding, editing, showing and reading POIs, and a POI from a contact's address. */
@RunWith(RobolectricTestRunner.class)
public class PoiMarkerTest {

  /**
   * Sets the field's text directly; only what the positive button reads afterwards is affected.
   */
  private static void type(AlertDialog dialog, int id, String text) {
    ((EditText) dialog.findViewById(id)).setText(text);
  }

  /** A GPS fix in a new second of the clock, so the recorder's filter takes it. */
  private static void movingFix(Activity app, double lat) throws InterruptedException {
    LocMateStartTest.nextSecond();
    // Longitude, altitude and accuracy stay fixed and only latitude changes between fixes
    // (48.1372, then 48.1382), so the recorder sees movement.
    LocMateStartTest.fix(app, lat, 11.5754, 520.0, 5.0f);
  }

  @Test
  public void addsAPoiWithTheIconPicker() throws Exception {
    // The icon file is copied before start. Its name without .png becomes the icon name Flag.
    File icons = new File(AppSettings.folderPaths[0] + "/Icons");
    icons.mkdirs();
    Files.copy(new File("src/main/res/drawable/qm.png").toPath(), new File(icons, "Flag.png").toPath(),
        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    LocMate app = LocMateStartTest.start();
    // Icons load in the background, so this waits up to 100 × 20 ms for Flag to appear among
    // MarkerLayer's bitmaps.
    for (int i = 0; i < 100 && !MarkerLayer.getInstance().bitmaps.containsKey("Flag"); i++) Thread.sleep(20);
    RoboMenu menu = new RoboMenu(app);
    app.onCreateOptionsMenu(menu);
    app.onOptionsItemSelected(menu.findItem(3)); // Add POI
    Intent pick = shadowOf(app).getNextStartedActivityForResult().intent;
    SelectPOI picker = Robolectric.buildActivity(SelectPOI.class, pick).setup().get();
    ListView rows = picker.getListView();
    shadowOf(rows).populateItems();
    assertEquals("Flag", ((TextView) rows.getChildAt(0).findViewById(R.id.text)).getText().toString());
    rows.performItemClick(rows.getChildAt(0), 0, 0);
    // Clicking row 0 set the picker's result code, which is handed back to the app by hand.
    shadowOf(app).receiveResult(pick, shadowOf(picker).getResultCode(), null);
    idle();

    AlertDialog edit = latestDialog();
    type(edit, R.id.id_dlg_edit_name, "Cafe");
    type(edit, R.id.id_dlg_edit_comment, "Good coffee");
    edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    // The POI is written to a file in poiDir named after the POI.
    Vector<Marker> poi = markers(AppSettings.poiDir + "Cafe.TUR");
    assertEquals(1, poi.size());
    assertEquals("Cafe", poi.get(0).name);
    assertEquals("Good coffee", poi.get(0).description);
    assertEquals("Flag", poi.get(0).details.iconName);
    // The POI lies at the map cursor.
    TrackPoint cursor = app.trackingLayout.trackingView.mapRenderer.getLastPosition();
    assertEquals(cursor.longitude, poi.get(0).position.longitude);
    assertEquals(cursor.latitude, poi.get(0).position.latitude);
  }

  @Test
  public void stampsAPoiIntoTheRecordedTourAndGoesOnRecording() throws Exception {
    LocMate app = LocMateStartTest.start();
    AppSettings.liveServer = false; // behind the gate: recording can't be started in the live-server edition
    ListMaps tours = openList(app, 1);
    RoboMenu menu = new RoboMenu(tours);
    tours.onCreateOptionsMenu(menu);
    tours.onOptionsItemSelected(menu.findItem(3)); // Start recording, dialog 5
    idle();
    AlertDialog start = latestDialog();
    // Confirming the dialog starts recording, and app.tours then holds the recorder at index 0.
    start.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    String tour = ((TourRecorder) app.tours.get(0)).getWriter().getTour().path;
    // This first fix sets the position where the POI is later stamped, as the latitude assertion
    // shows.
    movingFix(app, 48.1372);

    tours = openList(app, 1);
    menu = new RoboMenu(tours);
    tours.onCreateOptionsMenu(menu);
    tours.onOptionsItemSelected(menu.findItem(4)); // Add POI
    SelectPOI picker = Robolectric.buildActivity(SelectPOI.class, shadowOf(tours).getNextStartedActivityForResult().intent).setup().get();
    // Picker row 0 is taken; the stored icon name turns out as unknown.
    picker.getListView().performItemClick(null, 0, 0);
    idle();
    AlertDialog edit = latestDialog();
    type(edit, R.id.id_dlg_edit_name, "Bridge");
    edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    // The length before the next fix; growth shows that recording continued after the POI was
    // stamped.
    long length = new File(tour).length();
    movingFix(app, 48.1382);
    assertTrue("the fix after the POI is recorded", new File(tour).length() > length);

    // The POI is the first marker in the tour file itself, not in a separate POI file.
    Marker bridge = markers(tour).get(0);
    assertEquals("Bridge", bridge.name);
    assertEquals("unknown", bridge.details.iconName);
    assertEquals(u(48.1372), bridge.position.latitude);
  }

  @Test
  public void editsAPoiFromTheWaypointList() throws Exception {
    LocMate app = LocMateStartTest.start();
    // The POI this SMS creates is labelled Bert (12h30), which openPoi looks up.
    receiveSms(app, "Bert", "Here", "47.5 N 10.5 E 700 m");
    ListMapDetails details = openPoi(app, "Bert (12h30)");
    // Tapping the only waypoint opens the edit dialog, pre-filled with its name.
    details.getListView().performItemClick(details.getListView().getChildAt(0), 0, 0);
    idle();
    AlertDialog edit = latestDialog();
    assertEquals("Bert (12h30)", ((TextView) edit.findViewById(R.id.id_dlg_edit_name)).getText().toString());
    type(edit, R.id.id_dlg_edit_name, "Tower");
    type(edit, R.id.id_dlg_edit_comment, "Rebuilt 1990");
    edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    // The file keeps its old name; only the marker inside it is renamed.
    Marker poi = markers(AppSettings.poiDir + "Bert (12h30).TUR").get(0);
    assertEquals("Tower", poi.name);
    assertEquals("Rebuilt 1990", poi.description);
  }

  /** Double-taps the map 5 pixels above p and returns the dialog that opens. */
  private static AlertDialog doubleTap(AndroidTrackingView map, Point p) {
    long t = SystemClock.uptimeMillis();
    for (int tap = 0; tap < 2; tap++) {
      // Down and up are 50 ms apart, the second pair starts 150 ms after the first, and all events
      // hit one spot.
      map.dispatchTouchEvent(MotionEvent.obtain(t + tap * 150, t + tap * 150, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
      map.dispatchTouchEvent(MotionEvent.obtain(t + tap * 150, t + tap * 150 + 50, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
    }
    // Idling lets the gesture handling open its dialog before it is fetched.
    idle();
    return latestDialog();
  }

  @Test
  public void editsAPoiByDoubleTappingItsMarker() throws Exception {
    LocMate app = LocMateStartTest.start();
    String body = receiveSms(app, "Dora", "Here", "47.75 N 10.25 E 600 m");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the loading dialog goes
    AndroidTrackingView map = app.trackingLayout.trackingView;
    TrackPoint poi = new TrackPoint(u(10.25), u(47.75));
    map.mapRenderer.setCenter(poi); // the map shows the POI, as after "Show on map"
    // Drawing once into a bitmap of the view's size runs the renderer with the new centre before
    // the point is computed.
    map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
    // The POI's pixel position; doubleTap aims 5 px above it.
    Point p = map.mapRenderer.screenToMapPoint(poi);
    AlertDialog edit = doubleTap(map, p);
    assertEquals("Dora (12h30)", ((TextView) edit.findViewById(R.id.id_dlg_edit_name)).getText().toString());
    assertEquals(body, ((TextView) edit.findViewById(R.id.id_dlg_edit_comment)).getText().toString());
    type(edit, R.id.id_dlg_edit_name, "Dora home");
    edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    Marker marker = markers(AppSettings.poiDir + "Dora (12h30).TUR").get(0);
    assertEquals("Dora home", marker.name);
    // The description is unchanged because only the name was typed over.
    assertEquals(body, marker.description);

    // A name and a text with "\u010d" (U+010D, whose low byte is 13) come back as typed.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    edit = doubleTap(map, p);
    type(edit, R.id.id_dlg_edit_name, "U Ko\u010dky");
    type(edit, R.id.id_dlg_edit_comment, "Ko\u010dka");
    edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    // The third double tap reads the saved values back, so the check covers saving as well as
    // typing.
    edit = doubleTap(map, p);
    assertEquals("U Ko\u010dky", ((TextView) edit.findViewById(R.id.id_dlg_edit_name)).getText().toString());
    assertEquals("Ko\u010dka", ((TextView) edit.findViewById(R.id.id_dlg_edit_comment)).getText().toString());
  }

  @Test
  public void showsAPoiOnTheMapFromTheWaypointList() throws Exception {
    LocMate app = LocMateStartTest.start();
    receiveSms(app, "Carl", "Here", "47.5 N 10.75 E 700 m");
    ListMapDetails details = openPoi(app, "Carl (12h30)");
    // Show on map, taken from the context menu of row 0.
    contextItem(details.getListView(), 0, "Show on map");
    MapCamera camera = app.trackingLayout.trackingView.mapRenderer.camera;
    // The centre is set exactly to the POI in u units: 10.75 gives 18762289.
    assertEquals(u(10.75), camera.centerLongitude);
    assertEquals(u(47.5), camera.centerLatitude);
    // Showing a POI also turns the pref_showPOI preference on.
    assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_showPOI", false));
    // The same result code 11 that the map list returns after a region choice.
    assertEquals(11, shadowOf(details).getResultCode());
  }

  @Test
  public void readsAPoiTextAndShowsThePoiOnTheMap() throws Exception {
    LocMate app = LocMateStartTest.start();
    String body = receiveSms(app, "Emil", "Bus stop", "47.6 N 10.6 E 650 m");
    ListMapDetails details = openPoi(app, "Emil (12h30)");
    contextItem(details.getListView(), 0, "Text");
    // The Text item starts POIText for a result.
    Intent show = shadowOf(details).getNextStartedActivityForResult().intent;
    POIText text = Robolectric.buildActivity(POIText.class, show).setup().get();
    // The title ends with the POI's label.
    assertTrue(text.getTitle().toString().endsWith("Emil (12h30)"));
    assertEquals(body, ((TextView) text.findViewById(R.id.poi_text)).getText().toString());

    RoboMenu menu = new RoboMenu(text);
    text.onCreateOptionsMenu(menu);
    text.onOptionsItemSelected(menu.findItem(0)); // Show on map
    assertEquals(u(10.6), app.trackingLayout.trackingView.mapRenderer.camera.centerLongitude);
    assertEquals(u(47.6), app.trackingLayout.trackingView.mapRenderer.camera.centerLatitude);
    // Handing POIText's result code back makes the details list set 11 as well.
    shadowOf(details).receiveResult(show, shadowOf(text).getResultCode(), null);
    assertEquals(11, shadowOf(details).getResultCode()); // the list screens close too
  }

  @Test
  public void makesAPoiFromAContactsAddress() throws Exception {
    LocMate app = LocMateStartTest.start();
    // Registers ContactsStub under the contacts authority, so the contact Uris below resolve
    // against it.
    Robolectric.setupContentProvider(ContactsStub.class, ContactsContract.AUTHORITY);
    ListMaps pois = openList(app, 2);
    RoboMenu menu = new RoboMenu(pois);
    pois.onCreateOptionsMenu(menu);
    assertFalse(menu.findItem(9).isEnabled()); // Get contact: not in the live-server edition
    AppSettings.liveServer = false; // behind the gate
    // Contacts 1 and 4 are picked in turn, each time from a freshly built menu; one of them, David
    // Rossi, has no address.
    for (long contact : new long[] { 1, 4 }) {
      menu = new RoboMenu(pois);
      // The menu is rebuilt after liveServer changed, so the item's enabled state is evaluated
      // again.
      pois.onCreateOptionsMenu(menu);
      MenuItem getContact = menu.findItem(9);
      assertTrue(getContact.isEnabled());
      pois.onOptionsItemSelected(getContact);
      Intent pick = shadowOf(pois).getNextStartedActivityForResult().intent;
      // The pick result carries a contact Uri built from CONTENT_URI and the id.
      shadowOf(pois).receiveResult(pick, Activity.RESULT_OK,
          new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact)));
      idle();
    }
    Marker anna = markers(AppSettings.poiDir + "Anna Berger.TUR").get(0);
    assertEquals("Anna Berger", anna.name);
    assertEquals("Germany, Munich, 80331, Marienplatz 8", anna.description);
    assertEquals("Building", anna.details.iconName);
    assertEquals(u(11.575556), anna.position.longitude);
    assertEquals(u(48.137222), anna.position.latitude);
    // David Rossi has no address: no POI, a toast.
    assertFalse(new File(AppSettings.poiDir + "David Rossi.TUR").exists());
    // The last toast is the no-address message, shown for the contact without one.
    assertEquals(app.getString(R.string.toast_noaddress), ShadowToast.getTextOfLatestToast());
  }
}
