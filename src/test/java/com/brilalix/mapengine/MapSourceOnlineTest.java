/*
 * Drives the app under Robolectric through its online tile maps. Each test starts the map screen,
 * feeds a position fix and picks a map from the list, then inspects what the renderer draws
 * through Frame, a Canvas that records bitmaps and their target rects. The helpers share one flow:
 * draw renders a frame the way the screen does, and drawLoaded waits for the tile loaders and the
 * main looper before drawing again. tile and utm recompute the expected tile numbers and grid
 * coordinates apart from the app. Positions move between degrees and the map's integer units
 * through micro, whose factor the save test divides by to go back.
 */
package com.brilalix.mapengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.brilalix.gpsmates.AppSettings;
import com.brilalix.gpsmates.GPSMate;
import com.brilalix.gpsmates.ListMaps;
import com.brilalix.locmate.LocMate;
import com.brilalix.locmate.LocMateStartTest;
import com.brilalix.locmate.R;
import com.brilalix.stubs.StubServer;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Online tile maps (J15) and saving the shown map as .nmap (J17), with the slippy-map tile numbers
 * (J21) and the date of TimeUtil (J22) they rest on. The tile servers are StubServer, which answers
 * every tile of zoom z with one plain colour.
 */
@RunWith(RobolectricTestRunner.class)
public class MapSourceOnlineTest {

  /** What the map renderer draws: each bitmap with its place on screen. */
  static final class Frame extends Canvas {
    /**
     * Parallel lists: the i-th bitmap drawn went to the i-th rect.
     */
    final List<Bitmap> bitmaps = new ArrayList<Bitmap>();
    final List<Rect> places = new ArrayList<Rect>();

    Frame(int width, int height) {
      // The backing bitmap gives the canvas the view's size; only the bitmap call below is
      // intercepted, so other drawing still lands in it.
      super(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    /**
     * Records instead of drawing, so a frame lists exactly the bitmaps the renderer placed; only
     * this overload, with source and destination rects, is caught.
     */
    @Override
    public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
      bitmaps.add(bitmap);
      // Copied so that a later change to the caller's rect cannot move what was recorded.
      places.add(new Rect(dst));
    }

    Rect placeOf(Bitmap bitmap) {
      // Finds the first time the bitmap was drawn: a bitmap drawn twice reports only its first
      // place, and one never drawn gives null.
      int i = bitmaps.indexOf(bitmap);
      return i < 0 ? null : places.get(i);
    }
  }

  static int micro(double degrees) {
    // Turns degrees into the renderer's integer units; the cast drops the fraction toward zero,
    // which the comparisons later allow for with a tolerance.
    return (int) (degrees * 1745329.2519943295);
  }

  static void idle() {
    // Runs every task already posted to the paused main looper, so posted results become visible
    // to the test.
    shadowOf(Looper.getMainLooper()).idle();
  }

  static MapController map(LocMate app) {
    // The renderer behind the tracking view; the map state the tests read lives here.
    return app.trackingLayout.trackingView.mapRenderer;
  }

  /** Opens the map list from the menu: the row of the map, scrolled into view. */
  static View mapRow(LocMate app, String label) {
    // Menu entry 0 opens the map list with the intent the app itself would send.
    Intent intent = LocMateStartTest.startedFromMenu(app, 0);
    ListMaps list = Robolectric.buildActivity(ListMaps.class, intent).setup().visible().get();
    // position(0, label) is the map's index in overlay group 0, the same index the click below and
    // the save test use.
    return LocMateStartTest.row(list.getListView(), LocMateStartTest.position(0, label));
  }

  /** Opens the map list from the menu and taps the row of the map. */
  static void showMap(LocMate app, String label) {
    View row = mapRow(app, label);
    ((ListView) row.getParent()).performItemClick(row, LocMateStartTest.position(0, label), 0);
    // The click's effects are posted, so the looper must run before the title or active layer
    // change.
    idle();
  }

  /** One frame of the map view as the screen draws it, then the same frame recorded. */
  static Frame draw(LocMate app) {
    AndroidTrackingView view = app.trackingLayout.trackingView;
    // The first pass draws to a throwaway canvas so the view goes through its own draw path before
    // the recorded pass; its output is discarded.
    view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    Frame frame = new Frame(view.getWidth(), view.getHeight());
    // The renderer draws into the canvas it holds, so swapping in the Frame records this second
    // pass; the Frame stays set after return.
    view.mapRenderer.canvas = frame;
    view.mapRenderer.draw(new Rect(0, 0, view.getWidth(), view.getHeight()));
    return frame;
  }

  /** Draws, lets the tile loaders of that frame finish and draws again. */
  static Frame drawLoaded(LocMate app) throws Exception {
    draw(app);
    // Polls every 20 ms for at most 250 rounds, about 5 s, until no tile task is pending and
    // displayMode is back at 0; a timeout does not fail here, the caller's assertions do.
    for (int i = 0; i < 250 && (TileMapLayer.pendingTileTasks > 0 || map(app).displayMode != 0); i++)
      Thread.sleep(20);
    // Drains the main looper so anything the loaders posted is applied before the second draw.
    idle();
    return draw(app);
  }

  static Point screenOf(LocMate app, double lat, double lon) {
    TrackPoint p = new TrackPoint();
    p.latitude = micro(lat);
    p.longitude = micro(lon);
    // Uses the renderer's own projection, so the result is where the current view shows that
    // point.
    return map(app).toScreenPoint(p);
  }

  /** The slippy-map tile holding a point: {x, y}. */
  static int[] tile(double lat, double lon, int zoom) {
    // Mercator ordinate ln(tan φ + sec φ); (1 - y/π) / 2 below maps it onto 0..1 from north to
    // south.
    double y = Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat)));
    // Columns split -180..180 into 2^zoom parts: for 11.5754 at zoom 14, 191.5754 / 360 × 16384 ≈
    // 8718.8, floored to 8718; the row for 48.1372 comes to about 5685.98, floored to 5685.
    return new int[] { (int) Math.floor((lon + 180) / 360 * (1 << zoom)),
        (int) Math.floor((1 - y / Math.PI) / 2 * (1 << zoom)) };
  }

  /** The colour StubServer gives the tiles of a zoom. */
  static int stubColour(int zoom) {
    // Hue steps by 0.13 per zoom and wraps at 1 (zoom 14 gives 0.82), so neighbouring zooms
    // differ; getRGB gives an opaque ARGB int comparable with Bitmap.getPixel.
    return java.awt.Color.getHSBColor((zoom * 0.13f) % 1f, 0.25f, 0.95f).getRGB();
  }

  static Bitmap placeholder(String name) throws Exception {
    // The placeholders are private statics of TileMapLayer, so reflection reads them; get(null)
    // works because the field is static.
    java.lang.reflect.Field field = TileMapLayer.class.getDeclaredField(name);
    field.setAccessible(true);
    return (Bitmap) field.get(null);
  }

  @Test
  public void onlineMapsFetchTheTilesOfThePositionFromTheirServerAndDrawThem() throws Exception {
    LocMate app = LocMateStartTest.startOnMap();
    LocMateStartTest.fix(app, 48.1372, 11.5754, 520.0, 0f);
    showMap(app, "OpenStreetMap (online)");
    assertEquals("LocMate - OpenStreetMap (online)", app.getTitle());
    // While the loader waits (the test holds its lock), every tile shows "Loading...".
    Frame loading;
    synchronized (TileMapLayer.onlineLock) {
      loading = draw(app);
    }
    // Four tiles cover the view here, each still the shared loading placeholder.
    assertEquals(4, loading.bitmaps.size());
    for (Bitmap b : loading.bitmaps) assertSame(TileMapLayer.loadingBitmap, b);

    // At scale 25000 the map shows zoom 14; the position lies in tile 8718/5685, whose quadkey
    // is 12023000221312.
    assertEquals(8718, tile(48.1372, 11.5754, 14)[0]);
    assertEquals(5685, tile(48.1372, 11.5754, 14)[1]);
    String[][] urls = { { "OpenStreetMap (online)", "http://tile.openstreetmap.org/mapnik/14/8718/5685.png" },
        { "GoogleMaps (Road)", "http://mt0.google.com/vt/lyrs=m@113&hl=en&z=14&x=8718&y=5685" },
        { "Bing Maps (Aerial)", "http://r0.ortho.tiles.virtualearth.net/tiles/a12023000221312.png?g=1" } };
    for (String[] map : urls) {
      // The first map is already active from showMap above, so a map is picked only when the label
      // differs.
      if (!map[0].equals(app.trackingLayout.trackingView.mapRenderer.getActiveLayer().label)) showMap(app, map[0]);
      Frame frame = drawLoaded(app);
      TileMapLayer layer = (TileMapLayer) map(app).getActiveLayer();
      // The layer caches tiles by URL, so finding the expected URL shows the layer built it from
      // the zoom-14 tile numbers in that map's own scheme.
      Bitmap here = (Bitmap) layer.tileCache.get(map[1]);
      assertNotNull(map[1], here);
      // The pixel colour tells which zoom the stub served, a second check that zoom 14 was
      // fetched.
      assertEquals(stubColour(14), here.getPixel(10, 10));
      // The tile drawn must be the one under the fix, located through the renderer's own
      // projection.
      assertTrue(frame.placeOf(here).contains(screenOf(app, 48.1372, 11.5754).x, screenOf(app, 48.1372, 11.5754).y));
      assertEquals(4, frame.bitmaps.size());
      // No loads remain counted once the frame is complete.
      assertEquals(0, map(app).loadProgress);
    }
    // Started again with no map active, zooming in picks the shown map whose order lies nearest
    // the scale; the three maps shown have the same order (zoom 14), so the first stays picked.
    app = LocMateStartTest.startOnMap();
    app.findViewById(R.id.imgbutzi).performClick();
    idle();
    assertEquals("LocMate - OpenStreetMap (online)", app.getTitle());
  }

  @Test
  public void outsideTheLiveAreaTilesArePromotionAndAnUnreachableServerGivesErrorTiles() throws Exception {
    LocMate app = LocMateStartTest.startOnMap();
    LocMateStartTest.fix(app, 48.1372, 11.5754, 520.0, 0f);
    showMap(app, "OpenStreetMap (online)");
    drawLoaded(app);
    // The lock button makes the map follow the position; Augsburg lies west of the live-server area.
    app.findViewById(R.id.imgbutlock).performClick();
    LocMateStartTest.fix(app, 48.3705, 10.8978, 0.0, 0f);
    TileMapLayer osm = (TileMapLayer) map(app).getActiveLayer();
    // The view has followed the fix, so every tile in it lies outside the area and shows the
    // promotion placeholder.
    Frame outside = drawLoaded(app);
    for (Bitmap b : outside.bitmaps) assertSame(placeholder("promoBitmap"), b);
    int[] augsburg = tile(48.3705, 10.8978, 14);
    // Nothing was fetched for the Augsburg tile: the URL the layer would use has no cache entry.
    assertNull(osm.tileCache.get(osm.tileUrl(augsburg[0], augsburg[1], 14)));

    // Back inside the area, but the proxy that leads to the tile servers answers no more.
    ServerSocket closed = new ServerSocket(0);
    // Port 0 lets the system pick a free port; closing the socket right away leaves a port where
    // nothing listens, so connections are refused.
    int deadPort = closed.getLocalPort();
    closed.close();
    System.setProperty("http.proxyPort", Integer.toString(deadPort));
    try {
      // Moves to other tiles inside the area, so new requests go out through the dead proxy.
      LocMateStartTest.fix(app, 48.05, 11.35, 0.0, 0f);
      Frame failed = drawLoaded(app);
      // At least four, as the view may span more tiles at this position; every one must be the
      // error placeholder.
      assertTrue(failed.bitmaps.size() >= 4);
      for (Bitmap b : failed.bitmaps) assertSame(placeholder("errorBitmap"), b);
    } finally {
      // Runs even when an assertion fails, so the stub server is started again for later tests.
      StubServer.start();
    }
  }

  @Test
  public void savingTheShownMapWritesItsTilesOfTheChosenZoomsIntoAnNmapFileThatTheMapListShows() throws Exception {
    LocMate app = LocMateStartTest.startOnMap();
    LocMateStartTest.fix(app, 48.1372, 11.5754, 520.0, 0f);
    showMap(app, "OpenStreetMap (online)");
    drawLoaded(app);
    // Copied before the export so the expected tile ranges use the bounds that were shown; the
    // values are in micro units, top and bottom for latitude, left and right for longitude.
    Rect view = new Rect(map(app).viewBounds);

    RoboMenu menu = new RoboMenu(app);
    app.onCreateOptionsMenu(menu);
    app.onPrepareOptionsMenu(menu);
    // Item 6 is the save entry, enabled here with an online map shown.
    assertTrue(menu.findItem(6).isEnabled());
    app.onOptionsItemSelected(menu.findItem(6));
    idle();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    // The first child of the custom view holds the fields in order: name, lowest zoom, highest
    // zoom.
    ViewGroup fields = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
    EditText name = (EditText) fields.getChildAt(0);
    // The offered name is the local date and time (TimeUtil), e.g. 2011-05-21_143005.
    LocalDateTime offered = LocalDateTime.parse(name.getText(), DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmmss"));
    // Two seconds of slack cover the time between building the dialog and this check.
    assertTrue(Math.abs(Duration.between(offered, LocalDateTime.now()).getSeconds()) <= 2);
    name.setText("Marienplatz");
    ((EditText) fields.getChildAt(1)).setText("14");
    ((EditText) fields.getChildAt(2)).setText("15");
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // The export runs in the background and mapExporter is null again once it ends; polled for
    // about 5 s while the looper delivers its results.
    for (int i = 0; i < 250 && app.mapExporter != null; i++) {
      Thread.sleep(20);
      idle();
    }
    assertEquals("Marienplatz.nmap", ShadowToast.getTextOfLatestToast());
    // The progress notification must be gone once the export has finished.
    assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());

    // The .nmap file is an SQLite database, opened read-only to check its contents.
    SQLiteDatabase db = SQLiteDatabase.openDatabase(AppSettings.mapDir + "Marienplatz.nmap", null, SQLiteDatabase.OPEN_READONLY);
    int tiles = 0;
    for (int zoom = 14; zoom <= 15; zoom++) {
      // Dividing by the micro factor turns the bounds back into degrees; top-left gives the
      // north-west tile and bottom-right the south-east one.
      int[] nw = tile(view.top / 1745329.2519943295, view.left / 1745329.2519943295, zoom);
      int[] se = tile(view.bottom / 1745329.2519943295, view.right / 1745329.2519943295, zoom);
      Cursor info = db.rawQuery("SELECT MapType, MinX, MaxX, MinY, MaxY FROM MapInfo WHERE Zoom = " + zoom, null);
      assertTrue(info.moveToFirst());
      // MapInfo holds one row per zoom with the map type and the inclusive tile range.
      assertEquals("OpenStreetMap " + nw[0] + " " + se[0] + " " + nw[1] + " " + se[1],
          info.getString(0) + " " + info.getInt(1) + " " + info.getInt(2) + " " + info.getInt(3) + " " + info.getInt(4));
      info.close();
      // Inclusive on both ends: a range 8718..8719 by 5685..5686 counts 2 × 2 = 4 tiles.
      tiles += (se[0] - nw[0] + 1) * (se[1] - nw[1] + 1);
      // Tiles and TilesData share an id; the join pairs each tile with its image blob.
      Cursor data = db.rawQuery("SELECT Tile FROM Tiles JOIN TilesData ON Tiles.id = TilesData.id WHERE Zoom = " + zoom, null);
      while (data.moveToNext()) {
        byte[] png = data.getBlob(0);
        // Each stored image must carry the stub's colour for its own zoom.
        assertEquals(stubColour(zoom), BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(10, 10));
      }
      data.close();
    }
    Cursor count = db.rawQuery("SELECT COUNT(*) FROM Tiles JOIN TilesData ON Tiles.id = TilesData.id", null);
    count.moveToFirst();
    // The total across both zooms must equal the full rectangles, so no tile was skipped or stored
    // twice.
    assertEquals(tiles, count.getInt(0));
    count.close();
    db.close();
    // The map list has it as an offline .nmap map.
    TileMapLayer saved = (TileMapLayer) AppState.getInstance().getOverlays(0).get(LocMateStartTest.position(0, "Marienplatz"));
    assertEquals(AppSettings.mapDir + "Marienplatz.nmap", saved.path);

    // A zoom left empty saves nothing and says why.
    app.onOptionsItemSelected(menu.findItem(6));
    idle();
    name.setText("Stachus");
    ((EditText) fields.getChildAt(1)).setText("");
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    // An empty lowest zoom fails as an integer parse, and the toast shows that exception's message
    // as it is.
    assertEquals("For input string: \"\"", ShadowToast.getTextOfLatestToast());
    // The failed parse stops the save before any file is made.
    assertFalse(new File(AppSettings.mapDir + "Stachus.nmap").exists());

    // A name too long for a file: the save fails with the error of the file.
    app.onOptionsItemSelected(menu.findItem(6));
    idle();
    // 330 characters, beyond the common limit of 255 bytes for one file name.
    name.setText("Marienplatz".repeat(30));
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    NotificationManager progress = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // The save gets past the dialog and starts; its progress notification goes away when it ends,
    // which marks the end of the failed attempt.
    for (int i = 0; i < 250 && !shadowOf(progress).getAllNotifications().isEmpty(); i++) {
      Thread.sleep(20);
      idle();
    }
    // The toast carries the exception's class name, so the failure comes from opening the database
    // file.
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("android.database.sqlite.SQLiteCantOpenDatabaseException"));
  }

  /** UTM easting and northing of a point in a zone (WGS84, the textbook series). */
  static double[] utm(double lat, double lon, int zone) {
    // WGS84 semi-major axis in metres and first eccentricity squared; ep2 is the second
    // eccentricity squared.
    double a = 6378137, e2 = 0.00669437999014, ep2 = e2 / (1 - e2), phi = Math.toRadians(lat);
    double n = a / Math.sqrt(1 - e2 * Math.sin(phi) * Math.sin(phi)), t = Math.pow(Math.tan(phi), 2);
    // The zone's central meridian is zone × 6 − 183: zone 32 gives 9°, so 11.5754° E lies 2.5754°
    // off it, scaled by cos φ.
    double c = ep2 * Math.pow(Math.cos(phi), 2), x = Math.cos(phi) * Math.toRadians(lon - (zone * 6 - 183));
    // Meridian arc length from the equator to φ.
    double m = a * ((1 - e2 / 4 - 3 * e2 * e2 / 64 - 5 * Math.pow(e2, 3) / 256) * phi
        - (3 * e2 / 8 + 3 * e2 * e2 / 32 + 45 * Math.pow(e2, 3) / 1024) * Math.sin(2 * phi)
        + (15 * e2 * e2 / 256 + 45 * Math.pow(e2, 3) / 1024) * Math.sin(4 * phi) - 35 * Math.pow(e2, 3) / 3072 * Math.sin(6 * phi));
    // 0.9996 is the central scale factor and 500000 the false easting; the northing has no false
    // offset, so it holds for northern points, and the series stops after x³ for easting and x⁴
    // for northing.
    return new double[] { 500000 + 0.9996 * n * (x + (1 - t + c) * Math.pow(x, 3) / 6),
        0.9996 * (m + n * Math.tan(phi) * (x * x / 2 + (5 - t + 9 * c + 4 * c * c) * Math.pow(x, 4) / 24)) };
  }

  @Test
  public void theEnterPositionDialogShowsThePositionInDegreesAndUtmAndMovesTheMapToTypedPositions() throws Exception {
    LocMate app = LocMateStartTest.startOnMap();
    LocMateStartTest.fix(app, 48.1372, 11.5754, 520.0, 0f);
    // Four notations: hemisphere letter before degrees and decimal minutes,
    // degrees-minutes-seconds with symbols, space-separated with the letter last, and decimal
    // degrees with a comma; the last pair is southern and western.
    String[][] typed = { { "N4808.232", "E01134.524" }, { "48\u00b008'13.9\"N", "11 34 31.4 E" }, { "48,1372", "11,575" },
        { "S3352.1", "W07037.8" } };
    // The same positions in decimal degrees, negative for S and W.
    double[][] expected = { { 48 + 8.232 / 60, 11 + 34.524 / 60 }, { 48 + 8 / 60.0 + 13.9 / 3600, 11 + 34 / 60.0 + 31.4 / 3600 },
        { 48.1372, 11.575 }, { -(33 + 52.1 / 60), -(70 + 37.8 / 60) } };
    for (int i = 0; i < typed.length; i++) {
      RoboMenu menu = new RoboMenu(app);
      app.onCreateOptionsMenu(menu);
      // Item 5 opens the enter-position dialog, filled from the current fix.
      app.onOptionsItemSelected(menu.findItem(5));
      idle();
      AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
      EditText lat = (EditText) dialog.findViewById(R.id.id_dlg_edit_latitude);
      EditText lon = (EditText) dialog.findViewById(R.id.id_dlg_edit_longitude);
      if (i == 0) {
        // The fix, 48.1372N 11.5754E, is offered in degrees, minutes and seconds and in UTM 32U.
        assertEquals("48\u00b008'13\"N", lat.getText().toString());
        assertEquals("11\u00b034'31\"E", lon.getText().toString());
        assertEquals("32", ((EditText) dialog.findViewById(R.id.id_dlg_edit_utmzonex)).getText().toString());
        assertEquals("U", ((EditText) dialog.findViewById(R.id.id_dlg_edit_utmzoney)).getText().toString());
        double[] en = utm(48.1372, 11.5754, 32);
        // Easting and northing are whole metres, so 1.5 m of slack covers the rounding and the cut
        // series.
        assertEquals(en[0], Integer.parseInt(((EditText) dialog.findViewById(R.id.id_dlg_edit_utmeasting)).getText().toString()), 1.5);
        assertEquals(en[1], Integer.parseInt(((EditText) dialog.findViewById(R.id.id_dlg_edit_utmnorthing)).getText().toString()), 1.5);
      }
      lat.setText(typed[i][0]);
      lon.setText(typed[i][1]);
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      idle();
      // The map centres on the typed position, compared in micro units within 2 to allow for the
      // truncation in micro.
      assertEquals(typed[i][0], micro(expected[i][0]), map(app).camera.centerLatitude, 2);
      assertEquals(typed[i][1], micro(expected[i][1]), map(app).camera.centerLongitude, 2);
    }
  }
}
