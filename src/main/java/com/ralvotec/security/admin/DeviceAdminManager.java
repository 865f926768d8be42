/*
 * Wraps the platform DevicePolicyManager for the app's DeviceAdminReceiver: it checks whether the
 * receiver is an active admin, asks the user to turn it on, and, once it is on, locks the screen,
 * wipes the device, sets a lock timeout with a new password, or removes itself. Both factories
 * rewrite the fields of one static instance on each call, so every caller sees the references left
 * by the most recent caller. Each action fetches the policy service afresh from the stored
 * context.
 */
package com.ralvotec.security.admin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.ralvotec.security.R;
import com.ralvotec.security.receivers.DeviceAdminReceiver;

/**
 * One shared instance serves both factories. Both set context (the activity factory the
 * application's), so every action but the activation request, which needs the activity, works
 * from either.
 */
@SuppressLint("NewApi")
public class DeviceAdminManager {

	/**
	 * Created by whichever factory runs first; later factory calls only replace its fields.
	 */
	private static DeviceAdminManager instance;
	private Activity activity;
	private Context context;

	/**
	 * Leaves context unset; getInstanceForActivity fills it straight after construction.
	 */
	private DeviceAdminManager(Activity activity) {
		this.activity = activity;
	}
	private void setActivity(Activity activity) {
		this.activity = activity;
	}

	private void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Asks the policy service whether the receiver component, built from the stored context, is an
	 * enabled admin; lockNow, wipeData and resetPassword throw SecurityException while this is
	 * false.
	 */
	public boolean isActivityAdminActive() {
		ComponentName cn = new ComponentName(
				context, DeviceAdminReceiver.class);
		DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		return mDPM.isAdminActive(cn);
	}

	/**
	 * Same check as isActivityAdminActive, also through the stored context rather than the
	 * activity.
	 */
	public boolean isContextAdminActive() {
		ComponentName cn = new ComponentName(
				context, DeviceAdminReceiver.class);
		DevicePolicyManager mDPM = (DevicePolicyManager) context
				.getSystemService(Context.DEVICE_POLICY_SERVICE);
		return mDPM.isAdminActive(cn);
	}

	public void lockScreen() {
		/* lock screen */
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context
				.getSystemService(Context.DEVICE_POLICY_SERVICE);
		if (devicePolicyManager != null) {
			devicePolicyManager.lockNow();
		}
	}

	public void wipeDevice() {
		/* wipe device data to factory state, including external storage */
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context
				.getSystemService(Context.DEVICE_POLICY_SERVICE);
		if (devicePolicyManager != null) {
			devicePolicyManager
			.wipeData(DevicePolicyManager.WIPE_EXTERNAL_STORAGE);
		}
	}

	public static DeviceAdminManager getInstanceForActivity(
			Activity activity, boolean startActiviyIfNotActive) {
		if (DeviceAdminManager.instance == null) {
			DeviceAdminManager.instance = new DeviceAdminManager(activity);
		}
		DeviceAdminManager.instance.setActivity(activity);
		// Stores the application context, not the activity, as the context for service lookups and
		// component names.
		DeviceAdminManager.instance.setContext(activity.getApplicationContext());
		return DeviceAdminManager.instance;
	}

	/**
	 * Request code 1 is the code the activity's onActivityResult receives once the user accepts or
	 * declines the activation screen.
	 */
	public void requestAdminActivation() {
		startAdminRequest(1);
	}

	/**
	 * Leaves activity null, and only getInstanceForActivity sets it, so an instance made here
	 * cannot start the activation request until that factory has run.
	 */
	private DeviceAdminManager(Context context) {
		this.context = context;
	}

	public static DeviceAdminManager getInstanceForContext(Context context) {
		if (DeviceAdminManager.instance == null) {
			DeviceAdminManager.instance = new DeviceAdminManager(context);
		}
		// Replaces context on every call.
		DeviceAdminManager.instance.setContext(context);
		return DeviceAdminManager.instance;
	}

	/**
	 * Ask the user to add this app as a device admin.
	 */
	public void startAdminRequest(int code) {
		// Launch the activity to have the user enable our admin.
		ComponentName component = new ComponentName(activity,
				DeviceAdminReceiver.class);
		Intent intent = new Intent(
				DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		// The component extra tells the activation screen which receiver to enable; the
		// explanation extra adds the app's device_admin_explanation text to that screen.
		intent.putExtra(
				DevicePolicyManager.EXTRA_DEVICE_ADMIN, component);
		intent.putExtra(
				DevicePolicyManager.EXTRA_ADD_EXPLANATION, activity.getResources()
				.getString(R.string.device_admin_explanation));
		// It returns the result via onActivityResult Call
		activity.startActivityForResult(intent,code);
	}

	public void removeAdmin() {
		DevicePolicyManager dpm = (DevicePolicyManager) context
				.getSystemService(Context.DEVICE_POLICY_SERVICE);

		if (dpm != null) {
			ComponentName component = new ComponentName(context,
					DeviceAdminReceiver.class);
			// Deactivates the receiver as an admin; the policy actions above then fail until
			// activation is requested and granted again.
			dpm.removeActiveAdmin(component);
		}
	}
	@SuppressWarnings("deprecation")
	public boolean resetPassword(String password, boolean setTimeLock) {
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context
				.getSystemService(Context.DEVICE_POLICY_SERVICE);
		if (devicePolicyManager != null) {
			try {
				ComponentName cn = new ComponentName(context, DeviceAdminReceiver.class);

				// With setTimeLock false the inactivity lock is capped at 15 * 60 * 1000 = 900000
				// ms; with true it is set to 0, which the platform reads as no limit from this
				// admin.
				if (!setTimeLock) {
					devicePolicyManager.setMaximumTimeToLock(cn, (15 * 60 * 1000)); // 15minute
				} else {
					devicePolicyManager.setMaximumTimeToLock(cn, 0);
				}

				int flags = 0;
				// Flags 0 asks for no extra resetPassword options; the platform's result is
				// returned, while a thrown exception, such as SecurityException for an inactive
				// admin, is printed and ends in false, as does a missing policy service.
				return devicePolicyManager.resetPassword(password, flags);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
}
