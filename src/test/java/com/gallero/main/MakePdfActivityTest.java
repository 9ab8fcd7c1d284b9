/*
 * End-to-end Robolectric tests of Make PDF. The test starts PdfService on port 8080 and a second
 * local HTTP server that serves pages; the PDFs made are opened with PDFBox to check their text,
 * page width and file names. Each test starts MainActivity, loads a page, sets a session cookie
 * and opens Make PDF from the menu. It then presses Go and waits for either the viewer's Intent or
 * an error dialog.
 */
package com.gallero.main;

import static com.gallero.main.MainActivityTest.go;
import static com.gallero.main.MainActivityTest.startMain;
import static com.gallero.main.MainActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.gallero.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.vudroid.pdfdroid.PdfViewerActivity;

import pdfservice.PdfService;

@RunWith(RobolectricTestRunner.class)
public class MakePdfActivityTest {

	private HttpServer pdfService;

	private HttpServer pages;

	private String pageUrl;

	private String cookieSent;

	private MainActivity main;

	@Before
	public void startServers() throws Exception {
		pdfService = PdfService.start(8080);
		// Port 0 picks a free port, which is read back below to build pageUrl. The handler keeps
		// the Cookie header of the latest request, so tests can tell whether cookies reached the
		// page server.
		pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		pages.createContext("/", exchange -> {
			cookieSent = exchange.getRequestHeaders().getFirst("Cookie");
			String path = exchange.getRequestURI().getPath();
			byte[] page = ("<html><body><p>Text of " + path + "</p></body></html>").getBytes();
			// Paths that start with /missing get a 404 with the same body, which the
			// refused-request test relies on.
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		pages.start();
		pageUrl = "http://localhost:" + pages.getAddress().getPort() + "/page";
	}

	@After
	public void stopServers() {
		pdfService.stop(0);
		pages.stop(0);
	}

	/** Starts Make PDF from MainActivity's menu, on the given page. */
	private MakePdfActivity openMakePdf(String url) {
		main = startMain();
		go(main, url);
		CookieManager.getInstance().setCookie(url, "session=42");
		shadowOf(main).clickMenuItem(1);
		return Robolectric.buildActivity(MakePdfActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
	}

	private static void choose(MakePdfActivity activity, String key, String value) {
		ListPreference preference = (ListPreference) activity.findPreference(key);
		// Calls the listener by hand before setValue, because setValue alone does not fire
		// onPreferenceChange. The activity sees the change as if the value had been picked in the
		// list.
		preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
		preference.setValue(value);
	}

	/** Presses Go and waits for the viewer's Intent, or null with an error dialog. */
	private static Intent pressGo(MakePdfActivity activity) throws InterruptedException {
		// Cleared first so that a dialog left from an earlier press is not taken as this press's
		// result.
		ShadowAlertDialog.reset();
		activity.findViewById(R.id.goButton).performClick();
		Intent[] viewer = new Intent[1];
		waitUntil(() -> (viewer[0] = shadowOf(activity).getNextStartedActivity()) != null
				|| ShadowAlertDialog.getLatestAlertDialog() != null);
		waitUntil(() -> activity.findViewById(R.id.goButton).isClickable());
		return viewer[0];
	}

	private static String textOf(Intent viewer, float width) throws Exception {
		assertEquals(PdfViewerActivity.class.getName(), viewer.getComponent().getClassName());
		// The viewer's data URI holds the file path. The page width in points, within 1, tells the
		// paper size: 595 for A4 and 612 for Letter.
		try (PDDocument pdf = Loader.loadPDF(new File(viewer.getData().getPath()))) {
			assertEquals(width, pdf.getPage(0).getMediaBox().getWidth(), 1);
			return new PDFTextStripper().getText(pdf);
		}
	}

	private static String errorShown() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void urlMethodSavesTitledPdfsAndOpensThem() throws Exception {
		MakePdfActivity activity = openMakePdf(pageUrl);
		// The expected name is the page URL with ':' and '/' turned into '_'. For example, port
		// 5000 gives http___localhost_5000_page.
		String name = "http___localhost_" + pages.getAddress().getPort() + "_page";

		Intent first = pressGo(activity);
		assertTrue(textOf(first, 595).contains("Text of /page"));
		assertEquals(name + ".pdf", first.getData().getLastPathSegment());
		// With the default method the page is fetched without the session cookie.
		assertEquals(null, cookieSent);

		// A second PDF of the same page gets the suffix -1 instead of replacing the first file.
		assertEquals(name + "-1.pdf", pressGo(activity).getData().getLastPathSegment());
	}

	@Test
	public void sessionMethodSendsTheCookiesOnThePaperChosen() throws Exception {
		MakePdfActivity activity = openMakePdf(pageUrl);
		choose(activity, "PdfMethod", "session");
		choose(activity, "PaperSize", "Letter");

		assertTrue(textOf(pressGo(activity), 612).contains("Text of /page"));
		assertEquals("session=42", cookieSent);
	}

	@Test
	public void contentMethodMakesThePdfFromThePagesHtml() throws Exception {
		MakePdfActivity activity = openMakePdf(pageUrl);
		choose(activity, "PdfMethod", "content");
		activity.findViewById(R.id.goButton).performClick();
		ShadowWebView webView = shadowOf((WebView) main.findViewById(R.id.webview));
		// The content method makes MainActivity's WebView load the javascript: URL that calls
		// HTMLOUT. The test waits for that load and then answers in the page's place.
		waitUntil(() -> webView.getLastLoadedUrl().startsWith("javascript:"));

		MainActivity.HtmlReader reader = (MainActivity.HtmlReader) webView.getJavascriptInterface("HTMLOUT");
		// processHTML is called off the main thread, as a WebView calls its JavaScript interfaces.
		Thread host = new Thread(() -> reader.processHTML("<html><body>Read from the WebView</body></html>"));
		host.start();
		host.join();
		waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertTrue(textOf(shadowOf(activity).getNextStartedActivity(), 595).contains("Read from the WebView"));

		// A null HTML string has to end in the browser-content error dialog rather than a PDF.
		reader.processHTML(null);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(activity.getString(R.string.MakePdf_ErrorGettingBrowserContent), errorShown());
	}

	@Test
	public void advancedChangesTheUrlThatGoUses() throws Exception {
		MakePdfActivity activity = openMakePdf(pageUrl);
		// Calls the Advanced preference's click listener directly, which starts
		// AdvancedPdfOptionsActivity with the current URL.
		activity.findPreference("Advanced").getOnPreferenceClickListener()
				.onPreferenceClick(activity.findPreference("Advanced"));
		AdvancedPdfOptionsActivity advanced = Robolectric.buildActivity(AdvancedPdfOptionsActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		EditText urlText = (EditText) advanced.findViewById(R.id.BaseSpinnerCustomPreferenceEditText);
		assertEquals(pageUrl, urlText.getText().toString());
		urlText.setText(pageUrl + "/other");
		advanced.findViewById(R.id.BaseSpinnerCustomPreferenceOk).performClick();
		assertTrue(advanced.isFinishing());

		// The edited URL reaches Make PDF through the StringConsumer, so Go renders /page/other.
		assertTrue(textOf(pressGo(activity), 595).contains("Text of /page/other"));
	}

	@Test
	public void refusedRequestShowsTheServerError() throws Exception {
		MakePdfActivity activity = openMakePdf(pageUrl.replace("/page", "/missing"));
		// A 404 from the page server gives no viewer Intent, and the dialog shows the
		// MakePdf_ErrorAtServer text.
		assertEquals(null, pressGo(activity));
		assertEquals(activity.getString(R.string.MakePdf_ErrorAtServer), errorShown());
	}

	@Test
	public void cancelCloses() {
		MakePdfActivity activity = openMakePdf(pageUrl);
		activity.findViewById(R.id.cancelMakePdfButton).performClick();
		assertTrue(activity.isFinishing());
	}
}
