/*
 * Static helpers shared by the Poi tests: unit conversion, main-looper idling, opening the map,
 * tour or POI list or a POI file's waypoint list, picking context menu items, and reading back a
 * .TUR file's markers. openList stores the list and its intent in static fields that openPoi then
 * relies on, so each call replaces what the previous one left.
 */
package com.brilalix.gpsmates;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.brilalix.locmate.LocMate;
import com.brilalix.locmate.LocMateStartTest;
import com.brilalix.mapengine.DashedTrackLayer;
import com.brilalix.mapengine.Marker;
import com.brilalix.mapengine.WaypointTracker;

import java.util.Vector;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Shared steps of the Poi* tests (POIs, SMS, contacts, place search, typed coordinates). */
public final class PoiApp {

  /** Degrees to the app's units (1e-8 radians). */
  static int u(double degrees) {
    // π/180 × 1e8 = 1745329.25…, and the cast truncates: u(10.25) is 17889624.
    return (int) (degrees * 1.7453292519943295E06);
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  static AlertDialog latestDialog() {
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  /** Receives a "GPS-Mate:" position SMS as the phone does: an SMS_RECEIVED broadcast with its PDU. */
  static String receiveSms(Activity app, String name, String text, String position) {
    // Returns whatever LocMateStartTest.receiveSms returns; the tests compare it with the POI's
    // description.
    return LocMateStartTest.receiveSms(app, "+491711234567", name, text, position);
  }

  /**
   * Assigned by openList and openPoi and overwritten on every call.
   */
  static ListMaps list;
  static Intent listIntent;
  static Intent detailsIntent;

  /** Main menu item 0, 1 or 2: the list of maps, tours or POIs. */
  static ListMaps openList(LocMate app, int type) {
    listIntent = LocMateStartTest.startedFromMenu(app, type);
    // Unlike MapListTest.openList, this does not make the activity visible and does not destroy
    // earlier lists.
    list = Robolectric.buildActivity(ListMaps.class, listIntent).setup().get();
    return list;
  }

  /** Opens the POI list and taps the POI file with this label: its waypoint list. */
  static ListMapDetails openPoi(LocMate app, String label) {
    openList(app, 2);
    int row = LocMateStartTest.position(2, label);
    // populateItems lays out rows, so getChildAt(row) works even though the activity was never
    // made visible.
    shadowOf(list.getListView()).populateItems();
    list.getListView().performItemClick(list.getListView().getChildAt(row), row, row);
    // The list starts ListMapDetails for a result, and its intent is kept in detailsIntent.
    detailsIntent = shadowOf(list).getNextStartedActivityForResult().intent;
    ListMapDetails details = Robolectric.buildActivity(ListMapDetails.class, detailsIntent).setup().get();
    shadowOf(details.getListView()).populateItems();
    return details;
  }

  /** Long-presses a row and picks the context menu item with this title. */
  static void contextItem(ListView listView, int row, String title) {
    // A long click on the child view opens the context menu as the latest dialog.
    listView.getChildAt(row).performLongClick();
    idle();
    ListView items = latestDialog().getListView();
    for (int i = 0; i < items.getCount(); i++) {
      // Items are matched by toString, and the first with this title wins.
      if (items.getAdapter().getItem(i).toString().equals(title)) {
        items.performItemClick(null, i, i);
        idle();
        return;
      }
    }
    throw new AssertionError("no context item " + title);
  }

  /** The waypoints of a .TUR file as the app reads them. */
  static Vector<Marker> markers(String path) {
    WaypointTracker tracker = new WaypointTracker();
    // If loading yields no entry list, the assertion below fails here instead of with a
    // NullPointerException in the caller.
    tracker.load(new DashedTrackLayer("", path), false);
    assertNotNull(tracker.entries);
    return tracker.entries;
  }
}
