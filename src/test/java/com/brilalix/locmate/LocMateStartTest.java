package com.brilalix.locmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilalix.gpsmates.AppSettings;
import com.brilalix.gpsmates.GPSMate;
import com.brilalix.mapengine.MapCamera;
import com.brilalix.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as a user does: LocMate under Robolectric with the stand-ins of stubs/ running.
 * README's start command runs this class; it prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LocMateStartTest {

  /** Starts LocMate with the stand-ins and waits until the licence answer is on screen. */
  public static LocMate start() throws Exception {
    StubServer.start();
    LocMate app = Robolectric.buildActivity(LocMate.class).setup().get();
    // The licence stand-in answers from its own thread; its answer is posted to the UI thread.
    for (int i = 0; i < 100 && GPSMate.licenseState != -1; i++) {
      Thread.sleep(20);
    }
    shadowOf(Looper.getMainLooper()).idle();
    return app;
  }

  /** A GPS fix from Robolectric's LocationManager. */
  public static void fix(Context context, double lat, double lon, double alt, float speed) {
    LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLatitude(lat);
    l.setLongitude(lon);
    l.setAltitude(alt);
    l.setSpeed(speed);
    l.setTime(System.currentTimeMillis());
    shadowOf(lm).simulateLocation(l);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void print(View v, String indent) {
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
    assertEquals((int) (11.5754 * 1.7453292519943295E06), GPSMate.currentPosition.longitude);
    assertEquals((int) (48.1372 * 1.7453292519943295E06), camera.gpsLatitude);
    assertEquals(180, GPSMate.currentPosition.precision);
    System.out.println("After a fix at 48.1372N 11.5754E: info bar \"" + GPSMate.instance.topInfoText
        + "\" / \"" + GPSMate.instance.middleInfoText + "\" / \"" + GPSMate.instance.largeInfoText + "\"");
  }
}
