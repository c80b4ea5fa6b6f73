/*
 * Exercises what the tour list's context items do to a tour and how tours reach the map, in the
 * default live-server edition. Each test starts the app and writes a small tour with
 * TourSteps.tour: two track points with a waypoint between. It then long-presses the tour's row
 * and picks an item. The assertions read the layer, the app state, the map camera, the shadow
 * canvas or the tour file's header. Icon files have to exist before the app starts, because the
 * map screen loads its icon set at its start, and their bitmaps arrive in the background.
 */
package com.brilalix.tours;

import static com.brilalix.tours.TourSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.brilalix.gpsmates.AppSettings;
import com.brilalix.gpsmates.GPSMate;
import com.brilalix.gpsmates.ListMapDetails;
import com.brilalix.gpsmates.ListMaps;
import com.brilalix.locmate.LocMate;
import com.brilalix.locmate.LocMateStartTest;
import com.brilalix.locmate.R;
import com.brilalix.mapengine.AndroidTrackingView;
import com.brilalix.mapengine.AppState;
import com.brilalix.mapengine.CoordParser;
import com.brilalix.mapengine.DashedTrackLayer;
import com.brilalix.mapengine.MarkerLayer;
import com.brilalix.mapengine.TourFileWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 8, J35-J40: tours on the map and the context items of the tour list (live-server edition). */
@RunWith(RobolectricTestRunner.class)
public class TourMapTest {

  /** An icon file of the icon set the map screen loads at its start. */
  static void icon(String name) throws Exception {
    // The icon goes into the Icons subfolder of the first data folder, under the name that
    // TourSteps.tour later writes into the tour.
    File dir = new File(AppSettings.folderPaths[0] + "/Icons");
    dir.mkdirs();
    FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
    // A blank 32 x 37 bitmap is enough, because the drawing test looks only at which icon files
    // were drawn, never at their pixels.
    Bitmap.createBitmap(32, 37, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    out.close();
  }

  @Test
  public void drawsToursPoisAndTheirIcons() throws Exception {
    // Both icons are written before start() so that the icon set loaded at startup includes them.
    icon("Flag");
    icon("Hut");
    LocMate app = LocMateStartTest.start();
    DashedTrackLayer tour = tour("Drawn", 1, 47.0, "Flag");
    tour("DrawnPoi", 2, 47.0, "Hut");
    // The bitmaps load in the background. This waits up to 200 x 10 ms = 2 s for Hut, the second
    // icon, and then goes on either way.
    for (int i = 0; i < 200 && !MarkerLayer.getInstance().bitmaps.containsKey("Hut"); i++) {
      Thread.sleep(10);
    }
    contextItem(app, 1, tour, "Show on map");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the loading dialog 17 ends
    AndroidTrackingView map = GPSMate.instance.trackingLayout.trackingView;
    // The view draws into an offscreen bitmap of its own size. The assertions then read the
    // renderer's canvas, which the shadow records.
    map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
    ShadowCanvas drawn = shadowOf(map.mapRenderer.canvas);
    assertTrue(drawn.getPathPaintHistoryCount() >= 2); // the tour's and the POI file's lines
    // The first recorded path is drawn with opaque red and isn't empty.
    assertEquals(0xffff0000, drawn.getDrawnPathPaint(0).getColor());
    assertFalse(drawn.getDrawnPath(0).isEmpty());
    // The shadow canvas describes drawn bitmaps by their source file, so the icon paths show up in
    // its text.
    assertTrue(drawn.getDescription().contains("Icons/Flag.png"));
    assertTrue(drawn.getDescription().contains("Icons/Hut.png"));
  }

  @Test
  public void showsATourOnTheMap() throws Exception {
    LocMate app = LocMateStartTest.start();
    DashedTrackLayer tour = tour("Shown", 1, 46.0, "Flag");
    tour.setVisible(false);
    ListMaps list = contextItem(app, 1, tour, "Show on map");
    // "Show on map" closes the list and makes a hidden tour visible again.
    assertTrue(list.isFinishing());
    assertTrue(tour.getVisible());
    // The camera is centred on the tour's first point, 46.0 N 11.5 E, compared in integer units.
    assertEquals((int) (46.0 * DEG), GPSMate.instance.trackingLayout.trackingView.mapRenderer.camera.centerLatitude);
    assertEquals((int) (11.5 * DEG), GPSMate.instance.trackingLayout.trackingView.mapRenderer.camera.centerLongitude);
  }

  @Test
  public void coloursATour() throws Exception {
    LocMate app = LocMateStartTest.start();
    DashedTrackLayer tour = tour("Coloured", 1, 45.0, "Flag");
    contextItem(app, 1, tour, "Colour");
    pick(ShadowDialog.getLatestDialog(), "Green");
    // The colour is kept without alpha, so Green is 0x00ff00.
    assertEquals(0x00ff00, tour.getColor());
    // A new layer on the same path reads the header from disk, which proves the colour was written
    // to the file and not only set in memory.
    DashedTrackLayer file = new DashedTrackLayer("read", tour.path);
    assertTrue(TourFileWriter.readHeader(file, false));
    assertEquals(0x00ff00, file.getColor());
    assertEquals("", file.dateText.trim()); // the header's date field, written blank
  }

  @Test
  public void selectsATourForTheProfile() throws Exception {
    LocMate app = LocMateStartTest.start();
    DashedTrackLayer tour = tour("Selected", 1, 44.0, "Flag");
    ListMaps list = contextItem(app, 1, tour, "Select");
    assertSame(tour, AppState.getInstance().getSelectedTour());
    assertEquals("Tour selected.", ShadowToast.getTextOfLatestToast());
    TextView title = (TextView) row(list.getListView(), tour).findViewById(R.id.text);
    // The selected tour's row title gets a solid 0xff14db22 background.
    assertEquals(0xff14db22, ((ColorDrawable) title.getBackground()).getColor());
    // Picking the item again, now titled "Deselect", clears the selection.
    contextItem(app, 1, tour, "Deselect");
    assertNull(AppState.getInstance().getSelectedTour());
  }

  @Test
  public void navigatesAlongATour() throws Exception {
    LocMate app = LocMateStartTest.start();
    DashedTrackLayer tour = tour("Route", 1, 48.10, "Flag");
    ListMaps list = contextItem(app, 1, tour, "Navigate to");
    assertTrue(list.isFinishing());
    LocMateStartTest.fix(app, 48.095, 11.5, 520.0, 5.0f);
    LocMateStartTest.fix(app, 48.0975, 11.5, 520.0, 5.0f); // 278 m before the start
    assertEquals("Start", GPSMate.instance.routeTarget.name);
    // The tour starts at 48.10. The fix at 48.0975 is 0.0025 degrees south, about 278 m, and the
    // start is the first target.
    assertEquals(278, GPSMate.instance.routeDistance, 1);
    assertTrue(infoBar(app).contains(CoordParser.formatDistance("%.3f", GPSMate.instance.routeDistance)));
    // The waypoint lies at 48.105, 0.005 north of the start. From 48.1025 it is again 0.0025
    // degrees, about 278 m, away.
    LocMateStartTest.fix(app, 48.1025, 11.5, 520.0, 5.0f); // past the start, 278 m before the hut
    assertEquals("Bed & Breakfast", GPSMate.instance.routeTarget.name);
    assertEquals(278, GPSMate.instance.routeDistance, 1);

    contextItem(app, 1, tour, "Navigate to"); // again: the navigation ends
    assertNull(AppState.getInstance().getDestination());
    assertNull(GPSMate.instance.routeTarget);

    // A tour without points can be picked too; it gives no markers.
    TourFileWriter empty = new TourFileWriter(AppSettings.tourDir + "fixtures/Empty.TUR", 1, (byte) 0);
    // endTour on a writer that has no points still yields a layer that can be picked.
    empty.endTour();
    contextItem(app, 1, empty.getTour(), "Navigate to");
    assertSame(empty.getTour(), AppState.getInstance().getDestination());
  }

  @Test
  public void listsTheWaypointsOfATour() throws Exception {
    LocMate app = LocMateStartTest.start();
    DashedTrackLayer tour = tour("Listed", 1, 43.0, "Flag");
    ListMaps list = openList(app, 1);
    ListView rows = list.getListView();
    // The tour's index among the type-1 overlays is its adapter position, which performItemClick
    // needs.
    int position = AppState.getInstance().getOverlays(1).indexOf(tour);
    rows.performItemClick(row(rows, tour), position, position);
    Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
    // The details screen is built from the intent that the row click started.
    ListMapDetails details = Robolectric.buildActivity(ListMapDetails.class, intent).setup().get();
    idle();
    assertEquals("Listed", details.getTitle().toString());
    ListView waypoints = details.getListView();
    assertEquals(1, waypoints.getCount());
    // The tour's only waypoint is the single row.
    assertEquals("Bed & Breakfast", ((TextView) waypoints.getChildAt(0).findViewById(R.id.text)).getText().toString());
  }
}
