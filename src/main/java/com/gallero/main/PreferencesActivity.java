/*
 * Shows the app preferences with three privacy actions: clearing history, cache and cookies. Each
 * action first asks for confirmation in a yes/no dialog, then shows a progress dialog and starts a
 * worker thread. The worker does the clearing and sends an empty message to its handler, which
 * dismisses the dialog. All three actions store their dialog in mProgressDialog. Any change to the
 * default shared preferences makes the main activity apply its preferences again.
 */
package com.gallero.main;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageButton;

import com.gallero.R;
import com.gallero.utils.Utils;

import java.io.File;

public class PreferencesActivity extends PreferenceActivity {

	private ProgressDialog mProgressDialog;

	/**
	 * Kept in a field because SharedPreferences holds registered listeners only weakly; a listener
	 * kept only as a local could be garbage-collected and stop firing.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.preferences_activity);
		setContentView(R.layout.preferences);

		Preference clearHistoryPref = this
				.findPreference("PrivacyClearHistory");
		clearHistoryPref
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						clearHistory();
						return true;
					}
				});

		Preference clearCachePref = this
				.findPreference("PrivacyClearCache");
		clearCachePref
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						clearCache();
						return true;
					}
				});

		Preference clearCookiesPref = this
				.findPreference("PrivacyClearCookies");
		clearCookiesPref
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						clearCookies();
						return true;
					}
				});

		ImageButton back = (ImageButton) this
				.findViewById(R.id.preferencesBackButton);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
					String key) {
				// Apply changed preferences to the current main activity
				MainActivity.INSTANCE.applyPreferences();
			}
		};
		
		PreferenceManager.getDefaultSharedPreferences(this)
				.registerOnSharedPreferenceChangeListener(
						mPreferenceChangeListener);
	}

	/**
	 * Runs after confirmation; the dialog must be assigned before the worker starts, since the
	 * worker's handler dismisses it.
	 */
	private void doClearHistory() {
		mProgressDialog = ProgressDialog.show(PreferencesActivity.this,
				getResources().getString(R.string.Commons_PleaseWait),
				getResources().getString(R.string.Commons_ClearingHistory));
		new HistoryClearer();
	}

	/**
	 * Nothing is deleted unless the user confirms in the yes/no dialog.
	 */
	private void clearHistory() {
		Utils.showYesNoDialog(PreferencesActivity.this,
				android.R.drawable.ic_dialog_alert,
				R.string.Commons_ClearHistory,
				R.string.Commons_NoUndoMessage,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						doClearHistory();
					}
				});
	}

	private void doClearCache() {
		mProgressDialog = ProgressDialog.show(PreferencesActivity.this,
				getResources().getString(R.string.Commons_PleaseWait),
				getResources().getString(R.string.Commons_ClearingCache));
		new CacheClearer();
	}

	private void clearCache() {
		Utils.showYesNoDialog(PreferencesActivity.this,
				android.R.drawable.ic_dialog_alert,
				R.string.Commons_ClearCache,
				R.string.Commons_NoUndoMessage,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						doClearCache();
					}
				});
	}

	private void doClearCookies() {
		mProgressDialog = ProgressDialog.show(PreferencesActivity.this,
				getResources().getString(R.string.Commons_PleaseWait),
				getResources().getString(R.string.Commons_ClearingCookies));
		new CookiesClearer();
	}

	private void clearCookies() {
		Utils.showYesNoDialog(PreferencesActivity.this,
				android.R.drawable.ic_dialog_alert,
				R.string.Commons_ClearCookies,
				R.string.Commons_NoUndoMessage,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						doClearCookies();
					}
				});
	}

	private class HistoryClearer implements Runnable {

		/**
		 * Created on the UI thread with the clearer, so handleMessage and the dialog dismissal run
		 * there, not on the worker.
		 */
		private Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				mProgressDialog.dismiss();
			}
		};

		/**
		 * Field initializers run before this body, so the handler exists before the thread can
		 * send to it.
		 */
		public HistoryClearer() {
			Thread thread = new Thread(this);
			thread.start();
		}

		public void run() {
			// Passes true then false as the two clearing flags; runs off the UI thread because it
			// works through the content resolver.
			BookmarksProviderWrapper.clearHistoryAndOrBookmarks(
					getContentResolver(), true, false);
			handler.sendEmptyMessage(0);
		}
	}

	private class CacheClearer implements Runnable {

		private Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				mProgressDialog.dismiss();
			}
		};

		public CacheClearer() {
			Thread thread = new Thread(this);
			thread.start();
		}

		public void run() {
			deleteContents(getCacheDir());
			handler.sendEmptyMessage(0);
		}

		/**
		 * Removes children depth-first so each directory is empty before its own delete; the cache
		 * directory itself is kept. listFiles returns null for plain files or unreadable
		 * directories, which ends the recursion.
		 */
		private void deleteContents(File dir) {
			File[] files = dir.listFiles();
			if (files != null)
				for (File file : files) {
					deleteContents(file);
					file.delete();
				}
		}
	}

	private class CookiesClearer implements Runnable {

		private Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				mProgressDialog.dismiss();
			}
		};

		public CookiesClearer() {
			Thread thread = new Thread(this);
			thread.start();
		}

		public void run() {
			// Removes every cookie the WebView cookie store holds, then signals the handler to
			// close the dialog.
			CookieManager.getInstance().removeAllCookie();
			handler.sendEmptyMessage(0);
		}
	}
}
