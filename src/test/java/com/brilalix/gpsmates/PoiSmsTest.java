/*
 * Checks the SMS paths of the POI features: a stored POI sent as a meeting point to a picked
 * contact, the own position sent with free text, and a received position SMS turned into a POI
 * file. ContactsStub is registered as the contacts provider, outgoing messages are read back from
 * Robolectric's SmsManager shadow, and incoming ones are broadcast as the phone would deliver
 * them. Results of the contact picker and of the nested list screens are handed back by hand with
 * receiveResult, each screen's result code and intent passing to the screen that started it.
 */
package com.brilalix.gpsmates;

import static com.brilalix.gpsmates.PoiApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.brilalix.locmate.LocMate;
import com.brilalix.locmate.LocMateStartTest;
import com.brilalix.mapengine.Marker;
import com.brilalix.stubs.ContactsStub;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** J46-J48: a POI sent as meeting point, an info SMS, a received position SMS. */
@RunWith(RobolectricTestRunner.class)
public class PoiSmsTest {

  /**
   * A picker result whose data is the contact URI with this row id, in the form the contact picker
   * returns; the id selects a row of ContactsStub.
   */
  private static Intent contact(long id) {
    return new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));
  }

  private static ShadowSmsManager.TextSmsParams lastSms() {
    // The destination and text of the last message sent through the default SmsManager, as
    // Robolectric's shadow records them.
    return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
  }

  private static EditText edit(android.view.View v) {
    // Depth-first search of the view tree for the first EditText, returning null when there is
    // none; the loop condition also ends at once for a view that is not a ViewGroup.
    if (v instanceof EditText) return (EditText) v;
    for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
      EditText e = edit(((android.view.ViewGroup) v).getChildAt(i));
      if (e != null) return e;
    }
    return null;
  }

  @Test
  public void sendsAPoiAsMeetingPointToAPickedContact() throws Exception {
    LocMate app = LocMateStartTest.start();
    // Registers ContactsStub under the contacts authority so that the app's query for the picked
    // contact reaches it.
    Robolectric.setupContentProvider(ContactsStub.class, ContactsContract.AUTHORITY);
    receiveSms(app, "Carl", "Here", "47.25 N 10.75 E 800 m");
    ListMapDetails details = openPoi(app, "Carl (12h30)");
    contextItem(details.getListView(), 0, "Send as meeting point");
    Intent pick = shadowOf(details).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_PICK, pick.getAction());
    // The picked contact goes up through the waypoint list and the POI list to the map screen.
    shadowOf(details).receiveResult(pick, Activity.RESULT_OK, contact(2));
    // The order matters: the innermost screen gets the picker result first, and each outer screen
    // then receives the code and intent the inner one finished with.
    shadowOf(list).receiveResult(detailsIntent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
    shadowOf(app).receiveResult(listIntent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    idle();

    AlertDialog info = latestDialog(); // dialog 7
    // Checks row 1 of the info dialog's single-choice list before confirming; the confirmation
    // then quotes that row's text after the number.
    info.getListView().setItemChecked(1, true);
    info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    AlertDialog confirm = latestDialog(); // dialog 14
    assertEquals("+43 664 7654321: Meet me here.", shadowOf(confirm).getMessage().toString());
    confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals("+43 664 7654321", lastSms().getDestinationAddress());
    // The pattern lets the sender's name and the timestamp vary, while the POI's coordinates are
    // fixed to five decimals and the height to whole metres.
    assertTrue(lastSms().getText(), lastSms().getText().matches(
        "GPS-Mate: Position of \\S+ \\([0-9:/ ]+\\) Meet me here\\. \\(47\\.25000 N 10\\.75000 E 800 m\\)"));
  }

  @Test
  public void sendsAnInfoSmsWithOwnText() throws Exception {
    LocMate app = LocMateStartTest.start();
    Robolectric.setupContentProvider(ContactsStub.class, ContactsContract.AUTHORITY);
    // A GPS fix gives the message a position to report; the expected text ends with these same
    // coordinates and height.
    LocMateStartTest.fix(app, 48.1372, 11.5754, 520.0, 0f);
    RoboMenu menu = new RoboMenu(app);
    app.onCreateOptionsMenu(menu);
    app.onOptionsItemSelected(menu.findItem(7)); // Send position
    Intent pick = shadowOf(app).getNextStartedActivityForResult().intent;
    shadowOf(app).receiveResult(pick, Activity.RESULT_OK, contact(1));
    idle();

    AlertDialog info = latestDialog();
    EditText own = edit(info.getWindow().getDecorView());
    own.requestFocus(); // picks the free-text row
    own.setText("At the fountain");
    // Giving the free-text field the focus is enough to check row 3 of the list, without any click
    // on the row.
    assertTrue(info.getListView().isItemChecked(3));
    info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals("+49 171 1234567", lastSms().getDestinationAddress());
    assertTrue(lastSms().getText(), lastSms().getText().endsWith(" At the fountain (48.13720 N 11.57540 E 520 m)"));
  }

  @Test
  public void turnsAReceivedPositionSmsIntoAPoi() throws Exception {
    LocMate app = LocMateStartTest.start();
    String body = receiveSms(app, "Anna", "Meet me", "48.13722 N 11.57556 E 520 m");
    // The whole received message is shown as a toast.
    assertEquals(body, ShadowToast.getTextOfLatestToast());
    assertEquals("Anna (12h30)", app.lastSmsName);
    // The POI is read back from the .TUR file in the POI directory that carries the POI's name.
    Marker poi = markers(AppSettings.poiDir + "Anna (12h30).TUR").get(0);
    assertEquals("Anna (12h30)", poi.name);
    assertEquals(body, poi.description);
    assertEquals("android", poi.details.iconName);
    assertEquals(u(48.13722), poi.position.latitude);
    assertEquals(u(11.57556), poi.position.longitude);
    assertEquals(52000, poi.position.elevation);

    // A name that leads out of the POI folder is refused.
    receiveSms(app, "../../Evil", "Hi", "48.1 N 11.5 E 500 m");
    assertFalse(new File(AppSettings.poiDir + "../../Evil (12h30).TUR").exists());
    // lastSmsName keeping the earlier name shows that the refused message was not taken as the
    // latest one.
    assertEquals("Anna (12h30)", app.lastSmsName);
  }
}
