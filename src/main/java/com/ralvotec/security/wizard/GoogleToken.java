package com.ralvotec.security.wizard;

import android.accounts.Account;
import android.app.Activity;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.ralvotec.security.R;
import com.ralvotec.security.common.StaticUtils;

/**
 * Google sign-in for the wizard's screens: the token of the Google account with the e-mail,
 * fetched off the UI thread as GoogleAuthUtil requires, goes to the screen on the UI thread; when
 * there is none the screen says that Google sign-in failed.
 */
final class GoogleToken {

	interface Receiver {
		void onToken(String token);
	}

	private GoogleToken() {
	}

	static void fetch(final Activity activity, final String email, final Receiver receiver) {
		new Thread(() -> {
			try {
				final String token = GoogleAuthUtil.getToken(activity, new Account(email, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE), "email");
				activity.runOnUiThread(() -> receiver.onToken(token));
			} catch (GoogleAuthException e) {
				activity.runOnUiThread(() -> StaticUtils.showErrorDialog(activity, activity.getString(R.string.login_failed),
						activity.getString(R.string.wizard_webgoogle_fail_text), R.string.close));
			}
		}).start();
	}
}
