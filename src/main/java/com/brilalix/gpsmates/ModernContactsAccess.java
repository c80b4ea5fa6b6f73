/*
 * Implements contact and SMS access with the ContactsContract provider, which ContactsAccess picks
 * for SDK level 5 and up. Lookups run as managed queries on the calling activity, and each cursor
 * is released before the method returns. Callers therefore get plain strings, which are empty when
 * nothing is found. getFullAddress builds on getPostalField and runs one query per address field.
 */
package com.brilalix.gpsmates;

import android.app.Activity;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.SmsManager;
import android.widget.HorizontalScrollView;
import android.widget.Toast;

final class ModernContactsAccess extends ContactsAccess {
  @Override
  final String getMimeType() {
    return "vnd.android.cursor.dir/contact";
  }  

  @Override
  final String getMobileNumber(Activity activity, String id) {
    String ret = "";
    // Selects every phone row of the contact, with the id bound as a parameter rather than spliced
    // into the selection text.
    Cursor pCur = activity.managedQuery(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = ?", new String[] { id }, null);
    while (pCur.moveToNext()) {
      // The loop stops at the first mobile number, and a contact with none returns an empty
      // string.
      int type = Integer.parseInt(pCur.getString(pCur.getColumnIndex(Phone.TYPE)));
      if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
        ret = pCur.getString(pCur.getColumnIndex(Phone.NUMBER));
        break;
      }
    }
    // A managed cursor closed here must no longer be managed, or the activity requeries it on
    // restart.
    activity.stopManagingCursor(pCur);
    pCur.close();
    return ret;
  }
    
  /**
   * Gets the address from the stored row in the database.
   * 
   * @param id - the id to use for lookup
   */
  @Override
  final String getPostalField(Activity activity, String id, String field) {

    // Build the Cursor selection parameters.
    String whereName = ContactsContract.Data.CONTACT_ID + " = ?"
      + " AND " + ContactsContract.Data.MIMETYPE + " = ?";
    String[] whereNameParams = new String[] {
      id, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
    };

    // Perform the Cursor query.
    Cursor addressCur =
      activity.managedQuery(ContactsContract.Data.CONTENT_URI, null, whereName, whereNameParams, null);

    // Extract the field from the Cursor.
    addressCur.moveToFirst();

    // Only the first postal row is read. With no row or no such column, getString throws and the
    // empty default stays; a null field also becomes empty.
    int i = addressCur.getColumnIndex(field);
    String ret = "";
    try {
      ret = addressCur.getString(i);
      if (ret == null) ret = new String("");
    } catch (Exception e) {}

    activity.stopManagingCursor(addressCur);
    addressCur.close();
    return ret;
  }

  @Override
  final String getContactId(Cursor contacts) {
    // Throws if the cursor has no _ID column, and the cursor must already be positioned on a row.
    return contacts.getString(contacts.getColumnIndexOrThrow(Contacts._ID));
  }

  @Override
  public final void disableScrollFade(HorizontalScrollView view) {
    view.setScrollbarFadingEnabled(false);
  }
  
  @Override
  final boolean sendSms(String phoneNumber, String message) {
    try {
      SmsManager sms = SmsManager.getDefault();
      // No sent or delivery intents are passed, so only an exception thrown right here counts as a
      // failure.
      sms.sendTextMessage(phoneNumber, null, message, null, null);
      return true;
    } catch (Exception e) {
      GPSMate.instance.showMessage(e.toString(), Toast.LENGTH_LONG);
      return false;
    }
  }
  
  @Override
  final String getFullAddress(Activity activity, String id) {
    // Fields are joined as country, city, postcode and street with ", ". A missing field leaves
    // its slot empty, so a contact with no address gives ", , , ".
    String city = this.getPostalField(activity, id, ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY);
    city += ", " + this.getPostalField(activity, id, ContactsContract.CommonDataKinds.StructuredPostal.CITY);
    city += ", " + this.getPostalField(activity, id, ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE);
    city += ", " + this.getPostalField(activity, id, ContactsContract.CommonDataKinds.StructuredPostal.STREET);
    return city;
  }
  
  @Override
  final String getDisplayName(Cursor contacts) {
    return contacts.getString(contacts.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
  }
}
