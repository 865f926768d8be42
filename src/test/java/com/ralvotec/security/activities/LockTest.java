/*
 * Exercises the lock screen's count of wrong passcodes and the blocked screen that follows it.
 * @Before stores passcode 4711 and sets the limits, as strings, to 3 wrong tries and a 15-minute
 * block. The first test counts tries up to the block, checks the countdown text, and checks that
 * reopening the lock screen leads straight back to the blocked screen. The second test asks the
 * server for two unlock codes and checks that only the newest is accepted. It then sets a new
 * passcode and delivers the blocked screen's result back to the lock screen.
 */
package com.ralvotec.security.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.bd.android.shared.Digests;
import com.ralvotec.security.AppRun;
import com.ralvotec.security.R;
import com.ralvotec.security.common.Configuration;
import com.ralvotec.security.common.SITGlobalSettings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.account.AccountServer;

/** Wrong passcodes, the block that follows, and the way out of it with an unlock code. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {

	@Rule
	public final AppRun run = new AppRun();

	@Before
	public void start() throws Exception {
		run.storePasscode("4711");
		SITGlobalSettings.setInvalidPIN(run.app, "3");
		SITGlobalSettings.setBlockApp(run.app, "15");
	}

	/**
	 * Enters a passcode and presses unlock; each call counts as one try.
	 */
	private static void type(Activity lock, String passcode) {
		((EditText) lock.findViewById(R.id.lockPasscode)).setText(passcode);
		lock.findViewById(R.id.lockUnlockButton).performClick();
	}

	private Activity lockScreen() {
		// Opens LockActivity directly, without going through the splash.
		return AppRun.open(new Intent(run.app, LockActivity.class));
	}

	@Test
	public void theSetNumberOfWrongPasscodesOpensTheBlockedScreen() {
		Activity lock = lockScreen();
		// Two wrong tries stay below the limit of 3: an error text is shown, no screen is started
		// and the user is not logged in.
		type(lock, "1111");
		type(lock, "2222");
		assertTrue(AppRun.visibleTexts(lock).contains(run.app.getString(R.string.passcode_incorrect)));
		assertNull(shadowOf(lock).getNextStartedActivity());
		assertFalse(Configuration.isUserLogged());

		// The third wrong try reaches the limit and starts the blocked screen.
		type(lock, "3333");
		// AppRun.open turns the recorded intent into a running activity so that its texts can be
		// read.
		Activity blocked = AppRun.open(shadowOf(lock).getNextStartedActivity());
		assertEquals(AppLockedActivity.class, blocked.getClass());
		List<String> texts = AppRun.visibleTexts(blocked);
		assertTrue(texts.toString(), texts.contains("You entered a wrong passcode 3 times."));
		// the countdown runs on the real clock: a slow machine may already show a second less
		assertTrue(texts.toString(), texts.stream().anyMatch(
				t -> t.matches("Try again in (15:00|14:5\\d), or unlock with a code sent to your e-mail\\.")));

		// closing and opening the app does not end the block
		assertEquals(AppLockedActivity.class.getName(), shadowOf(lockScreen()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aWrongUnlockCodeIsRefusedAndTheMailedOneSetsANewPasscode() {
		// Signing in gives the blocked screen an account to mail unlock codes to.
		AccountServer.Account account = run.signIn("ann@example.com", "secret");
		Activity lock = lockScreen();
		// Three wrong tries equal the limit set in start, so the lock screen starts the blocked
		// screen.
		for (int i = 0; i < 3; i++)
			type(lock, "0000");
		// The intent is kept so that the blocked screen's result can be delivered back to the lock
		// screen at the end.
		Intent toBlocked = shadowOf(lock).getNextStartedActivity();
		Activity blocked = AppRun.open(toBlocked);

		blocked.findViewById(R.id.sendUnlockCodeButton).performClick();
		AppRun.waitFor(() -> AppRun.visibleTexts(blocked).contains(run.app.getString(R.string.unlock_code_sent)), 5000);
		// The server records each mailed code; the first one is kept to show that it stops working
		// once another is sent.
		String mailed = account.unlockCodes.get(0);
		blocked.findViewById(R.id.sendUnlockCodeButton).performClick();
		AppRun.waitFor(() -> account.unlockCodes.size() == 2, 5000);
		// A second request must produce a different code.
		assertFalse(mailed.equals(account.unlockCodes.get(1)));
		String latest = account.unlockCodes.get(1);
		// The newest code is expected to be stored locally under sit_reset_pin; waiting for it
		// ensures the checks below run against that code.
		AppRun.waitFor(() -> latest.equals(run.settings().get(run.app, "sit_reset_pin")), 5000);

		EditText code = (EditText) blocked.findViewById(R.id.unlock_code);
		code.setText(mailed);
		blocked.findViewById(R.id.unlockApplicationButton).performClick();
		// The earlier code is refused.
		AppRun.waitFor(() -> AppRun.visibleTexts(blocked).contains(run.app.getString(R.string.unlock_code_incorrect)), 5000);

		// The newest code, typed in lower case, is expected to be accepted, so the comparison must
		// not depend on case.
		code.setText(latest.toLowerCase());
		blocked.findViewById(R.id.unlockApplicationButton).performClick();
		AppRun.waitFor(() -> AppRun.visibleTexts(blocked).contains(run.app.getString(R.string.new_passcode_title)), 5000);
		Dialog newPasscode = ShadowDialog.getLatestDialog();
		((EditText) newPasscode.findViewById(R.id.loginNewPasscode)).setText("2580");
		((EditText) newPasscode.findViewById(R.id.loginConfirmPasscode)).setText("2580");
		// Confirming ends the block: the screen finishes with result 1, the stored hash is the MD5
		// of 2580, the user is logged in and the try count is back to 0.
		newPasscode.findViewById(R.id.okButton).performClick();

		assertTrue(blocked.isFinishing());
		assertEquals(1, shadowOf(blocked).getResultCode());
		assertEquals(Digests.hashString("MD5", "2580", false), run.settings().get(run.app, "password"));
		assertTrue(Configuration.isUserLogged());
		assertEquals(0, Configuration.getLoginTries(run.app));

		// Result 1 is delivered by hand to the lock screen, which is then expected to open the
		// dashboard.
		shadowOf(lock).receiveResult(toBlocked, 1, null);
		assertEquals(DashboardActivity.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
	}
}
