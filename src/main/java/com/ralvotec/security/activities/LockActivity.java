package com.ralvotec.security.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.bd.android.shared.Digests;
import com.ralvotec.security.R;
import com.ralvotec.security.common.ApplicationSettings;
import com.ralvotec.security.common.Configuration;
import com.ralvotec.security.common.SITGlobalSettings;
import com.ralvotec.security.common.StaticUtils;

/**
 * The lock screen: the right passcode logs the user in and opens the Dashboard; each wrong one
 * counts a try, and the number of tries set in Settings opens the blocked screen.
 */
public class LockActivity extends SITBaseActivity {

	/** True from the moment a lock screen opens until the user unlocks. */
	public static boolean lockScreenActive = false;

	private static final int REQUEST_BLOCKED = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		autoLockEnabled = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lock_screen);
		lockScreenActive = true;

		findViewById(R.id.lockUnlockButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				checkPasscode();
			}
		});

		// A block that was running when the app was closed goes on.
		if (Configuration.getLoginTries(this) >= maxTries())
			openBlockedScreen();
	}

	private int maxTries() {
		return Integer.parseInt(SITGlobalSettings.getInvalidPIN(this));
	}

	private void checkPasscode() {
		EditText field = (EditText) findViewById(R.id.lockPasscode);
		String passcode = field.getText().toString();
		field.setText("");
		if (Digests.hashString("MD5", passcode, false).equals(ApplicationSettings.getInstance().get(this, "password"))) {
			Configuration.setUser(ApplicationSettings.getInstance().get(this, "login"));
			Configuration.setUserPassword(this, passcode);
			Configuration.resetLoginTries(this);
			ApplicationSettings.getInstance().put(this, "frompasscode", "1");
			openDashboard();
			return;
		}
		Configuration.increaseLoginTries(this);
		if (Configuration.getLoginTries(this) >= maxTries())
			openBlockedScreen();
		else
			StaticUtils.showErrorDialog(this, getString(R.string.login_failed), getString(R.string.passcode_incorrect), R.string.close);
	}

	private void openBlockedScreen() {
		startActivityForResult(new Intent(this, AppLockedActivity.class), REQUEST_BLOCKED);
	}

	private void openDashboard() {
		lockScreenActive = false;
		Intent dashboard = new Intent(this, DashboardActivity.class);
		dashboard.putExtra("isFromLockScreen", true);
		startActivity(dashboard);
		finish();
	}

	/**
	 * The blocked screen returns 1 both after a passcode reset (the user is logged in) and when the
	 * block ends (it has opened a new lock screen, so this one goes).
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_BLOCKED || resultCode != 1)
			return;
		if (Configuration.isUserLogged())
			openDashboard();
		else
			finish();
	}

	@Override
	public void onBackPressed() {
	}
}
