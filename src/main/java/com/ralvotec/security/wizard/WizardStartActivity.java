package com.ralvotec.security.wizard;

import android.os.Bundle;
import android.widget.TextView;

import com.ralvotec.security.R;
import com.ralvotec.security.activities.SITBaseActivity;

/**
 * The setup wizard's first screen, which the router opens while no passcode exists.
 */
public class WizardStartActivity extends SITBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_screen);
		((TextView) findViewById(R.id.simpleScreenTitle)).setText(R.string.wizard_start_title);
	}
}
