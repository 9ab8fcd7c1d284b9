/*
 * Static helpers: the app's external Documents folder, a title turned into a file name, and alert
 * dialogs that offer an OK or a Yes/No answer.
 */
package com.gallero.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.gallero.R;

import java.io.File;

public class Utils {

	/**
	 * The folder where the made PDFs are kept, created when missing.
	 */
	public static String getDocumentsUrl(Context context) {
		File dir = context.getExternalFilesDir("Documents");
		// mkdirs also runs when the folder already exists, and in that case it changes nothing.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/**
	 * The title made safe as a file name.
	 */
	public static String cleanFileName(String title) {
		return title.replaceAll("[^\\w .-]", "_").trim();
	}

	public static void showOkDialog(Activity activity, int icon, int title,
			String message) {
		new AlertDialog.Builder(activity).setIcon(icon).setTitle(title)
				.setMessage(message).setPositiveButton(R.string.Commons_Ok, null)
				.show();
	}

	public static void showYesNoDialog(Activity activity, int icon, int title,
			int message, DialogInterface.OnClickListener onYes) {
		new AlertDialog.Builder(activity).setIcon(icon).setTitle(title)
				.setMessage(message).setPositiveButton(R.string.Commons_Yes, onYes)
				.setNegativeButton(R.string.Commons_No, null).show();
	}
}
