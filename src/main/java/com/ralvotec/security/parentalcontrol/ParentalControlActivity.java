package com.ralvotec.security.parentalcontrol;

import android.os.Bundle;
import android.widget.TextView;

import com.ralvotec.security.R;
import com.ralvotec.security.activities.SITBaseActivity;

/**
 * Opened from the Dashboard row and the footer tab; its content comes with its own issue.
 */
public class ParentalControlActivity extends SITBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_screen);
		((TextView) findViewById(R.id.simpleScreenTitle)).setText(R.string.parentalcontrols);
	}
}
