/*
 * Serves the search box's suggestions. The base provider returns the saved recent queries. For a
 * suggestion query with non-empty typed text, a one-row cursor holding that text is put in front
 * of them, so the typed text is the first suggestion.
 */
package com.almero.app.safetymode;

import android.app.SearchManager;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Keeps the address search's recent queries as suggestions, below the text being typed, so that
 * tapping the typed text searches it.
 */
public class SearchProvider extends SearchRecentSuggestionsProvider {
    public static final String AUTHORITY = "com.almero.app.safetymode.SearchProvider";
    public static final int MODE = DATABASE_MODE_QUERIES;

    public SearchProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor recent = super.query(uri, projection, selection, selectionArgs, sortOrder);
        if (!SearchManager.SUGGEST_URI_PATH_QUERY.equals(uri.getLastPathSegment()) || TextUtils.isEmpty(selectionArgs[0])) {
            return recent;
        }
        // Reusing the recent cursor's column names lets MergeCursor stack the two cursors. Columns
        // other than the two set here stay null in the typed row.
        MatrixCursor typed = new MatrixCursor(recent.getColumnNames());
        typed.newRow().add(SearchManager.SUGGEST_COLUMN_TEXT_1, selectionArgs[0])
                .add(SearchManager.SUGGEST_COLUMN_QUERY, selectionArgs[0]);
        return new MergeCursor(new Cursor[] { typed, recent });
    }
}
