/*
 * Checks DeviceAdminManager against Robolectric's DevicePolicyManager and KeyguardManager shadows.
 * The first test builds the manager from an activity, checks the activation request and the
 * manifest entry for DeviceAdminReceiver, then sets and clears the active admin. The second shows
 * that a manager built from a context alone can lock, wipe, reset the password and remove the
 * admin, while the activation request still needs an activity. TestProcess.start is then called
 * again to cover a process where the activity factory is called first.
 */
package com.ralvotec.security.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.ralvotec.security.R;
import com.ralvotec.security.TestProcess;
import com.ralvotec.security.receivers.DeviceAdminReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DeviceAdminManagerTest {

	@Test
	public void activationIsAskedForTheDeclaredAdminAndThenSeen() throws Exception {
		Context context = TestProcess.start();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DeviceAdminManager manager = DeviceAdminManager.getInstanceForActivity(activity, true);
		ComponentName admin = new ComponentName(context, DeviceAdminReceiver.class);
		// No admin is active yet on the policy shadow.
		assertFalse(manager.isActivityAdminActive());

		manager.requestAdminActivation();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// Activation is started for a result with request code 1, carrying the receiver and the
		// explanation string.
		assertEquals(1, request.requestCode);
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
		assertEquals(admin, request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		assertEquals(context.getString(R.string.device_admin_explanation),
				request.intent.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));

		// the manifest declares the receiver as a device admin with its policies
		ActivityInfo receiver = context.getPackageManager().getReceiverInfo(admin, PackageManager.GET_META_DATA);
		assertEquals("android.permission.BIND_DEVICE_ADMIN", receiver.permission);
		assertEquals(R.xml.device_admin, receiver.metaData.getInt("android.app.device_admin"));
		// At least one receiver in this package must handle the admin-enabled action.
		assertFalse(context.getPackageManager().queryBroadcastReceivers(
				new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(context.getPackageName()), 0).isEmpty());

		DevicePolicyManager policies = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// No system dialog runs, so activation is simulated on the shadow; removeAdmin is then
		// expected to clear it.
		shadowOf(policies).setActiveAdmin(admin);
		assertTrue(manager.isActivityAdminActive());
		manager.removeAdmin();
		assertFalse(manager.isActivityAdminActive());
	}

	@Test
	public void eachFactoryAloneServesEveryActionButTheActivationRequest() {
		Context context = TestProcess.start();
		ComponentName admin = new ComponentName(context, DeviceAdminReceiver.class);
		DevicePolicyManager policies = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		shadowOf(policies).setActiveAdmin(admin);

		// a remote command, with a context only
		DeviceAdminManager fromContext = DeviceAdminManager.getInstanceForContext(context);
		// A context-only manager reports the admin active through both checks.
		assertTrue(fromContext.isContextAdminActive() && fromContext.isActivityAdminActive());
		fromContext.lockScreen();
		assertTrue(keyguard.isKeyguardLocked());
		// Wipes are counted relative to the value before, so earlier wipes do not affect the
		// check.
		long wipes = shadowOf(policies).getWipeCalledTimes();
		fromContext.wipeDevice();
		assertEquals(wipes + 1, shadowOf(policies).getWipeCalledTimes());
		// resetPassword with false stores the password and a maximum time to lock of 15 * 60 *
		// 1000 = 900000 ms.
		assertTrue(fromContext.resetPassword("2580", false));
		assertEquals("2580", shadowOf(policies).getLastSetPassword());
		assertEquals(15 * 60 * 1000, policies.getMaximumTimeToLock(admin));
		fromContext.removeAdmin();
		assertFalse(fromContext.isContextAdminActive());
		// a screen then asks for the activation, without the flag
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		DeviceAdminManager.getInstanceForActivity(screen, false).requestAdminActivation();
		// A manager got with false still requests activation with code 1.
		assertEquals(1, shadowOf(screen).getNextStartedActivityForResult().requestCode);

		// a new process where a screen asks first
		TestProcess.start();
		// The admin and an unlocked keyguard are set again after the new start, so the next lock
		// is seen as a change.
		shadowOf(policies).setActiveAdmin(admin);
		shadowOf(keyguard).setKeyguardLocked(false);
		DeviceAdminManager fromActivity = DeviceAdminManager.getInstanceForActivity(
				Robolectric.buildActivity(Activity.class).setup().get(), true);
		assertTrue(fromActivity.isContextAdminActive());
		fromActivity.lockScreen();
		assertTrue(keyguard.isKeyguardLocked());
		// With true, the maximum time to lock is expected to be 0, unlike the 900000 ms after
		// false.
		assertTrue(fromActivity.resetPassword("1357", true));
		assertEquals(0, policies.getMaximumTimeToLock(admin));
	}
}
