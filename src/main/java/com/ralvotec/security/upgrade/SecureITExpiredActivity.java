/*
 * Shows the licence-expired screen, with a message that depends on whether the trial or the
 * subscription has ended. Purchase forwards both intent flags to the subscription agreement
 * screen. Exit and the back key both close the whole app, so this screen offers no route back into
 * it.
 */
package com.ralvotec.security.upgrade;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralvotec.security.R;
import com.ralvotec.security.activities.SITBaseActivity;
import com.ralvotec.security.common.StaticUtils;

/**
 * The licence has expired (extra trialExpired: the trial, otherwise the subscription): the user can
 * buy a subscription or leave the app. The app can't be entered from here.
 */
public class SecureITExpiredActivity extends SITBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Cleared before super.onCreate runs, so the field already reads false during the base
		// class's onCreate.
		autoLockEnabled = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.licence_screen);

		final boolean trialExpired = getIntent().getBooleanExtra("trialExpired", false);
		final boolean fromWizard = getIntent().getBooleanExtra("isExpiredFromWizard", false);
		((TextView) findViewById(R.id.licenceTitle)).setText(R.string.expired_title);
		((TextView) findViewById(R.id.licenceText)).setText(trialExpired ? R.string.expired_trial_msg : R.string.expired_subscription_msg);

		Button purchase = (Button) findViewById(R.id.licencePositiveButton);
		purchase.setText(R.string.purchase_btn);
		purchase.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(SecureITExpiredActivity.this, SubscriptionAgreementActivity.class);
				// Both flags are passed on unchanged so the next screen receives the same launch
				// context that this one got.
				intent.putExtra("trialExpired", trialExpired);
				intent.putExtra("isExpiredFromWizard", fromWizard);
				startActivity(intent);
			}
		});
		Button exit = (Button) findViewById(R.id.licenceNegativeButton);
		exit.setText(R.string.exit_btn);
		exit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Routing through onBackPressed gives the button and the back key one shared
				// behaviour.
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Replaces the default back behaviour, so leaving this screen ends the app instead of
		// returning to the previous activity.
		StaticUtils.exitAppWithoutConfirmation(this);
	}
}
