/*
 * Maps two content URIs, one per table, onto two tables in one SQLite database and runs each
 * operation on the table the URI names. Every write notifies observers of the URI it was given,
 * and every query cursor is registered on that URI. Lists reading through it therefore refresh
 * after any insert, update or delete.
 */
package com.almero.app.safetymode.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores the safety-mode contacts and the saved return destinations. Selection, arguments and
 * sort order are passed through to SQLite as given.
 */
public class SafetyModeProvider extends ContentProvider {

	public static final String AUTHORITY = "com.almero.app.safetymode.contentprovider";

	private static final String TABLE_CONTACTS = "contacts";
	private static final String TABLE_DESTINATION = "destination";

	public static final Uri CONTENT_URI_CONTACTS = Uri.parse("content://" + AUTHORITY + "/" + TABLE_CONTACTS);
	public static final Uri CONTENT_URI_DESTINATION = Uri.parse("content://" + AUTHORITY + "/" + TABLE_DESTINATION);

	/**
	 * These names match the CREATE TABLE statements in DatabaseHelper, so the two must change
	 * together.
	 */
	public static final String[] ALL_PROJECTION_CONTACTS = { "_id", "timestamp", "name", "number" };
	public static final String[] ALL_PROJECTION_DESTINATION = { "_id", "timestamp", "address", "latitude", "longitude", "checked" };

	private static final int CONTACTS = 1;
	private static final int DESTINATION = 2;

	/**
	 * Only the bare table paths match. A URI with a row id appended, such as the one insert
	 * returns, matches nothing, and getTable throws for it.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI(AUTHORITY, TABLE_CONTACTS, CONTACTS);
		sUriMatcher.addURI(AUTHORITY, TABLE_DESTINATION, DESTINATION);
	}

	private DatabaseHelper mHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// Raising this version number runs the empty onUpgrade, which leaves the existing
			// tables as they are.
			super(context, "safetymode.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_CONTACTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "timestamp TEXT, name TEXT, number TEXT)");
			// Every column except checked is TEXT, including the timestamps and coordinates. An
			// insert that leaves out checked gets 0.
			db.execSQL("CREATE TABLE " + TABLE_DESTINATION + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "timestamp TEXT, address TEXT, latitude TEXT, longitude TEXT, checked INTEGER DEFAULT 0)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		// SQLiteOpenHelper opens or creates the database only on the first getReadableDatabase or
		// getWritableDatabase call.
		mHelper = new DatabaseHelper(getContext());
		return true;
	}

	private static String getTable(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case CONTACTS:
			return TABLE_CONTACTS;
		case DESTINATION:
			return TABLE_DESTINATION;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = mHelper.getReadableDatabase().query(getTable(uri), projection, selection,
				selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mHelper.getWritableDatabase().insert(getTable(uri), null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		// The new row id is appended to the table URI. For example, .../contacts with id 5 gives
		// .../contacts/5.
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().update(getTable(uri), values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().delete(getTable(uri), selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// Returns one directory type per table, built from the table name. No single-row type is
		// given, since row-id URIs never match.
		return "vnd.android.cursor.dir/vnd.almero.safetymode." + getTable(uri);
	}
}
