/*
 * Shared steps for the tour tests, each the sequence of what a user does on LocMate's screens
 * under Robolectric: open the tour or POI list from the map menu, long-press a row and pick a
 * context item, start and stop recording or planning through the name dialog, tap the map, and
 * import a file through the picker. Most steps end by idling the main looper, so that posted work
 * such as a dialog dismissal has run before the next assertion. tour builds fixture files with the
 * app's own TourFileWriter. DEG converts degrees to the integer coordinates used throughout, as in
 * (int) (48.1 * DEG).
 */
package com.brilalix.tours;

import static com.brilalix.locmate.LocMateStartTest.drawnText;
import static com.brilalix.locmate.LocMateStartTest.option;
import static com.brilalix.locmate.LocMateStartTest.startedFromMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.brilalix.gpsmates.AppSettings;
import com.brilalix.gpsmates.GPSMate;
import com.brilalix.gpsmates.ListMaps;
import com.brilalix.locmate.LocMateStartTest;
import com.brilalix.locmate.R;
import com.brilalix.mapengine.AppState;
import com.brilalix.mapengine.DashedTrackLayer;
import com.brilalix.mapengine.MarkerLayer;
import com.brilalix.mapengine.Overlay;
import com.brilalix.mapengine.RouteMarker;
import com.brilalix.mapengine.TourFileWriter;
import com.brilalix.mapengine.TrackPoint;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Steps of the tour tests: what a user does on the screens of LocMate. */
final class TourSteps {
  /**
   * Multiplier from degrees to the engine's integer coordinates. Positions are compared as (int)
   * (degrees * DEG) and divided by DEG to print degrees.
   */
  static final double DEG = 1.7453292519943295E06;

  static void idle() {
    // Runs only the main-looper tasks that are due now, without advancing the clock.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The map screen's menu item "Tours" (1) or "POIs" (2): the list it starts. */
  static ListMaps openList(Activity app, int type) {
    // startedFromMenu gives the intent that the menu item started, and the list activity is built
    // from it.
    Intent intent = startedFromMenu(app, type);
    ListMaps list = Robolectric.buildActivity(ListMaps.class, intent).setup().get();
    idle();
    return list;
  }

  /** Taps the item with this title in a list dialog (a context menu or a list preference). */
  static void pick(Dialog dialog, String title) {
    ListView items = ((AlertDialog) dialog).getListView();
    for (int i = 0; i < items.getAdapter().getCount(); i++) {
      // Items are matched by their toString text. The first match is clicked, and the test fails
      // if no item matches.
      if (items.getAdapter().getItem(i).toString().equals(title)) {
        items.performItemClick(items.getChildAt(i), i, items.getAdapter().getItemId(i));
        idle();
        return;
      }
    }
    fail("no item " + title);
  }

  /** The row of this layer in the list on screen. */
  static View row(ListView lv, Overlay o) {
    // Uses the index in the overlays of the list type now on screen (GPSMate.listType), which is
    // the row's adapter position.
    return LocMateStartTest.row(lv, AppState.getInstance().getOverlays(GPSMate.listType).indexOf(o));
  }

  /** Long-presses the row of the layer in the tour (1) or POI (2) list and taps the context item. */
  static ListMaps contextItem(Activity app, int type, Overlay o, String title) {
    ListMaps list = openList(app, type);
    row(list.getListView(), o).performLongClick();
    // The idle lets the context dialog show, so getLatestDialog finds it.
    idle();
    pick(ShadowDialog.getLatestDialog(), title);
    return list;
  }

  /**
   * The tour list's "Start recording" (3) or "Start planning" (13): the map screen's dialog 5 with
   * the folder and the name of the new tour. (onPrepareDialog fills the fields each time the dialog
   * shows; they are typed over.)
   */
  static void startTour(Activity app, int option, String folder, String name) {
    ListMaps list = openList(app, 1);
    MenuItem item = option(list, option);
    // The item is disabled behind the live-server gate, so this checks that the test lifted the
    // gate.
    assertTrue(item.isEnabled());
    list.onOptionsItemSelected(item);
    AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
    // The EditTexts come in view-tree order: the first is the folder and the second the name.
    List<EditText> fields = edits(d.getWindow().getDecorView());
    fields.get(0).setText(folder);
    fields.get(1).setText(name);
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
  }

  /** The same option again, now titled "Stop recording" or "Stop planning". */
  static void stopTour(Activity app, int option) {
    ListMaps list = openList(app, 1);
    MenuItem item = option(list, option);
    // After a start, the same option's title reads "Stop ...". This makes sure the step really
    // ends a running tour.
    assertEquals(option == 3 ? "Stop recording" : "Stop planning", item.getTitle().toString());
    list.onOptionsItemSelected(item);
    idle();
  }

  /**
   * Collects every EditText under a view depth-first in child order, the view itself included.
   */
  static List<EditText> edits(View v) {
    List<EditText> out = new ArrayList<>();
    if (v instanceof EditText) {
      out.add((EditText) v);
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        out.addAll(edits(((ViewGroup) v).getChildAt(i)));
      }
    }
    return out;
  }

  /** A tap on a view, a second after the last one (so no double tap). */
  static void tap(View v, int x, int y) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    long t = SystemClock.uptimeMillis();
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    // The up event follows the down by 50 ms at the same point, which makes a short single tap.
    v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    idle();
  }

  /** The texts of the info bar above the map. */
  static String infoBar(Activity app) {
    return drawnText(app.findViewById(R.id.view_siv));
  }

  static TrackPoint point(double lat, double lon, int elevation) {
    // TrackPoint takes the longitude first. Elevation is stored in hundredths, so 500 becomes
    // 50000.
    TrackPoint p = new TrackPoint((int) (lon * DEG), (int) (lat * DEG));
    p.elevation = elevation * 100;
    return p;
  }

  /**
   * A tour (type 1) or POI file (type 2) made with the app's own writer, the way the importer
   * writes one: a track point at lat N 11.5E, the waypoint "Bed & Breakfast" ("Rooms < 10", with
   * the icon) 0.005 degrees (556 m) north of it and a track point 0.01 degrees north. A new file
   * registers itself in the tour or POI list.
   */
  static DashedTrackLayer tour(String name, int type, double lat, String icon) {
    TourFileWriter w = new TourFileWriter(
        (type == 1 ? AppSettings.tourDir : AppSettings.poiDir)
            + "fixtures/" + name + ".TUR", type, (byte) 0);
    w.appendPoint(false, 0, point(lat, 11.5, 500));
    // The order matters: the icon name and the waypoint records are written after this middle
    // point and before the last one.
    w.appendPoint(true, 67108864, point(lat + 0.005, 11.5, 505));
    TourFileWriter.writeTourName(w.getTour(), icon);
    RouteMarker m = new RouteMarker();
    m.source = w.getTour();
    // The marker's index is taken from the file's length at this moment, counted back by a fixed
    // size, so it depends on exactly the two points written so far.
    m.index = (int) new File(w.getTour().path).length() - (16 + 32 + 9 * 4);
    MarkerLayer.writeRecords(m, "Bed & Breakfast", "Rooms < 10");
    w.appendPoint(false, 0, point(lat + 0.01, 11.5, 510));
    w.endTour();
    // The layer's label comes from the file name without .TUR.
    assertEquals(name, w.getTour().label);
    return w.getTour();
  }

  /** Writes a file into the tour folder and opens it with the tour list's "Open" and the picker. */
  static DashedTrackLayer importFile(Activity app, String name, String text) throws Exception {
    File f = new File(AppSettings.tourDir + "import/" + name);
    f.getParentFile().mkdirs();
    FileWriter w = new FileWriter(f);
    w.write(text);
    w.close();
    // A .loc file is imported as POIs (group 2); every other file goes to the tours (group 1).
    int group = name.toLowerCase().endsWith(".loc") ? 2 : 1;
    // A copy of the overlays before the import lets the new layer be found afterwards by
    // difference.
    List<Object> before = new ArrayList<Object>(AppState.getInstance().getOverlays(group));
    ListMaps list = openList(app, 1);
    list.onOptionsItemSelected(option(list, 7));
    Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
    // The picker's answer is a file URI of the written file, delivered as an OK result.
    shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    assertNotNull(GPSMate.instance.progressDialog);
    // Polls for up to 500 x 10 ms = 5 s while the import runs. The idles let the main looper
    // dismiss the progress dialog.
    for (int i = 0; i < 500 && GPSMate.instance.progressDialog.isShowing(); i++) {
      Thread.sleep(10);
      idle();
    }
    idle();
    // Returns the first overlay that wasn't there before, or null when the import added none.
    for (Object o : AppState.getInstance().getOverlays(group)) {
      if (!before.contains(o)) {
        return (DashedTrackLayer) o;
      }
    }
    return null;
  }
}
