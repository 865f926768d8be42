package com.ralvotec.security;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bd.android.shared.Digests;
import com.ralvotec.security.activities.LockActivity;
import com.ralvotec.security.activities.SITBaseActivity;
import com.ralvotec.security.common.ApplicationSettings;
import com.ralvotec.security.inapp.BillingManager;
import com.ralvotec.security.receivers.ScreenReceiver;
import com.ralvotec.security.safebrowser.SafeBrowserService;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.account.AccountServer;
import standin.urlcheck.UrlCheckServer;

/**
 * The app as its user meets it under Robolectric: a new process whose account server is the
 * stand-in on this machine, the launcher started, and each screen a screen opens created in turn.
 */
public final class AppRun extends ExternalResource implements Closeable {

	public AccountServer server;
	public UrlCheckServer urlCheck;
	public Application app;

	@Override
	protected void before() throws IOException {
		server = new AccountServer();
		urlCheck = new UrlCheckServer(true, true);
		app = (Application) TestProcess.start();
		resetScreens();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("account_server_url", server.url())
				.putString("urlcheck_port", String.valueOf(urlCheck.port())).putString("urlcheck_url", urlCheck.url()).commit();
	}

	public ApplicationSettings settings() {
		return ApplicationSettings.getInstance();
	}

	/** The user allows what the splash asks for. */
	public void grantStartPermissions() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	/** A passcode as the wizard's passcode step stores it. */
	public void storePasscode(String passcode) {
		settings().put(app, "password", Digests.hashString("MD5", passcode, false));
	}

	/** The user turns the app's accessibility service on in the system's settings, as the Dashboard's dialog asks. */
	public void turnOnAccessibilityService() {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				new ComponentName(app, SafeBrowserService.class).flattenToShortString());
	}

	/** An account on the server, and this device signed in to it as the wizard leaves it. */
	public AccountServer.Account signIn(String email, String password) {
		String hash = Digests.hashString("SHA-1", password, false);
		settings().put(app, "login", email);
		settings().put(app, "reg_password", hash);
		settings().put(app, "open_id", "0");
		settings().put(app, "wizardCompleted", "1");
		return server.addAccount(email, hash, false);
	}

	public Activity launch() {
		return Robolectric.buildActivity(launcherClass(), null).setup().get();
	}

	@SuppressWarnings("unchecked")
	private Class<? extends Activity> launcherClass() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		try {
			return (Class<? extends Activity>) Class.forName(app.getPackageManager().resolveActivity(main, 0).activityInfo.name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The screen `from` opens within waitMs (its worker threads and posts run meanwhile), created; null if none. */
	public static Activity next(Activity from, long waitMs) {
		final Intent[] started = new Intent[1];
		return poll(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null, waitMs) ? open(started[0]) : null;
	}

	/** Runs the main thread's posts until the condition holds (worker threads go on meanwhile). */
	public static void waitFor(BooleanSupplier condition, long waitMs) {
		if (!poll(condition, waitMs))
			throw new AssertionError("not reached in " + waitMs + " ms");
	}

	private static boolean poll(BooleanSupplier condition, long waitMs) {
		long end = System.currentTimeMillis() + waitMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Follows the screens from `from` until one opens no other: the one waiting for the user. */
	public static Activity settle(Activity from) {
		Activity current = from;
		for (Activity next = next(current, 2500); next != null; next = next(current, 2500))
			current = next;
		return current;
	}

	@SuppressWarnings("unchecked")
	public static Activity open(Intent intent) {
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The texts shown on the screen and in its open dialog, top to bottom. */
	public static List<String> visibleTexts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && shownOn(dialog, activity))
				collect(dialog.getWindow().getDecorView(), texts);
		return texts;
	}

	private static boolean shownOn(Dialog dialog, Activity activity) {
		for (Context c = dialog.getContext(); c instanceof ContextWrapper; c = ((ContextWrapper) c).getBaseContext())
			if (c == activity)
				return true;
		return false;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}

	/** Screen state a process keeps in statics, dropped as a new process would have it. */
	private static void resetScreens() {
		set(ScreenReceiver.class, "registrations", 0);
		set(ScreenReceiver.class, "receiver", null);
		ScreenReceiver.lockRequired = false;
		LockActivity.lockScreenActive = false;
		SITBaseActivity.cancelLockTimer();
		SITBaseActivity.activityStack.clear();
		BillingManager.clearPurchases();
	}

	private static void set(Class<?> type, String name, Object value) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected void after() {
		close();
	}

	@Override
	public void close() {
		server.close();
		try {
			urlCheck.close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
