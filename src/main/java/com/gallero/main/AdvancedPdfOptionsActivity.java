/*
 * Shows the URL from the Intent's "url" extra in an editable field. OK passes the edited text to
 * the StringConsumer carried in the "urlConsumer" extra and closes; Cancel closes without passing
 * anything.
 */
package com.gallero.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.gallero.R;

/**
 * Edits the URL that Make PDF sends, and hands it to the given StringConsumer.
 */
public class AdvancedPdfOptionsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_url_activity);
		final EditText urlText = (EditText) findViewById(R.id.BaseSpinnerCustomPreferenceEditText);
		urlText.setText(getIntent().getStringExtra("url"));
		// Read once here and called later from the OK listener, so the extra has to be in the
		// starting Intent.
		final StringConsumer urlConsumer = (StringConsumer) getIntent()
				.getSerializableExtra("urlConsumer");
		findViewById(R.id.BaseSpinnerCustomPreferenceOk).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The text is passed as typed, without trimming, before finish returns to
						// the calling screen.
						urlConsumer.setString(urlText.getText().toString());
						finish();
					}
				});
		findViewById(R.id.BaseSpinnerCustomPreferenceCancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}
}
