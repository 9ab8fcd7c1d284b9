/*
 * Writes and deletes rows of HistoryProvider's suggestions table through a ContentResolver. Each
 * recorded URL is stored as both the shown text and the query, stamped with the current time in
 * milliseconds.
 */
package com.gallero.main;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

/**
 * Records and clears the history kept by HistoryProvider. The app keeps no
 * bookmarks.
 */
public class BookmarksProviderWrapper {

	public static final Uri HISTORY_URI = Uri.parse("content://"
			+ HistoryProvider.AUTHORITY + "/suggestions");

	public static void recordVisit(ContentResolver contentResolver, String url) {
		ContentValues values = new ContentValues();
		values.put("display1", url);
		values.put("query", url);
		values.put("date", System.currentTimeMillis());
		contentResolver.insert(HISTORY_URI, values);
	}

	public static void clearHistoryAndOrBookmarks(
			ContentResolver contentResolver, boolean clearHistory,
			boolean clearBookmarks) {
		// Only the history flag leads to a delete, and clearBookmarks has no effect. The null
		// selection removes every row.
		if (clearHistory)
			contentResolver.delete(HISTORY_URI, null, null);
	}
}
