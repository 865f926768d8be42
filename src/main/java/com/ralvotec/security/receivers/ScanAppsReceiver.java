package com.ralvotec.security.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lantavia.scanner.Scanner;
import com.ralvotec.security.common.BDScanResponse;

/**
 * The daily task that StaticUtils.scheduleJob sets with the shared scheduler
 * (action com.ralvotec.security.action.SCAN_APPS): scans the installed apps and keeps the result
 * as a scan from the Protection screen does. The app's start has initialised the scanner.
 */
public class ScanAppsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Scanner.getInstance().startInstalledScan(new BDScanResponse(context));
	}
}
