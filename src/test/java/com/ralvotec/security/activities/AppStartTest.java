/*
 * Tests the start from the launcher: the splash screen's permission request, where its chain of
 * screens ends with and without a stored passcode, unlocking on the lock screen, and the router's
 * choice for a logged-in user. Each test launches or opens a screen and checks which activity it
 * started next and whether it finished.
 */
package com.ralvotec.security.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.ralvotec.security.AppRun;
import com.ralvotec.security.R;
import com.ralvotec.security.common.Configuration;
import com.ralvotec.security.wizard.WizardStartActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher, its permissions, the router and the lock screen's way in. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Rule
	public final AppRun run = new AppRun();

	@Test
	public void firstStartOpensTheWizard() {
		run.grantStartPermissions();
		Activity splash = run.launch();

		// Without a stored passcode the chain ends on the wizard's first step, and the splash
		// finishes on the way.
		assertEquals(WizardStartActivity.class, AppRun.settle(splash).getClass());
		assertTrue(splash.isFinishing());
		// no licence check before setup is done
		assertTrue(run.server.requests.isEmpty());
	}

	@Test
	public void aDeniedPermissionClosesTheSplash() {
		Activity splash = run.launch();
		// Without grantStartPermissions the splash asks with request code 9801; the system dialog
		// it started is taken off the queue so it is not read as the splash's next screen.
		assertEquals(9801, shadowOf(splash).getLastRequestedPermission().requestCode);
		shadowOf(splash).getNextStartedActivity(); // the system's permission dialog

		String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
		// One denied permission of three is enough: the splash finishes and nothing else starts
		// within 1.5 s.
		splash.onRequestPermissionsResult(9801, asked, new int[]{PackageManager.PERMISSION_GRANTED,
				PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});

		assertTrue(splash.isFinishing());
		assertNull(AppRun.next(splash, 1500));
	}

	@Test
	public void withAPasscodeTheStartEndsOnTheLockScreenAndTheRightPasscodeOpensTheDashboard() {
		run.storePasscode("4711");
		run.grantStartPermissions();
		Activity lock = AppRun.settle(run.launch());
		assertEquals(LockActivity.class, lock.getClass());
		assertTrue(LockActivity.lockScreenActive);

		((EditText) lock.findViewById(R.id.lockPasscode)).setText("4711");
		lock.findViewById(R.id.lockUnlockButton).performClick();

		// The right passcode starts the Dashboard with isFromLockScreen true, logs the user in and
		// finishes the lock screen.
		Intent opened = shadowOf(lock).getNextStartedActivity();
		assertEquals(DashboardActivity.class.getName(), opened.getComponent().getClassName());
		assertTrue(opened.getBooleanExtra("isFromLockScreen", false));
		assertTrue(Configuration.isUserLogged());
		assertTrue(lock.isFinishing());
		assertEquals(DashboardActivity.class, AppRun.open(opened).getClass());
	}

	@Test
	public void theRouterSendsALoggedInUserToTheDashboard() {
		// A stored passcode plus the password marks the user logged in, so the router goes
		// straight to the Dashboard.
		run.storePasscode("4711");
		Configuration.setUserPassword(run.app, "4711");

		Activity router = AppRun.open(new Intent(run.app, SITActivity.class));

		assertEquals(DashboardActivity.class.getName(), shadowOf(router).getNextStartedActivity().getComponent().getClassName());
		assertTrue(router.isFinishing());
	}
}
