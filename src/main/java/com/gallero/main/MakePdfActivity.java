/*
 * Lets the user pick PDF options (method, paper size, background printing) and, on Go, builds a
 * PDF through the SOAP service. A background task either sends the page URL, with the cookies in
 * session mode, or asks the HTML provider from the intent for the page HTML, which comes back
 * through setHtml. The server returns a relative file name; downloadAndSavePdf saves that file
 * into the documents directory under a unique name, and showDocument opens it. Failures store a
 * message in error and post showErrorRunnable; the notification layout is shown on Go and
 * collapsed again by hideControls.
 */
package com.gallero.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.gallero.R;
import com.gallero.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.vudroid.pdfdroid.PdfViewerActivity;

public class MakePdfActivity extends PreferenceActivity implements
		HtmlContentConsumer {
	
	/**
	 * Set in onCreate and passed to the provider as the consumer, because inside the task this is
	 * the task itself.
	 */
	private MakePdfActivity INSTANCE = null;

	/**
	 * Needed because HtmlContentConsumer extends Serializable.
	 */
	private static final long serialVersionUID = 1L;

	private ListPreference pdfMethod;

	private ListPreference paperSize;

	private CheckBoxPreference printBackground;

	private Preference advanced;

	private StringConsumerImpl stringConsumer;

	private ImageButton cancelButton;

	/**
	 * Written just before showErrorRunnable is posted, so showError shows the latest failure.
	 */
	private String error;

	private LinearLayout notificationLayout;

	private ImageButton goButton;

	private String udid;

	private String title;

	private String url;

	private String cookies;

	/**
	 * Used only through its getter and setter; the HTML path uses provider.
	 */
	private HtmlContentProvider htmlContentProvider;

	private HtmlContentProvider provider;

	/**
	 * Maps a file extension to the activity that views it; showDocument looks up the saved file's
	 * extension here.
	 */
	private static final HashMap<String, Class<? extends Activity>> extensionToActivity = new HashMap<String, Class<? extends Activity>>();
	static {
		extensionToActivity.put("pdf", PdfViewerActivity.class);
	}

	/**
	 * Cleared in HTML mode, because the task finishes before the PDF exists, so controls must stay
	 * visible until setHtml completes.
	 */
	private boolean shouldUnhideControls = true;

	// Need handler for callbacks to the UI thread
	final Handler mHandler = new Handler();

	// Create runnable for posting
	final Runnable hideControlsRunnable = new Runnable() {
		public void run() {
			hideControls();
		}
	};

	// Create runnable for posting
	final Runnable showErrorRunnable = new Runnable() {
		public void run() {
			showError();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		INSTANCE = this;

		// ANDROID_ID identifies the device to the service; the DefaultUDID resource is used when
		// it is null.
		udid = Settings.Secure.getString(getApplicationContext()
				.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (udid == null)
			udid = this.getResources().getString(R.string.DefaultUDID); 
		// The extras url, title, cookies and htmlProvider come from the caller; getExtras must not
		// be null here.
		url = this.getIntent().getExtras().getString("url");
		title = this.getIntent().getExtras().getString("title");
		if (title == null)
			title = this.getResources().getString(R.string.MakePdf_DocumentTitleUndefined);
		cookies = this.getIntent().getExtras().getString("cookies");
		provider = (HtmlContentProvider) this.getIntent().getExtras()
				.getSerializable("htmlProvider");
		addPreferencesFromResource(R.layout.make_pdf_options);
		setContentView(R.layout.make_pdf);
		notificationLayout = (LinearLayout) this
				.findViewById(R.id.notificationLayout);
		goButton = (ImageButton) this.findViewById(R.id.goButton);
		goButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goButton.setClickable(false);
				// Rebuilds the layout params with wrap-content height to show the notification
				// area, copying the gravity that fresh params would lose; hideControls sets the
				// height back to 0.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.gravity = ((LinearLayout.LayoutParams) notificationLayout
						.getLayoutParams()).gravity;
				notificationLayout.setLayoutParams(layoutParams);

				// A URL edited in the advanced screen overrides the one from the intent.
				if (StringConsumerImpl.stringValue != null) // It is coming from
															// the advanced
															// options
					url = StringConsumerImpl.stringValue;

				new DownloadFilesTask().execute();
			}
		});
		cancelButton = (ImageButton) this.findViewById(R.id.cancelMakePdfButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		pdfMethod = (ListPreference) this.findPreference("PdfMethod");
		// Shows the label of the stored value as the summary; the task later tests that summary
		// text.
		updatePdfMethodSummary(pdfMethod.getValue());
		pdfMethod
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						updatePdfMethodSummary(newValue.toString());
						return true;
					}
				});
		paperSize = (ListPreference) this.findPreference("PaperSize");
		updatePaperSizeSummary(paperSize.getValue());
		paperSize
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						updatePaperSizeSummary(newValue.toString());
						return true;
					}
				});
		printBackground = (CheckBoxPreference) this
				.findPreference("PrintBackground");
		advanced = this.findPreference("Advanced");
		advanced.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				openAdvancedPreferences();
				return true;
			}
		});

		// The value is reset so a URL left by an earlier visit to the advanced screen is not
		// reused.
		stringConsumer = new StringConsumerImpl();
		StringConsumerImpl.stringValue = null;
	}

	private void openAdvancedPreferences() {
		Intent myIntent = new Intent(this, AdvancedPdfOptionsActivity.class);

		// Syncs url first so the advanced screen opens with the latest edited value.
		if (StringConsumerImpl.stringValue != null) // It is coming from the
													// advanced options
			url = StringConsumerImpl.stringValue;

		myIntent.putExtra("url", url);
		myIntent.putExtra("urlConsumer", stringConsumer);
		this.startActivity(myIntent);
	}

	/**
	 * Finds the position of the matching entry value and shows the entry label at that position,
	 * e.g. values [url, session] with value session gives index 1.
	 */
	private void updatePdfMethodSummary(String pdfMethodValue) {
		int selectedIndex = 0;
		for (CharSequence cs : pdfMethod.getEntryValues()) {
			if (cs.equals(pdfMethodValue))
				break;
			selectedIndex++;
		}
		pdfMethod.setSummary(pdfMethod.getEntries()[selectedIndex]);
	}

	private void updatePaperSizeSummary(String paperSizeValue) {
		paperSize.setSummary(paperSize.getEntries()[getPaperSizeSelectedIndex(paperSizeValue)]);
	}

	/**
	 * Linear search over entry values; when nothing matches, the result equals the number of
	 * values.
	 */
	private int getPaperSizeSelectedIndex(String paperSizeValue) {
		int selectedIndex = 0;
		for (CharSequence cs : paperSize.getEntryValues()) {
			if (cs.equals(paperSizeValue))
				break;
			selectedIndex++;
		}
		return selectedIndex;
	}

	private class DownloadFilesTask extends AsyncTask<URL, Integer, Long> {

		@Override
		protected Long doInBackground(URL... urls) {
			// Reset on each run, so an earlier HTML-mode run does not leave controls visible.
			shouldUnhideControls = true;
			String pdfFile = null;
			// The method is chosen by comparing the summary label with the string resources, not
			// the stored value.
			if (pdfMethod.getSummary().toString()
					.equals(getResources().getString(R.string.PdfActivity_Url))) {
				// URL mode sends no cookies; session mode below sends the intent's cookies so the
				// server sees the logged-in page.
				pdfFile = new GalleroService().createPdfFromUrl(udid, url,
						null, getPaperSizeSelectedIndex((String) paperSize
								.getSummary())
								+ "", printBackground.isChecked());
				downloadAndSavePdf(pdfFile);
			} else if (pdfMethod.getSummary().toString()
					.equals(getResources().getString(R.string.PdfActivity_Session))) {
				pdfFile = new GalleroService().createPdfFromUrl(udid, url,
						cookies, getPaperSizeSelectedIndex((String) paperSize
								.getSummary())
								+ "", printBackground.isChecked());
				downloadAndSavePdf(pdfFile);
			} else { // Html based
				shouldUnhideControls = false;
				// The provider later calls setHtml, which does the conversion and download.
				provider.getHtml(INSTANCE);
			}
			return 0L;

		}

		protected void onProgressUpdate(Integer... progress) {
			// Do nothing
		}

		/**
		 * Runs on the UI thread; collapses the notification area except in HTML mode.
		 */
		protected void onPostExecute(Long result) {
			if (shouldUnhideControls)
				mHandler.post(hideControlsRunnable);
		}
	}

	/**
	 * Streams the response into the file with a 1 KB buffer until read returns nothing more, then
	 * opens the saved document. Any exception reports the download error.
	 */
	private void downloadFile(String downloadUrl, String outputFile) {
		try {
			URL url = new URL(downloadUrl);
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setRequestMethod("GET");
			c.setDoOutput(false);
			c.connect();

			File file = new File(outputFile);

			FileOutputStream fos = new FileOutputStream(file);
			InputStream in = c.getInputStream();

			byte[] buffer = new byte[1024];
			int len1 = 0;
			while ((len1 = in.read(buffer)) > 0) {
				fos.write(buffer, 0, len1);
			}
			fos.close();
			in.close();
			c.disconnect();
			showDocument(new File(outputFile));

		} catch (Exception e) {
			error = this.getResources().getString(
					R.string.MakePdf_ErrorDownloadingPDF);
			mHandler.post(showErrorRunnable);
			return;
		}
	}

	protected void showDocument(File file) {
		mHandler.post(hideControlsRunnable);		
		Uri uri = Uri.fromFile(file);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		String uriString = uri.toString();
		String ext = uriString.substring(uriString.lastIndexOf('.') + 1);
		intent.setClass(this, extensionToActivity.get(ext));
		startActivity(intent);
	}

	public HtmlContentProvider getHtmlContentProvider() {
		return htmlContentProvider;
	}

	public void setHtmlContentProvider(HtmlContentProvider htmlContentProvider) {
		this.htmlContentProvider = htmlContentProvider;
	}

	/**
	 * A null file name means the service call failed, so the server error is shown instead.
	 */
	private void downloadAndSavePdf(String pdfFile) {
		if (pdfFile != null) {
			String destinationDir = Utils
					.getDocumentsUrl(getApplicationContext());
			String fileName = Utils.cleanFileName(title);
			// The title is cut to 50 characters before any numeric suffix is added.
			if (fileName.length() > 50) {
				fileName = fileName.substring(0, 50);
			}
			String fullFileName = fileName + ".pdf";
			int i = 1;
			// Adds a counter until the name is free, e.g. Report.pdf exists, then Report-1.pdf,
			// then Report-2.pdf.
			while ((new File(destinationDir + "/" + fullFileName)).exists()) {
				fullFileName = fileName + "-" + i + ".pdf";
				i++;
			}

			// The service returns a path relative to the servlet base.
			downloadFile("http://pdf-service.example:8080/pdfservlet/" + pdfFile,
					destinationDir + "/" + fullFileName);
		} else {
			error = this.getResources().getString(
					R.string.MakePdf_ErrorAtServer);
			mHandler.post(showErrorRunnable);
		}
	}

	private void showError() {
		hideControls();
		if (error != null) {
			Utils.showOkDialog(this, android.R.drawable.ic_dialog_alert,
					R.string.Commons_Error, error);
		}
	}
	
	/**
	 * Collapses the notification area to zero height and re-enables Go, which the click handler
	 * disabled to block repeated requests.
	 */
	private void hideControls() {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		layoutParams.gravity = ((LinearLayout.LayoutParams) notificationLayout
				.getLayoutParams()).gravity;
		notificationLayout.setLayoutParams(layoutParams);
		goButton.setClickable(true);		
	}

	/**
	 * Handed to the advanced screen as urlConsumer; the value it receives is read back on Go or
	 * when the advanced screen is reopened.
	 */
	static class StringConsumerImpl implements StringConsumer {
		private static final long serialVersionUID = 1L;
		/**
		 * Static, so every instance, including the one the other activity holds, writes the same
		 * slot.
		 */
		public static String stringValue;

		@Override
		public void setString(String string) {
			StringConsumerImpl.stringValue = string;
		}
	}

	@Override
	public void setHtml(String html) {
		// A null value means the provider could not get the page HTML.
		if (html == null) {
			error = this.getResources().getString(
					R.string.MakePdf_ErrorGettingBrowserContent);
			mHandler.post(showErrorRunnable);
		} else {
			String pdfFile = new GalleroService().createPdfFromHtml(udid,  
					html, cookies, getPaperSizeSelectedIndex((String) paperSize
							.getSummary())
							+ "", printBackground.isChecked());
			downloadAndSavePdf(pdfFile);
		}
	}

	
}
