/*
 * Robolectric test of the third-party map list reached from the map list's options menu. The
 * served maps are copied into a temporary folder, the stubs.data property is pointed at it and
 * LocMate is restarted. The test then builds ThirdParties from the intent the map list started.
 * Loading and downloading happen off the main thread, so awaitDownload polls the progress dialog.
 * position maps a link name to its index in the static ThirdParties.thirdPartyLinks.
 */
package com.brilalix.gpsmates;

import static com.brilalix.gpsmates.MapListTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilalix.locmate.LocMateStartTest;
import com.brilalix.locmate.R;
import com.brilalix.mapengine.AppState;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The third-party map list of the map list's menu: the list and the maps come from the map server's
 * stand-in, which offers the files of stubs/data/maps.
 */
@RunWith(RobolectricTestRunner.class)
public class MapListThirdPartiesTest {

  /** Waits until the download thread has closed the progress dialog of the screen. */
  private static void awaitDownload() throws InterruptedException {
    // Up to 250 rounds of 20 ms, about five seconds. Each round idles the main looper so that a
    // dialog dismissal queued there can run.
    for (int i = 0; i < 250 && ShadowDialog.getLatestDialog().isShowing(); i++) {
      Thread.sleep(20);
      idle();
    }
    assertTrue(!ShadowDialog.getLatestDialog().isShowing());
  }

  private static int position(String name) {
    // The index in thirdPartyLinks is passed to performItemClick as the list position, so the two
    // orders must match.
    for (int i = 0; i < ThirdParties.thirdPartyLinks.size(); i++)
      if (((IconLink) ThirdParties.thirdPartyLinks.get(i)).name.equals(name)) return i;
    throw new AssertionError("no entry " + name);
  }

  @Test
  public void listsTheProvidersDownloadsAMapAndOpensAProviderPage() throws Exception {
    // The map server's stand-in serves a copy of its maps, so that one can go missing.
    File served = new File(Files.createTempDirectory("server").toFile(), "maps");
    served.mkdirs();
    for (File f : new File("stubs/data/maps").listFiles()) Files.copy(f.toPath(), new File(served, f.getName()).toPath());
    // Set before start so the started app sees it. It names the folder that contains maps, not
    // maps itself.
    System.setProperty("stubs.data", served.getParent());
    MapListTest.app = LocMateStartTest.start();
    ListMaps list = MapListTest.openList(0);
    // Options id 8 starts ThirdParties for a result. The intent is captured and the activity is
    // built by hand.
    MapListTest.option(list, 8);
    Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
    ThirdParties parties = Robolectric.buildActivity(ThirdParties.class, request).setup().visible().get();
    // The first wait covers loading the link list that the screen shows.
    awaitDownload();
    ListView lv = parties.getListView();
    // Three entries: one provider and two maps.
    assertEquals(3, lv.getCount());
    // getChildAt works here because the activity was made visible and its rows laid out.
    assertEquals("Alpine Club", ((TextView) lv.getChildAt(0).findViewById(R.id.text)).getText().toString());
    assertNotNull(((BitmapDrawable) ((ImageView) lv.getChildAt(0).findViewById(R.id.icon)).getDrawable()).getBitmap());
    // Every link's icon is checked for a width of 32 px, the provider's and the maps' alike.
    for (String name : new String[] {"Alpine Club", "Munich Centre", "Olympiapark"})
      assertEquals(32, ((IconLink) ThirdParties.thirdPartyLinks.get(position(name))).icon.getWidth());

    // A map entry downloads its file into the map folder and registers it.
    lv.performItemClick(null, position("Olympiapark"), 0);
    awaitDownload();
    File map = new File(AppSettings.mapDir, "Olympiapark.nmap");
    // Byte-for-byte equal to the source file, not merely present.
    assertArrayEquals(Files.readAllBytes(new File("stubs/data/maps/Olympiapark.nmap").toPath()), Files.readAllBytes(map.toPath()));
    assertEquals(map.getPath(), MapListTest.overlay(0, "Olympiapark").path);
    // A map the server no longer has (404) leaves no file behind, and the failure shows.
    new File(served, "Munich Centre.nmap").delete();
    // Only the served copy was deleted, so this download fails while stubs/data/maps stays intact.
    lv.performItemClick(null, position("Munich Centre"), 0);
    awaitDownload();
    assertFalse(new File(AppSettings.mapDir, "Munich Centre.nmap").exists());
    // The toast carries the exception's string, so the text starts with its class name.
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("java.io.FileNotFoundException"));

    // The provider's page opens in the browser.
    lv.performItemClick(null, position("Alpine Club"), 0);
    // The browser is started with startActivity rather than for a result, which is why
    // getNextStartedActivity finds it.
    Intent browser = shadowOf(parties).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("http://www.alpenverein.example/karten/", browser.getDataString());

    // Back in the map list, the downloaded map is listed.
    shadowOf(list).receiveResult(request, Activity.RESULT_CANCELED, null);
    // The cancelled result alone makes the list reload. Its count now matches AppState's maps,
    // including the download.
    assertEquals(AppState.getInstance().getOverlays(0).size(), list.getListView().getCount());
    assertEquals("nmap (Offline)", MapListTest.text(MapListTest.row(list, "Olympiapark"), R.id.textsmall));
  }
}
