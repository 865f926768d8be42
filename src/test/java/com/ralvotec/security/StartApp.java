package com.ralvotec.security;

import android.app.Activity;
import android.widget.EditText;

import com.bd.android.shared.Digests;
import com.ralvotec.security.activities.LockActivity;
import com.ralvotec.security.wizard.CreatePasscodeActivity;
import com.ralvotec.security.wizard.WizardRegisterExistingManualActivity;
import com.ralvotec.security.wizard.WizardStartActivity;
import com.ralvotec.security.wizard.WizardWelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * README's start command (not part of the test run): starts the stand-in servers and the app's
 * launcher, follows each screen the app opens until one waits for the user, and prints that
 * screen's texts. -Dpasscode=NNNN stores a passcode first, as the wizard would; -Dtype=A,B,...
 * types these passcodes into the lock screen one after the other. -Daccount=EMAIL,PASSWORD holds
 * that account on the account server first; -Dwizard=EMAIL,PASSWORD,PASSCODE types these into the
 * wizard's screens (its passcode twice) and presses on. -Daccessibility turns the app's
 * accessibility service on first, as the user does after the Dashboard's dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		try (AppRun run = new AppRun()) {
			run.before();
			if (System.getProperty("passcode") != null)
				run.storePasscode(System.getProperty("passcode"));
			run.grantStartPermissions();
			if (System.getProperty("accessibility") != null)
				run.turnOnAccessibilityService();
			String[] account = System.getProperty("account", "").split(",");
			if (account.length == 2)
				run.server.addAccount(account[0], Digests.hashString("SHA-1", account[1], false), false);
			Activity screen = wizard(follow(run.launch()), System.getProperty("wizard", "").split(","));
			for (String passcode : System.getProperty("type", "").split(",")) {
				if (passcode.isEmpty() || !(screen instanceof LockActivity))
					break;
				System.out.println("-- typed " + passcode);
				((EditText) screen.findViewById(R.id.lockPasscode)).setText(passcode);
				screen.findViewById(R.id.lockUnlockButton).performClick();
				screen = follow(screen);
			}
		}
	}

	private static Activity wizard(Activity screen, String[] typed) {
		while (typed.length == 3) {
			if (screen instanceof WizardStartActivity) {
				((EditText) screen.findViewById(R.id.wizardEmail)).setText(typed[0]);
				((EditText) screen.findViewById(R.id.wizardPassword)).setText(typed[1]);
				screen.findViewById(R.id.wizardContinueButton).performClick();
			} else if (screen instanceof WizardRegisterExistingManualActivity) {
				((EditText) screen.findViewById(R.id.wizardPassword)).setText(typed[1]);
				screen.findViewById(R.id.wizardSignInButton).performClick();
			} else if (screen instanceof CreatePasscodeActivity) {
				int[] boxes = {R.id.wizardc1, R.id.wizardc2, R.id.wizardc3, R.id.wizardc4,
						R.id.wizardcc1, R.id.wizardcc2, R.id.wizardcc3, R.id.wizardcc4};
				for (int i = 0; i < boxes.length; i++)
					((EditText) screen.findViewById(boxes[i])).setText(typed[2].substring(i % 4, i % 4 + 1));
				screen.findViewById(R.id.wizardCreateMasterRegisterButton).performClick();
			} else if (screen instanceof WizardWelcomeActivity) {
				screen.findViewById(R.id.wizardWelcomeContinue).performClick();
			} else {
				return screen;
			}
			System.out.println("-- typed into " + screen.getClass().getSimpleName());
			screen = follow(screen);
		}
		return screen;
	}

	private static Activity follow(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName());
		for (Activity next = AppRun.next(screen, 2500); next != null; next = AppRun.next(screen, 2500)) {
			screen = next;
			System.out.println("== " + screen.getClass().getSimpleName());
		}
		for (String text : AppRun.visibleTexts(screen))
			System.out.println("   " + text);
		return screen;
	}
}
