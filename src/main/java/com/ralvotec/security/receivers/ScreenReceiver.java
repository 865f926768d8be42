package com.ralvotec.security.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.ralvotec.security.activities.LockActivity;
import com.ralvotec.security.activities.SITActivity;
import com.ralvotec.security.common.ApplicationSettings;
import com.ralvotec.security.common.Configuration;

import java.lang.ref.WeakReference;

/**
 * Screen off makes a lock required; when the user comes back to the device, the app's latest
 * screen is locked. One receiver serves every registered screen.
 */
public class ScreenReceiver extends BroadcastReceiver {

	public static boolean lockRequired = false;
	public static boolean activityVisible = false;

	private static ScreenReceiver receiver;
	private static int registrations = 0;
	private static WeakReference<Activity> latestActivity = new WeakReference<Activity>(null);

	public static void registerActivity(Activity activity) {
		latestActivity = new WeakReference<Activity>(activity);
	}

	public static synchronized void register(Context context) {
		if (registrations++ > 0)
			return;
		receiver = new ScreenReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		context.getApplicationContext().registerReceiver(receiver, filter);
	}

	public static synchronized void unregister(Context context) {
		if (registrations == 0 || --registrations > 0)
			return;
		context.getApplicationContext().unregisterReceiver(receiver);
		receiver = null;
	}

	/**
	 * Logs the user out and opens the lock screen, unless one is already open, no passcode exists
	 * yet or the wizard has not completed (setup not done).
	 */
	public static void showLockScreen(Activity activity, boolean finishActivity) {
		if (LockActivity.lockScreenActive || TextUtils.isEmpty(ApplicationSettings.getInstance().get(activity, "password"))
				|| SITActivity.isWizardPending(activity))
			return;
		lockRequired = false;
		Configuration.clear();
		activity.startActivity(new Intent(activity, LockActivity.class));
		if (finishActivity)
			activity.finish();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			lockRequired = true;
			activityVisible = false;
			return;
		}
		Activity activity = latestActivity.get();
		if (lockRequired && activity != null && !activity.isFinishing())
			showLockScreen(activity, false);
	}
}
