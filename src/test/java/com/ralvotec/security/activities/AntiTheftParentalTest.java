package com.ralvotec.security.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvotec.security.AppRun;
import com.ralvotec.security.R;
import com.ralvotec.security.common.SITGlobalSettings;
import com.ralvotec.security.receivers.DeviceAdminReceiver;
import com.ralvotec.security.safebrowser.activities.BrowserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The anti-theft and parental control screens, and the browser that obeys the latter. */
@RunWith(RobolectricTestRunner.class)
public class AntiTheftParentalTest {

	private AppRun run;
	private ComponentName admin;
	private DevicePolicyManager policies;

	@Before
	public void start() throws Exception {
		run = new AppRun();
		run.storePasscode("4711");
		run.signIn("ann@example.com", "secret");
		admin = new ComponentName(run.app, DeviceAdminReceiver.class);
		policies = (DevicePolicyManager) run.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
	}

	@After
	public void stop() {
		run.close();
	}

	/** The user unlocks the app: the Dashboard the lock screen opens. */
	private ActivityController<DashboardActivity> unlock() {
		Activity lock = AppRun.open(new Intent(run.app, LockActivity.class));
		((EditText) lock.findViewById(R.id.lockPasscode)).setText("4711");
		lock.findViewById(R.id.lockUnlockButton).performClick();
		return Robolectric.buildActivity(DashboardActivity.class, shadowOf(lock).getNextStartedActivity()).setup();
	}

	private Activity openFrom(Activity from, int row) {
		from.findViewById(row).performClick();
		return AppRun.next(from, 0);
	}

	/** The system tells the admin receiver it was turned on or off. */
	private void systemSays(String action) {
		run.app.sendBroadcast(new Intent(action).setComponent(admin));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void theAntiTheftScreenActivatesDeviceAdminAndTheDashboardRowThenSaysSo() {
		ActivityController<DashboardActivity> dashboard = unlock();
		View row = dashboard.get().findViewById(R.id.mainAntiTheft);
		Activity antiTheft = openFrom(dashboard.get(), R.id.mainAntiTheft);
		dashboard.pause().stop();
		assertEquals(run.app.getString(R.string.antitheft_admin_inactive), text(antiTheft, R.id.antiTheftAdminStatus));

		antiTheft.findViewById(R.id.antiTheftAdminButton).performClick();
		ShadowActivity.IntentForResult request = shadowOf(antiTheft).getNextStartedActivityForResult();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
		// the user agrees in the system's screen
		shadowOf(policies).setActiveAdmin(admin);
		SITGlobalSettings.setDeviceAdmin(run.app, false);
		systemSays(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED);
		shadowOf(antiTheft).receiveResult(request.intent, Activity.RESULT_OK, null);

		assertEquals(run.app.getString(R.string.antitheft_admin_active), text(antiTheft, R.id.antiTheftAdminStatus));
		assertTrue(SITGlobalSettings.getDeviceAdmin(run.app));
		antiTheft.onBackPressed();
		dashboard.restart().resume();
		AppRun.waitFor(() -> row.findViewById(R.id.mainMenuItemOptions).getVisibility() == View.VISIBLE, 3000);
		assertEquals(run.app.getString(R.string.device_admin_enabled_info),
				((TextView) row.findViewById(R.id.mainMenuItemStatusTextLeft)).getText().toString());
	}
}
