/*
 * Drives the app's activities by hand through Robolectric, keeping Android's lifecycle order. The
 * map is a bare Activity moved through instrumentation, while child screens are
 * ActivityControllers, which is why open and returnTo each come in two forms. Every open reads the
 * last intent its opener started, so it must follow the click or pick that started the screen.
 * returnTo takes a finished child down before its parent gets the result and resumes. The
 * remaining helpers tap, pick menu items, run the main looper and build input files.
 */
package com.brilalix.screens;

import static com.brilalix.locmate.LocMateStartTest.option;
import static com.brilalix.locmate.LocMateStartTest.position;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brilalix.gpsmates.AppSettings;
import com.brilalix.gpsmates.ListMaps;
import com.brilalix.locmate.LocMateStartTest;
import com.brilalix.mapengine.TimeUtil;
import com.brilalix.mapengine.TourFileWriter;
import com.brilalix.mapengine.TrackPoint;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

/**
 * Small helpers shared by the Screens* tests: screens opened and closed in the order Android
 * runs them (the parent pauses before its child starts, gets the child's result, then resumes),
 * menus, input files. The steps every test class shares (start, fixes, drawing) are in
 * LocMateStartTest.
 */
final class ScreensApp {
  /**
   * Turns degrees into the int coordinate units that TrackPoint takes in writeTour.
   */
  static final double DEG = 1.7453292519943295E06; // 1e-8 radians per degree

  /** The screen the map started last; the map pauses first. */
  static <T extends Activity> ActivityController<T> open(Activity map, Class<T> screen) {
    // Reads the intent before pausing; getNextStartedActivityForResult takes it off the queue, so
    // a second open without a new start fails.
    Intent intent = started(map, screen);
    // The map has no controller here, so its pause goes through instrumentation.
    ShadowInstrumentation.getInstrumentation().callActivityOnPause(map);
    return show(screen, intent);
  }

  /** The screen a child screen started last; the child pauses first. */
  static <T extends Activity> ActivityController<T> open(ActivityController<?> parent, Class<T> screen) {
    Intent intent = started(parent.get(), screen);
    parent.pause();
    return show(screen, intent);
  }

  private static Intent started(Activity from, Class<?> screen) {
    Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
    // Fails at once when the last started screen is of another class.
    assertEquals(screen.getName(), intent.getComponent().getClassName());
    return intent;
  }

  private static <T extends Activity> ActivityController<T> show(Class<T> screen, Intent intent) {
    // The child is built from the intent its parent actually sent, so it sees the same extras.
    ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup().visible();
    idle();
    return c;
  }

  /** A child that finished: it goes away, its parent (the map) gets its result and resumes. */
  static void returnTo(Activity map, ActivityController<?> child) {
    gone(child);
    // The parent gets the child's own intent, its result code and its result data.
    shadowOf(map).receiveResult(child.get().getIntent(), shadowOf(child.get()).getResultCode(),
        shadowOf(child.get()).getResultIntent());
    ShadowInstrumentation.getInstrumentation().callActivityOnResume(map);
    idle();
  }

  static void returnTo(ActivityController<?> parent, ActivityController<?> child) {
    gone(child);
    shadowOf(parent.get()).receiveResult(child.get().getIntent(), shadowOf(child.get()).getResultCode(),
        shadowOf(child.get()).getResultIntent());
    // A parent that finished itself while handling the result is not resumed; gone takes it down
    // when it returns to its own parent.
    if (!parent.get().isFinishing()) {
      parent.resume();
    }
    idle();
  }

  /** A finished screen is paused (unless it already is), stopped and destroyed. */
  private static void gone(ActivityController<?> child) {
    // Only a screen that has called finish may return.
    assertTrue(child.get().isFinishing());
    // An already destroyed screen is left as it is.
    if (child.get().isDestroyed()) {
      return;
    }
    // Reads Activity's private mResumed field, so a screen that is already paused is not paused a
    // second time.
    if (ReflectionHelpers.<Boolean>getField(child.get(), "mResumed")) {
      child.pause();
    }
    child.stop().destroy();
  }

  /** The Back key on a screen. */
  static void back(ActivityController<? extends Activity> screen) {
    // Sends down and then up, because Activity acts on Back when the key comes up.
    screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
  }

  /** A finger down and up at x, y on an activity's screen (not on a button). */
  static void tap(Activity a, float x, float y) {
    // These touches go to the activity's onTouchEvent, which receives only the touches that no
    // view took.
    a.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    a.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    idle();
  }

  /** A finger down and up at x, y of a view. */
  static void tap(View v, float x, float y) {
    v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    idle();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the looper over ms of app time. */
  static void idleFor(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /** How many GPS listeners are registered. */
  static int gpsListeners(Context app) {
    // Counts the location-update listeners the app registered with the shadow LocationManager.
    return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().size();
  }

  /** Picks an item of a screen's options menu, as a tap on it does. */
  static void pick(Activity a, int id) {
    // Calls the handler directly, so the menu is never inflated or shown.
    a.onOptionsItemSelected(option(a, id));
    idle();
  }

  /** Long-presses a list row and taps the context menu item with this id. */
  static void contextItem(ListView list, int row, int itemId) {
    // Showing the context menu for the row view stands in for a long press on it.
    list.showContextMenuForChild(LocMateStartTest.row(list, row));
    idle();
    AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    ListAdapter items = menu.getListView().getAdapter();
    for (int i = 0; i < items.getCount(); i++) {
      // Matches items by menu id, not by title.
      if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
        shadowOf(menu).clickOnItem(i);
        idle();
        return;
      }
    }
    throw new AssertionError("no context item " + itemId);
  }

  /**
   * "Select" (or, when selected, "Deselect") on a tour in the tour list that the Profile's "Tour"
   * item opens, then Back to the Profile.
   */
  static void selectTour(ActivityController<? extends Activity> profile, String label) {
    pick(profile.get(), 1);
    ActivityController<ListMaps> list = open(profile, ListMaps.class);
    contextItem(list.get().getListView(), position(1, label), 6);
    back(list);
    returnTo(profile, list);
  }

  /** A position SMS from name as another GPS-Mate sends it; the app keeps it as a POI file. */
  static void receiveSms(Activity app, String name, String position) {
    // Sends the SMS from a fixed number, with this sender name, the kind "Cache" and the position.
    LocMateStartTest.receiveSms(app, "01711234567", name, "Cache", position);
  }

  /**
   * Navigation to the waypoint of a POI file: its waypoint list (a tap on it in the POI list),
   * Back, then "Navigate to" on it, which closes the list.
   */
  static void navigateTo(Activity app, String poi) {
    pick(app, 2);
    ActivityController<ListMaps> list = open(app, ListMaps.class);
    int row = position(2, poi);
    // performItemClick on the row view stands in for the tap that opens its waypoint list.
    list.get().getListView().performItemClick(list.get().getListView().getChildAt(row), row, row);
    ActivityController<?> waypoints = open(list, com.brilalix.gpsmates.ListMapDetails.class);
    back(waypoints);
    returnTo(list, waypoints);
    // After context item 9, returnTo asserts that the list is finishing before handing its result
    // to the app.
    contextItem(list.get().getListView(), row, 9);
    returnTo(app, list);
  }

  /** The compass view of the GeoCaching screen (the layout gives it no id). */
  static View compass(Activity geoCaching) {
    // Takes the first child of the destination view's parent, so it depends on the layout's order.
    return ((android.view.ViewGroup) geoCaching.findViewById(com.brilalix.locmate.R.id.gc_destination).getParent()).getChildAt(0);
  }

  /**
   * A recorded tour as the app's writer leaves it: five fixes 0.01° of latitude apart, an hour
   * ago, 300 s apart, at 500, 560, 540, 620 and 580 m with 10, 15, 12, 20 and 8 km/h.
   */
  static String writeTour(String name) {
    // The file goes into AppSettings.tourDir with the .TUR extension.
    TourFileWriter w = new TourFileWriter(AppSettings.tourDir + name + ".TUR");
    int[] ele = {500, 560, 540, 620, 580};
    // Speeds in tenths of km/h, stored in precision: 100 stands for 10 km/h.
    int[] speed = {100, 150, 120, 200, 80};
    // Times in seconds from TimeUtil.now(); 3600 moves the start one hour back.
    int t0 = TimeUtil.now() - 3600;
    for (int i = 0; i < 5; i++) {
      // All points share longitude 11.5, while latitude steps 48.00, 48.01, … 48.04.
      TrackPoint p = new TrackPoint((int) (11.5 * DEG), (int) ((48.0 + 0.01 * i) * DEG));
      // Elevation in hundredths of a metre: 500 m is stored as 50000.
      p.elevation = ele[i] * 100;
      p.precision = (short) speed[i];
      p.timestamp = t0 + 300 * i;
      w.appendPoint(false, 0, p);
    }
    w.endTour();
    // The path is read after endTour, once the tour is closed.
    return w.getTour().path;
  }

  private ScreensApp() {}
}
