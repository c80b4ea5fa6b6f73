/*
 * Implements ContactsAccess on the older android.provider.Contacts API. It reads a person's id and
 * display name from a cursor and finds their mobile number and postal address by querying the
 * phone and contact-method tables for that person id. It also sends text messages through the GSM
 * SmsManager. Both lookups scan rows in the people default sort order, stop at the first match,
 * and return an empty string when nothing matches.
 */
package com.brilalix.gpsmates;

import android.app.Activity;
import android.database.Cursor;
import android.provider.Contacts;
import android.provider.Contacts.ContactMethods;
import android.provider.Contacts.People;
import android.provider.Contacts.PeopleColumns;
import android.provider.Contacts.Phones;
import android.telephony.gsm.SmsManager;
import android.widget.HorizontalScrollView;
import android.widget.Toast;

final class LegacyContactAccessor extends ContactsAccess {
	@Override
	final String getDisplayName(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndexOrThrow(PeopleColumns.DISPLAY_NAME));
	}

	@Override
	public final void disableScrollFade(HorizontalScrollView scrollView) {
		// Nothing to do.
	}

	@Override
	final String getFullAddress(Activity activity, String contactId) { 
		// Delegates to getPostalField through the shared ContactsAccess instance with the type
		// string "1", so the first contact method whose TYPE equals it is returned.
		return ContactsAccess.instance.getPostalField(activity, contactId, Integer.valueOf(1).toString());
	}

	@Override
	final String getContactId(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndexOrThrow(People._ID));
	}

	@Override
	final String getMimeType() {
		// MIME type string for a directory of people in the legacy provider.
		return "vnd.android.cursor.dir/person";
	}

	@Override
	final String getMobileNumber(Activity activity, String contactId) {
		String result = "";
		// Selects only the phone rows whose PERSON_ID equals contactId, passed as a bound
		// argument.
		Cursor phones = activity.managedQuery(Phones.CONTENT_URI, null,
				Phones.PERSON_ID + " = ?", new String[] { contactId },
				People.DEFAULT_SORT_ORDER);

		while (phones.moveToNext()) {
			String type = phones.getString(phones.getColumnIndex(Phones.TYPE));
			// TYPE is read as text and parsed as an int; a null or non-numeric type throws
			// NumberFormatException.
			if (Integer.parseInt(type) == Contacts.PhonesColumns.TYPE_MOBILE) {
				result = phones.getString(phones.getColumnIndex(Phones.NUMBER));
				break;
			}
		}
		// The cursor is closed once the scan ends, whether or not a mobile number was found.
		phones.close();

		return result;
	}

	@Override
	final String getPostalField(Activity activity, String contactId,
			String contactField) {
		String result = "";

		Cursor contactMethods = activity.managedQuery(ContactMethods.CONTENT_URI, null,
				ContactMethods.PERSON_ID + " = ?", new String[] { contactId },
				People.DEFAULT_SORT_ORDER);

		while (contactMethods.moveToNext()) {
			String method = contactMethods.getString(contactMethods.getColumnIndexOrThrow(ContactMethods.DATA));
			String type = contactMethods.getString(contactMethods.getColumnIndex(ContactMethods.TYPE));
			// TYPE is compared as text, ignoring case, against contactField; a row with a null
			// TYPE throws NullPointerException here.
			if (type.equalsIgnoreCase(contactField)) {
				result = contactMethods.getString(contactMethods.getColumnIndex(ContactMethods.DATA));
				break;
			}
		}
		// The cursor is closed after the scan, on both the match and no-match paths.
		contactMethods.close();

		return result;
	}

	@Override
	final boolean sendSms(String mobileNumber, String displayUrl) {
		try {
			// Sends displayUrl as the message body without sent or delivery callbacks. A failure
			// is shown and returns false.
			SmsManager.getDefault().sendTextMessage(mobileNumber, null,
					displayUrl, null, null);
			return true;
		} catch (Exception e) {
			GPSMate.instance.showMessage(e.toString(), Toast.LENGTH_LONG);
			return false;
		}
	}
}
