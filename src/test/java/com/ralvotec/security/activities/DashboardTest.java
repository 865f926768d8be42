/*
 * Tests the Dashboard reached through launch and the lock screen: where each row and footer tab
 * leads, the exit dialog, the offline, trial and accessibility dialogs, and the update row and
 * popup. The static helpers unlock, typePasscode, tap and dialogWith drive and read the screens.
 * Offline cases clear the active network, so the Dashboard works only from what the app has
 * stored.
 */
package com.ralvotec.security.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvotec.security.AppRun;
import com.ralvotec.security.R;
import com.ralvotec.security.common.AccountStatus;
import com.ralvotec.security.common.Configuration;
import com.ralvotec.security.common.SITGlobalSettings;
import com.ralvotec.security.receivers.DeviceAdminReceiver;
import com.ralvotec.security.malware.ProtectionActivity;
import com.ralvotec.security.model.ScannerState;
import com.ralvotec.security.parentalcontrol.ParentalControlActivity;
import com.ralvotec.security.updateapp.UpdatePopupMessageActivity;
import com.ralvotec.security.upgrade.SubscriptionAgreementActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The Dashboard behind the lock screen: its rows, the footer tabs, its dialogs. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	@Rule
	public final AppRun run = new AppRun();

	/** The app started and unlocked with the passcode 4711: the Dashboard. */
	static Activity unlock(AppRun run) {
		// Granting permissions keeps the splash from stopping at its request, and the stored
		// passcode makes the router go to the lock screen.
		run.grantStartPermissions();
		run.storePasscode("4711");
		return typePasscode(AppRun.next(AppRun.next(run.launch(), 3000), 0)); // splash, router, lock screen
	}

	/** The passcode 4711 typed into the lock screen: the Dashboard it opens. */
	static Activity typePasscode(Activity lock) {
		((EditText) lock.findViewById(R.id.lockPasscode)).setText("4711");
		lock.findViewById(R.id.lockUnlockButton).performClick();
		Activity dashboard = AppRun.next(lock, 0);
		assertEquals(DashboardActivity.class, dashboard.getClass());
		return dashboard;
	}

	/** The screen a tap on the view opens, created; the intent's callingActivity names it. */
	static Activity tap(Activity on, int id) {
		// The assert checks that every screen started this way carries callingActivity equal to
		// its own class name.
		on.findViewById(id).performClick();
		Intent intent = shadowOf(on).getNextStartedActivity();
		assertEquals(intent.getComponent().getClassName(), intent.getStringExtra("callingActivity"));
		return AppRun.open(intent);
	}

	/** The shown dialog holding the view. */
	static Dialog dialogWith(int id) {
		// Dismissed dialogs can stay in ShadowDialog's list, so only showing ones count; the first
		// that holds the view is returned, or null if none does.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog.findViewById(id) != null)
				return dialog;
		return null;
	}

	private void offline() {
		// Without an active network the app sees no connection.
		shadowOf((ConnectivityManager) run.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void eachRowAndTabOpensItsScreen() {
		// Stored before unlocking, so the Dashboard shows the infected scanner text.
		SITGlobalSettings.setScannerState(run.app, ScannerState.INFECTED);
		Activity dashboard = unlock(run);
		List<String> texts = AppRun.visibleTexts(dashboard);
		assertTrue(texts.toString(), texts.contains(run.app.getString(R.string.scanner_state_infected)));
		assertEquals(Color.WHITE, ((TextView) dashboard.findViewById(R.id.mainMenuSupport).findViewById(R.id.mainMenuItemText)).getCurrentTextColor());
		assertNull(dialogWith(R.id.tv_custom_title_msg)); // no setup done: no accessibility or trial dialog

		Object[][] rows = {{R.id.mainProtection, ProtectionActivity.class}, {R.id.mainParentalControls, ParentalControlActivity.class},
				{R.id.mainActivityMonitor, SITEventViewerActivity.class}, {R.id.mainAntiTheft, AntiTheftActivity.class},
				{R.id.mainMenuSettings, SettingsActivity.class}, {R.id.mainMenuSupport, SupportActivity.class}};
		for (Object[] row : rows)
			assertEquals(row[1], tap(dashboard, (Integer) row[0]).getClass());
		// The anti-theft row passes isFromDashboard as the String "true".
		dashboard.findViewById(R.id.mainAntiTheft).performClick();
		assertEquals("true", shadowOf(dashboard).getNextStartedActivity().getStringExtra("isFromDashboard"));

		Activity support = tap(dashboard, R.id.mainMenuSupport);
		assertEquals(0xFFE50000, ((ColorDrawable) support.findViewById(R.id.tabProtection).getBackground()).getColor());
		Object[][] tabs = {{R.id.tabProtection, ProtectionActivity.class}, {R.id.tabParental, ParentalControlActivity.class},
				{R.id.tabActivity, SITEventViewerActivity.class}, {R.id.tabAntiTheft, AntiTheftActivity.class},
				{R.id.tabSettings, SettingsActivity.class}};
		for (Object[] tab : tabs)
			assertEquals(tab[1], tap(support, (Integer) tab[0]).getClass());
		Activity settings = tap(support, R.id.tabSettings);
		// Tapping the tab of the screen already shown starts nothing.
		settings.findViewById(R.id.tabSettings).performClick(); // the screen's own tab
		assertNull(shadowOf(settings).getNextStartedActivity());

		// Back does not finish the Dashboard at once; OK in the dialog finishes it and the Support
		// screen it opened.
		dashboard.onBackPressed();
		assertFalse(dashboard.isFinishing());
		dialogWith(R.id.okButton).findViewById(R.id.okButton).performClick();
		assertTrue(dashboard.isFinishing() && support.isFinishing());
	}

	@Test
	public void offlineAfterSetupTheDashboardWarnsAndShowsTheTrialDaysLeft() {
		run.signIn("ann@example.com", "secret");
		offline();
		Activity dashboard = unlock(run);
		List<String> texts = AppRun.visibleTexts(dashboard);
		assertTrue(texts.toString(), texts.contains(run.app.getString(R.string.enable_acc_service)));
		assertTrue(texts.contains("30 days left in your trial")); // no reply from the server yet: the app's own default

		// Purchase opens the subscription agreement with trialExpired true and isExpiredFromWizard
		// false.
		dialogWith(R.id.purchaseButton).findViewById(R.id.purchaseButton).performClick();
		Intent purchase = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(SubscriptionAgreementActivity.class.getName(), purchase.getComponent().getClassName());
		assertTrue(purchase.getBooleanExtra("trialExpired", false));
		assertFalse(purchase.getBooleanExtra("isExpiredFromWizard", true));

		// The settings button opens Wi-Fi settings and finishes the Dashboard.
		dialogWith(R.id.settingsButton).findViewById(R.id.settingsButton).performClick();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(dashboard).getNextStartedActivity().getAction());
		assertTrue(dashboard.isFinishing());
	}

	@Test
	public void aTrialWithOneDayLeftSaysDayAndTheAccessibilityButtonOpensItsSettings() {
		run.signIn("ann@example.com", "secret");
		// the last reply the server gave before the phone went offline
		new AccountStatus(run.app, "{\"response\":1,\"info\":{\"type\":\"1\",\"status\":\"1\",\"remainingDays\":1,\"expireBuffer\":0}}");
		offline();
		shadowOf((DevicePolicyManager) run.app.getSystemService(Context.DEVICE_POLICY_SERVICE))
				.setActiveAdmin(new ComponentName(run.app, DeviceAdminReceiver.class));
		Activity dashboard = unlock(run);
		// The admin status text appears only after the Dashboard's refresh, so the test waits up
		// to 2 s before reading the texts.
		AppRun.waitFor(() -> AppRun.visibleTexts(dashboard).contains(run.app.getString(R.string.device_admin_enabled_info)), 2000);
		List<String> texts = AppRun.visibleTexts(dashboard);
		assertTrue(texts.toString(), texts.contains("1 day left in your trial"));
		// With one day left both texts use the singular day.
		assertTrue(texts.contains("Your trial ends in 1 day. Buy a subscription to stay protected."));

		// The accessibility dialog's cancel button opens accessibility settings and finishes the
		// Dashboard.
		dialogWith(R.id.acceptButton).findViewById(R.id.cancelButton).performClick();
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(dashboard).getNextStartedActivity().getAction());
		assertTrue(dashboard.isFinishing());
	}

	@Test
	public void aNewerReleaseShowsTheUpdateRowAndAfterThePasscodeItsPopup() {
		run.signIn("ann@example.com", "secret");
		run.storePasscode("4711");
		Configuration.setUserPassword(run.app, "4711");
		// The accessibility service is on, so no dialog is shown and the update check runs
		// unhindered.
		run.turnOnAccessibilityService();
		Activity dashboard = AppRun.open(new Intent(run.app, DashboardActivity.class));
		// The Dashboard asks /app/update once opened; with no release published yet, neither the
		// update label nor a dialog shows.
		AppRun.waitFor(() -> run.server.requests.contains("/app/update"), 3000);
		assertFalse(AppRun.visibleTexts(dashboard).contains(run.app.getString(R.string.app_updatenow_btn_lbl)));
		assertNull(dialogWith(R.id.tv_custom_title_msg));

		// After a release is published, unlocking again opens the popup with version and notes on
		// two lines, shows the update label and leaves frompasscode empty.
		run.server.publishRelease(99, "9.9", "Faster scans");
		dashboard = typePasscode(AppRun.open(new Intent(run.app, LockActivity.class)));
		Activity popup = AppRun.next(dashboard, 3000);
		assertEquals(UpdatePopupMessageActivity.class, popup.getClass());
		assertTrue(AppRun.visibleTexts(popup).contains("9.9\nFaster scans"));
		assertTrue(AppRun.visibleTexts(dashboard).contains(run.app.getString(R.string.app_updatenow_btn_lbl)));
		assertEquals("", run.settings().get(run.app, "frompasscode", ""));

		// The right status text of the settings row opens the store's details page for the app's
		// own package.
		dashboard.findViewById(R.id.mainMenuSettings).findViewById(R.id.mainMenuItemStatusTextRight).performClick();
		assertEquals("market://details?id=" + run.app.getPackageName(), shadowOf(dashboard).getNextStartedActivity().getDataString());
	}
}
