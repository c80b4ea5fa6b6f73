/*
 * Puts one map source of each file kind on the emulated storage, starts LocMate over them, and
 * checks that each loads as a map layer, draws its tiles or image where its georeference places
 * them, and converts between coordinates and pixels. start writes every file before the first
 * start of the process, and later tests reuse the layers read then. Tests switch maps with showMap
 * or the map list and read drawn frames through the helpers of MapSourceOnlineTest. The GMM files
 * are assembled byte by byte by gmm, and their expected pixels are computed separately by plane
 * and pixel from textbook projection formulas and the three points in CONTROL.
 */
package com.brilalix.mapengine;

import static com.brilalix.mapengine.MapSourceOnlineTest.Frame;
import static com.brilalix.mapengine.MapSourceOnlineTest.drawLoaded;
import static com.brilalix.mapengine.MapSourceOnlineTest.idle;
import static com.brilalix.mapengine.MapSourceOnlineTest.map;
import static com.brilalix.mapengine.MapSourceOnlineTest.mapRow;
import static com.brilalix.mapengine.MapSourceOnlineTest.micro;
import static com.brilalix.mapengine.MapSourceOnlineTest.placeholder;
import static com.brilalix.mapengine.MapSourceOnlineTest.screenOf;
import static com.brilalix.mapengine.MapSourceOnlineTest.showMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.brilalix.gpsmates.AppSettings;
import com.brilalix.gpsmates.GPSMate;
import com.brilalix.locmate.LocMate;
import com.brilalix.locmate.LocMateStartTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Map sources on the storage: an offline tile folder with its region file (J16), a saved .nmap map
 * (J18), .GMM maps in each projection (J19, J21) and an image with a world file (J20).
 */
@RunWith(RobolectricTestRunner.class)
public class MapSourceFilesTest {

  /** GMM control points: pixel x, y (y up) and latitude, longitude in degrees. */
  private static final double[][] CONTROL = { { 0, 128, 60, 0 }, { 128, 0, 40, 20 }, { 100, 100, 55, 15 } };

  /** The GMM tiles, 64 pixels each, row 0 at the bottom: red, green / blue, yellow above. */
  private static final int[] TILES = { 0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffff00 };

  /**
   * Starts LocMate. AppState reads the storage once per process, so the first start puts every
   * file of this class there.
   */
  private static LocMate start() throws Exception {
    // Writes the files only while no GPSMate exists yet, that is before the first start in this
    // process; later calls reuse what is already there.
    if (GPSMate.instance == null) {
      File osm = new File(Environment.getExternalStorageDirectory(), "GPS-Mate/OSM");
      new File(osm, "14/8718").mkdirs();
      // A single 256-pixel tile in the folder's zoom/x/y.png layout; no other tile of the view has
      // a file on storage.
      Files.write(new File(osm, "14/8718/5685.png").toPath(), png(0xff336699, 256));
      Files.write(new File(osm, "munich.xml").toPath(), ("<regions><region name=\"Old town\">"
          + "<area latn=\"48.15\" lats=\"48.12\" lonw=\"11.55\" lone=\"11.60\"/><point lat=\"48.1372\" lon=\"11.5754\"/>"
          + "<zoom from=\"13\"/><zoom to=\"15\"/><height>520</height></region></regions>").getBytes(StandardCharsets.UTF_8));
      File maps = new File(AppSettings.mapDir);
      maps.mkdirs();
      // The file is copied from stubs/data relative to the working directory; REPLACE_EXISTING
      // lets a rerun overwrite the earlier copy.
      Files.copy(new File("stubs/data/maps/Olympiapark.nmap").toPath(), new File(maps, "Olympiapark.nmap").toPath(),
          StandardCopyOption.REPLACE_EXISTING);
      // Each projection is given as little-endian ints: the type number that plane's switch uses
      // (2 to 5), then 0 and the origin at 10°E 50°N; the conic one adds its standard parallels,
      // 45° and 55°.
      int lon0 = micro(10), lat0 = micro(50);
      gmm(new File(maps, "europe2.GMM"), "Azimuthal", ints(2, 0, lon0, lat0));
      gmm(new File(maps, "europe3.GMM"), "Conic", ints(3, 0, lon0, lat0, micro(45), micro(55)));
      gmm(new File(maps, "europe4.GMM"), "Mercator", ints(4, 0, lon0, lat0));
      gmm(new File(maps, "europe5.GMM"), "Transverse", ints(5, 0, lon0, lat0));
      // Type 6 is given as two ints and two doubles, 24 bytes in all; the test reads 30000 and
      // -30000 as 30 km per pixel.
      ByteBuffer metres = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putInt(6).putInt(0)
          .putDouble(30000.0).putDouble(-30000.0);
      gmm(new File(maps, "europe6.GMM"), "Spherical", metres.array());
      // 200 x 100 pixels of 0.0005° each way, from 11.55°E 48.15°N: the axes have their own scales.
      Files.write(new File(maps, "oldtown.png").toPath(), png(0xff996633, 200, 100));
      // The world file lines come in the usual order: pixel width, two rotation terms, negative
      // pixel height, then the longitude and latitude of the upper-left corner. With 200 × 0.0005
      // = 0.1° and 100 × 0.0005 = 0.05°, the image covers 11.55 to 11.65°E and 48.10 to 48.15°N.
      Files.write(new File(maps, "oldtown.pgw").toPath(),
          "0.0005\n0\n0\n-0.0005\n11.55\n48.15\n".getBytes(StandardCharsets.US_ASCII));
    }
    return LocMateStartTest.startOnMap();
  }

  private static byte[] png(int colour, int size) {
    return png(colour, size, size);
  }

  private static byte[] png(int colour, int width, int height) {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(colour);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // PNG is lossless, so the quality argument of 100 has no effect on the pixels.
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    return out.toByteArray();
  }

  private static byte[] ints(int... values) {
    // Four bytes per value, little-endian, the byte order the GMM files are written in.
    ByteBuffer b = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
    for (int v : values) b.putInt(v);
    return b.array();
  }

  /** A .GMM of 128 x 128 pixels in 2 x 2 tiles, as MapTileLayer.loadIndex reads it. */
  private static void gmm(File file, String label, byte[] projection) throws Exception {
    // A 1 MiB scratch buffer, of which only the bytes up to its final position are written out.
    ByteBuffer b = ByteBuffer.allocate(1 << 20).order(ByteOrder.LITTLE_ENDIAN);
    b.put(ints(-2, 1, -3, 2, -5, 128, 128, -6, 64, 64));
    // The label is UTF-16LE with a closing NUL character and is written after its tag and byte
    // length; "Conic" gives 12 bytes.
    byte[] name = (label + "\0").getBytes(StandardCharsets.UTF_16LE);
    b.put(ints(-7, name.length)).put(name);
    // The projection bytes built by the caller follow their tag directly.
    b.putInt(-259).put(projection);
    // One tag per control point, holding pixel x and pixel y, then the longitude before the
    // latitude, the reverse of the order in CONTROL.
    for (double[] c : CONTROL) b.put(ints(-258, (int) c[0], (int) c[1], micro(c[3]), micro(c[2])));
    byte[][] tiles = new byte[4][];
    // The tile table holds a count of 4, then one entry per tile whose last int is that tile's PNG
    // length in bytes.
    b.put(ints(-14, 4));
    for (int i = 0; i < 4; i++) {
      tiles[i] = png(TILES[i], 64);
      b.put(ints(64 << 16, 64 << 16, tiles[i].length));
    }
    // The tile data follows in table order, each PNG after 16 zero bytes.
    for (byte[] tile : tiles) b.put(new byte[16]).put(tile);
    // Arrays.copyOf trims the buffer to the bytes actually put.
    Files.write(file.toPath(), java.util.Arrays.copyOf(b.array(), b.position()));
  }

  private static MapOverlay layer(String label) {
    // Looks the label up in the map list (group 0) and casts the entry; a layer of another kind
    // fails with ClassCastException.
    return (MapOverlay) AppState.getInstance().getOverlays(0).get(LocMateStartTest.position(0, label));
  }

  private static boolean near(Rect place, Point p) {
    // True when p lies inside the rectangle widened by one pixel on every side; false when there
    // is no rectangle at all.
    return place != null && p.x >= place.left - 1 && p.x <= place.right + 1 && p.y >= place.top - 1 && p.y <= place.bottom + 1;
  }

  @Test
  public void aRegionOfTheOfflineTileFolderMovesTheMapThereAndShowsTheFolderTiles() throws Exception {
    LocMate app = start();
    TileMapLayer folder = (TileMapLayer) layer("OpenStreetMap");
    // The folder has exactly one region, with the north and west edges given in munich.xml.
    assertEquals(1, folder.regions.size());
    PoiDialogs region = (PoiDialogs) folder.regions.get(0);
    assertEquals(micro(48.15), region.bounds.top);
    assertEquals(micro(11.55), region.bounds.left);

    // Long-press on the folder in the map list, then its region "Old town".
    View row = mapRow(app, "OpenStreetMap");
    // Long-pressing a row opens its context menu, shown as a dialog whose items are the folder's
    // regions.
    assertTrue(((ListView) row.getParent()).showContextMenuForChild(row));
    idle();
    AlertDialog regions = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("Old town", ((MenuItem) regions.getListView().getAdapter().getItem(0)).getTitle().toString());
    shadowOf(regions).clickOnItem(0);
    idle();

    assertEquals("LocMate - OpenStreetMap", app.getTitle());
    // Picking the region centres the map on the region's point, not on the middle of its bounds.
    assertEquals(micro(48.1372), map(app).camera.centerLatitude);
    // Zooms 13 to 15 give zoom 14: the folder's tile 14/8718/5685 holds the point, the others
    // are "No map saved".
    Frame frame = drawLoaded(app);
    Bitmap tile = (Bitmap) folder.tileCache.get(folder.path + "14/8718/5685.png");
    assertEquals(0xff336699, tile.getPixel(100, 100));
    assertTrue(near(frame.placeOf(tile), screenOf(app, 48.1372, 11.5754)));
    // Every bitmap in the frame is either the folder's tile or the placeholder for a missing tile.
    for (Bitmap b : frame.bitmaps) assertTrue(b == tile || b == placeholder("noMapBitmap"));

    // Two D-pad presses east put the centre past the region's east edge; its west half still
    // shows the region.
    for (int i = 0; i < 2; i++) {
      // Focus goes back to the map before each press so that the D-pad key reaches it.
      app.trackingLayout.trackingView.requestFocus();
      app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
      idle();
    }
    assertTrue(map(app).camera.centerLongitude > region.bounds.right);
    assertTrue(screenOf(app, 48.1372, 11.60).x > 0);
    // With the centre outside the region, the folder's scale at the camera's own scale is still
    // asserted to be exactly 1, with no tolerance.
    assertEquals(1.0, folder.scaleAt(map(app), map(app).camera, map(app).camera.scale, false), 0);
  }

  @Test
  public void aSavedNmapMapShowsTheTilesItHolds() throws Exception {
    LocMate app = start();
    showMap(app, "Olympiapark");
    assertEquals("LocMate - Olympiapark", app.getTitle());
    // The file holds zooms 12 and 13; the map turns to zoom 12, where 48.1372N 11.5754E lies in
    // tile 2179/1421.
    Frame frame = drawLoaded(app);
    // The expected tile is read straight from the .nmap's SQLite tables, joining Tiles to
    // TilesData by id, so the comparison does not go through the layer's loader.
    SQLiteDatabase db = SQLiteDatabase.openDatabase(AppSettings.mapDir + "Olympiapark.nmap", null, SQLiteDatabase.OPEN_READONLY);
    Cursor c = db.rawQuery("SELECT Tile FROM Tiles JOIN TilesData ON Tiles.id = TilesData.id WHERE X = 2179 AND Y = 1421 AND Zoom = 12", null);
    assertTrue(c.moveToFirst());
    byte[] png = c.getBlob(0);
    c.close();
    db.close();
    Bitmap stored = BitmapFactory.decodeByteArray(png, 0, png.length);
    TileMapLayer nmap = (TileMapLayer) layer("Olympiapark");
    // The layer caches decoded tiles under the key that tileUrl gives for x, y and zoom.
    Bitmap drawn = (Bitmap) nmap.tileCache.get(nmap.tileUrl(2179, 1421, 12));
    assertNotNull(drawn);
    // Matching centre pixels of the stored and the drawn tile show that the drawn tile came from
    // that row.
    assertEquals(stored.getPixel(128, 128), drawn.getPixel(128, 128));
    assertTrue(near(frame.placeOf(drawn), screenOf(app, 48.1372, 11.5754)));
  }

  @Test
  public void aGmmMapDrawsItsTilesWhereItsProjectionPutsThem() throws Exception {
    LocMate app = start();
    // The name comes from the file's label tag.
    showMap(app, "Conic");
    assertEquals("LocMate - Conic", app.getTitle());
    MapTileLayer conic = (MapTileLayer) layer("Conic");
    // The width of 128 that gmm wrote into the file.
    assertEquals(128, conic.viewWidth);
    Frame frame = drawLoaded(app);
    // All four 64-pixel tiles are on screen at once.
    assertEquals(4, frame.bitmaps.size());
    // 44N 12E lies at pixel (47, 17) in the red tile, 45N 15E at (80, 28) in the green one,
    // 56N 5E at (20, 100) in the blue one and 55N 15E at (100, 100) in the yellow one.
    double[][] points = { { 44, 12 }, { 45, 15 }, { 56, 5 }, { 55, 15 } };
    // For each point, the place of the tile whose centre colour is TILES[i] must contain it and
    // the place of every other tile must not; points[i] and TILES[i] belong together.
    for (int i = 0; i < 4; i++) {
      Point p = screenOf(app, points[i][0], points[i][1]);
      for (int j = 0; j < 4; j++)
        assertEquals(frame.bitmaps.get(j).getPixel(32, 32) == TILES[i], near(frame.places.get(j), p));
    }
    // A second map view attached and taken off again leaves the file open for the first, which
    // reads the same tiles again.
    MapController second = new MapController(AppState.getInstance());
    conic.addView(second);
    conic.removeView(second);
    Frame again = drawLoaded(app);
    for (int j = 0; j < 4; j++)
      assertEquals(frame.bitmaps.get(j).getPixel(32, 32), again.bitmaps.get(j).getPixel(32, 32));
    // A .GMM that is not there is no map.
    assertFalse(new MapTileLayer().load(AppSettings.mapDir + "gone.GMM"));
  }

  /** Known projected plane coordinates of a point (radians, as the textbooks give them). */
  private static double[] plane(int type, double lat, double lon) {
    // Angles are taken relative to the files' origin: l is the longitude east of 10° and f0 is the
    // origin latitude of 50°.
    double f = Math.toRadians(lat), l = Math.toRadians(lon - 10), f0 = Math.toRadians(50);
    switch (type) {
      case 2: // Lambert azimuthal equal-area
        // Unit sphere, so the values are in radii; only their ratios matter, because pixel fits an
        // affine map through the control points.
        double k = Math.sqrt(2 / (1 + Math.sin(f0) * Math.sin(f) + Math.cos(f0) * Math.cos(f) * Math.cos(l)));
        return new double[] { k * Math.cos(f) * Math.sin(l), k * (Math.cos(f0) * Math.sin(f) - Math.sin(f0) * Math.cos(f) * Math.cos(l)) };
      case 3: // Lambert conformal conic, standard parallels 45 and 55
        double f1 = Math.toRadians(45), f2 = Math.toRadians(55);
        // n is the cone constant from the two standard parallels; rho and rho0 leave out the
        // common scale factor, which the affine fit takes up.
        double n = Math.log(Math.cos(f1) / Math.cos(f2)) / Math.log(Math.tan(Math.PI / 4 + f2 / 2) / Math.tan(Math.PI / 4 + f1 / 2));
        double rho = Math.pow(Math.tan(Math.PI / 4 + f / 2), -n), rho0 = Math.pow(Math.tan(Math.PI / 4 + f0 / 2), -n);
        return new double[] { rho * Math.sin(n * l), rho0 - rho * Math.cos(n * l) };
      case 4: // Mercator
        return new double[] { l, Math.log(Math.tan(Math.PI / 4 + f / 2)) };
      default: // transverse Mercator on the sphere
        // Spherical transverse Mercator with the central meridian at 10°E and the northing
        // measured from 50°N.
        return new double[] { 0.5 * Math.log((1 + Math.cos(f) * Math.sin(l)) / (1 - Math.cos(f) * Math.sin(l))),
            Math.atan(Math.tan(f) / Math.cos(l)) - f0 };
    }
  }

  /** The pixel of a point: the affine map of the plane that takes the three control points to their pixels. */
  private static double[] pixel(int type, double lat, double lon) {
    double[] a = plane(type, CONTROL[0][2], CONTROL[0][3]), b = plane(type, CONTROL[1][2], CONTROL[1][3]),
        c = plane(type, CONTROL[2][2], CONTROL[2][3]), p = plane(type, lat, lon);
    // Barycentric weights of p in the triangle formed by the control points' plane positions; d is
    // twice the signed area of the triangle and is zero only when the three points lie on one
    // line. An affine map keeps these weights, so the same weights applied to the control pixels
    // give p's pixel. For the third control point, 55°N 15°E, wa = wb = 0 and wc = 1, which gives
    // pixel (100, 100).
    double d = (b[1] - c[1]) * (a[0] - c[0]) + (c[0] - b[0]) * (a[1] - c[1]);
    double wa = ((b[1] - c[1]) * (p[0] - c[0]) + (c[0] - b[0]) * (p[1] - c[1])) / d;
    double wb = ((c[1] - a[1]) * (p[0] - c[0]) + (a[0] - c[0]) * (p[1] - c[1])) / d;
    double wc = 1 - wa - wb;
    return new double[] { wa * CONTROL[0][0] + wb * CONTROL[1][0] + wc * CONTROL[2][0],
        wa * CONTROL[0][1] + wb * CONTROL[1][1] + wc * CONTROL[2][1] };
  }

  @Test
  public void eachGmmProjectionPutsAKnownPointOnItsPixelAndBack() throws Exception {
    start();
    String[] labels = { "Azimuthal", "Conic", "Mercator", "Transverse" };
    for (int type = 2; type <= 5; type++) {
      // labels[type - 2] picks the file whose projection bytes start with this type number.
      GeoReference t = layer(labels[type - 2]).transform;
      double[] expected = pixel(type, 50, 10);
      TrackPoint p = new TrackPoint();
      p.latitude = micro(50);
      p.longitude = micro(10);
      Point got = t.toPoint(p);
      // The computed pixel must match the separate calculation to within one pixel.
      assertEquals(labels[type - 2], expected[0], got.x, 1.0);
      assertEquals(labels[type - 2], expected[1], got.y, 1.0);
      // Converting the rounded expected pixel back must land within 0.2° of the point; dividing by
      // 1745329.2519943295 puts the result in degrees.
      TrackPoint back = t.toCoord(new Point((int) Math.round(expected[0]), (int) Math.round(expected[1])));
      assertEquals(labels[type - 2], 50, back.latitude / 1745329.2519943295, 0.2);
      assertEquals(labels[type - 2], 10, back.longitude / 1745329.2519943295, 0.2);
    }
    // Type 6: spherical Mercator of 30 km per pixel from the first control point (60N 0E at 0, 128).
    TrackPoint p = new TrackPoint();
    p.latitude = micro(50);
    p.longitude = micro(10);
    Point got = layer("Spherical").transform.toPoint(p);
    // x is the longitude in radians times the sphere radius of 6378137 m, divided by 30000 m per
    // pixel from the control point at 0°E, so 10°E gives 0.17453 × 6378137 / 30000 ≈ 37.1. y
    // starts from that point's row 128 and falls by the Mercator distance from 60°N down to 50°N.
    double mercator = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(60) / 2)) - Math.log(Math.tan(Math.PI / 4 + Math.toRadians(50) / 2));
    assertEquals(Math.toRadians(10) * 6378137 / 30000, got.x, 1.0);
    assertEquals(128 - mercator * 6378137 / 30000, got.y, 1.0);

    // Without a projection tag a map is calibrated in UTM; south of the equator a point keeps
    // its pixel however often it is converted.
    GeoReference utm = new AffineCalibration();
    for (double[] c : new double[][] { { 0, 100, -33, 151 }, { 100, 0, -34, 152 } }) {
      // Two control points, at pixels (0, 100) and (100, 0); each is paired with an empty
      // ControlPoint in anchors, so both lists hold two entries.
      ControlPoint cp = new ControlPoint();
      cp.tileX = (int) c[0];
      cp.tileY = (int) c[1];
      cp.latMicro = micro(c[2]);
      cp.lonMicro = micro(c[3]);
      utm.points.add(cp);
      utm.anchors.add(new ControlPoint());
    }
    // solveAffine must report a solved fit before any point is converted.
    assertTrue(utm.solveAffine());
    TrackPoint south = new TrackPoint();
    // 33.5°S 151.5°E lies halfway between the two control points in both latitude and longitude,
    // so its pixel is expected near the middle of theirs, (50, 50), within 2.
    south.latitude = micro(-33.5);
    south.longitude = micro(151.5);
    for (int i = 0; i < 2; i++) {
      Point pixel = utm.toPoint(south);
      assertEquals(50, pixel.x, 2);
      assertEquals(50, pixel.y, 2);
    }
  }

  @Test
  public void anImageWithAWorldFileIsDrawnOverTheAreaItCovers() throws Exception {
    LocMate app = start();
    showMap(app, "oldtown");
    assertEquals("LocMate - oldtown", app.getTitle());
    BitmapOverlay image = (BitmapOverlay) layer("oldtown");
    // The upper right corner (200, 100) of the image lies at 11.65E 48.15N.
    TrackPoint corner = new TrackPoint();
    corner.latitude = micro(48.15);
    corner.longitude = micro(11.65);
    Point pixel = image.transform.toPoint(corner);
    assertEquals(200, pixel.x, 1);
    assertEquals(100, pixel.y, 1);
    Frame frame = drawLoaded(app);
    // The image's bitmap is taken from the layer's tag to find where the frame drew it.
    Rect place = frame.placeOf((Bitmap) image.tag);
    assertNotNull(place);
    // The drawn rectangle must run from the upper-left corner, 48.15N 11.55E, to the lower-right
    // one, 48.10N 11.65E, within 2 pixels each way.
    Point upperLeft = screenOf(app, 48.15, 11.55);
    assertEquals(upperLeft.x, place.left, 2);
    assertEquals(upperLeft.y, place.top, 2);
    Point lowerRight = screenOf(app, 48.1, 11.65);
    assertEquals(lowerRight.x, place.right, 2);
    assertEquals(lowerRight.y, place.bottom, 2);
  }
}
