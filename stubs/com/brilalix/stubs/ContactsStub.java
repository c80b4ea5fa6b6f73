// Stand-in for the Android contacts provider (authority com.android.contacts), which Robolectric
// lacks. It answers the queries of ModernContactsAccess and ListMaps: the picked contact
// (content://com.android.contacts/contacts/<id>: _id, display_name), its phone rows
// (Phone.CONTENT_URI with "contact_id = ?": data1 number, data2 type) and its postal row
// (Data.CONTENT_URI with "contact_id = ? AND mimetype = ?": data4 street, data7 city, data9
// postcode, data10 country). The contacts come from contacts.txt in the stand-ins' data folder,
// one a line: id|display name|mobile number|home number|country|city|postcode|street.
// Register it in a test with Robolectric.setupContentProvider(ContactsStub.class, ContactsContract.AUTHORITY).
package com.brilalix.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactsStub extends ContentProvider {

    private static final int CONTACTS = 1;
    private static final int CONTACT = 2;
    private static final int DATA = 3;
    private static final int PHONES = 4;

    private static final String[] CONTACT_COLUMNS = { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER };
    private static final String[] DATA_COLUMNS = { Data._ID, Data.CONTACT_ID, Data.MIMETYPE, Data.DISPLAY_NAME,
            Data.DATA1, Data.DATA2, StructuredPostal.STREET, StructuredPostal.CITY, StructuredPostal.POSTCODE,
            StructuredPostal.COUNTRY };

    private static final Pattern CLAUSE = Pattern.compile("\\s*(\\w+)\\s*=\\s*\\?\\s*");

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    @Override
    public boolean onCreate() {
        matcher.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        matcher.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT);
        matcher.addURI(ContactsContract.AUTHORITY, "data", DATA);
        matcher.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int kind = matcher.match(uri);
        if (kind == UriMatcher.NO_MATCH) throw new IllegalArgumentException("unknown uri " + uri);
        String[] columns = kind <= CONTACT ? CONTACT_COLUMNS : DATA_COLUMNS;
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : columns);
        for (Map<String, Object> row : rows(kind <= CONTACT)) {
            if (kind == CONTACT && !row.get(Contacts._ID).toString().equals(uri.getLastPathSegment())) continue;
            if (kind == PHONES && !Phone.CONTENT_ITEM_TYPE.equals(row.get(Data.MIMETYPE))) continue;
            if (!matches(row, selection, selectionArgs)) continue;
            Object[] values = new Object[cursor.getColumnCount()];
            for (int i = 0; i < values.length; i++) values[i] = row.get(cursor.getColumnName(i));
            cursor.addRow(values);
        }
        return cursor;
    }

    /** Selections of the form "col = ? AND col = ?", with the arguments in order. */
    private static boolean matches(Map<String, Object> row, String selection, String[] args) {
        if (selection == null || selection.trim().isEmpty()) return true;
        String[] clauses = selection.split("(?i)\\s+AND\\s+");
        for (int i = 0; i < clauses.length; i++) {
            Matcher m = CLAUSE.matcher(clauses[i]);
            if (!m.matches()) throw new IllegalArgumentException("unsupported selection " + selection);
            Object value = row.get(m.group(1));
            if (value == null || !value.toString().equals(args[i])) return false;
        }
        return true;
    }

    /** The contact rows, or the data rows (phones and postal addresses), from contacts.txt. */
    private static List<Map<String, Object>> rows(boolean contacts) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        List<String> lines;
        try {
            lines = StubServer.dataLines("contacts.txt");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        int dataId = 0;
        for (String line : lines) {
            String[] f = line.split("\\|", -1);
            long id = Long.parseLong(f[0].trim());
            if (contacts) {
                rows.add(row(Contacts._ID, id, Contacts.DISPLAY_NAME, f[1],
                        Contacts.HAS_PHONE_NUMBER, f[2].isEmpty() && f[3].isEmpty() ? 0 : 1));
                continue;
            }
            if (!f[2].isEmpty())
                rows.add(row(Data._ID, ++dataId, Data.CONTACT_ID, id, Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE,
                        Data.DISPLAY_NAME, f[1], Phone.NUMBER, f[2], Phone.TYPE, Phone.TYPE_MOBILE));
            if (!f[3].isEmpty())
                rows.add(row(Data._ID, ++dataId, Data.CONTACT_ID, id, Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE,
                        Data.DISPLAY_NAME, f[1], Phone.NUMBER, f[3], Phone.TYPE, Phone.TYPE_HOME));
            if (!(f[4] + f[5] + f[6] + f[7]).isEmpty())
                rows.add(row(Data._ID, ++dataId, Data.CONTACT_ID, id, Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE,
                        Data.DISPLAY_NAME, f[1], StructuredPostal.FORMATTED_ADDRESS, f[7] + "\n" + f[6] + " " + f[5] + "\n" + f[4],
                        StructuredPostal.TYPE, StructuredPostal.TYPE_HOME, StructuredPostal.STREET, f[7],
                        StructuredPostal.CITY, f[5], StructuredPostal.POSTCODE, f[6], StructuredPostal.COUNTRY, f[4]));
        }
        return rows;
    }

    private static Map<String, Object> row(Object... pairs) {
        Map<String, Object> row = new HashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) row.put((String) pairs[i], pairs[i + 1]);
        return row;
    }

    @Override
    public String getType(Uri uri) {
        switch (matcher.match(uri)) {
        case CONTACTS:
            return Contacts.CONTENT_TYPE;
        case CONTACT:
            return Contacts.CONTENT_ITEM_TYPE;
        case DATA:
            return Data.CONTENT_TYPE;
        case PHONES:
            return Phone.CONTENT_TYPE;
        default:
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only stand-in");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only stand-in");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only stand-in");
    }
}
