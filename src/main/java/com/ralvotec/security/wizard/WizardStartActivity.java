package com.ralvotec.security.wizard;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.ralvotec.security.R;
import com.ralvotec.security.common.StaticUtils;

/**
 * The setup wizard's first screen, which the router opens while no passcode exists: the e-mail
 * and password (or the Google account with that e-mail) go to the account server, which says
 * whether the account is new or which sign-in it takes.
 */
public class WizardStartActivity extends BaseWizardActivity {

	static final String SOURCE = "wizard";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard_start);
		final EditText email = (EditText) findViewById(R.id.wizardEmail);
		final EditText password = (EditText) findViewById(R.id.wizardPassword);

		findViewById(R.id.wizardContinueButton).setOnClickListener(v -> {
			if (TextUtils.isEmpty(email.getText()) || TextUtils.isEmpty(password.getText()))
				showFieldsEmpty(this);
			else
				attemptLogin(email.getText().toString().trim(), password.getText().toString(), false, SOURCE);
		});
		findViewById(R.id.wizardGoogleButton).setOnClickListener(v -> {
			final String address = email.getText().toString().trim();
			if (address.isEmpty())
				showFieldsEmpty(this);
			else
				GoogleToken.fetch(this, address, token -> attemptLogin(address, token, true, SOURCE));
		});
	}

	static void showFieldsEmpty(BaseWizardActivity activity) {
		StaticUtils.showErrorDialog(activity, activity.getString(R.string.login_failed),
				activity.getString(R.string.wizard_fields_empty), R.string.close);
	}
}
