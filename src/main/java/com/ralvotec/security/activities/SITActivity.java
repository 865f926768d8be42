package com.ralvotec.security.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralvotec.security.common.ApplicationSettings;
import com.ralvotec.security.common.Configuration;
import com.ralvotec.security.wizard.WizardStartActivity;

/**
 * The router after the splash and after a passcode is created: no passcode yet, or a wizard begun
 * and not completed (its registration and trial check not passed), opens the setup wizard; a
 * passcode with nobody logged in opens the lock screen, a logged-in user the Dashboard.
 */
public class SITActivity extends SITBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		autoLockEnabled = false;
		super.onCreate(savedInstanceState);

		Class<?> next;
		if (TextUtils.isEmpty(ApplicationSettings.getInstance().get(this, "password")) || isWizardPending(this))
			next = WizardStartActivity.class;
		else if (!Configuration.isUserLogged())
			next = LockActivity.class;
		else
			next = DashboardActivity.class;

		startActivity(new Intent(this, next));
		finish();
	}

	/**
	 * The wizard has signed an account in (login stored) but its registration has not completed.
	 */
	public static boolean isWizardPending(Context context) {
		ApplicationSettings settings = ApplicationSettings.getInstance();
		return !TextUtils.isEmpty(settings.get(context, "login"))
				&& TextUtils.isEmpty(settings.get(context, "wizardCompleted"));
	}
}
