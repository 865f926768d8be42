package com.ralvotec.security.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bd.android.shared.Digests;
import com.bd.android.shared.Utils;
import com.ralvotec.security.R;
import com.ralvotec.security.common.ApplicationSettings;
import com.ralvotec.security.common.AutosizeDialog;
import com.ralvotec.security.common.Configuration;
import com.ralvotec.security.common.EncryptionOperations;
import com.ralvotec.security.common.StaticUtils;
import com.ralvotec.security.service.AccountService;
import com.ralvotec.security.dialogs.LoginDialog;

import java.text.DecimalFormat;

public class AppLockedActivity extends SITBaseActivity {

	// Number of blocked minutes
	private int blockMinutes = 0;

	// Counts down the block; cancelled when this screen is destroyed
	private CountDownTimer blockTimer;

	/**
	 * Loads the saved block period in minutes
	 */
	private void loadBlockMinutes() {

		// Default block period is 30 minutes
		blockMinutes = 30;

		// Try to get the saved block period
		try {
			blockMinutes = Integer.parseInt(EncryptionOperations.decrypt("ENCRYPTION_PASSWORD_PLACEHOLDER", 
					ApplicationSettings.getInstance().get(this, "blockSIT", 
					EncryptionOperations.encrypt("ENCRYPTION_PASSWORD_PLACEHOLDER",Integer.toString(30)))));

		} catch (Exception e) {
			blockMinutes = 30;
			e.printStackTrace();
		}
	}

	/**
	 * Show an alert popup once the unlock code was sent
	 */
	private void showAlertPopup()
	{
		final AutosizeDialog dialog = new AutosizeDialog(this, R.style.DialogTheme); 

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.alertmessage_popup);
		dialog.setCancelable(false);	
		dialog.show();

		Button mButton = (Button) dialog.findViewById(R.id.btn_resultClose);
		if (mButton != null) {

			mButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
	}

	/**
	 * Sets up the widgets of the locked application screen
	 */
	private void setupLockedScreen() {

		// Swallow the enter key in the unlock code field
		final EditText unlockCodeTextField = (EditText) findViewById(R.id.unlock_code);
		if (unlockCodeTextField != null) {

			// Setup a filter that will force entered characters to upper case
			unlockCodeTextField.setFilters(new InputFilter[] { new InputFilter.AllCaps() });

			unlockCodeTextField.setOnKeyListener(new View.OnKeyListener() {

				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_ENTER)
						return true;
					return false;
				}
			});
		}

		// Number of login tries
		final int loginTries = Configuration.getLoginTries(this);
		
		TextView tvAppLocked1 = (TextView) findViewById(R.id.tv_app_locked1);
		if(tvAppLocked1 != null) {
			
			if (loginTries != 1)
				tvAppLocked1.setText(String.format(getString(R.string.app_locked_summary1_many),
						String.valueOf(loginTries)));
			else 
				tvAppLocked1.setText(String.format(getString(R.string.app_locked_summary1_one),
						String.valueOf(loginTries)));
		}

		// create timer until unlock time
		final String app_locked_summary2 = getString(R.string.app_locked_summary2);
		final TextView tvAppLocked2 = (TextView) findViewById(R.id.tv_app_locked2);
		if(tvAppLocked2 != null) {
			tvAppLocked2.setText(String.format(app_locked_summary2, 
				    	String.valueOf(blockMinutes).concat(":00")));
		}

		// Initialize elapsed time
		long elapsedTime = Configuration.getElapsedTime(this);

		// Start block timer
		blockTimer = new CountDownTimer(elapsedTime, 1 * 1000) {
			
			StringBuilder sb= new StringBuilder();
			String elapsedLocalTime = "";

			public void onTick(long millisUntilFinished) {

				// Clear builder
				sb.setLength(0);

				// Remaining block time
				long elapsedTime = Configuration.getElapsedTime(AppLockedActivity.this);

				// If time is expired, then
				if(elapsedTime < 0)
				{
					// Cancel timer 
					cancel();

					// Update text view
					tvAppLocked2.setText(String.format(app_locked_summary2,"00:00"));
					Configuration.resetLoginTries(AppLockedActivity.this);

					// Unlock application
					Intent i = new Intent(AppLockedActivity.this, LockActivity.class);

					startActivity(i);
					setResult(1);

					finish();
					return;
				}
				else
				{
					elapsedLocalTime = DateUtils.formatElapsedTime(Math.round(elapsedTime/1000.0));

					// Pad the minutes to two digits if they are
					// present
					final String[] stringPieces = elapsedLocalTime.split(":");
					if(stringPieces.length > 1)
					{
						String minuteString = stringPieces[0];
						if(minuteString.length() < 2)
						{
							final String secondString = stringPieces[1];
							final DecimalFormat df = new DecimalFormat("00");
							elapsedLocalTime = df.format(Integer.valueOf(minuteString)).concat(":").concat(secondString);
						}
					}
				}

				// Fill string builder
				sb.append(elapsedLocalTime);

				// Update text view
				tvAppLocked2.setText(String.format(app_locked_summary2, sb.toString()));
			}


			public void onFinish() {

				// Update text view
				tvAppLocked2.setText(String.format(app_locked_summary2,"00:00"));
				Configuration.resetLoginTries(AppLockedActivity.this);

				// Unlock application
				Intent i = new Intent(AppLockedActivity.this, LockActivity.class);
				startActivity(i);
				setResult(1);

				finish();
			}
			

		}.start();

		// Send unlock code event handler
		Button sendUnlockCodeButton = (Button) findViewById(R.id.sendUnlockCodeButton);
		if (sendUnlockCodeButton != null) {
			sendUnlockCodeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					sendUnlockCode();
				}
			});
		}

		// Unlock application button event handler
		Button unlockApplicationButton = (Button) findViewById(R.id.unlockApplicationButton);
		if (unlockApplicationButton != null) {
			unlockApplicationButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					verifyUnlockCode();
				}
			});
		}

		// Always show the soft keyboard
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	/**
	 * Sends the unlock code to the user
	 */
	private void sendUnlockCode() {
		// Animation dialog
		ProgressDialog progressDialog = new ProgressDialog(AppLockedActivity.this);
		String title = getString(R.string.please_wait);
		String msg = getString(R.string.send_unlock_code_msg);
		progressDialog.setTitle(title);
		progressDialog.setMessage(msg);
		progressDialog.setCancelable(false);

		// Request the unlock code in a background thread
		new Thread() {
			@Override
			public void run() {

				String unlockCode = null;
				String dmid = Utils.getDeviceHash(AppLockedActivity.this);
				String username = ApplicationSettings.getInstance().get(AppLockedActivity.this, "login");
				String md5reg_password = ApplicationSettings.getInstance().get(AppLockedActivity.this, "reg_password");
				String open_id = ApplicationSettings.getInstance().get(AppLockedActivity.this, "open_id");

				unlockCode = AccountService.requestUnlockCode(dmid, username, md5reg_password, "5.3", open_id);
				boolean unlockSended = false;

				if(!TextUtils.isEmpty(unlockCode))
				{
					unlockSended = true;
					// Save the received unlock code
					ApplicationSettings.getInstance().put(AppLockedActivity.this, "sit_reset_pin", unlockCode);
				}

				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if(unlockSended == false) {
					runOnUiThread(new Runnable() {

						public void run() {

							String unlockCodeSendFailedTitle = getString(R.string.unlockcode_send_failed_title);

							String unlockCodeSendFailedMessage =
									getString(R.string.check_connection);

							// Display error msg
							StaticUtils.showErrorDialog(AppLockedActivity.this, 
									unlockCodeSendFailedTitle, unlockCodeSendFailedMessage, 
									R.string.close);
						}
					});

					try {
						progressDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else
				{
					try {
						progressDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}

					runOnUiThread(new Runnable() {
						public void run() {

							try {

								// Show alert message
								showAlertPopup();

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});					
				}
			}
		}.start();

		progressDialog.show();
	}

	/**
	 * Show the login dialog
	 */
	private void showLoginDialog() {
		final String originalPassword = StaticUtils.getOriginalPasswordHack(AppLockedActivity.this);

		// Define a login result listener
		final LoginDialog.LoginResultListener listener = new LoginDialog.LoginResultListener() {

			@Override
			public void onLoginResult(boolean success, String password) {

				if(success) {

					if(!TextUtils.isEmpty(originalPassword))
					{
						try {
							String encapk = EncryptionOperations.encrypt(password, originalPassword);
							ApplicationSettings.getInstance().put(AppLockedActivity.this, "apk", encapk);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					Configuration.resetLoginTries(AppLockedActivity.this);
					if(verifyPassword(password)) {

						setResult(1);
						finish();
					} 
				}
			}
		};
		new LoginDialog(AppLockedActivity.this, listener).show();
	}

	/**
	 * Verifies the unlock code
	 */
	private void verifyUnlockCode() {
		// return immediately if one of the mandatory fields is not set
		if (!isUnlockCodeEntered())
			return;

		final EditText unlockCode = (EditText) findViewById(R.id.unlock_code);
		String enteredCode = unlockCode.getText().toString();

		// Animation dialog
		ProgressDialog progressDialog = new ProgressDialog(AppLockedActivity.this);
		String title = getString(R.string.please_wait);
		String msg = getString(R.string.validating_unlock_code);
		progressDialog.setTitle(title);
		progressDialog.setMessage(msg);
		progressDialog.setCancelable(false);

		// Validate the code in a background thread
		new Thread() {
			@Override
			public void run() {

				// Get typed code and saved reset code
				String savedUnlockCode = ApplicationSettings.getInstance().get(AppLockedActivity.this, "sit_reset_pin");

				boolean passwordReset = savedUnlockCode.equalsIgnoreCase(enteredCode.trim());

				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if(passwordReset == false) {
					runOnUiThread(new Runnable() {

						public void run() {

							String unlockCodeIncorrectTitle = getString(R.string.error_msg_title);

							String unlockCodeIncorrectMessage =
									getString(R.string.unlock_code_incorrect);

							// Display error msg
							StaticUtils.showErrorDialog(AppLockedActivity.this, 
									unlockCodeIncorrectTitle, unlockCodeIncorrectMessage, 
									R.string.close);
						}
					});
				}
				else
				 {
					// Unlock the application
					runOnUiThread(new Runnable() {
						public void run() {
							showLoginDialog();
						}
					});
				}

				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();

		progressDialog.show();
	}	

	/**
	 * An helper method to check if the user entered the unlock code
	 * 
	 * @return true if it is entered
	 */
	private boolean isUnlockCodeEntered() {
		final EditText unlockCodeTextField = (EditText) findViewById(R.id.unlock_code);

		return !TextUtils.isEmpty(unlockCodeTextField.getText().toString().trim());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.sit_application_locked);

		// Load the block period
		loadBlockMinutes();

		// Setup the widgets of the locked application screen
		setupLockedScreen();
	}

	@Override
	public void onDestroy() {
		blockTimer.cancel();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent evt) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_ENTER:

			return true;
		default:

			return super.onKeyDown(keyCode, evt);
		}
	}

	@Override
	public void onBackPressed() {

	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
	}

	/**
	 * Verifies the provided clear text password
	 * 
	 * @param clearTextPassword
	 *            the clear text password to verify
	 * @return true if the provided clear text password is correct, false
	 *         otherwise
	 */
	private boolean verifyPassword(String clearTextPassword) {
		// Compare the provided password with the one stored in the settings
		if (!(Digests.hashString("MD5", clearTextPassword, false).equals(
			ApplicationSettings.getInstance().get(this, "password")))) {
			Configuration.increaseLoginTries(AppLockedActivity.this);

			StaticUtils.showErrorDialog(AppLockedActivity.this, 
					getString(R.string.login_failed_title_uppercase), 
					    getString(R.string.passcode_incorrect),
						R.string.close);

			return false;
		}
		else
		{
			Configuration.setUser(ApplicationSettings.getInstance().get(AppLockedActivity.this, "login"));
			Configuration.setUserPassword(AppLockedActivity.this, clearTextPassword);

			// User is authenticated, reset login tries
			Configuration.resetLoginTries(AppLockedActivity.this);

			// Login is now completed
			ApplicationSettings.getInstance().put(AppLockedActivity.this, "lastLogin",
					ApplicationSettings.getInstance().get(AppLockedActivity.this, "login"));

			ApplicationSettings.getInstance().put(AppLockedActivity.this, "lastPassword",
							Digests.hashString("MD5", Configuration.getUserPassword(), false));

			ApplicationSettings.getInstance().put(AppLockedActivity.this,
					"wizardCompleted", "1");

		}

		return true;
	}
	
}
