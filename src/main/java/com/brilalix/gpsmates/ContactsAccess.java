package com.brilalix.gpsmates;

import android.app.Activity;
import android.database.Cursor;
import android.os.Build;
import android.widget.HorizontalScrollView;

/**
 * Abstract accessor interface to the contact manager
 */
public abstract class ContactsAccess {
  /**
   * The single static instance that implements the accessor interface
   */
  public final static ContactsAccess instance = 
    new Integer(Build.VERSION.SDK).intValue() < 5 ? new LegacyContactAccessor() : new ModernContactsAccess(); 
    
  /**
   * Returns the MIME type of the contacts directory
   * @return the MIME type string
   */
  abstract String getMimeType();

  /**
   * Returns the mobile number for a contact id
   * @param activity the calling activity (needed for query)
   * @param contactId a valid contact id
   * @return the mobile number (or empty if no mobile number available)
   */
  abstract String getMobileNumber(Activity activity, String contactId);

  /**
   * Returns a specific field from a postal address
   * @param activity the calling activity (needed for query)
   * @param contactId a valid contact id
   * @param field the field to retrieve
   * @return the field string
   */
  abstract String getPostalField(Activity activity, String contactId, String field);

  /**
   * Retrieves the contact id from the current contacts cursor
   * @param contacts the current cursor of the contacts manager
   * @return a valid contact id
   */
  abstract String getContactId(Cursor contacts);

  /**
   * Keeps the scroll bar of a scroll view from fading out
   * @param view the view to keep the scroll bar visible for
   */
  public abstract void disableScrollFade(HorizontalScrollView view);
  
  /**
   * Send a SMS message.
   * @param phoneNumber the phone number to send the message to
   * @param message the message text to send
   * @return false when sending failed; the error has been shown
   */
  abstract boolean sendSms(String phoneNumber, String message);
  
  /**
   * Returns the full postal address.
   * @param activity the calling activity (needed for query)
   * @param contactId a valid contact id
   * @return the formatted address string
   */
  abstract String getFullAddress(Activity activity, String contactId);
  
  /**
   * Returns the display name of a contact.
   * @param contacts the cursor returned by the query
   * @return the display name string of the contact
   */
  abstract String getDisplayName(Cursor contacts);
}
