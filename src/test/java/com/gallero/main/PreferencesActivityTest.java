/*
 * Robolectric tests of the privacy actions on the Preferences screen. Clearing history, cookies or
 * the cache each asks a Yes/No question first and acts only on Yes. History rows are made by
 * calling the WebView client's onPageFinished directly and are counted through the HistoryProvider
 * URI. openPreferences goes through MainActivity's menu and leaves main set for those lookups.
 */
package com.gallero.main;

import static com.gallero.main.MainActivityTest.startMain;
import static com.gallero.main.MainActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.preference.Preference;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.gallero.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

	private MainActivity main;

	private PreferencesActivity openPreferences() {
		main = startMain();
		shadowOf(main).clickMenuItem(2);
		return Robolectric.buildActivity(PreferencesActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
	}

	/** Clicks the preference and answers its question; Yes waits for the progress dialog to close. */
	private static void clickAndAnswer(PreferencesActivity preferences, String key, int button)
			throws InterruptedException {
		Preference preference = preferences.findPreference(key);
		// Calls the click listener directly, then idles the looper so the question dialog is
		// showing before its button is pressed.
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Dialog progress = ShadowDialog.getLatestDialog();
		waitUntil(() -> !progress.isShowing());
	}

	private int historySize() {
		// A null projection and selection return every row, and try-with-resources closes the
		// cursor.
		try (Cursor history = main.getContentResolver().query(BookmarksProviderWrapper.HISTORY_URI, null,
				null, null, null)) {
			return history.getCount();
		}
	}

	@Test
	public void clearHistoryAsksFirst() throws Exception {
		PreferencesActivity preferences = openPreferences();
		WebView webView = (WebView) main.findViewById(R.id.webview);
		// Calls the client as if two pages had finished loading, which records two visits without
		// any network.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://example.com/1");
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://example.com/2");
		assertEquals(2, historySize());

		// Answering No first shows that nothing is deleted until the question is confirmed.
		clickAndAnswer(preferences, "PrivacyClearHistory", AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, historySize());
		clickAndAnswer(preferences, "PrivacyClearHistory", AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, historySize());
	}

	@Test
	public void clearCookiesAndCache() throws Exception {
		PreferencesActivity preferences = openPreferences();
		CookieManager.getInstance().setCookie("http://example.com/", "session=42");
		// A file is placed in the cache folder so that clearing has something to remove. The check
		// afterwards wants the whole folder empty, not just the WebView part.
		File cached = new File(preferences.getCacheDir(), "WebView/page");
		cached.getParentFile().mkdirs();
		cached.createNewFile();

		clickAndAnswer(preferences, "PrivacyClearCookies", AlertDialog.BUTTON_POSITIVE);
		// getCookie gives null once no cookie is left for the URL.
		assertNull(CookieManager.getInstance().getCookie("http://example.com/"));
		clickAndAnswer(preferences, "PrivacyClearCache", AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, preferences.getCacheDir().list().length);
	}

	@Test
	public void backCloses() {
		PreferencesActivity preferences = openPreferences();
		preferences.findViewById(R.id.preferencesBackButton).performClick();
		assertTrue(preferences.isFinishing());
	}
}
