/*
 * Shared startup and input helpers for the Robolectric tests of LocMate, plus one test that prints
 * and checks the first screen. start resets the app's static timer, starts StubServer, builds the
 * activity and waits for the licence answer. The other helpers then feed the app GPS fixes, menu
 * picks, list rows and incoming SMS, and read back what views draw. The main looper advances only
 * when idle or idleFor is called, so most helpers end with idle to let posted work finish before
 * the caller asserts.
 */
package com.brilalix.locmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brilalix.gpsmates.AppSettings;
import com.brilalix.gpsmates.GPSMate;
import com.brilalix.mapengine.AppState;
import com.brilalix.mapengine.MapCamera;
import com.brilalix.mapengine.Overlay;
import com.brilalix.mapengine.TimeUtil;
import com.brilalix.stubs.StubServer;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as a user does: LocMate under Robolectric with the stand-ins of stubs/ running.
 * README's start command runs this class; it prints what the first screen shows. Its static steps
 * (start, GPS fixes, menus, list rows, SMS, drawing) are the ones the other test classes share.
 */
@RunWith(RobolectricTestRunner.class)
public class LocMateStartTest {

  /**
   * Starts LocMate with the stand-ins and waits until the licence answer is on screen. Robolectric
   * restarts its uptime clock for every test method while the app's statics stay, so GPSMate's time
   * of the next tick is set back as in a new process; otherwise the once-a-second timer would wait
   * for the old clock.
   */
  public static LocMate start() throws Exception {
    // Reset before the activity is built, so the first tick is scheduled against the new clock.
    ReflectionHelpers.setStaticField(GPSMate.class, "nextTick", 0L);
    StubServer.start();
    LocMate app = Robolectric.buildActivity(LocMate.class).setup().get();
    // The licence stand-in answers from its own thread; its answer is posted to the UI thread.
    for (int i = 0; i < 100 && GPSMate.licenseState != -1; i++) {
      Thread.sleep(20);
    }
    idle();
    return app;
  }

  /** Starts LocMate and lets its loading dialog give way to the map, after which the map view renders. */
  public static LocMate startOnMap() throws Exception {
    LocMate app = start();
    // Advances the looper's clock by 1.1 s and runs every task that falls due within that span.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    return app;
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * A GPS fix from Robolectric's LocationManager, a second after the one before: the app asks for
   * one a second at most, and Robolectric drops fixes that come sooner by their elapsed-realtime
   * stamp.
   */
  public static void fix(Context context, double lat, double lon, double alt, float speed) {
    // Moves the clock on by one second first, so the elapsed-realtime stamp set below is a second
    // past the previous fix's.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLatitude(lat);
    l.setLongitude(lon);
    l.setAltitude(alt);
    l.setSpeed(speed);
    l.setTime(System.currentTimeMillis());
    l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf(lm).simulateLocation(l);
    // Runs whatever the simulated delivery posted, so the app's listener has handled the fix when
    // this returns.
    idle();
  }

  /** Waits until TimeUtil.now(), the app's clock of whole seconds (the wall clock), has moved on. */
  public static void nextSecond() throws InterruptedException {
    // Busy-waits in 10 ms steps; since the clock counts whole seconds, the wait lasts at most
    // about one second.
    int t = TimeUtil.now();
    while (TimeUtil.now() == t) {
      Thread.sleep(10);
    }
  }

  /** Picks an item of a screen's options menu as the screen builds it: the screen it starts. */
  public static Intent startedFromMenu(Activity screen, int item) {
    RoboMenu menu = new RoboMenu(screen);
    screen.onCreateOptionsMenu(menu);
    screen.onOptionsItemSelected(menu.findItem(item));
    // getNextStartedActivityForResult returns null when the item started nothing, and reading its
    // intent then throws a NullPointerException.
    return shadowOf(screen).getNextStartedActivityForResult().intent;
  }

  /** An item of a screen's options menu as the screen builds and prepares it. */
  public static MenuItem option(Activity screen, int id) {
    RoboMenu menu = new RoboMenu(screen);
    screen.onCreateOptionsMenu(menu);
    // The prepare step lets the screen adjust its items as it would before the menu is shown, so
    // the returned item has the state a user would see.
    screen.onPrepareOptionsMenu(menu);
    return menu.findItem(id);
  }

  /** The position of the map (0), tour (1) or POI file (2) with this label in its list. */
  public static int position(int group, String label) {
    Vector layers = AppState.getInstance().getOverlays(group);
    // Linear search by label; with duplicate labels the first one wins, and a missing label fails
    // the test with an AssertionError that names it.
    for (int i = 0; i < layers.size(); i++) {
      if (((Overlay) layers.get(i)).label.equals(label)) {
        return i;
      }
    }
    throw new AssertionError("no entry " + label);
  }

  /** The row of a list at this position, scrolled into view. */
  public static View row(ListView list, int position) {
    list.setSelection(position);
    idle();
    // A ListView has child views only for the rows on screen, so the child index is the position
    // minus the first visible one: position 12 with row 10 at the top is child 2. The idle above
    // lets the list lay out after setSelection.
    return list.getChildAt(position - list.getFirstVisiblePosition());
  }

  /**
   * Receives a "GPS-Mate:" position SMS from this number as the phone does: an SMS_RECEIVED
   * broadcast with its PDU. Returns the text of the SMS.
   */
  public static String receiveSms(Activity app, String from, String name, String text, String position) {
    // The message reads: the fixed prefix with the name, a fixed timestamp in parentheses, the
    // free text, then the position in parentheses.
    String body = "GPS-Mate: Position of " + name + " (12:30:00 1/6/2024) " + text + " (" + position + ")";
    Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
    // The pdus extra holds one byte array per message part, the layout that receivers of
    // SMS_RECEIVED read.
    sms.putExtra("pdus", new Object[] {pdu(from, body)});
    app.sendBroadcast(sms);
    idle();
    return body;
  }

  /**
   * A GSM SMS-DELIVER PDU with a 7-bit text (plain ASCII letters, digits and signs); a number with
   * "+" is an international one.
   */
  private static byte[] pdu(String from, String text) {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    // The number is written without its plus sign; a leading "+" survives only as the type byte
    // below.
    String digits = from.replace("+", "");
    o.write(0); // no service centre
    o.write(0x04); // SMS-DELIVER
    // The address length counts digits, not bytes.
    o.write(digits.length());
    o.write(from.startsWith("+") ? 0x91 : 0x81); // international or unknown number type
    for (int i = 0; i < digits.length(); i += 2) {
      // Digits go in pairs with the second digit in the high nibble, and an odd count pads the
      // last high nibble with 0xF, so "12345" becomes 0x21, 0x43, 0xF5.
      o.write((i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF) << 4 | digits.charAt(i) - '0');
    }
    o.write(0); // protocol
    o.write(0); // 7-bit alphabet
    for (int i = 0; i < 7; i++) {
      o.write(0x11); // time stamp
    }
    // For 7-bit text the length byte counts characters, so a single byte limits a message to 255
    // of them.
    o.write(text.length());
    int bits = 0;
    int acc = 0;
    // Packs each character as 7 bits above the bits still pending in acc and writes a byte
    // whenever 8 or more are pending. For "AB", 'A' leaves 7 bits; 'B' raises acc to 0x2141 with
    // 14 bits, so 0x41 is written and 0x21 stays pending with 6 bits.
    for (char c : text.toCharArray()) {
      acc |= (c & 0x7F) << bits;
      for (bits += 7; bits >= 8; bits -= 8, acc >>>= 8) {
        o.write(acc & 0xFF);
      }
    }
    // Writes out the last partial byte, whose unused high bits are zero.
    if (bits > 0) {
      o.write(acc);
    }
    return o.toByteArray();
  }

  /** Draws a view as a frame of the screen does and returns what it drew. */
  public static ShadowCanvas draw(View v) {
    // Bitmap.createBitmap rejects a width or height of zero, so a view that has not been laid out
    // still gets a 1 × 1 canvas.
    Canvas c = new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()),
        Bitmap.Config.ARGB_8888));
    v.draw(c);
    // The returned shadow records what the view drew, such as its texts, for the caller to
    // inspect.
    return shadowOf(c);
  }

  /** The texts a view draws, joined by " | ". */
  public static String drawnText(View v) {
    ShadowCanvas c = draw(v);
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < c.getTextHistoryCount(); i++) {
      // Every text, the last one included, is followed by " | "; a view that draws no text gives
      // an empty string.
      s.append(c.getDrawnTextEvent(i).text).append(" | ");
    }
    return s.toString();
  }

  private static void print(View v, String indent) {
    // Prints one line per view: its class, its resource entry name when the id is positive, the
    // text of a TextView, and "(hidden)" for both INVISIBLE and GONE; children follow, indented
    // two more spaces.
    String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
    String id = v.getId() > 0 ? " " + v.getResources().getResourceEntryName(v.getId()) : "";
    System.out.println(indent + v.getClass().getSimpleName() + id + text
        + (v.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        print(((ViewGroup) v).getChildAt(i), indent + "  ");
      }
    }
  }

  @Test
  public void startsOnTheMapWithTheLicenceRefusedAndFollowsAFix() throws Exception {
    LocMate app = start();
    // The latest dialog Robolectric saw shown, which after start is the licence refusal.
    Dialog top = ShadowDialog.getLatestDialog();
    System.out.println("Title: " + app.getTitle());
    System.out.println("Dialog on top: " + shadowOf(top).getTitle() + " - "
        + shadowOf((AlertDialog) top).getMessage());
    print(app.getWindow().getDecorView().findViewById(android.R.id.content), "");

    assertTrue(AppSettings.liveServer);
    assertTrue(!AppSettings.testMode);
    assertNotNull(app.findViewById(R.id.andtw));
    // Dialog 18 (checking) gave way to the refusal's dialog 19.
    assertTrue(top.isShowing());
    assertEquals("Register", ((AlertDialog) top).getButton(AlertDialog.BUTTON_POSITIVE).getText());

    fix(app, 48.1372, 11.5754, 520.0, 5.0f);
    MapCamera camera = GPSMate.instance.trackingLayout.trackingView.mapRenderer.camera;
    // The expected values are degrees multiplied by 1.7453292519943295E06, which is π/180 × 10^8,
    // and truncated by the int cast: 11.5754 gives 20202884.
    assertEquals((int) (11.5754 * 1.7453292519943295E06), GPSMate.currentPosition.longitude);
    assertEquals((int) (48.1372 * 1.7453292519943295E06), camera.gpsLatitude);
    assertEquals(180, GPSMate.currentPosition.precision);
    System.out.println("After a fix at 48.1372N 11.5754E: info bar \"" + GPSMate.instance.topInfoText
        + "\" / \"" + GPSMate.instance.middleInfoText + "\" / \"" + GPSMate.instance.largeInfoText + "\"");
  }
}
