/*
 * Robolectric tests that walk the map's forward buttons through Profile and GeoCaching to the
 * Cockpit. They check the compass line GeoCaching draws for a route target, that GPS keeps running
 * along the chain, and that result 11 unwinds the chain back to the map. geoCaching drives the
 * first two steps and hands the Profile controller out through a one-element array, so a caller
 * can unwind through it later; the Cockpit test reuses it. Values are read from the static
 * GPSMate.instance, which the screens share.
 */
package com.brilalix.screens;

import static com.brilalix.locmate.LocMateStartTest.drawnText;
import static com.brilalix.locmate.LocMateStartTest.fix;
import static com.brilalix.locmate.LocMateStartTest.start;
import static com.brilalix.screens.ScreensApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.TextView;

import com.brilalix.gpsmates.Cockpit;
import com.brilalix.gpsmates.GPSMate;
import com.brilalix.gpsmates.GeoCaching;
import com.brilalix.gpsmates.Profile;
import com.brilalix.locmate.LocMate;
import com.brilalix.locmate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ScreensChainTest {

  /**
   * Map, Profile, GeoCaching by the forward buttons. LocMate hides the map's forward button (a
   * live-server limit: liveServer is already set when the map inflates); the test begins behind it
   * with a click on the hidden button, whose listener lets liveServer through.
   */
  static ActivityController<GeoCaching> geoCaching(LocMate app, ActivityController<Profile>[] profile) {
    app.findViewById(R.id.imgbutforward).performClick();
    // The Profile controller goes into the caller's array because only the GeoCaching controller
    // is returned, and a later unwind through returnTo needs both.
    profile[0] = open(app, Profile.class);
    profile[0].get().findViewById(R.id.imgbutforward).performClick();
    // Opened from the Profile's controller, since the Profile is the screen whose button started
    // GeoCaching.
    return open(profile[0], GeoCaching.class);
  }

  /**
   * Builds one event for the default sensor of the given type and delivers it to every registered
   * listener; a sensor of that type must have been added to the shadow manager beforehand.
   */
  static void sense(SensorManager sensors, int type, float... values) {
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(sensors.getDefaultSensor(type)).setValues(values).build());
  }

  @Test
  public void geoCachingShowsBearingDistanceHeightAndNameOfTheCache() throws Exception {
    LocMate app = start();
    SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    // Both sensors are added before GeoCaching opens, because the heading comes from the gravity
    // and magnetic readings together.
    shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    // A cache 1.4 km due north of the first fix and 80 m higher, reached by route navigation.
    receiveSms(app, "Anna", "48.15000 N 11.57540 E 600 m");
    navigateTo(app, "Anna (12h30)");
    fix(app, 48.1372, 11.5754, 520.0, 5.0f);
    ActivityController<GeoCaching> geo = geoCaching(app, new ActivityController[1]);

    // Lying flat, its top to magnetic north.
    sense(sensors, Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
    // Gravity along z and a field whose horizontal part lies on +y put the device's top at
    // magnetic north; the heading is read back rather than assumed, and the relative bearing must
    // be the target bearing minus it, here 0 minus heading.
    sense(sensors, Sensor.TYPE_MAGNETIC_FIELD, 0f, 20f, -40f);
    int heading = GPSMate.instance.trackingLayout.trackingView.heading;
    assertEquals(0, GPSMate.instance.targetBearing);
    assertEquals(-heading, GPSMate.instance.relativeBearing);
    // Worked: 48.15 minus 48.1372 is 0.0128 degrees due north, about 1.42 km, drawn as 1.424km;
    // 600 m minus 520 m gives Δh 80m; the bearing number reads ---° in this setup.
    assertEquals("---\u00b0 | \u0394h 80m | \u0394d 1.424km | ", drawnText(compass(geo.get())));
    // The name of the route waypoint navigated to (the route of this POI file has only its point).
    String cache = GPSMate.instance.currentCache.name;
    // Only a non-empty name is checked, as it comes from the route of the POI file; the next line
    // ties the destination field to exactly that name.
    assertTrue(cache.length() > 0);
    assertEquals(cache, ((TextView) geo.get().findViewById(R.id.gc_destination)).getText().toString());
  }

  @Test
  public void forwardButtonsChainTheScreensAndResult11UnwindsToTheMap() throws Exception {
    LocMate app = start();
    // The button is invisible, yet performClick still runs its listener, which is how geoCaching
    // gets past it.
    assertEquals(android.view.View.INVISIBLE, app.findViewById(R.id.imgbutforward).getVisibility());
    ActivityController<Profile>[] profile = new ActivityController[1];
    ActivityController<GeoCaching> geo = geoCaching(app, profile);
    geo.get().findViewById(R.id.imgbutforward).performClick();
    ActivityController<Cockpit> cockpit = open(geo, Cockpit.class);
    // Each step set keepLocationOnPause 1 before it paused its screen, so GPS kept running.
    assertEquals(1, gpsListeners(app));
    // Leaving the app from the Cockpit (keepLocationOnPause 0) stops GPS; coming back starts it again.
    cockpit.pause();
    assertEquals(0, gpsListeners(app));
    cockpit.resume();
    assertEquals(1, gpsListeners(app));

    // A tap closes the Cockpit with 11; GeoCaching and Profile pass 11 on, the map stays.
    tap(cockpit.get(), 100, 300);
    // returnTo hands the Cockpit's result to GeoCaching, which then sets 11 as its own result; the
    // same repeats one step back for the Profile.
    returnTo(geo, cockpit);
    assertEquals(11, shadowOf(geo.get()).getResultCode());
    returnTo(profile[0], geo);
    assertEquals(11, shadowOf(profile[0].get()).getResultCode());
    returnTo(app, profile[0]);
    // The map takes 11 without finishing, so the unwinding stops there and GPS still has its one
    // listener.
    assertFalse(app.isFinishing());
    assertEquals(1, gpsListeners(app));
  }
}
