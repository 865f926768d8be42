/*
 * Tests the anti-theft screen's device-admin activation and removal, its three remote switches,
 * the parental control site list, and the in-app browser that refuses listed or phishing
 * addresses. Every test starts from start(), which stores passcode 4711 and signs an account in. A
 * test then either unlocks through the lock screen to the Dashboard or marks the user logged in
 * with Configuration.setUserPassword and opens a screen directly. The system's side of device
 * admin is played by the shadow DevicePolicyManager plus a broadcast to the admin receiver. The
 * browser's answer is read from its address bar and from the WebView shadow's last loaded URL,
 * after waiting for the bar to fill.
 */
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
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralvotec.security.AppRun;
import com.ralvotec.security.R;
import com.ralvotec.security.common.Configuration;
import com.ralvotec.security.common.SITGlobalSettings;
import com.ralvotec.security.parentalcontrol.ParentalControlActivity;
import com.ralvotec.security.receivers.DeviceAdminReceiver;
import com.ralvotec.security.safebrowser.SafeBrowserService;
import com.ralvotec.security.safebrowser.activities.BrowserActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The anti-theft and parental control screens, and the browser that obeys the latter. */
@RunWith(RobolectricTestRunner.class)
public class AntiTheftParentalTest {

	/**
	 * As a JUnit rule it runs before start(), so run.app and run.server can already be used there.
	 */
	@Rule
	public final AppRun run = new AppRun();
	/**
	 * The app's admin receiver component; the shadow policy manager and the broadcasts sent by
	 * systemSays both target it.
	 */
	private ComponentName admin;
	private DevicePolicyManager policies;

	/**
	 * Only the passcode and the account are set here; tests that skip the lock screen also call
	 * Configuration.setUserPassword themselves.
	 */
	@Before
	public void start() throws Exception {
		run.storePasscode("4711");
		run.signIn("ann@example.com", "secret");
		admin = new ComponentName(run.app, DeviceAdminReceiver.class);
		policies = (DevicePolicyManager) run.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
	}

	/** The user unlocks the app: the Dashboard the lock screen opens. */
	private ActivityController<DashboardActivity> unlock() {
		// Opens the lock screen and types the passcode stored in start(), then builds the
		// Dashboard from the intent the unlock button started, so the test holds its controller
		// and can pause, stop and restart it.
		Activity lock = AppRun.open(new Intent(run.app, LockActivity.class));
		((EditText) lock.findViewById(R.id.lockPasscode)).setText("4711");
		lock.findViewById(R.id.lockUnlockButton).performClick();
		return Robolectric.buildActivity(DashboardActivity.class, shadowOf(lock).getNextStartedActivity()).setup();
	}

	/**
	 * Taps the view with the given id on from and returns the activity that tap started, as
	 * AppRun.next reports it.
	 */
	private Activity openFrom(Activity from, int row) {
		from.findViewById(row).performClick();
		return AppRun.next(from, 0);
	}

	/** The system tells the admin receiver it was turned on or off. */
	private void systemSays(String action) {
		// The explicit component sends the broadcast straight to the admin receiver; idling the
		// main looper runs its onReceive before the test reads any state.
		run.app.sendBroadcast(new Intent(action).setComponent(admin));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void theAntiTheftScreenActivatesDeviceAdminAndTheDashboardRowThenSaysSo() {
		ActivityController<DashboardActivity> dashboard = unlock();
		// The row is taken while the Dashboard is shown so its status can still be read after the
		// Dashboard restarts.
		View row = dashboard.get().findViewById(R.id.mainAntiTheft);
		Activity antiTheft = openFrom(dashboard.get(), R.id.mainAntiTheft);
		// Pausing and stopping puts the Dashboard behind anti-theft, so restart().resume() later
		// runs its way back to the front, which refreshes the row.
		dashboard.pause().stop();
		assertEquals(run.app.getString(R.string.antitheft_admin_inactive), text(antiTheft, R.id.antiTheftAdminStatus));

		antiTheft.findViewById(R.id.antiTheftAdminButton).performClick();
		// The activate button starts the system's add-admin screen for a result; the next steps
		// act for the system: mark the admin active, send the enabled broadcast, and return
		// RESULT_OK.
		ShadowActivity.IntentForResult request = shadowOf(antiTheft).getNextStartedActivityForResult();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
		// the user agrees in the system's screen
		shadowOf(policies).setActiveAdmin(admin);
		// Clearing the stored flag first means the true read afterwards can only come from the
		// receiver handling the enabled broadcast.
		SITGlobalSettings.setDeviceAdmin(run.app, false);
		systemSays(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED);
		shadowOf(antiTheft).receiveResult(request.intent, Activity.RESULT_OK, null);

		assertEquals(run.app.getString(R.string.antitheft_admin_active), text(antiTheft, R.id.antiTheftAdminStatus));
		assertTrue(SITGlobalSettings.getDeviceAdmin(run.app));
		antiTheft.onBackPressed();
		dashboard.restart().resume();
		// The row's status is filled only after resume, so the test waits up to 3 s for the
		// options view to show before reading the left status text.
		AppRun.waitFor(() -> row.findViewById(R.id.mainMenuItemOptions).getVisibility() == View.VISIBLE, 3000);
		assertEquals(run.app.getString(R.string.device_admin_enabled_info),
				((TextView) row.findViewById(R.id.mainMenuItemStatusTextLeft)).getText().toString());
	}

	@Test
	public void anActiveAdminIsRemovedAndTheSwitchesKeepTheirSettings() {
		Configuration.setUserPassword(run.app, "4711");
		shadowOf(policies).setActiveAdmin(admin);
		// isFromDashboard is passed as the String "true", the same value the Dashboard's own row
		// sends.
		Intent fromTab = new Intent(run.app, AntiTheftActivity.class).putExtra("isFromDashboard", "true");
		Activity antiTheft = AppRun.open(fromTab);
		assertEquals(run.app.getString(R.string.antitheft_admin_active), text(antiTheft, R.id.antiTheftAdminStatus));
		assertEquals(run.app.getString(R.string.antitheft_remove_btn), text(antiTheft, R.id.antiTheftAdminButton));

		// With an active admin, the button removes it directly and starts no system screen; the
		// disabled broadcast is then sent by hand, and after it the stored flag and both texts
		// read inactive.
		antiTheft.findViewById(R.id.antiTheftAdminButton).performClick();
		assertFalse(policies.isAdminActive(admin));
		assertNull(shadowOf(antiTheft).getNextStartedActivity());
		systemSays(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED);
		assertFalse(SITGlobalSettings.getDeviceAdmin(run.app));
		assertEquals(run.app.getString(R.string.antitheft_admin_inactive), text(antiTheft, R.id.antiTheftAdminStatus));
		assertEquals(run.app.getString(R.string.antitheft_activate_btn), text(antiTheft, R.id.antiTheftAdminButton));

		// remote lock and wipe start on, geolocation off
		ToggleButton lock = (ToggleButton) antiTheft.findViewById(R.id.antiTheftRemoteLock);
		ToggleButton wipe = (ToggleButton) antiTheft.findViewById(R.id.antiTheftRemoteWipe);
		ToggleButton geo = (ToggleButton) antiTheft.findViewById(R.id.antiTheftGeoLocation);
		assertTrue(lock.isChecked() && wipe.isChecked() && !geo.isChecked());
		// Each toggle writes its setting at once: lock on to off and geolocation off to on are
		// read back from SITGlobalSettings while wipe is still unchanged.
		lock.performClick();
		geo.performClick();
		assertFalse(SITGlobalSettings.getRemoteLock(run.app));
		assertTrue(SITGlobalSettings.getRemoteWipe(run.app));
		assertTrue(SITGlobalSettings.getGeoLocation(run.app));
		// Turning wipe off as well, then opening a second screen the same way, shows the switches
		// are restored from the stored settings, not from the first screen.
		wipe.performClick();
		Activity again = AppRun.open(fromTab);
		assertFalse(((ToggleButton) again.findViewById(R.id.antiTheftRemoteLock)).isChecked());
		assertFalse(((ToggleButton) again.findViewById(R.id.antiTheftRemoteWipe)).isChecked());
		assertTrue(((ToggleButton) again.findViewById(R.id.antiTheftGeoLocation)).isChecked());
	}

	/** The browser as Support and the terms link open it, once it has asked the address rule. */
	private Activity browse(String address) {
		// The address bar starts empty and is filled once the browser has settled on the address,
		// so waiting up to 5 s for it keeps later reads of the bar and of the loaded URL from
		// racing that answer.
		Activity browser = AppRun.open(new Intent(run.app, BrowserActivity.class).setData(Uri.parse(address)).putExtra("mainAppSignal", true));
		AppRun.waitFor(() -> !text(browser, R.id.browserAddress).isEmpty(), 5000);
		return browser;
	}

	/** A link followed on the page: what the address bar then shows. */
	private String follow(Activity browser, String link) {
		WebView page = (WebView) browser.findViewById(R.id.browserPage);
		// True from shouldOverrideUrlLoading means the browser takes the link over itself instead
		// of letting the WebView load it; the whole bar text is returned so it can be compared
		// with the link or a refusal message.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
		AppRun.waitFor(() -> text(browser, R.id.browserAddress).startsWith(link), 5000);
		return text(browser, R.id.browserAddress);
	}

	private static String loaded(Activity browser) {
		// Null means the WebView was never asked to load anything, which is how a refusal shows.
		return shadowOf((WebView) browser.findViewById(R.id.browserPage)).getLastLoadedUrl();
	}

	/**
	 * Save either adds a new site or, after a list item was tapped, replaces that item.
	 */
	private static void typeSite(Activity parental, String site) {
		((EditText) parental.findViewById(R.id.parentalSiteInput)).setText(site);
		parental.findViewById(R.id.parentalSaveButton).performClick();
	}

	private static List<String> listed(Activity parental) {
		// Collects the adapter's items as strings in list order.
		ListAdapter sites = ((ListView) parental.findViewById(R.id.parentalSites)).getAdapter();
		List<String> urls = new ArrayList<String>();
		for (int i = 0; i < sites.getCount(); i++)
			urls.add((String) sites.getItem(i));
		return urls;
	}

	@Test
	public void aSiteAddedOnTheParentalScreenIsRefusedWhileParentalControlIsOnAndShownWhenOff() {
		ActivityController<DashboardActivity> dashboard = unlock();
		Activity parental = openFrom(dashboard.get(), R.id.mainParentalControls);
		ToggleButton onOff = (ToggleButton) parental.findViewById(R.id.parentalOnOff);
		assertTrue(onOff.isChecked());
		typeSite(parental, "www.Games.example/");
		assertEquals(Arrays.asList("games.example"), listed(parental));

		String address = "http://games.example/play";
		Activity refused = browse(address);
		// A refusal puts browser_blocked_msg with the full address into the bar and loads nothing.
		assertEquals(run.app.getString(R.string.browser_blocked_msg, address), text(refused, R.id.browserAddress));
		assertNull(loaded(refused));

		// Switching the toggle off stores parental status false at once, and the same address then
		// loads.
		onOff.performClick();
		assertFalse(SITGlobalSettings.getParentalStatus(run.app));
		Activity shown = browse(address);
		assertEquals(address, text(shown, R.id.browserAddress));
		assertEquals(address, loaded(shown));
	}

	@Test
	public void onlyListedSitesAndLinksToThemAreRefusedAndAChangedEntryMovesTheBlock() {
		// Marking the user logged in lets ParentalControlActivity open without going through the
		// lock screen.
		Configuration.setUserPassword(run.app, "4711");
		Activity parental = AppRun.open(new Intent(run.app, ParentalControlActivity.class));
		typeSite(parental, "games.example");
		// Neither the empty entry nor the upper-case copy of the listed site adds a row: one site
		// remains.
		typeSite(parental, "");
		typeSite(parental, "GAMES.example");
		assertEquals(Arrays.asList("games.example"), listed(parental));

		// A page on an unlisted host loads; a link to the listed host is refused and the loaded
		// page stays the same, while a link to another unlisted page loads.
		Activity browser = browse("https://news.example/");
		assertEquals("https://news.example/", loaded(browser));
		assertEquals(run.app.getString(R.string.browser_blocked_msg, "https://games.example/top"), follow(browser, "https://games.example/top"));
		assertEquals("https://news.example/", loaded(browser));
		assertEquals("https://news.example/sport", follow(browser, "https://news.example/sport"));
		assertEquals("https://news.example/sport", loaded(browser));

		// the listed site, changed
		((ListView) parental.findViewById(R.id.parentalSites)).performItemClick(null, 0, 0);
		assertEquals("games.example", text(parental, R.id.parentalSiteInput));
		assertEquals(run.app.getString(R.string.parental_save_btn), text(parental, R.id.parentalSaveButton));
		typeSite(parental, "chat.example");
		assertEquals(Arrays.asList("chat.example"), listed(parental));
		assertEquals(run.app.getString(R.string.parental_add_btn), text(parental, R.id.parentalSaveButton));
		assertEquals("http://games.example/", loaded(browse("http://games.example/")));
		assertNull(loaded(browse("http://chat.example/")));
	}

	/** Web security on (its default): the address service's phishing host is refused, a clean one shown. */
	@Test
	public void withWebSecurityOnTheBrowserRefusesWhatTheAddressServiceRatesPhishing() {
		Configuration.setUserPassword(run.app, "4711");
		Activity refused = browse("https://phishing.test/login");
		// browser_dangerous_msg is a different string from the parental refusal, so the two kinds
		// of refusal can be told apart.
		assertEquals(run.app.getString(R.string.browser_dangerous_msg, "https://phishing.test/login"), text(refused, R.id.browserAddress));
		assertNull(loaded(refused));
		assertEquals("https://example.org/", loaded(browse("https://example.org/")));

		// With the setting off the same address loads, so the phishing refusal depends on web
		// security being on.
		SITGlobalSettings.setWebSecurity(run.app, false); // switched off on the Protection screen
		assertEquals("https://phishing.test/login", loaded(browse("https://phishing.test/login")));
	}

	/** The accessibility service sees another browser show a listed site while browser override is on. */
	@Test
	public void aListedSiteShownByAnotherBrowserOpensTheInAppBrowserWithTheRefusal() {
		Configuration.setUserPassword(run.app, "4711");
		typeSite(AppRun.open(new Intent(run.app, ParentalControlActivity.class)), "games.example");
		// The second app gets an ACTION_VIEW filter for http, so the package manager sees another
		// browser installed.
		SITGlobalSettings.setBrowserOverrideStatus(run.app, true); // switched on in Settings
		ComponentName otherBrowser = new ComponentName("org.example.browser", "org.example.browser.Main");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addDataScheme("http");
		shadowOf(run.app.getPackageManager()).addActivityIfNotPresent(otherBrowser);
		shadowOf(run.app.getPackageManager()).addIntentFilterForActivity(otherBrowser, web);

		AccessibilityEvent shown = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
		shown.setPackageName("org.example.browser");
		shown.getText().add("games.example/play");
		// The event is handed straight to the service created by setupService, as the system would
		// deliver it.
		Robolectric.setupService(SafeBrowserService.class).onAccessibilityEvent(shown);
		Intent[] opened = new Intent[1];
		// The service starts the browser through the application, so the intent is read from the
		// application's shadow and carries FLAG_ACTIVITY_NEW_TASK, which a start from outside an
		// activity needs.
		AppRun.waitFor(() -> (opened[0] = shadowOf(run.app).getNextStartedActivity()) != null, 5000);
		assertEquals(BrowserActivity.class.getName(), opened[0].getComponent().getClassName());
		assertTrue((opened[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		Activity browser = AppRun.open(opened[0]);
		AppRun.waitFor(() -> !text(browser, R.id.browserAddress).isEmpty(), 5000);
		assertEquals(run.app.getString(R.string.browser_blocked_msg, "http://games.example/play"), text(browser, R.id.browserAddress));
	}
}
