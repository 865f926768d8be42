package com.ralvotec.security.safebrowser.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.ralvotec.security.R;
import com.ralvotec.security.activities.SITBaseActivity;

/**
 * The in-app browser; shows the address it is given (intent data).
 */
public class BrowserActivity extends SITBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_screen);
		((TextView) findViewById(R.id.simpleScreenTitle)).setText(R.string.browser_title);
		((TextView) findViewById(R.id.simpleScreenText)).setText(String.valueOf(getIntent().getData()));
	}
}
