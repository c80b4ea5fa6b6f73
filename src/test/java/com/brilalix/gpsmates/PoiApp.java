package com.brilalix.gpsmates;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import com.brilalix.locmate.LocMate;
import com.brilalix.mapengine.DashedTrackLayer;
import com.brilalix.mapengine.Marker;
import com.brilalix.mapengine.WaypointTracker;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.Vector;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Shared steps of the Poi* tests (POIs, SMS, contacts, place search, typed coordinates). */
public final class PoiApp {

  /**
   * Managed dialogs as Android shows them: the dialog is created (its views installed) before
   * onPrepareDialog, and onPrepareDialog runs on every showDialog. Robolectric's ShadowActivity
   * prepares only once and before the views exist, so the prepare code of dialog 6 would not run.
   */
  @Implements(Activity.class)
  public static class AndroidDialogs extends ShadowActivity {
    @RealObject private Activity real;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
      Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
      Dialog dialog = dialogs.get(id);
      if (dialog == null) {
        dialog = ReflectionHelpers.callInstanceMethod(Activity.class, real, "onCreateDialog",
            ClassParameter.from(int.class, id));
        if (dialog == null) return false;
        dialog.create();
        dialogs.put(id, dialog);
      }
      ReflectionHelpers.callInstanceMethod(Activity.class, real, "onPrepareDialog",
          ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog));
      dialog.show();
      return true;
    }
  }

  /** Degrees to the app's units (1e-8 radians). */
  static int u(double degrees) {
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
    String body = "GPS-Mate: Position of " + name + " (12:30:00 1/6/2024) " + text + " (" + position + ")";
    Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
    sms.putExtra("pdus", new Object[] { pdu("+491711234567", body) });
    app.sendBroadcast(sms);
    idle();
    return body;
  }

  /** A GSM SMS-DELIVER PDU with a 7-bit text (plain ASCII letters, digits and signs). */
  static byte[] pdu(String from, String text) {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    String digits = from.replace("+", "");
    o.write(0); // no service centre
    o.write(0x04); // SMS-DELIVER
    o.write(digits.length());
    o.write(0x91); // international number
    for (int i = 0; i < digits.length(); i += 2)
      o.write((i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF) << 4 | digits.charAt(i) - '0');
    o.write(0); // protocol
    o.write(0); // 7-bit alphabet
    for (int i = 0; i < 7; i++) o.write(0x11); // time stamp
    o.write(text.length());
    int bits = 0, acc = 0;
    for (char c : text.toCharArray()) {
      acc |= (c & 0x7F) << bits;
      for (bits += 7; bits >= 8; bits -= 8, acc >>>= 8) o.write(acc & 0xFF);
    }
    if (bits > 0) o.write(acc);
    return o.toByteArray();
  }

  static ListMaps list;
  static Intent listIntent;
  static Intent detailsIntent;

  /** Main menu item 0, 1 or 2: the list of maps, tours or POIs. */
  static ListMaps openList(LocMate app, int type) {
    RoboMenu menu = new RoboMenu(app);
    app.onCreateOptionsMenu(menu);
    app.onOptionsItemSelected(menu.findItem(type));
    listIntent = shadowOf(app).getNextStartedActivityForResult().intent;
    list = Robolectric.buildActivity(ListMaps.class, listIntent).setup().get();
    return list;
  }

  /** Opens the POI list and taps the POI file with this label: its waypoint list. */
  static ListMapDetails openPoi(LocMate app, String label) {
    openList(app, 2);
    Vector pois = com.brilalix.mapengine.AppState.getInstance().getOverlays(2);
    int row = -1;
    for (int i = 0; i < pois.size(); i++)
      if (((DashedTrackLayer) pois.get(i)).label.equals(label)) row = i;
    shadowOf(list.getListView()).populateItems();
    list.getListView().performItemClick(list.getListView().getChildAt(row), row, row);
    detailsIntent = shadowOf(list).getNextStartedActivityForResult().intent;
    ListMapDetails details = Robolectric.buildActivity(ListMapDetails.class, detailsIntent).setup().get();
    shadowOf(details.getListView()).populateItems();
    return details;
  }

  /** Long-presses a row and picks the context menu item with this title. */
  static void contextItem(ListView listView, int row, String title) {
    listView.getChildAt(row).performLongClick();
    idle();
    ListView items = latestDialog().getListView();
    for (int i = 0; i < items.getCount(); i++) {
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
    tracker.load(new DashedTrackLayer("", path), false);
    assertNotNull(tracker.entries);
    return tracker.entries;
  }
}
