/*
 * Stand-in for the VuDroid PDF viewer (a PDF renderer that no registry
 * serves): shows which file it was given.
 */
package org.vudroid.pdfdroid;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class PdfViewerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView view = new TextView(this);
		view.setText(getIntent().getData().getPath());
		setContentView(view);
	}
}
