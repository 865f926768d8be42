package com.ralvotec.security;

import android.app.Activity;
import android.widget.EditText;

import com.ralvotec.security.activities.LockActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * README's start command (not part of the test run): starts the stand-in servers and the app's
 * launcher, follows each screen the app opens until one waits for the user, and prints that
 * screen's texts. -Dpasscode=NNNN stores a passcode first, as the wizard would; -Dtype=A,B,...
 * types these passcodes into the lock screen one after the other.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		try (AppRun run = new AppRun()) {
			if (System.getProperty("passcode") != null)
				run.storePasscode(System.getProperty("passcode"));
			run.grantStartPermissions();
			Activity screen = follow(run.launch());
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
