package com.ralvotec.security.wizard;

import android.os.Bundle;
import android.widget.TextView;

import com.ralvotec.security.R;
import com.ralvotec.security.common.ApplicationSettings;

/**
 * An account with the e-mail exists and signs in with Google: the Google account adds this device
 * to it. Opened without the e-mail extra (the server's 9102 answer), it is the e-mail the wizard
 * was given.
 */
public class WizardRegisterExistingGoogleActivity extends BaseWizardActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard_existing_google);
		String extra = getIntent().getStringExtra("com.ralvotec.wizard.email");
		final String email = extra != null ? extra : ApplicationSettings.getInstance().get(this, ApplicationSettings.KEY_USERNAME);
		((TextView) findViewById(R.id.wizardExistingEmail)).setText(email);

		findViewById(R.id.wizardGoogleButton).setOnClickListener(v ->
				GoogleToken.fetch(this, email, token -> signInWithPassword(email, token, true, WizardStartActivity.SOURCE)));
	}
}
