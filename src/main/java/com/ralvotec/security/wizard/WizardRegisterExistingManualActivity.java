package com.ralvotec.security.wizard;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvotec.security.R;

/**
 * An account with the e-mail exists and signs in with its password: the password adds this
 * device to it.
 */
public class WizardRegisterExistingManualActivity extends BaseWizardActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard_existing_manual);
		final String email = getIntent().getStringExtra("com.ralvotec.wizard.email");
		((TextView) findViewById(R.id.wizardExistingEmail)).setText(email);
		final EditText password = (EditText) findViewById(R.id.wizardPassword);

		findViewById(R.id.wizardSignInButton).setOnClickListener(v -> {
			if (TextUtils.isEmpty(password.getText()))
				WizardStartActivity.showFieldsEmpty(this);
			else
				signInWithPassword(email, password.getText().toString(), false, WizardStartActivity.SOURCE);
		});
	}
}
