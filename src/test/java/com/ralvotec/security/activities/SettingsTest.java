/*
 * Opens SettingsActivity and checks its rows against stored settings and the account server. Most
 * tests go through settings(), which signs in once per test, logs in with 4711 and waits for the
 * update request. choose() drives the shared option dialog: it opens it from a row, clicks a list
 * position and presses a button. Network state is set through the connectivity shadow, and
 * purchases through BillingManager.addPurchase, before the rows that read them are used. The
 * subscriber test also builds an AccountStatus from the server's answer, so the app sees a
 * non-trial account.
 */
package com.ralvotec.security.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.bd.android.shared.Digests;
import com.bd.android.shared.Utils;
import com.ralvotec.security.AppRun;
import com.ralvotec.security.R;
import com.ralvotec.security.common.AccountStatus;
import com.ralvotec.security.common.Configuration;
import com.ralvotec.security.common.SITGlobalSettings;
import com.ralvotec.security.inapp.BillingManager;
import com.ralvotec.security.purchase.PurchaseType;
import com.ralvotec.security.safebrowser.activities.BrowserActivity;
import com.ralvotec.security.service.AccountService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import standin.account.AccountServer;

/** Settings: the option dialogs, the toggles, update, product details, uninstall and the subscription rows. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Purchase JSON as billing reports it; restore is expected to send this same string to the
	 * account, and the subscriber test also stores it as subsjsonvalue.
	 */
	private static final String PURCHASE = "{\"productId\":\"com.ralvotec.security.subscription\"}";

	@Rule
	public final AppRun run = new AppRun();
	/**
	 * Set by the first call to signIn; null means this test has not signed in yet.
	 */
	private AccountServer.Account account;

	/** Settings opened while signed in and logged in, once its update check has been answered. */
	private Activity settings() {
		signIn();
		Activity settings = AppRun.open(new Intent(run.app, SettingsActivity.class));
		// Waiting for the update request means the screen's startup call has reached the server,
		// so later checks on requests do not race it.
		AppRun.waitFor(() -> run.server.requests.contains("/app/update"), 3000);
		return settings;
	}

	private void signIn() {
		// The null check keeps a second call from signing in again, while the passcode is set on
		// every call.
		if (account == null)
			account = run.signIn("ann@example.com", "secret");
		Configuration.setUserPassword(run.app, "4711");
	}

	/**
	 * row opens the dialog, option is the list position clicked (also passed as its id), and
	 * button is pressed last. It reads the latest dialog, so the row click must show the dialog at
	 * once.
	 */
	private static void choose(Activity settings, int row, int option, int button) {
		settings.findViewById(row).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog.findViewById(R.id.entityList);
		list.performItemClick(list.getAdapter().getView(option, null, list), option, option);
		dialog.findViewById(button).performClick();
	}

	private static boolean shown(Activity activity, String text) {
		return AppRun.visibleTexts(activity).contains(text);
	}

	@Test
	public void eachOptionChosenIsStoredAndShownAfterTheScreenIsRecreated() {
		Activity settings = DashboardTest.tap(DashboardTest.unlock(run), R.id.mainMenuSettings);
		assertTrue(shown(settings, "Lock after 3 wrong passcodes"));
		// noButton dismisses the dialog, so option 0 is picked but the stored limit stays 3.
		choose(settings, R.id.ll_app_lock, 0, R.id.noButton);
		assertEquals("3", SITGlobalSettings.getInvalidPIN(run.app));

		// Positions 4, 5 and 0 of the three lists are expected to store 5, 60 and 1.
		choose(settings, R.id.ll_app_lock, 4, R.id.yesButton);
		choose(settings, R.id.ll_block_app, 5, R.id.yesButton);
		choose(settings, R.id.ll_autolock_interval, 0, R.id.yesButton);
		assertEquals("5", SITGlobalSettings.getInvalidPIN(run.app));
		assertEquals("60", SITGlobalSettings.getBlockApp(run.app));
		assertEquals("1", SITGlobalSettings.getAutoLockOptions(run.app));
		// idleFor runs the main-looper tasks due within one minute, which is the auto-lock
		// interval just chosen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1)); // the auto-lock timer runs anew: setup not done, the app closes
		assertTrue(settings.isFinishing());

		// Reopening with the same intent shows that the rows are read back from storage.
		List<String> texts = AppRun.visibleTexts(AppRun.open(settings.getIntent()));
		assertTrue(texts.toString(), texts.contains("Lock after 5 wrong passcodes"));
		assertTrue(texts.contains("Block for 60 minutes"));
		assertTrue(texts.contains("Auto-lock after 1 minute"));
	}

	@Test
	public void alertsAreSyncedAndBrowserOverrideIsRefusedWithNoProtectionOn() {
		Activity settings = settings();
		// Opening settings sends nothing to the server; only a change does.
		assertFalse(run.server.requests.contains("/account/settings")); // showing the stored state syncs nothing
		ToggleButton alerts = (ToggleButton) settings.findViewById(R.id.tb_enablealerts);
		assertTrue(alerts.isChecked());
		alerts.performClick();
		assertFalse(SITGlobalSettings.getEnableAlerts(run.app));
		// The change reaches the server asynchronously, keyed by device hash, with alerts sent as
		// the string 0.
		AppRun.waitFor(() -> !account.deviceSettings.isEmpty(), 3000);
		assertEquals("0", account.deviceSettings.get(Utils.getDeviceHash(run.app)).get("alerts"));

		// With web security and parental status both off, turning the override on is refused: the
		// toggle reverts, nothing is stored and the summary text is shown.
		SITGlobalSettings.setWebSecurity(run.app, false);
		SITGlobalSettings.setParentalStatus(run.app, false);
		ToggleButton override = (ToggleButton) settings.findViewById(R.id.tb_enable_browser_override);
		override.performClick();
		assertFalse(override.isChecked());
		assertFalse(SITGlobalSettings.getBrowserOverrideStatus(run.app));
		assertTrue(shown(settings, run.app.getString(R.string.br_override_summary)));

		// With web security on, the same click is accepted.
		SITGlobalSettings.setWebSecurity(run.app, true);
		SITGlobalSettings.setBrowserOverrideStatus(run.app, false);
		override.performClick();
		assertTrue(SITGlobalSettings.getBrowserOverrideStatus(run.app));
	}

	@Test
	public void theUpdateRowFollowsTheServersNewestRelease() {
		// Publishing version code 99 before the screen opens makes the server report a release
		// newer than the installed one.
		run.server.publishRelease(99, "9.9", "Faster scans");
		signIn();
		// Built with a controller instead of AppRun.open, so that the lifecycle can be driven
		// later in the test.
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		View update = controller.get().findViewById(R.id.btn_update_now);
		AppRun.waitFor(() -> update.getVisibility() == View.VISIBLE, 3000);
		update.performClick();
		// The update button opens this package's store page through a market URI.
		assertEquals("market://details?id=" + run.app.getPackageName(), shadowOf(controller.get()).getNextStartedActivity().getDataString());

		run.server.publishRelease(1, "1.0", ""); // the installed one
		// Running through pause to resume makes the screen check again, and the row hides once the
		// newest release is the installed one.
		controller.pause().stop().restart().start().resume();
		AppRun.waitFor(() -> update.getVisibility() == View.GONE, 3000);
	}

	@Test
	public void productDetailsShowTheAccountAndTheEulaAndResetSetsANewPasscode() {
		Activity settings = settings();
		// Product details are expected to show the signed-in e-mail and the device model.
		settings.findViewById(R.id.btnview_proddetails).performClick();
		Activity details = AppRun.next(settings, 0);
		assertEquals(SettingsProductDetailsActivity.class, details.getClass());
		List<String> texts = AppRun.visibleTexts(details);
		assertTrue(texts.toString(), texts.contains("ann@example.com") && texts.contains(Build.MODEL));

		// Like the support links, the EULA opens in the app's BrowserActivity with the
		// mainAppSignal extra.
		details.findViewById(R.id.btnview_eula).performClick();
		Intent eula = shadowOf(details).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), eula.getComponent().getClassName());
		assertEquals("http://www.vendor.example/support/app/app_terms_of_use/", eula.getDataString());
		assertTrue(eula.getBooleanExtra("mainAppSignal", false));

		// Reset lives on the settings screen itself, and the new passcode is stored as its MD5
		// hash.
		settings.findViewById(R.id.btn_reset_psw).performClick();
		Dialog reset = ShadowDialog.getLatestDialog();
		((EditText) reset.findViewById(R.id.loginNewPasscode)).setText("2580");
		((EditText) reset.findViewById(R.id.loginConfirmPasscode)).setText("2580");
		reset.findViewById(R.id.okButton).performClick();
		assertEquals(Digests.hashString("MD5", "2580", false), run.settings().get(run.app, "password"));
	}

	@Test
	public void aTrialCanNotUninstallAndRestoresTheStoresSubscription() {
		// an earlier subscription; offline so far, the app counts the account as its default trial
		run.settings().putLongPref(run.app, "purchasetype", PurchaseType.SUBSCRIPTION);
		Activity settings = settings();
		// A trial account disables uninstall and hides the subscription row.
		assertFalse(settings.findViewById(R.id.btnview_prod_uninstall).isEnabled());
		assertEquals(View.GONE, settings.findViewById(R.id.rl_prod_subscription).getVisibility());

		// Restoring with no purchase in billing shows the message that there is nothing to
		// restore.
		settings.findViewById(R.id.btn_restore_subscription).performClick();
		AppRun.waitFor(() -> shown(settings, run.app.getString(R.string.no_subs_for_restore_msg)), 2000);

		// Once a purchase exists, restore sends it to the account and the progress dialog closes.
		BillingManager.addPurchase(PURCHASE);
		settings.findViewById(R.id.btn_restore_subscription).performClick();
		AppRun.waitFor(() -> account.purchases.contains(PURCHASE), 3000);
		AppRun.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 2000);
	}

	@Test
	public void aSubscriberManagesTheSubscriptionAndUninstallsOnlyOnline() {
		signIn();
		account.suspended = true; // not a trial
		// Storing an AccountStatus built from the suspended account's server answer makes the app
		// see a non-trial account before settings opens.
		new AccountStatus(run.app, AccountService.getAccountStatus("0", account.email, account.passwordHash, Utils.getDeviceHash(run.app), "5.3"));
		run.settings().putLongPref(run.app, "purchasetype", PurchaseType.SUBSCRIPTION);
		BillingManager.addPurchase(PURCHASE);
		run.settings().putPref(run.app, "subsjsonvalue", PURCHASE); // as billing stores it when the splash connects
		Activity settings = settings();
		// With the purchase stored, the subscription row is shown and the restore row is hidden.
		AppRun.waitFor(() -> settings.findViewById(R.id.rl_prod_subscription).getVisibility() == View.VISIBLE, 2000);
		assertEquals(View.GONE, settings.findViewById(R.id.rl_prod_restoresubs).getVisibility());
		// Manage opens the store's subscription page for this product and package, started for a
		// result.
		settings.findViewById(R.id.btn_manage_subscription).performClick();
		assertEquals("https://play.google.com/store/account/subscriptions?sku=com.ralvotec.security.subscription&package="
				+ run.app.getPackageName(), shadowOf(settings).getNextStartedActivityForResult().intent.getDataString());

		ConnectivityManager connectivity = (ConnectivityManager) run.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// With no active network, confirming uninstall shows the check-connection message and
		// starts nothing.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		settings.findViewById(R.id.btnview_prod_uninstall).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
		assertTrue(shown(settings, run.app.getString(R.string.check_connection)));

		// With the network back, confirming uninstall first removes this device from the account
		// and then starts the system delete for the package.
		shadowOf(connectivity).setActiveNetworkInfo(online);
		settings.findViewById(R.id.btnview_prod_uninstall).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
		AppRun.waitFor(() -> shadowOf(settings).peekNextStartedActivityForResult() != null, 3000);
		assertTrue(account.removedDevices.contains(Utils.getDeviceHash(run.app)));
		ShadowActivity.IntentForResult delete = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_DELETE, delete.intent.getAction());
		assertEquals("package:" + run.app.getPackageName(), delete.intent.getDataString());
		// Cancelling the system uninstall returns the app to the splash.
		shadowOf(settings).receiveResult(delete.intent, Activity.RESULT_CANCELED, null);
		assertEquals(SplashActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}
}
