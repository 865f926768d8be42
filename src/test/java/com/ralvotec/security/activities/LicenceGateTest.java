/*
 * Checks where the startup licence check sends the app for each answer from the account server
 * once setup is complete. @Before grants the start permissions, stores a passcode and signs in, so
 * every launch goes through the check. Each test changes one thing on the server's account record
 * or in stored settings, launches the splash and inspects the screen that opens next. The purchase
 * path also drives the subscription agreement against BillingManager, first without a purchase and
 * then with one.
 */
package com.ralvotec.security.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.bd.android.shared.Utils;
import com.ralvotec.security.AppRun;
import com.ralvotec.security.R;
import com.ralvotec.security.inapp.BillingManager;
import com.ralvotec.security.purchase.PurchaseType;
import com.ralvotec.security.upgrade.SecureITExpiredActivity;
import com.ralvotec.security.upgrade.SubscriptionAgreementActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.account.AccountServer;

/** Each answer of the account server once setup is done; it never grants the licence. */
@RunWith(RobolectricTestRunner.class)
public class LicenceGateTest {

	@Rule
	public final AppRun run = new AppRun();
	/**
	 * The server-side record of the signed-in account; tests edit it before launching to choose
	 * what the server answers.
	 */
	private AccountServer.Account account;

	@Before
	public void start() throws Exception {
		// Permissions, passcode and sign-in together make setup complete, so the splash goes on to
		// the licence check.
		run.grantStartPermissions();
		run.storePasscode("4711");
		account = run.signIn("ann@example.com", "secret");
	}

	/** The screen the splash opens. */
	private Activity startApp() {
		// Waits up to 3000 ms for the activity the splash starts and returns it.
		return AppRun.next(run.launch(), 3000);
	}

	@Test
	public void anAccountTheServerDoesNotKnowEndsOnTheInvalidLicenceScreen() {
		// Overwriting the stored password hash leaves the server unable to match the account.
		run.settings().put(run.app, "reg_password", "not-the-hash");
		Activity screen = startApp();

		assertEquals(InvalidLicenseActivity.class, screen.getClass());
		// Confirms that the decision followed a status request to the server.
		assertTrue(run.server.requests.contains("/account/status"));
		// Back is expected to be ignored here: the invalid-licence screen does not finish.
		screen.onBackPressed();
		assertFalse(screen.isFinishing());
	}

	@Test
	public void aDeviceRemovedFromItsAccountEndsOnTheInvalidLicenceScreen() {
		// Removed devices are listed by device hash, so adding this device's hash marks it as
		// removed.
		account.removedDevices.add(Utils.getDeviceHash(run.app));

		assertEquals(InvalidLicenseActivity.class, startApp().getClass());
	}

	@Test
	public void anExpiredTrialEndsOnTheExpiredScreenWhosePurchaseBillingLeavesUnpaid() {
		Activity expired = startApp();

		assertEquals(SecureITExpiredActivity.class, expired.getClass());
		assertTrue(expired.getIntent().getBooleanExtra("trialExpired", false));
		// The default of true makes a missing extra fail the check: the extra must be present and
		// false.
		assertFalse(expired.getIntent().getBooleanExtra("isExpiredFromWizard", true));
		assertTrue(AppRun.visibleTexts(expired).contains(run.app.getString(R.string.expired_trial_msg)));

		// The positive button leads to the subscription agreement, whose own positive button
		// starts the purchase.
		expired.findViewById(R.id.licencePositiveButton).performClick();
		Activity agreement = AppRun.next(expired, 0);
		agreement.findViewById(R.id.licencePositiveButton).performClick();
		// Billing holds no purchase yet, so the agreement shows the failure and stays open, and no
		// purchase type is stored; -1 is the default returned when it is absent.
		AppRun.waitFor(() -> AppRun.visibleTexts(agreement).contains(run.app.getString(R.string.purchase_failed)), 2000);
		assertFalse(agreement.isFinishing());
		assertEquals(-1, run.settings().getLongPref(run.app, "purchasetype", -1));

		// a purchase the store does hold makes the app a subscription one and checks the licence again
		BillingManager.addPurchase("{\"productId\":\"com.ralvotec.security.subscription\"}");
		// With a purchase present, the agreement finishes and restarts the splash, and the stored
		// purchase type becomes SUBSCRIPTION.
		agreement.findViewById(R.id.licencePositiveButton).performClick();
		AppRun.waitFor(agreement::isFinishing, 2000);
		assertEquals(SplashActivity.class.getName(), shadowOf(agreement).getNextStartedActivity().getComponent().getClassName());
		assertEquals(PurchaseType.SUBSCRIPTION, run.settings().getLongPref(run.app, "purchasetype", -1));
	}

	@Test
	public void aSuspendedAccountEndsOnTheExpiredScreen() {
		account.suspended = true;
		Activity expired = startApp();

		assertEquals(SecureITExpiredActivity.class, expired.getClass());
		// Default true again, so a missing extra fails: a suspended account must not be reported
		// as an expired trial.
		assertFalse(expired.getIntent().getBooleanExtra("trialExpired", true));
		// The negative button closes the expired screen.
		expired.findViewById(R.id.licenceNegativeButton).performClick();
		assertTrue(expired.isFinishing());
	}

	@Test
	public void aSuspendedSubscriptionWithoutPurchaseDataOffersTheUpgradeAndGoesOn() {
		account.suspended = true;
		// A stored SUBSCRIPTION type with no stored purchase data changes the suspended case: the
		// upgrade screen opens, yet the splash still moves on.
		run.settings().putLongPref(run.app, "purchasetype", PurchaseType.SUBSCRIPTION);
		Activity splash = run.launch();

		Activity upgrade = AppRun.next(splash, 3000);
		assertEquals(SubscriptionAgreementActivity.class, upgrade.getClass());
		// After starting the upgrade, the splash finishes on its own, and the next activity it
		// started is SITActivity.
		AppRun.waitFor(splash::isFinishing, 3000);
		assertEquals(SITActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}
}
