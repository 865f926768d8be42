package com.ralvotec.security.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.ralvotec.security.R;

/**
 * Opened from the Dashboard row and the footer tab; its content comes with its own issue.
 */
public class AntiTheftActivity extends SITBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_screen);
		((TextView) findViewById(R.id.simpleScreenTitle)).setText(R.string.antitheft);
	}
}
