/*
 * Tests when the app's screens lock or close: screen off followed by the user coming back, a
 * screen created while logged out, inactivity before and after setup, and the user leaving the
 * app. Broadcasts are delivered and timers fired by idling the main looper. The result is read as
 * the class name of the activity a screen started, or from whether the screen finished and whether
 * Configuration still reports a logged-in user.
 */
package com.ralvotec.security.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ralvotec.security.AppRun;
import com.ralvotec.security.common.Configuration;
import com.ralvotec.security.receivers.ScreenReceiver;
import com.ralvotec.security.wizard.WizardStartActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The base screen's locks: screen off, inactivity, a screen opened while logged out, leaving the app. */
@RunWith(RobolectricTestRunner.class)
public class AutoLockTest {

	@Rule
	public final AppRun run = new AppRun();

	/**
	 * Both are needed: a stored passcode alone sends a newly opened screen to the lock screen.
	 */
	private void loggedIn() {
		run.storePasscode("4711");
		Configuration.setUserPassword(run.app, "4711");
	}

	/**
	 * Null when the activity has started nothing since the last read.
	 */
	private static String next(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void theScreenGoingOffLocksTheAppWhenTheUserIsBack() {
		loggedIn();
		Activity screen = Robolectric.setupActivity(AntiTheftActivity.class);

		// Screen off only sets lockRequired; the lock screen comes when ACTION_USER_PRESENT
		// arrives, which also logs out and clears the flag.
		run.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ScreenReceiver.lockRequired);
		assertNull(next(screen));

		run.app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LockActivity.class.getName(), next(screen));
		assertFalse(Configuration.isUserLogged());
		assertFalse(ScreenReceiver.lockRequired);
	}

	@Test
	public void aScreenOpenedLoggedOutIsLockedOnlyOnceAPasscodeExists() {
		// A screen opened logged out starts nothing while no passcode exists, and starts the lock
		// screen once one does.
		assertNull(next(Robolectric.setupActivity(WizardStartActivity.class)));

		run.storePasscode("4711");
		assertEquals(LockActivity.class.getName(), next(Robolectric.setupActivity(AntiTheftActivity.class)));
	}

	@Test
	public void inactivityBeforeSetupIsDoneClosesTheApp() {
		Activity wizard = Robolectric.setupActivity(WizardStartActivity.class);
		// Four idle minutes leave the wizard open and one more closes it, so the limit lies above
		// 4 and at most 5 minutes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
		assertFalse(wizard.isFinishing());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertTrue(wizard.isFinishing());
	}

	@Test
	public void inactivityAfterSetupAsksTheAccountServerAgain() {
		loggedIn();
		run.signIn("ann@example.com", "secret");
		Activity screen = Robolectric.setupActivity(AntiTheftActivity.class);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		// the answer is kept (AccountStatus) before the task ends
		AppRun.waitFor(() -> !run.settings().get(run.app, "apks").isEmpty(), 5000);
		assertEquals("[/account/status]", run.server.requests.toString());
		// the refused licence stops the timer; the screen stays as it is
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		assertEquals(1, run.server.requests.size());
		assertFalse(screen.isFinishing());
		assertNull(next(screen));
	}

	@Test
	public void leavingTheAppLogsOutAndClosesItUnlessARemoteMessageIsShown() {
		loggedIn();
		// Both screens are set up, so the message screen is resumed and leaving anti-theft neither
		// finishes it nor logs out; once the message is paused, the same leave does both.
		ActivityController<AntiTheftActivity> screen = Robolectric.buildActivity(AntiTheftActivity.class).setup();
		ActivityController<RemoteMessageNotificationActivity> message =
				Robolectric.buildActivity(RemoteMessageNotificationActivity.class, new Intent().putExtra("message", "Call me")).setup();

		screen.userLeaving();
		assertFalse(screen.get().isFinishing());
		assertTrue(Configuration.isUserLogged());

		message.pause();
		screen.userLeaving();
		assertTrue(screen.get().isFinishing());
		assertFalse(Configuration.isUserLogged());
	}
}
