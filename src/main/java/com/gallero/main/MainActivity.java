/*
 * A WebView browser. Go turns the typed text into a page load or a search, and each finished load
 * is recorded in history. The menu starts Make PDF with the current page's URL, title and cookies,
 * or opens Preferences. The running activity is kept in the static INSTANCE so that
 * WebViewHtmlProvider, which travels in the Intent, can reach the WebView. A page's HTML comes
 * back by injected JavaScript calling HtmlReader, which hands it to the consumer that getHtml
 * stored last.
 */
package com.gallero.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.gallero.R;

/**
 * The browser: the app's launcher, which opens Make PDF and Preferences.
 */
public class MainActivity extends Activity {

	/**
	 * Set in onCreate and replaced by each new instance, so getHtml always works on the activity
	 * created last.
	 */
	public static MainActivity INSTANCE = null;

	private static final int MENU_MAKE_PDF = 1;

	private static final int MENU_PREFERENCES = 2;

	/**
	 * Static, so that HtmlReader, which the page's script calls, finds the consumer stored by the
	 * latest getHtml.
	 */
	private static HtmlContentConsumer htmlContentConsumer;

	private WebView webView;

	private EditText urlText;

	private String searchUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		INSTANCE = this;
		setContentView(R.layout.main);
		urlText = (EditText) findViewById(R.id.UrlText);
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// Exposes HtmlReader to page scripts as window.HTMLOUT, which only works because
		// JavaScript is enabled on the line above.
		webView.addJavascriptInterface(new HtmlReader(), "HTMLOUT");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				BookmarksProviderWrapper.recordVisit(getContentResolver(), url);
			}
		});
		findViewById(R.id.GoBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				go(urlText.getText().toString().trim());
			}
		});
		applyPreferences();
	}

	/**
	 * Reads the SearchEngine preference and falls back to the Google search URL resource. go
	 * appends the encoded words to this prefix.
	 */
	public void applyPreferences() {
		searchUrl = PreferenceManager.getDefaultSharedPreferences(this).getString(
				"SearchEngine", getString(R.string.Constants_SearchUrlGoogle));
	}

	private void go(String text) {
		if (text.length() == 0)
			return;
		if (text.contains("://"))
			webView.loadUrl(text);
		else if (text.contains(".") && !text.contains(" "))
			webView.loadUrl("http://" + text);
		else
			webView.loadUrl(searchUrl + Uri.encode(text));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_MAKE_PDF, 0, R.string.BrowserMenu_MakePDF);
		menu.add(0, MENU_PREFERENCES, 0, R.string.Main_MenuPreferences);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_MAKE_PDF:
			Intent makePdf = new Intent(this, MakePdfActivity.class);
			makePdf.putExtra("url", webView.getUrl());
			makePdf.putExtra("title", webView.getTitle());
			makePdf.putExtra("cookies",
					CookieManager.getInstance().getCookie(webView.getUrl()));
			makePdf.putExtra("htmlProvider", new WebViewHtmlProvider());
			startActivity(makePdf);
			return true;
		case MENU_PREFERENCES:
			startActivity(new Intent(this, PreferencesActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Has the WebView hand the page's HTML to the consumer, through HtmlReader.
	 */
	static class WebViewHtmlProvider implements HtmlContentProvider {
		private static final long serialVersionUID = 1L;

		@Override
		public void getHtml(HtmlContentConsumer consumer) {
			htmlContentConsumer = consumer;
			INSTANCE.runOnUiThread(new Runnable() {
				public void run() {
					INSTANCE.webView.loadUrl("javascript:window.HTMLOUT.processHTML("
							+ "document.documentElement.outerHTML);");
				}
			});
		}
	}

	static class HtmlReader {
		@JavascriptInterface
		public void processHTML(String html) {
			htmlContentConsumer.setHtml(html);
		}
	}
}
