/*
 * Shows a release announcement with a fixed title, building the body text from the LicenseInfo
 * serialized into the launching Intent.
 */
package com.ralvotec.security.updateapp;

import android.os.Bundle;
import android.widget.TextView;

import com.ralvotec.security.R;
import com.ralvotec.security.activities.SITBaseActivity;
import com.ralvotec.security.data.LicenseInfo;

/**
 * Announces the release passed as the extra "updateItem".
 */
public class UpdatePopupMessageActivity extends SITBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_screen);
		LicenseInfo update = (LicenseInfo) getIntent().getSerializableExtra("updateItem");
		((TextView) findViewById(R.id.simpleScreenTitle)).setText(R.string.update_popup_title);
		// Without the extra, only the title is set and the text view keeps the layout's own
		// content; with it, the version name and notes appear on two lines.
		if (update != null)
			((TextView) findViewById(R.id.simpleScreenText)).setText(update.versionName + "\n" + update.notes);
	}
}
