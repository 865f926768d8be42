package com.ralvotec.security.upgrade;

import android.app.Activity;
import android.content.Intent;

/**
 * Offers the subscription purchase; callable from any thread.
 */
public class UpgradeHelper {

	/**
	 * Opens the subscription screen on the UI thread, with the two booleans as its extras. source
	 * names what asked for it ("-": nothing in particular); the screen does not show it.
	 */
	public static void showUpgrade(final Activity activity, final String source, final boolean trialExpired, final boolean isExpiredFromWizard) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Intent intent = new Intent(activity, SubscriptionAgreementActivity.class);
				intent.putExtra("trialExpired", trialExpired);
				intent.putExtra("isExpiredFromWizard", isExpiredFromWizard);
				activity.startActivity(intent);
			}
		});
	}
}
