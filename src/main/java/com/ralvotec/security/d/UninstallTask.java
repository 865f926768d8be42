package com.ralvotec.security.d;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.bd.android.shared.Utils;
import com.ralvotec.security.common.ApplicationSettings;
import com.ralvotec.security.service.AccountService;

/**
 * Removes this device from the account on the server, then asks the system to uninstall the app
 * (request code 10101, which brings Settings back to the splash if the user declines).
 */
public class UninstallTask extends AsyncTask<Void, Void, Void> {

	private final Activity activity;

	public UninstallTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected Void doInBackground(Void... params) {
		ApplicationSettings settings = ApplicationSettings.getInstance();
		AccountService.deactivateDevice(settings.get(activity, "open_id"), settings.get(activity, "login"),
				settings.get(activity, "reg_password"), Utils.getDeviceHash(activity), "5.3");
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		Intent uninstall = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + activity.getPackageName()));
		activity.startActivityForResult(uninstall, 10101);
	}
}
