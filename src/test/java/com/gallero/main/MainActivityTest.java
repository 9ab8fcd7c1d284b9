/*
 * Robolectric tests of MainActivity. They check that typed text becomes a load or a search, that
 * searches follow the engine chosen in Preferences, and that the Make PDF Intent carries the
 * page's URL, title, cookies and an HTML provider. startMain, waitUntil and go are package helpers
 * that the Make PDF and Preferences tests also use. go reports the URL that the shadow WebView
 * loaded last.
 */
package com.gallero.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.gallero.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static MainActivity startMain() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Polls up to 600 times, 50 ms apart (about 30 s), and runs pending main-looper tasks between
	 * polls so that posted UI work can happen. It fails with "timed out" if the condition never
	 * holds.
	 */
	static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
		boolean finished = false;
		for (int i = 0; i < 600 && !(finished = done.getAsBoolean()); i++) {
			Thread.sleep(50);
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", finished);
	}

	static String go(MainActivity main, String text) {
		((EditText) main.findViewById(R.id.UrlText)).setText(text);
		main.findViewById(R.id.GoBtn).performClick();
		// Gives null when nothing has been loaded yet, which is how an entry of only spaces shows
		// up.
		return shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	@Test
	public void goLoadsTheTypedAddressAndEmptyDoesNothing() {
		MainActivity main = startMain();
		assertNull(go(main, "  "));
		assertEquals("http://example.com/a", go(main, "example.com/a"));
		assertEquals("https://example.org/", go(main, "https://example.org/"));
	}

	@Test
	public void wordsAreSearchedWithTheEngineChosenInPreferences() {
		MainActivity main = startMain();
		// Uri.encode turns the space into %20 after the default engine's prefix.
		assertEquals("https://www.google.com/search?q=pdf%20tools", go(main, "pdf tools"));

		// Menu item 2 is MENU_PREFERENCES.
		shadowOf(main).clickMenuItem(2);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());
		PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		((ListPreference) preferences.findPreference("SearchEngine")).setValue("https://www.bing.com/search?q=");

		// go already uses the new prefix without a restart, and searchUrl is set only in
		// applyPreferences, so changing the preference has to lead to that call.
		assertEquals("https://www.bing.com/search?q=pdf", go(main, "pdf"));
	}

	@Test
	public void makePdfHandsOverThePage() {
		MainActivity main = startMain();
		go(main, "http://example.com/page");
		// The cookie is set after the load, so the Intent's cookies are read from CookieManager
		// when the menu item is clicked.
		CookieManager.getInstance().setCookie("http://example.com/page", "session=42");

		shadowOf(main).clickMenuItem(1);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(MakePdfActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("http://example.com/page", intent.getStringExtra("url"));
		assertEquals(((WebView) main.findViewById(R.id.webview)).getTitle(), intent.getStringExtra("title"));
		assertEquals("session=42", intent.getStringExtra("cookies"));
		assertTrue(intent.getSerializableExtra("htmlProvider") instanceof HtmlContentProvider);
	}
}
