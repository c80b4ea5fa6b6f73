/*
 * Robolectric tests of the map screen's lock button, built on LocMateStartTest's start and GPS-fix
 * helpers and MapScreenTest's map accessors. A short click on imgbutlock steps lockMode from 0 to
 * 1 to 2 and back to 0, each step with its own icon, but only once the app has a GPS fix. A long
 * press toggles the static AppSettings.screenLocked, which makes the other buttons show only a
 * toast and leaves the map still under a drag.
 */
package com.brilalix.mapscreen;

import static com.brilalix.mapscreen.MapScreenTest.ctl;
import static com.brilalix.mapscreen.MapScreenTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageButton;

import com.brilalix.gpsmates.AppSettings;
import com.brilalix.locmate.LocMate;
import com.brilalix.locmate.LocMateStartTest;
import com.brilalix.locmate.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J08 and J09: the lock button. Only these tests share the JVM, so no fix comes before the first. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenLockTest {

  @After
  public void unlock() {
    // screenLocked is static and outlives the test, so J09, or a J09 that fails midway, would
    // leave later tests in the same JVM locked.
    AppSettings.screenLocked = false;
  }

  static int icon(ImageButton b) {
    // Tells the three lock icons apart by the resource id their drawable was created from, not by
    // pixels.
    return shadowOf(b.getDrawable()).getCreatedFromResId();
  }

  // J08
  @Test
  public void theLockButtonNeedsAFixThenFollowsLocksAndFreesTheMap() throws Exception {
    LocMate app = LocMateStartTest.startOnMap();
    ImageButton lock = (ImageButton) app.findViewById(R.id.imgbutlock);
    // With no GPS position, the click only raises a toast, and lockMode stays 0.
    lock.performClick();
    assertEquals("No GPS position yet.", ShadowToast.getTextOfLatestToast());
    assertEquals(0, ctl().lockMode);

    LocMateStartTest.fix(app, 48.1405, 11.5805, 540.0, 0f);
    // With a position, the first click enters mode 1 and also recentres the camera on it, at
    // (int)(11.5805 * DEG).
    lock.performClick();
    assertEquals(1, ctl().lockMode);
    assertEquals(R.drawable.locked236, icon(lock));
    assertEquals((int) (11.5805 * MapScreenTest.DEG), ctl().camera.centerLongitude); // back on the position
    lock.performClick();
    assertEquals(2, ctl().lockMode);
    assertEquals(R.drawable.locked36, icon(lock));
    // The third click closes the cycle at 0 and restores the plain location icon.
    lock.performClick();
    assertEquals(0, ctl().lockMode);
    assertEquals(R.drawable.mylocation36, icon(lock));
  }

  // J09
  @Test
  public void aLongPressLocksTheScreenAndAnotherUnlocksIt() throws Exception {
    LocMate app = LocMateStartTest.startOnMap();
    ImageButton lock = (ImageButton) app.findViewById(R.id.imgbutlock);
    // Loads the tiles first, so a later camera change comes from the drag and not from a pending
    // load.
    MapScreenTest.settle();
    // performLongClick returns true only when a long-click listener consumed the press.
    assertTrue(lock.performLongClick());
    assertTrue(AppSettings.screenLocked);
    assertEquals("Screen locked. Long-press the lock button to unlock.", ShadowToast.getTextOfLatestToast());
    assertEquals(R.drawable.screenmylocation36, icon(lock));

    // Locked: the buttons only tell so, a drag leaves the map where it is.
    int scale = ctl().camera.scale;
    int lon = ctl().camera.centerLongitude;
    // Clears the first lock toast, so the next assertion proves that the imgbutzi click raised its
    // own.
    ShadowToast.reset();
    app.findViewById(R.id.imgbutzi).performClick();
    assertEquals("Screen locked. Long-press the lock button to unlock.", ShadowToast.getTextOfLatestToast());
    // A 100 px drag to the left: while locked, neither the scale nor the centre may change.
    MapScreenTest.drag(map(), 200, 200, 100, 200);
    assertEquals(scale, ctl().camera.scale);
    assertEquals(lon, ctl().camera.centerLongitude);

    lock.performLongClick();
    assertFalse(AppSettings.screenLocked);
    assertEquals(R.drawable.mylocation36, icon(lock));
    MapScreenTest.drag(map(), 200, 200, 100, 200);
    // Unlocked, the same leftward drag moves the centre east, so its longitude grows.
    assertTrue(ctl().camera.centerLongitude > lon);
  }
}
