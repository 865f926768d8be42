/*
 * Runs one restore request off the UI thread: doInBackground reads the stored credentials, sends
 * them with the device hash and the purchase data to the account server, and hands the reply to
 * AccountStatus; onPostExecute then closes the wait dialog on the UI thread.
 */
package com.ralvotec.security.d;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.bd.android.shared.Utils;
import com.ralvotec.security.common.AccountStatus;
import com.ralvotec.security.common.ApplicationSettings;
import com.ralvotec.security.service.AccountService;

/**
 * Sends the store's subscription purchase to the account server and keeps the account status it
 * answers with; closes the wait dialog when done.
 */
public class RestoreSubsTask extends AsyncTask<Void, Void, Void> {

	private final Activity activity;
	private final ProgressDialog progressDialog;
	private final String subscriptionJson;

	public RestoreSubsTask(Activity activity, ProgressDialog progressDialog, String subscriptionJson) {
		this.activity = activity;
		this.progressDialog = progressDialog;
		this.subscriptionJson = subscriptionJson;
	}

	@Override
	protected Void doInBackground(Void... params) {
		ApplicationSettings settings = ApplicationSettings.getInstance();
		String reply = AccountService.restoreSubscription(settings.get(activity, "open_id"), settings.get(activity, "login"),
				settings.get(activity, "reg_password"), Utils.getDeviceHash(activity), subscriptionJson);
		// The AccountStatus object is built only for the work its constructor does with the reply,
		// and the reference is then dropped.
		new AccountStatus(activity, reply);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (progressDialog != null)
			progressDialog.dismiss();
	}
}
