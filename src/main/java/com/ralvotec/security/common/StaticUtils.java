package com.ralvotec.security.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bd.android.shared.Utils;
import com.bd.android.shared.scheduler.BDTaskScheduler;
import com.ralvotec.security.R;
import com.ralvotec.security.activities.SITBaseActivity;
import com.ralvotec.security.purchase.PurchaseType;
import com.ralvotec.security.safebrowser.SafeBrowserService;

import java.util.ArrayList;
import java.util.List;

public final class StaticUtils {

	private StaticUtils() {
	}

	/**
	 * EncryptionOperations.encrypt without the exception: "" when it fails (e.g. a null text).
	 */
	public static String getEncryptedValue(String pass, String plain) {
		try {
			return EncryptionOperations.encrypt(pass, plain);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * EncryptionOperations.decrypt without the exception: "" when it fails.
	 */
	public static String getDecryptedValue(String pass, String encrypted) {
		try {
			return EncryptionOperations.decrypt(pass, encrypted);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * The constant whose name equals the text, ignoring case; null when none does.
	 */
	public static <T extends Enum<T>> T getEnumFromString(Class<T> type, String text) {
		if (type != null && text != null) {
			for (T constant : type.getEnumConstants()) {
				if (constant.name().equalsIgnoreCase(text.trim())) {
					return constant;
				}
			}
		}
		return null;
	}

	public static boolean isPhoneConnected(Context context) {
		return Utils.isNetworkConnected(context);
	}

	// UI side: dialogs, leaving the app, device id change, purchase type, passcode boxes

	public static void showErrorDialog(Activity activity, String title, String message) {
		showErrorDialog(activity, title, message, R.string.ok);
	}

	/**
	 * A one-button message; the button (labelled buttonText) closes it.
	 */
	public static void showErrorDialog(Activity activity, String title, String message, int buttonText) {
		final AutosizeDialog dialog = messageDialog(activity, title, message);
		dialog.findViewById(R.id.cancelButton).setVisibility(View.GONE);
		Button button = (Button) dialog.findViewById(R.id.okButton);
		button.setText(buttonText);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Asks before closing every screen of the app.
	 */
	public static void showExitDialog(final Activity activity) {
		final AutosizeDialog dialog = messageDialog(activity, activity.getString(R.string.exit_title), activity.getString(R.string.exit_msg));
		dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				exitAppWithoutConfirmation(activity);
			}
		});
		dialog.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private static AutosizeDialog messageDialog(Activity activity, String title, String message) {
		AutosizeDialog dialog = new AutosizeDialog(activity, R.style.DialogTheme);
		dialog.setContentView(R.layout.alert_message);
		((TextView) dialog.findViewById(R.id.tv_custom_title_msg)).setText(title);
		((TextView) dialog.findViewById(R.id.tv_alert_custom_msg)).setText(message);
		return dialog;
	}

	/**
	 * Closes every open screen of the app.
	 */
	public static void exitAppWithoutConfirmation(Context context) {
		for (Activity activity : new ArrayList<Activity>(SITBaseActivity.activityStack))
			activity.finish();
	}

	/**
	 * Whether the activity is the top screen of the foreground task.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isActivityOnTop(Activity activity) {
		ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
		return !tasks.isEmpty() && tasks.get(0).topActivity != null
				&& tasks.get(0).topActivity.getClassName().equals(activity.getClass().getName());
	}

	/**
	 * When the device id differs from the one the app was registered with (ids change with Android
	 * 10), keeps the old one as the prior id, stores the new one and marks the change.
	 */
	public static void tryToChangeAppPID(Context context) {
		ApplicationSettings settings = ApplicationSettings.getInstance();
		String registered = settings.get(context, ApplicationSettings.KEY_PID);
		String current = Utils.getDeviceHash(context);
		if (TextUtils.isEmpty(registered) || registered.equals(current))
			return;
		settings.put(context, ApplicationSettings.KEY_PID_PRIOR_Q, registered);
		settings.put(context, ApplicationSettings.KEY_PID, current);
		settings.put(context, ApplicationSettings.KEY_CHANGED_PID, "1");
	}

	/**
	 * Stores "purchasetype" from billing's stored subscription purchase: SUBSCRIPTION when there is
	 * one; with none, a type stored before stays (a lapsed subscription is still one). After a new
	 * sign-in the account starts from no type.
	 */
	public static void checkForPurchaseType(Context context, boolean afterSignIn) {
		ApplicationSettings settings = ApplicationSettings.getInstance();
		if (afterSignIn)
			settings.deletePref(context, ApplicationSettings.KEY_PURCHASE_TYPE);
		if (!TextUtils.isEmpty(settings.getPref(context, ApplicationSettings.KEY_SUBS_JSON, null)))
			settings.putLongPref(context, ApplicationSettings.KEY_PURCHASE_TYPE, PurchaseType.SUBSCRIPTION);
	}

	/**
	 * For an invalid subscription licence: true when it is over and the expired screen follows;
	 * false while the subscription is in its grace period.
	 */
	public static boolean checkSubscriptionState(Context context, AccountStatus status) {
		return !status.isGracePeriodValid();
	}

	/**
	 * The key the stored data was encrypted with, which does not depend on the passcode.
	 */
	public static String getOriginalPasswordHack(Context context) {
		return Configuration.getEncryptionPassword(context);
	}

	/**
	 * Delete in an empty box clears the previous box and moves the focus there.
	 */
	public static void addDelKeyListener(Activity activity, final EditText current, final EditText previous) {
		current.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode != KeyEvent.KEYCODE_DEL || event.getAction() != KeyEvent.ACTION_DOWN || current.getText().length() > 0)
					return false;
				previous.setText("");
				previous.requestFocus();
				return true;
			}
		});
	}

	// Called by the Dashboard, Settings and Support screens

	/**
	 * Schedules the periodic scan of installed apps (once a day); one already set on the alarm path
	 * is left where it is.
	 */
	public static void scheduleJob(Context context) {
		String action = "com.ralvotec.security.action.SCAN_APPS";
		Intent alarm = new Intent(action).setPackage(context.getPackageName());
		if (PendingIntent.getBroadcast(context, 0, alarm, PendingIntent.FLAG_NO_CREATE) == null)
			BDTaskScheduler.getInstance(context.getApplicationContext()).schedulePeriodicTask(0,
					action, null, 24 * 60 * 60, 60 * 60, false, false);
	}

	/** Whether the user has turned the app's own accessibility service on. */
	public static boolean isAccessibilityServiceEnabled(Context context) {
		String services = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
		ComponentName service = new ComponentName(context, SafeBrowserService.class);
		for (String name : TextUtils.split(services == null ? "" : services, ":"))
			if (service.equals(ComponentName.unflattenFromString(name)))
				return true;
		return false;
	}

	/**
	 * The app's page in the store app, or on the store's web site when no store app is installed.
	 */
	public static void showMarketApp(Activity activity) {
		String pkg = activity.getPackageName();
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
		} catch (ActivityNotFoundException e) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
		}
	}

	public static void openPhoneAndMakeCall(Activity activity, String number) {
		activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
	}
}
