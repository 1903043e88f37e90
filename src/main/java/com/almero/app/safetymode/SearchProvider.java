package com.almero.app.safetymode;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Keeps the address search's recent queries as suggestions.
 */
public class SearchProvider extends SearchRecentSuggestionsProvider {
    public static final String AUTHORITY = "com.almero.app.safetymode.SearchProvider";
    public static final int MODE = DATABASE_MODE_QUERIES;

    public SearchProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
