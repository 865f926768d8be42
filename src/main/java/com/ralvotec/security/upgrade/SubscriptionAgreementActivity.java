/*
 * Shows the subscription terms and starts a billing purchase when the user accepts. When billing
 * reports that it has finished, the result is judged from a stored preference rather than from the
 * callback. On success, the purchase type is checked and the splash screen is brought up while
 * this screen closes. On failure, an error dialog is shown and the user stays here to retry or
 * cancel.
 */
package com.ralvotec.security.upgrade;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralvotec.security.R;
import com.ralvotec.security.activities.SITBaseActivity;
import com.ralvotec.security.activities.SplashActivity;
import com.ralvotec.security.common.ApplicationSettings;
import com.ralvotec.security.common.StaticUtils;
import com.ralvotec.security.inapp.BillingManager;

/**
 * The subscription's terms and its purchase through billing. A completed purchase restarts the app
 * from the splash, which checks the licence again; otherwise the user is told it did not complete.
 */
public class SubscriptionAgreementActivity extends SITBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, just as on the expired screen, so the base class reads false
		// from the start.
		autoLockEnabled = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.licence_screen);

		((TextView) findViewById(R.id.licenceTitle)).setText(R.string.subscription_title);
		((TextView) findViewById(R.id.licenceText)).setText(R.string.subscription_agreement);

		Button accept = (Button) findViewById(R.id.licencePositiveButton);
		accept.setText(R.string.accept_btn);
		accept.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				purchase();
			}
		});
		Button cancel = (Button) findViewById(R.id.licenceNegativeButton);
		cancel.setText(R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel only finishes this activity, returning to whichever screen launched it.
				finish();
			}
		});
	}

	private void purchase() {
		BillingManager.getInstance().purchase(this, new BillingManager.BillingListener() {
			@Override
			public void onFinished() {
				// Billing is released first, on both the success and the failure paths.
				BillingManager.getInstance().release();
				// Success means KEY_SUBS_JSON holds a non-empty value when onFinished runs; if it
				// is null or empty, the failure dialog is shown and the method returns early.
				if (TextUtils.isEmpty(ApplicationSettings.getInstance().getPref(SubscriptionAgreementActivity.this, ApplicationSettings.KEY_SUBS_JSON, null))) {
					StaticUtils.showErrorDialog(SubscriptionAgreementActivity.this, getString(R.string.subscription_title),
							getString(R.string.purchase_failed));
					return;
				}
				StaticUtils.checkForPurchaseType(SubscriptionAgreementActivity.this, false);
				Intent splash = new Intent(SubscriptionAgreementActivity.this, SplashActivity.class);
				// If a SplashActivity is already in the task, the activities above it are finished
				// and it comes to the front; otherwise a new one starts.
				splash.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(splash);
				// Finishing this screen keeps it off the stack behind the splash screen.
				finish();
			}
		});
	}
}
