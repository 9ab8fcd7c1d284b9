package com.gallero.main;

import android.content.SearchRecentSuggestionsProvider;

/**
 * The app's own history of visited pages.
 */
public class HistoryProvider extends SearchRecentSuggestionsProvider {

	public static final String AUTHORITY = "com.gallero.history";

	public HistoryProvider() {
		setupSuggestions(AUTHORITY, DATABASE_MODE_QUERIES);
	}
}
