/*
 * Runs the map screen's countdown to its end three times. With the live server its end opens the
 * map downloads; without it the trial dialog appears. Its Quit ends the app only once the seconds
 * of use reach timeoutSeconds. lastFlip and quit are the shared steps, and every start goes
 * through LocMateStartTest.
 */
package com.brilalix.mapscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.brilalix.gpsmates.AppSettings;
import com.brilalix.gpsmates.GPSMate;
import com.brilalix.gpsmates.ThirdParties;
import com.brilalix.locmate.LocMate;
import com.brilalix.locmate.LocMateStartTest;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * J04: the countdown of the map screen and the usage limit behind it; both stay in force. One test
 * only: GPSMate counts the seconds of use against a static time of the app's clock, which
 * Robolectric starts again for each test.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreenCountdownTest {

  /**
   * The countdown goes down once per flip of the map's blink, which follows the wall clock (every
   * 1.024 s); from its start value, timeoutSeconds, that is half an hour. So the test waits for its
   * last flip only.
   */
  static void lastFlip() throws Exception {
    // Setting the countdown to 1 skips to the last flip, so the test waits about a second instead
    // of half an hour.
    GPSMate.dialogCountdown = 1;
    long end = System.currentTimeMillis() + 3000;
    // Each round sleeps 50 ms of wall time, which the blink follows, and moves the looper one
    // second; it gives up after 3 s.
    while (GPSMate.dialogCountdown != 0 && System.currentTimeMillis() < end) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
  }

  static AlertDialog quit() {
    AlertDialog trial = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("The trial time of this copy is over. Please register.", shadowOf(trial).getMessage());
    trial.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // "Quit"
    // The click's effects are posted, so the looper runs before the caller checks isFinishing.
    shadowOf(Looper.getMainLooper()).idle();
    return trial;
  }

  @Test
  public void theCountdownOpensTheMapDownloadsOrTheTrialDialogWhoseQuitEndsTheAppAfterTheLimit() throws Exception {
    LocMate live = LocMateStartTest.startOnMap();
    lastFlip();
    // In this default start, the countdown's end starts ThirdParties for a result with request
    // code 13 rather than showing the trial dialog.
    ShadowActivity.IntentForResult next = shadowOf(live).getNextStartedActivityForResult();
    assertEquals(ThirdParties.class.getName(), next.intent.getComponent().getClassName());
    assertEquals(13, next.requestCode);

    LocMate app = LocMateStartTest.startOnMap();
    AppSettings.liveServer = false; // behind the gate: the edition without the live server
    lastFlip();
    quit();
    assertFalse(app.isFinishing()); // less than half an hour of use

    app = LocMateStartTest.startOnMap();
    AppSettings.liveServer = false; // behind the gate
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30)); // a second of use each second
    // Thirty minutes of looper time counted at least timeoutSeconds seconds, so the limit is
    // reached before the last flip.
    assertTrue(GPSMate.instance.attempts >= AppSettings.timeoutSeconds);
    lastFlip();
    quit();
    // Past the limit, Quit finishes the activity.
    assertTrue(app.isFinishing());
  }
}
