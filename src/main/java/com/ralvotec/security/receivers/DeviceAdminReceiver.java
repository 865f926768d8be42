package com.ralvotec.security.receivers;

import android.content.Context;
import android.content.Intent;

import com.ralvotec.security.common.SITGlobalSettings;

/**
 * The app's device administrator component (policies in res/xml/device_admin.xml), named by
 * DeviceAdminManager when it asks for activation, locks, wipes or resets the password. The system
 * tells it when the user turns it on or off, and the device admin setting follows.
 */
public class DeviceAdminReceiver extends android.app.admin.DeviceAdminReceiver {

	@Override
	public void onEnabled(Context context, Intent intent) {
		SITGlobalSettings.setDeviceAdmin(context, true);
	}

	@Override
	public void onDisabled(Context context, Intent intent) {
		SITGlobalSettings.setDeviceAdmin(context, false);
	}
}
