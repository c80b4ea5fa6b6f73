/*
 * Robolectric tests that drive the map, tour and POI lists through their real screens. start seeds
 * external storage and launches LocMate, and openList tears down the previous list activity before
 * building the next. Helpers find a row by its overlay label and read its texts, background colour
 * and eye icon. Each test taps rows, check boxes and context or options menu items, then checks
 * both the AppState overlays and the files on disk. openList relies on the app field that start
 * sets, so start must come first.
 */
package com.brilalix.gpsmates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilalix.locmate.LocMate;
import com.brilalix.locmate.LocMateStartTest;
import com.brilalix.locmate.R;
import com.brilalix.mapengine.AppState;
import com.brilalix.mapengine.MapCamera;
import com.brilalix.mapengine.Overlay;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/**
 * The map, tour and POI lists (ListMaps, MapListAdapter, the dialogs of PoiDialogs), opened from
 * the map screen's menu as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class MapListTest {

  /**
   * Assigned by start and read by openList. MapListThirdPartiesTest assigns it as well before
   * calling openList.
   */
  static LocMate app;
  /**
   * The single list activity kept open at a time. openList destroys it before building the next
   * one.
   */
  private static ActivityController<ListMaps> shown;

  /**
   * Starts LocMate. AppState reads the storage once per process, so the first start puts every
   * file the tests of this class use: an offline tile folder with two regions, two .nmap maps and
   * an empty one, two tours and a POI.
   */
  private static void start() throws Exception {
    // The files are written only while GPSMate.instance is null, so only the first start in a
    // process writes them.
    if (GPSMate.instance == null) {
      File osm = new File(Environment.getExternalStorageDirectory(), "GPS-Mate/OSM");
      osm.mkdirs();
      // Two regions, and only the second has a point. The Zugspitze context item in the first test
      // centres the camera on that point (47.42, 10.98).
      Files.write(new File(osm, "regions.xml").toPath(), ("<regions>"
          + "<region name=\"Isar valley\"><area latn=\"48.2\" lats=\"48.0\" lonw=\"11.4\" lone=\"11.7\"/>"
          + "<zoom from=\"10\"/><zoom to=\"14\"/></region>"
          + "<region name=\"Zugspitze\"><area latn=\"47.5\" lats=\"47.3\" lonw=\"10.9\" lone=\"11.1\"/>"
          + "<point lat=\"47.42\" lon=\"10.98\"/><zoom from=\"12\"/><zoom to=\"16\"/></region></regions>").getBytes());
      copyMap("Munich Centre.nmap", new File(AppSettings.mapDir, "Munich Centre.nmap"));
      copyMap("Olympiapark.nmap", new File(AppSettings.mapDir, "Olympiapark.nmap"));
      Files.write(new File(AppSettings.mapDir, "Broken.nmap").toPath(), new byte[0]); // can't be read
      // The two tours go to tourDir and the POI file to poiDir; only the POI file gets its POI
      // flag set.
      writeTour(new File(AppSettings.tourDir, "Isar ride.TUR"), 0xff0000, false);
      writeTour(new File(AppSettings.tourDir, "Lake walk.TUR"), 0x00ff00, false);
      writeTour(new File(AppSettings.poiDir, "Beer gardens.TUR"), 0xff, true);
    }
    shown = null;
    // shown is cleared so that openList does not tear down an activity that belongs to the
    // previous start.
    app = LocMateStartTest.start();
  }

  private static void copyMap(String name, File to) throws Exception {
    // The source path is relative to the working directory. The target folder is created, and an
    // existing target is overwritten.
    to.getParentFile().mkdirs();
    Files.copy(new File("stubs/data/maps", name).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  /** A .TUR file of a header and the end record, as TourFileWriter lays it out. */
  private static void writeTour(File file, int color, boolean poi) throws Exception {
    // 84 bytes in all: five ints (20), the colour int (4), two flag bytes (2), 21 shorts (42) and
    // four end-record ints (16).
    ByteBuffer b = ByteBuffer.allocate(84).order(ByteOrder.LITTLE_ENDIAN);
    b.putInt(-3).putInt(0).putInt(-7).putInt(0).putInt(48);
    // The colour is shifted left by 8 and written big-endian, so 0xff0000 lands as the bytes ff 00
    // 00 00. The next byte, at offset 24, is the visibility flag written as 1, followed by the POI
    // flag.
    b.order(ByteOrder.BIG_ENDIAN).putInt(color << 8).put((byte) 1).put((byte) (poi ? 1 : 0));
    b.order(ByteOrder.LITTLE_ENDIAN);
    for (int i = 0; i < 21; i++) b.putShort((short) 32);
    b.putInt(-1).putInt(0).putInt(0).putInt(0);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), b.array());
  }

  static void idle() {
    // Runs every task queued on the main looper, so posted UI work such as dialogs and list
    // refreshes has finished before the next assertion.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Closes the list shown before and opens one from the map screen's menu: 0 maps, 1 tours, 2 POIs. */
  static ListMaps openList(int type) {
    // The earlier list goes through pause, stop and destroy, in the order Android uses when
    // leaving an activity.
    if (shown != null) shown.pause().stop().destroy();
    Intent intent = LocMateStartTest.startedFromMenu(app, type);
    // setup runs create, start and resume, and visible attaches the window so that rows get laid
    // out.
    shown = Robolectric.buildActivity(ListMaps.class, intent).setup().visible();
    idle();
    return shown.get();
  }

  static Overlay overlay(int type, String label) {
    // Linear search by label where the first match wins. null means no overlay of that type has
    // the label, which the tests use to check removals.
    Vector overlays = AppState.getInstance().getOverlays(type);
    for (int i = 0; i < overlays.size(); i++)
      if (((Overlay) overlays.get(i)).label.equals(label)) return (Overlay) overlays.get(i);
    return null;
  }

  /** The row of the entry on screen, scrolled into view. */
  static View row(ListMaps list, String label) {
    // The type comes from GPSMate.listType, not from a parameter. The overlay's index in AppState
    // is used as the list position, so this relies on both having the same order.
    int position = AppState.getInstance().getOverlays(GPSMate.listType).indexOf(overlay(GPSMate.listType, label));
    return LocMateStartTest.row(list.getListView(), position);
  }

  static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  private static int background(View row) {
    // The text view's background must be a ColorDrawable or the cast fails. The tests see
    // 0xffe0e0e0 for an online map, 0xffffffff for a plain offline map and 0xff14db22 for the
    // active one.
    return ((ColorDrawable) row.findViewById(R.id.text).getBackground()).getColor();
  }

  /** The eye icon of a row: set for the active map and for tile maps shown as an overlay. */
  private static Bitmap eye(View row) {
    // Returns null when the icon's BitmapDrawable holds no bitmap, as for a map that is not
    // active.
    return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.icon)).getDrawable()).getBitmap();
  }

  /** Long-presses a row and picks an item of the context menu that opens. */
  private static void contextItem(ListMaps list, String label, String item) {
    // showContextMenuForChild returns true only when a menu was built. The menu then appears as
    // the latest AlertDialog, whose list items are MenuItems.
    assertTrue(list.getListView().showContextMenuForChild(row(list, label)));
    idle();
    AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    // Items are matched by title text, and the first match is clicked.
    for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
      if (((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().toString().equals(item)) {
        shadowOf(menu).clickOnItem(i);
        idle();
        return;
      }
    }
    // Reached only when no title matched; the message names both the item and the row.
    throw new AssertionError("no item " + item + " in the menu of " + label);
  }

  @Test
  public void mapListShowsTagsAndColoursActivatesATappedMapAndARegion() throws Exception {
    start();
    ListMaps list = openList(0);
    assertEquals(app.getString(R.string.menu_map), list.getTitle());
    // The built-in online and offline entries are found by label in the same way as map files.
    View online = row(list, "OpenStreetMap (online)");
    assertEquals("Online", text(online, R.id.textsmall));
    assertEquals(0xffe0e0e0, background(online));
    assertEquals("Offline", text(row(list, "OpenStreetMap"), R.id.textsmall));
    View munich = row(list, "Munich Centre");
    assertEquals("nmap (Offline)", text(munich, R.id.textsmall));
    assertEquals(0xffffffff, background(munich));
    assertNull(eye(munich));
    assertNull(overlay(0, "Broken")); // left out, and the app started

    // A tap on the row activates the map and closes the list.
    list.getListView().performItemClick(munich, list.getListView().getPositionForView(munich), 0);
    // Compared with the overlay object held in AppState. The window title then carries that
    // overlay's label.
    assertEquals(overlay(0, "Munich Centre"), app.trackingLayout.trackingView.mapRenderer.getActiveLayer());
    assertEquals("LocMate - Munich Centre", app.getTitle());
    assertTrue(list.isFinishing());
    // Reopening builds fresh rows, which now show the active colour and the eye icon.
    list = openList(0);
    View active = row(list, "Munich Centre");
    assertEquals(0xff14db22, background(active));
    assertNotNull(eye(active));

    // The offline folder has two regions: its menu offers one item each.
    contextItem(list, "OpenStreetMap", "Zugspitze");
    MapCamera camera = app.trackingLayout.trackingView.mapRenderer.camera;
    // The region point in degrees times π/180 × 1e8, truncated: 47.42 gives 82763513, and 10.98
    // below gives 19163715.
    assertEquals((int) (47.42 * 1745329.2519943295), camera.centerLatitude);
    assertEquals((int) (10.98 * 1745329.2519943295), camera.centerLongitude);
    assertEquals(overlay(0, "OpenStreetMap"), app.trackingLayout.trackingView.mapRenderer.getActiveLayer());
    assertEquals(11, shadowOf(list).getResultCode());
  }

  /** The visibility byte of a .TUR header. */
  private static int visibleByte(String path) throws Exception {
    // Offset 24 comes right after the five header ints and the colour int that writeTour lays out.
    // The tests read 0 after hiding and 1 after showing.
    return Files.readAllBytes(new File(path).toPath())[24];
  }

  static void option(ListMaps list, int id) {
    // A fresh RoboMenu is filled by the list's own onCreateOptionsMenu, so the ids match what the
    // list builds. The item is then selected directly, without ever showing a menu.
    RoboMenu menu = new RoboMenu(list);
    list.onCreateOptionsMenu(menu);
    list.onOptionsItemSelected(menu.findItem(id));
    idle();
  }

  @Test
  public void checkBoxesShowAndHideOneEntryAndTheMenuAllOfAList() throws Exception {
    start();
    // Checking an online map shows it, makes it the active map and keeps the choice.
    ListMaps list = openList(0);
    ((CheckBox) row(list, "OpenCycleMap (online)").findViewById(R.id.checkbox)).performClick();
    // Looked up after the click; this is the same overlay object the list changed.
    Overlay cycle = overlay(0, "OpenCycleMap (online)");
    assertTrue(cycle.getVisible());
    assertEquals(cycle, app.trackingLayout.trackingView.mapRenderer.getActiveLayer());
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    // Visibility is kept under the key label + "_vis" in the default shared preferences.
    assertTrue(prefs.getBoolean("OpenCycleMap (online)_vis", false));

    // "Hide all" hides every tour and writes it into each file.
    list = openList(1);
    option(list, 0);
    assertTrue(list.isFinishing());
    for (String name : new String[] {"Isar ride", "Lake walk"}) {
      assertFalse(overlay(1, name).getVisible());
      // The file byte shows the change was written to disk, not only held in memory.
      assertEquals(0, visibleByte(overlay(1, name).path));
    }

    // A POI hidden with its check box comes back with "Show all".
    list = openList(2);
    // Fetched before the click so the same object can be checked after both changes.
    Overlay poi = overlay(2, "Beer gardens");
    ((CheckBox) row(list, "Beer gardens").findViewById(R.id.checkbox)).performClick();
    assertFalse(poi.getVisible());
    assertEquals(0, visibleByte(poi.path));
    // Id 1 shows everything again. Both the overlay's flag and its file byte go back to 1.
    option(list, 1);
    assertTrue(poi.getVisible());
    assertEquals(1, visibleByte(poi.path));
  }

  @Test
  public void contextMenuShowsPropertiesRenamesAndDeletesAMapFile() throws Exception {
    start();
    // Built by string concatenation, the same form the properties dialog shows and that
    // overlay.path holds after the rename.
    String path = AppSettings.mapDir + "Olympiapark.nmap";
    ListMaps list = openList(0);
    contextItem(list, "Olympiapark", app.getString(R.string.menu_properties));
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("Olympiapark", shadowOf(dialog).getTitle());
    // The properties dialog shows the file path in the comment field of its content view.
    assertEquals(path, text(dialog.findViewById(android.R.id.content), R.id.id_dlg_edit_comment));
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

    contextItem(list, "Olympiapark", app.getString(R.string.menu_rename));
    dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    // The rename field starts out holding the current label.
    EditText name = (EditText) dialog.findViewById(R.id.id_dlg_edit_name);
    assertEquals("Olympiapark", name.getText().toString());
    name.setText("Olympic Park");
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Idling lets the rename finish before the file and overlay checks run.
    idle();
    String renamed = AppSettings.mapDir + "Olympic Park.nmap";
    assertFalse(new File(path).exists());
    assertTrue(new File(renamed).exists());
    assertEquals(renamed, overlay(0, "Olympic Park").path);
    // The row is found by its new label, which also shows that the list was refreshed.
    assertEquals("Olympic Park", text(row(list, "Olympic Park"), R.id.text));

    contextItem(list, "Olympic Park", app.getString(R.string.menu_delete));
    dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("Olympic Park", shadowOf(dialog).getTitle());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertFalse(new File(renamed).exists());
    assertNull(overlay(0, "Olympic Park"));
    // The list count equals AppState's map overlay count, so the row disappeared along with the
    // overlay.
    assertEquals(AppState.getInstance().getOverlays(0).size(), list.getListView().getCount());
  }

  @Test
  public void openPicksAMapFileAndListsIt() throws Exception {
    start();
    // The file sits in Download, outside the map folder, and is registered under that path.
    File picked = new File(Environment.getExternalStorageDirectory(), "Download/Allianz Arena.nmap");
    copyMap("Munich Centre.nmap", picked);
    ListMaps list = openList(0);
    // The count before opening, compared with count + 1 afterwards.
    int count = list.getListView().getCount();
    // Options id 5 starts a file picker for a result; the test captures it instead of running it.
    option(list, 5);
    Intent picker = shadowOf(list).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
    assertEquals("*/*", picker.getType());
    // The picker's result is returned by hand as a file Uri of the copied map.
    shadowOf(list).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    idle();

    // The label is the file name without .nmap.
    Overlay map = overlay(0, "Allianz Arena");
    assertEquals(picked.getPath(), map.path);
    assertEquals(count + 1, list.getListView().getCount());
    assertEquals("nmap (Offline)", text(row(list, "Allianz Arena"), R.id.textsmall));
  }
}
