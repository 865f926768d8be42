/*
 * Drives the setup wizard end to end through the AppRun rule, which provides the app, its settings
 * and an account server the wizard's requests reach. Each flow opens the first screen the way the
 * SITActivity router does, fills fields and taps buttons, then follows each started screen with
 * next(). next() waits up to five seconds and asserts the screen's class. Errors are checked by
 * waiting for a shown dialog with the expected message and then dismissing it. After each flow the
 * tests inspect what the server recorded and what ended up in settings and the activity log.
 */
package com.ralvotec.security.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.bd.android.shared.Digests;
import com.bd.android.shared.Utils;
import com.ralvotec.security.AppRun;
import com.ralvotec.security.R;
import com.ralvotec.security.activities.DashboardActivity;
import com.ralvotec.security.activities.SITActivity;
import com.ralvotec.security.common.Configuration;
import com.ralvotec.security.dao.ActivityDao;
import com.ralvotec.security.upgrade.SecureITExpiredActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.account.AccountServer;

/** The setup wizard from its first screen, as the router opens it on a first start, against the account stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {

	/**
	 * The eight passcode boxes in typing order: four for the passcode, then four for its
	 * confirmation.
	 */
	private static final int[] BOXES = {R.id.wizardc1, R.id.wizardc2, R.id.wizardc3, R.id.wizardc4,
			R.id.wizardcc1, R.id.wizardcc2, R.id.wizardcc3, R.id.wizardcc4};

	/**
	 * A new run for each test; run.server is the account server and run.app the application.
	 */
	@Rule
	public final AppRun run = new AppRun();

	@Test
	public void aNewAccountSignsUpAndEntersTheAppAfterTheWelcome() {
		// An unknown email goes to the passcode screen, and a matching passcode registers the
		// account and moves on to the welcome screen.
		Activity passcode = next(submit(firstScreen(), "new@example.com", "secret"), CreatePasscodeActivity.class);
		Activity welcome = next(typePasscodes(passcode, "4711", "4711"), WizardWelcomeActivity.class);

		AccountServer.Account account = run.server.account("new@example.com");
		// The server keeps the SHA-1 of the password, the account is not a Google one, and this
		// device's hash is linked to it.
		assertEquals(sha1("secret"), account.passwordHash);
		assertFalse(account.google);
		assertTrue(account.devices.contains(Utils.getDeviceHash(run.app)));
		// Completion is stored as the string "1", and the passcode is stored as its MD5 digest,
		// not in clear.
		assertEquals("1", run.settings().get(run.app, "wizardCompleted"));
		assertEquals(Digests.hashString("MD5", "4711", false), run.settings().get(run.app, "password"));
		// The newest log entry is the registration message formatted with the email.
		assertEquals(run.app.getString(R.string.wizard_registered_log, "new@example.com"),
				ActivityDao.getInstance().getActivities(welcome).get(0).getDescription());

		welcome.findViewById(R.id.wizardWelcomeContinue).performClick();
		// Continuing returns to the router, which now goes on to the dashboard.
		next(next(welcome, SITActivity.class), DashboardActivity.class);
	}

	@Test
	public void anAccountHolderSignsInAndTheExpiredTrialStopsTheWizard() {
		AccountServer.Account account = run.server.addAccount("holder@example.com", sha1("secret"), false);

		// A known account without Google goes to the manual sign-in screen, with the email and an
		// existing type of 0 as extras.
		Activity manual = next(submit(firstScreen(), "holder@example.com", "secret"), WizardRegisterExistingManualActivity.class);
		assertEquals("holder@example.com", manual.getIntent().getStringExtra("com.ralvotec.wizard.email"));
		assertEquals(0, manual.getIntent().getIntExtra("com.ralvotec.wizard.existing_type", -1));
		((EditText) manual.findViewById(R.id.wizardPassword)).setText("secret");
		manual.findViewById(R.id.wizardSignInButton).performClick();
		// After sign-in and the passcode, the wizard ends on the expired screen instead of the
		// welcome screen.
		Activity expired = next(typePasscodes(next(manual, CreatePasscodeActivity.class), "1234", "1234"),
				SecureITExpiredActivity.class);

		assertTrue(expired.getIntent().getBooleanExtra("trialExpired", false));
		assertTrue(expired.getIntent().getBooleanExtra("isExpiredFromWizard", false));
		// The device is still linked to the account, but wizardCompleted stays empty, so the
		// wizard is not marked done.
		assertTrue(account.devices.contains(Utils.getDeviceHash(run.app)));
		assertEquals("", run.settings().get(run.app, "wizardCompleted"));

		// a new start neither unlocks past the refusal nor locks the wizard: it goes back to the wizard
		Configuration.clear();
		// settle() lets the router's own redirects run before the final screen's class is checked.
		assertEquals(WizardStartActivity.class, AppRun.settle(AppRun.open(new Intent(run.app, SITActivity.class))).getClass());
	}

	@Test
	public void aGoogleAccountTriedWithAPasswordSignsInWithGoogleAndItsExpiredLicenceStopsTheWizard() {
		// A Google account with a subscription purchase, plus a device account holding the
		// matching credential, so Google sign-in can succeed.
		AccountServer.Account account = run.server.addAccount("g@example.com", sha1("google-credential"), true);
		account.purchases.add("{\"productId\":\"subscription\"}");
		AccountManager.get(run.app).addAccountExplicitly(new Account("g@example.com", "com.google"), "google-credential", null);

		// Although a password was typed, the first screen routes a Google account to the Google
		// sign-in screen.
		Activity google = next(submit(firstScreen(), "g@example.com", "secret"), WizardRegisterExistingGoogleActivity.class);
		assertEquals("g@example.com", google.getIntent().getStringExtra("com.ralvotec.wizard.email"));
		google.findViewById(R.id.wizardGoogleButton).performClick();
		Activity expired = next(typePasscodes(next(google, CreatePasscodeActivity.class), "1234", "1234"),
				SecureITExpiredActivity.class);

		// Here the extra marks the expired licence as not a trial, and the Google sign-in is
		// remembered in is_google_in and open_id.
		assertFalse(expired.getIntent().getBooleanExtra("trialExpired", true));
		assertTrue(run.settings().getBoolean(run.app, "is_google_in"));
		assertEquals("1", run.settings().get(run.app, "open_id"));
	}

	@Test
	public void thePasscodeStepRefusesAnIncompleteOrUnconfirmedPasscode() {
		Activity passcode = next(submit(firstScreen(), "new@example.com", "secret"), CreatePasscodeActivity.class);

		// The two strings are joined, so "12" and "12" fill the passcode boxes with 1, 2, 1, 2 and
		// leave all four confirmation boxes empty; that is refused as incorrect.
		typePasscodes(passcode, "12", "12");
		showsDialog(R.string.passcode_incorrect);
		typePasscodes(passcode, "1234", "1243");
		showsDialog(R.string.passcode_does_not_match);

		// After the refusals the first box is cleared, no passcode was stored and no account was
		// created.
		assertEquals("", ((EditText) passcode.findViewById(R.id.wizardc1)).getText().toString());
		assertEquals("", run.settings().get(run.app, "password"));
		assertNull(run.server.account("new@example.com"));
	}

	@Test
	public void emptyFieldsAskForTheEmailAndPasswordWithoutAskingTheServer() {
		Activity start = firstScreen();
		// Either field left empty shows the same message, and so does the Google button with no
		// email.
		submit(start, "", "secret");
		showsDialog(R.string.wizard_fields_empty);
		submit(start, "new@example.com", "");
		showsDialog(R.string.wizard_fields_empty);
		((EditText) start.findViewById(R.id.wizardEmail)).setText("");
		start.findViewById(R.id.wizardGoogleButton).performClick();
		showsDialog(R.string.wizard_fields_empty);

		// No request reached the server and no screen was started.
		assertTrue(run.server.requests.isEmpty());
		assertNull(shadowOf(start).getNextStartedActivity());
	}

	@Test
	public void aWrongPasswordOrGoogleCredentialIsRefused() {
		// A password account and a Google account, each opened straight on its existing-account
		// screen below.
		run.server.addAccount("holder@example.com", sha1("secret"), false);
		run.server.addAccount("g@example.com", sha1("google-credential"), true);

		Activity manual = existingScreen(WizardRegisterExistingManualActivity.class, "holder@example.com");
		((EditText) manual.findViewById(R.id.wizardPassword)).setText("wrong");
		manual.findViewById(R.id.wizardSignInButton).performClick();
		showsDialog(R.string.wizard_existing1_registration_pass_failed);

		// no Google account on the device
		Activity google = existingScreen(WizardRegisterExistingGoogleActivity.class, "g@example.com");
		google.findViewById(R.id.wizardGoogleButton).performClick();
		showsDialog(R.string.wizard_webgoogle_fail_text);

		// the device's Google credential is not the account's: its dialog closes the screen
		AccountManager.get(run.app).addAccountExplicitly(new Account("g@example.com", "com.google"), "other", null);
		google.findViewById(R.id.wizardGoogleButton).performClick();
		// Pressing the dialog's cancel button, rather than dismissing the dialog, closes the
		// Google screen.
		dialog(R.string.wizard_webgoogle_fail_text).findViewById(R.id.cancelButton).performClick();
		assertTrue(google.isFinishing());
		assertNull(shadowOf(manual).getNextStartedActivity());
	}

	@Test
	public void theRegistrationRefusesAChangedPasswordAndSendsAGoogleAccountToGoogleSignIn() {
		run.server.addAccount("holder@example.com", sha1("secret"), false);
		Activity manual = existingScreen(WizardRegisterExistingManualActivity.class, "holder@example.com");
		((EditText) manual.findViewById(R.id.wizardPassword)).setText("secret");
		manual.findViewById(R.id.wizardSignInButton).performClick();
		Activity passcode = next(manual, CreatePasscodeActivity.class);
		// Re-adding the account with a new hash between sign-in and passcode makes the
		// registration fail as a wrong password.
		run.server.addAccount("holder@example.com", sha1("changed elsewhere"), false);
		typePasscodes(passcode, "1234", "1234");
		showsDialog(R.string.wizard_existing1_registration_pass_failed);

		// A passcode now exists, so the first screen is opened directly. The email is unknown at
		// submit and is added as a Google account before the passcode, so registration sends the
		// user to Google sign-in with that email shown.
		passcode = next(submit(startScreen(), "new@example.com", "secret"), CreatePasscodeActivity.class);
		run.server.addAccount("new@example.com", sha1("google-credential"), true);
		Activity google = next(typePasscodes(passcode, "1234", "1234"), WizardRegisterExistingGoogleActivity.class);
		assertEquals("new@example.com", ((TextView) google.findViewById(R.id.wizardExistingEmail)).getText().toString());
	}

	@Test
	public void anUnreachableServerIsReportedOnEachStep() {
		Activity passcode = next(submit(firstScreen(), "new@example.com", "secret"), CreatePasscodeActivity.class);
		// Closing the server after the first step makes every later request fail.
		run.server.close();

		// the registration gets no reply at all
		typePasscodes(passcode, "1234", "1234");
		showsDialog(R.string.check_connection);
		// The failed registration must leave the wizard not marked done.
		assertEquals("", run.settings().get(run.app, "wizardCompleted"));

		Activity start = submit(startScreen(), "new@example.com", "secret");
		showsDialog(R.string.check_connection);
		// When the first screen's lookup fails, it stays put and starts nothing.
		assertNull(shadowOf(start).getNextStartedActivity());

		Activity manual = existingScreen(WizardRegisterExistingManualActivity.class, "holder@example.com");
		((EditText) manual.findViewById(R.id.wizardPassword)).setText("secret");
		manual.findViewById(R.id.wizardSignInButton).performClick();
		showsDialog(R.string.check_connection);
		assertNull(shadowOf(manual).getNextStartedActivity());
	}

	/** The wizard's first screen, as the router opens it while no passcode exists. */
	private Activity firstScreen() {
		// With no passcode stored, the router starts the wizard, and that started intent is opened
		// as the next screen.
		Activity router = AppRun.open(new Intent(run.app, SITActivity.class));
		Activity start = AppRun.open(shadowOf(router).getNextStartedActivity());
		assertEquals(WizardStartActivity.class, start.getClass());
		return start;
	}

	/** The first screen again, once a passcode exists. */
	private Activity startScreen() {
		return AppRun.open(new Intent(run.app, WizardStartActivity.class));
	}

	/**
	 * Opens an existing-account screen directly with the extras the first screen passes: the email
	 * and an existing type of 0.
	 */
	private Activity existingScreen(Class<? extends Activity> type, String email) {
		return AppRun.open(new Intent(run.app, type).putExtra("com.ralvotec.wizard.email", email)
				.putExtra("com.ralvotec.wizard.existing_type", 0));
	}

	/**
	 * Fills both fields and taps continue, then returns the same screen so the call can be passed
	 * to next().
	 */
	private static Activity submit(Activity start, String email, String password) {
		((EditText) start.findViewById(R.id.wizardEmail)).setText(email);
		((EditText) start.findViewById(R.id.wizardPassword)).setText(password);
		start.findViewById(R.id.wizardContinueButton).performClick();
		return start;
	}

	private static Activity typePasscodes(Activity step, String passcode, String confirmation) {
		// Spreads the joined text one character per box, and boxes past its length get the empty
		// string; for example, "1234" plus "1243" fills all eight.
		String typed = passcode + confirmation;
		for (int i = 0; i < BOXES.length; i++)
			((EditText) step.findViewById(BOXES[i])).setText(i < typed.length() ? typed.substring(i, i + 1) : "");
		step.findViewById(R.id.wizardCreateMasterRegisterButton).performClick();
		return step;
	}

	private static Activity next(Activity from, Class<? extends Activity> expected) {
		// A missing screen compares as a null class, so the assertion fails instead of a
		// NullPointerException.
		Activity next = AppRun.next(from, 5000);
		assertEquals(expected, next == null ? null : next.getClass());
		return next;
	}

	/** Waits for the error dialog with this message, then closes it. */
	private static void showsDialog(int message) {
		dialog(message).dismiss();
	}

	private static Dialog dialog(int message) {
		// A one-element array lets the lambda hand back the dialog it found.
		final Dialog[] shown = new Dialog[1];
		AppRun.waitFor(() -> {
			// Polls every dialog shown so far for either message view whose text equals the
			// resolved string. A dialog counts only while it is still showing, so one dismissed
			// earlier with the same text is not matched again.
			for (Dialog dialog : ShadowDialog.getShownDialogs())
				for (int id : new int[]{R.id.tv_alert_custom_msg, R.id.tv_custom_title_summary}) {
					TextView text = dialog.findViewById(id);
					if (dialog.isShowing() && text != null && text.getText().toString().equals(dialog.getContext().getString(message)))
						shown[0] = dialog;
				}
			return shown[0] != null;
		}, 5000);
		return shown[0];
	}

	private static String sha1(String s) {
		// The same SHA-1 form the server is checked to hold in the sign-up test.
		return Digests.hashString("SHA-1", s, false);
	}
}
