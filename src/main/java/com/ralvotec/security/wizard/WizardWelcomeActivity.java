/*
 * Shows the wizard's closing screen, whose continue button opens the main activity and removes
 * this screen from the back stack.
 */
package com.ralvotec.security.wizard;

import android.content.Intent;
import android.os.Bundle;

import com.ralvotec.security.R;
import com.ralvotec.security.activities.SITActivity;
import com.ralvotec.security.activities.SITBaseActivity;

/**
 * The wizard's last screen: the device is registered; continuing enters the app.
 */
public class WizardWelcomeActivity extends SITBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard_welcome);
		findViewById(R.id.wizardWelcomeContinue).setOnClickListener(v -> {
			startActivity(new Intent(this, SITActivity.class));
			// Without this finish, the back key in the main activity would return to the wizard's
			// welcome page.
			finish();
		});
	}
}
