/*
 * Builds a title-less, non-cancelable dialog whose OK button runs savePasscode and whose Cancel
 * button closes it and reports failure. savePasscode checks that the first field holds exactly
 * four digits and equals the second. Otherwise it shows an error in place and keeps the dialog
 * open. On success it writes the hash to settings before closing and reporting. The listener may
 * be null, so both paths go through report.
 */
package com.ralvotec.security.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.bd.android.shared.Digests;
import com.ralvotec.security.R;
import com.ralvotec.security.common.ApplicationSettings;

/**
 * Sets a new 4-digit passcode: typed twice, stored as "password" (its md5), then reported to the
 * listener. Cancel reports failure.
 */
public class LoginDialog extends Dialog {

	public interface LoginResultListener {
		void onLoginResult(boolean success, String password);
	}

	private final Activity activity;
	private final LoginResultListener listener;

	public LoginDialog(Activity activity) {
		this(activity, null);
	}

	public LoginDialog(Activity activity, LoginResultListener listener) {
		super(activity, R.style.DialogTheme);
		this.activity = activity;
		this.listener = listener;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_dialog);
		// Back presses and outside taps do nothing, so the dialog closes only through one of the
		// two buttons.
		setCancelable(false);

		findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				savePasscode();
			}
		});
		findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				report(false, null);
			}
		});
	}

	private void savePasscode() {
		String passcode = ((EditText) findViewById(R.id.loginNewPasscode)).getText().toString();
		String confirmation = ((EditText) findViewById(R.id.loginConfirmPasscode)).getText().toString();
		TextView error = (TextView) findViewById(R.id.loginError);
		// Rejects anything but four digits: "123" fails on length, "12a4" fails on the pattern,
		// and "1234" passes.
		if (passcode.length() != 4 || !passcode.matches("[0-9]+")) {
			error.setText(R.string.passcode_incorrect);
			error.setVisibility(View.VISIBLE);
			return;
		}
		if (!passcode.equals(confirmation)) {
			error.setText(R.string.passcode_does_not_match);
			error.setVisibility(View.VISIBLE);
			return;
		}
		ApplicationSettings.getInstance().put(activity, "password", Digests.hashString("MD5", passcode, false));
		dismiss();
		report(true, passcode);
	}

	private void report(boolean success, String passcode) {
		if (listener != null)
			listener.onLoginResult(success, passcode);
	}
}
