/*
 * Answers the platform contacts authority from a fixed table of two contacts, once install
 * registers it. A query whose path has a phone_lookup segment takes the number from the last
 * segment. Hyphens are stripped on both sides, and the query returns the display name and id of
 * each contact that matches. Any other query returns the display name and number of each contact
 * whose id equals the first selection argument. The table is never changed: insert returns null,
 * delete and update report zero rows, and getType returns null.
 */
package com.almero.app.safetymode;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * The phone's own contacts as the platform's contacts provider answers them: a name lookup by
 * number and the phone rows of a contact id.
 */
public class PhoneContacts extends ContentProvider {

    /**
     * Each row is id, display name, number, in that order; query reads them by index.
     */
    private static final String[][] CONTACTS = {
        { "1", "Alice", "010-111-2222" },
        { "2", "Bob", "010-333-4444" },
    };

    public static void install() {
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor;
        if (uri.getPathSegments().contains("phone_lookup")) {
            cursor = new MatrixCursor(new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID });
            // Without the stripping, a lookup for 01011122222 would miss the stored 010-111-2222.
            String number = uri.getLastPathSegment().replace("-", "");
            for (String[] contact : CONTACTS) {
                if (contact[2].replace("-", "").equals(number)) {
                    cursor.addRow(new Object[] { contact[1], contact[0] });
                }
            }
        } else {
            cursor = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER });
            for (String[] contact : CONTACTS) {
                // This branch needs selectionArgs with the contact id as its first element; ids
                // are compared as strings, such as "1".
                if (contact[0].equals(selectionArgs[0])) {
                    cursor.addRow(new Object[] { contact[1], contact[2] });
                }
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are ignored, so the table stays the same across tests.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
