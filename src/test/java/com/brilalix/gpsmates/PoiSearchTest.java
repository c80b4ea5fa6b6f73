/*
 * Drives the map screen's place search and its position-entry dialog through Robolectric, from the
 * key press or menu item to what the map, the target and the stored settings hold afterwards. Each
 * test starts a fresh LocMate, opens a dialog, fills it and presses one of its buttons, then runs
 * the main looper so that posted work completes before the assertions. The search test polls
 * because the lookup finishes on its own thread, and the target test polls for an elevation that
 * arrives later. The home test reopens the dialog to see the stored position come back as its
 * initial text.
 */
package com.brilalix.gpsmates;

import static com.brilalix.gpsmates.PoiApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brilalix.locmate.LocMate;
import com.brilalix.locmate.LocMateStartTest;
import com.brilalix.locmate.R;
import com.brilalix.mapengine.CoordParser;
import com.brilalix.mapengine.MapCamera;
import com.brilalix.mapengine.TrackPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

/** J49-J51: place search, a navigation target and the home position by typed coordinates. */
@RunWith(RobolectricTestRunner.class)
public class PoiSearchTest {

  /**
   * Returns the text shown by the field with this id in the dialog, as a plain String ready for
   * assertEquals.
   */
  private static String text(AlertDialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  /** Types into a field as the user does: it has the focus, and the text grows key by key. */
  private static void type(AlertDialog dialog, int id, String text) {
    EditText field = (EditText) dialog.findViewById(id);
    field.requestFocus();
    // Setting each prefix in turn, so "47.5" arrives as "4", "47", "47." and "47.5", gives any
    // listener on the field one change per key, as the UTM fields that follow the typed
    // coordinates expect.
    for (int i = 1; i <= text.length(); i++) {
      field.setText(text.substring(0, i));
    }
  }

  private static AlertDialog positionDialog(LocMate app) {
    // Builds the options menu the way the screen does, so that item 5 exists with the screen's own
    // handling, and then selects it; the looper run lets the dialog be created and shown before
    // latestDialog returns it.
    RoboMenu menu = new RoboMenu(app);
    app.onCreateOptionsMenu(menu);
    app.onOptionsItemSelected(menu.findItem(5)); // Enter position, dialog 8
    idle();
    return latestDialog();
  }

  @Test
  public void searchesAPlaceAndCentresTheMapOnThePickedResult() throws Exception {
    LocMate app = LocMateStartTest.start();
    View map = app.findViewById(R.id.andtw);
    // The search key reaches the map view's handler only while that view holds the focus.
    map.requestFocus();
    map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
    idle();
    AlertDialog search = latestDialog(); // dialog 2
    ((EditText) search.findViewById(R.id.id_dlg_edit_location)).setText("Munich");
    search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowActivity.IntentForResult results = null;
    // Polls at most 250 times, 20 ms apart, which is 5 seconds; each round runs the looper so that
    // a result posted by the search thread can start the result list.
    for (int i = 0; i < 250 && results == null; i++) { // the search runs on its own thread
      Thread.sleep(20);
      idle();
      results = shadowOf(app).getNextStartedActivityForResult();
    }
    // The result list is built from the very intent the app started it with, and populateItems
    // lays out its rows so that getChildAt returns views.
    PlainList places = Robolectric.buildActivity(PlainList.class, results.intent).setup().get();
    ListView rows = places.getListView();
    shadowOf(rows).populateItems();
    assertEquals(3, rows.getCount());
    assertEquals("Munich, Spiridon-Louis-Ring 21, Germany", ((TextView) rows.getChildAt(1).findViewById(R.id.text)).getText().toString());
    // Clicking row 1 makes the list finish with a result code, and receiveResult hands that code
    // back to the map screen as the answer to its request.
    rows.performItemClick(rows.getChildAt(1), 1, 1);
    shadowOf(app).receiveResult(results.intent, shadowOf(places).getResultCode(), null);
    idle();
    MapCamera camera = app.trackingLayout.trackingView.mapRenderer.camera;
    assertEquals(u(11.546667), camera.centerLongitude);
    assertEquals(u(48.173333), camera.centerLatitude);
  }

  @Test
  public void setsANavigationTargetByTypedCoordinatesKeptInStepWithUtm() throws Exception {
    LocMate app = LocMateStartTest.start();
    AlertDialog entry = positionDialog(app);
    type(entry, R.id.id_dlg_edit_latitude, "N4805.000");
    type(entry, R.id.id_dlg_edit_longitude, "E01134.500");
    assertEquals("32", text(entry, R.id.id_dlg_edit_utmzonex));
    assertEquals("U", text(entry, R.id.id_dlg_edit_utmzoney));
    assertEquals("691767", text(entry, R.id.id_dlg_edit_utmeasting));
    // Typing the UTM northing moves the point: 32U 691767 5334327 is 48.133279N 11.577498E.
    type(entry, R.id.id_dlg_edit_utmnorthing, "5334327");
    assertEquals(u(48.133279), CoordParser.parseCoordinate(text(entry, R.id.id_dlg_edit_latitude)), 500); // 1"
    entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Set target
    idle();

    TrackPoint target = app.target;
    assertEquals(u(48.133279), target.latitude, 500);
    assertEquals(u(11.577498), target.longitude, 500);
    // The target's longitude is also the camera's centre, so setting a target moves the map onto
    // it.
    assertEquals(target.longitude, app.trackingLayout.trackingView.mapRenderer.camera.centerLongitude);
    // The elevation is filled in off the UI thread, so the loop waits up to 100 × 20 ms for it
    // before the final assertion checks it.
    for (int i = 0; i < 100 && target.elevation != 51900; i++) Thread.sleep(20); // elevation service
    assertEquals(51900, target.elevation);
  }

  @Test
  public void setsTheHomePositionByTypedCoordinates() throws Exception {
    LocMate app = LocMateStartTest.start();
    AlertDialog entry = positionDialog(app);
    type(entry, R.id.id_dlg_edit_latitude, "47.5");
    type(entry, R.id.id_dlg_edit_longitude, "10.25");
    entry.getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // Set home
    idle();
    TrackPoint home = app.trackingLayout.trackingView.mapRenderer.getDefaultPosition();
    assertEquals(u(10.25), home.longitude);
    assertEquals(u(47.5), home.latitude);
    // Besides the map's default position, the latitude is kept in the default preferences under
    // data_enterposlat.
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    assertEquals(u(47.5), prefs.getInt("data_enterposlat", 0));
    // The dialog opens on the home position next time.
    entry = positionDialog(app);
    // The reopened dialog is expected to show the home position as CoordParser formats it with the
    // argument 4.
    assertEquals(CoordParser.formatLatitude(u(47.5), 4), text(entry, R.id.id_dlg_edit_latitude));
    assertEquals(CoordParser.formatLongitude(u(10.25), 4), text(entry, R.id.id_dlg_edit_longitude));
  }
}
