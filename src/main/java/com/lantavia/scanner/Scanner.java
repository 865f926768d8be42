/*
 * A process-wide singleton that picks the scanning engine and passes the SDK's public scan and
 * settings calls on to it. initialize builds the instance once; later calls only re-run
 * selectScanner. selectScanner chooses FalxScanner or plain ScanManager from forceV2Scanner, the
 * time since the last revert, and the choice stored in ScannerHelper. revertToLegacy records a
 * revert and stores the legacy choice, but the active scanner only changes the next time
 * selectScanner runs. Setting calls do nothing once appContext is null.
 */
package com.lantavia.scanner;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.bd.android.shared.NotInitializedException;
import com.bd.android.shared.SdkFeatures;
import com.bd.android.shared.Utils;
import com.bd.android.shared.config.IConfigSource;
import com.bd.android.shared.crash.ICrashReporter;
import com.lantavia.antimalware.ScannerRevertedEvent;
import com.lantavia.scanner.setup.ScanSetup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import util.time.clock.TimeProvider;

public class Scanner {
	private Context appContext;
	private ICrashReporter crashReporter;
	private ScanManager scanner;
	private static Scanner instance;
	private SdkFeatures sdkInfo;
	private IConfigSource configSource;
	private boolean legacyMode = false;
	/**
	 * Time of the last revert in this process, and 0 until one happens; used to build the legacy
	 * window in selectScanner.
	 */
	private long fallbackTimestamp = 0;
	private ScanSettings settings;
	/**
	 * Static, so it holds across calls; only the one-argument initialize sets it, always to false.
	 */
	private static boolean forceV2Scanner;

	private Scanner(Context appContext, JSONObject settings, IConfigSource config, ICrashReporter crashReporter) {
		this.appContext = appContext.getApplicationContext();
		this.configSource = config;
		this.crashReporter = crashReporter;
		sdkInfo = SdkFeatures.getInstance();
		sdkInfo.setSettings(settings);
		this.settings = ScanSettings.getInstance(appContext);
		this.settings.setJsonConfig(settings);
		// The engine is chosen before the scan receiver is registered and old scan results are
		// cleared.
		selectScanner();
		ScanReceiver.register(appContext);
		ScanUtils.clearScanResults(appContext);
		createNotificationChannel();
	}

	private void scheduleUseQuery(final Context ctx) {
		long now = TimeProvider.currentTimeMillis();
		long dateQuery = settings.getLastQueryScannerToUse();
		// Queries at most once a day: if the last query was 10 hours ago, 10 h is under 24 h and
		// nothing is scheduled.
		if ((now - dateQuery) < TimeUnit.DAYS.toMillis(1)) {
			return;
		}
		Utils.recordMessage(crashReporter, "scheduling scanner use query");
		// The query runs on a new thread so that it does not block the caller.
		Thread queryThread = new Thread( new Runnable() {
			@Override
			public void run() {
				Utils.recordMessage(crashReporter, "querying for scanner type");
				ScannerHelper.queryScannerToUse(ctx, crashReporter);
			}
		});
		queryThread.start();
	}

	private void createNotificationChannel() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			List<NotificationChannel> channelList = new ArrayList<>();

			// Register new category, set description and register it in the system
			NotificationChannel channel = new NotificationChannel(appContext.getString(ResourceIds.FGND_SERVICES_ID),
					appContext.getString(ResourceIds.notif_cat_foreground_services), NotificationManager.IMPORTANCE_LOW);
			// The description text has its app-name placeholder filled in before the channel is
			// registered.
			channel.setDescription(appContext.getString(ResourceIds.notif_cat_foreground_services_desc)
					.replace("{app_name_long}", appContext.getString(ResourceIds.app_name_long)));

			channelList.add(channel);

			NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
			if (manager != null) {
				manager.createNotificationChannels(channelList);
			}
		}
	}

	public static Collection<String> getStoragePaths() {
		return ScanUtils.getStoragePaths();
	}

	/**
	 * Returns a singleton instance representing the Scanner
	 */
	public static Scanner getInstance() {
		if (instance == null) {
			throw new NotInitializedException("ScanSDK was called in a receiver while Scanner hasn't been yet initialized. This should be fixed in your code. Either the call to Scanner.initialize() is missing, or it happens too late. It should be called before service is started, generally in your Application onCreate method");
		}
		return instance;
	}

	static boolean isInitialized() {
		return instance != null;
	}

	private void selectScanner() {
		if (forceV2Scanner) {
			Utils.logError("INS", "V2 scanner forced at initialization");
			Utils.recordMessage(crashReporter, "V2 scanner forced at initialization");
			scanner = new ScanManager(appContext);
			return;
		}
		int countIncompleteScans = ScannerHelper.getScanCounter(appContext);
		// A positive count of incomplete scans means the app was killed mid-scan; the counter is
		// reset and a scanner-type query is started.
		if (countIncompleteScans > 0) {
			Utils.logError("INS", "countIncompleteScans = " + countIncompleteScans + " app got killed during scan ! ");
			Utils.recordMessage(crashReporter, "app got killed during scan");
			Utils.recordMessage(crashReporter, "countIncompleteScans=" + countIncompleteScans);
			Utils.recordMessage(crashReporter, Utils.getDeviceHash(appContext).toLowerCase(Locale.ENGLISH));
			ScannerHelper.resetScanCounter(appContext);
			ScannerHelper.queryScannerToUseAsync(appContext, crashReporter);
		} else {
			Utils.logError("INS", "countIncompleteScans = " + countIncompleteScans);
		}
		long deltaTime;
		if (configSource != null) {
			// The window length comes from config in minutes; without a config it is 10 minutes.
			deltaTime = TimeUnit.MINUTES.toMillis(configSource.getLong("delta_time_scan_v2"));
		} else {
			deltaTime = TimeUnit.MINUTES.toMillis(10);
		}
		// Legacy mode holds while the last revert is within the window: a revert at T with now T+4
		// min and a 10 min window gives legacy.
		legacyMode = Math.abs(TimeProvider.currentTimeMillis() - fallbackTimestamp) <= deltaTime;
		final Context ctx = appContext.getApplicationContext();
		scheduleUseQuery(ctx);
		if (!legacyMode) {
			Utils.recordMessage(crashReporter, "set FALX scanner");
			ScannerHelper.setScannerToUse(appContext, 1);
		} else {
			Utils.recordMessage(crashReporter, "reverting to legacy scanner");
			ScannerHelper.setScannerToUse(appContext, 0);
		}
		// The stored choice is read back to decide the engine: 0 selects plain ScanManager,
		// anything else FalxScanner.
		if (ScannerHelper.getScannerToUse(appContext) == 0) {
			// FalxScanner extends ScanManager, so this check tells a plain manager from a Falx
			// one, and an existing plain manager is kept.
			if (scanner == null || scanner instanceof FalxScanner) {
				Utils.logError("INS", "forcing scanner to use: legacy");
				Utils.recordException(crashReporter, new RuntimeException("forcing scanner to use:legacy"));
				scanner = new ScanManager(appContext);
			} else {
				Utils.logError("INS", "already legacy scanner");
			}
		} else {
			if (!(scanner instanceof FalxScanner)) {
				// The exception is recorded only when an existing scanner is replaced, not on
				// first setup.
				if (scanner != null) {
					Utils.logError("INS", "forcing scanner to use: falx");
					Utils.recordException(crashReporter, new RuntimeException("forcing scanner to use: falx"));
				}
				scanner = new FalxScanner(appContext);
			} else {
				Utils.logError("INS", "already using falx based scanner");
			}
		}
	}

	/**
	 * Cancel the current scan for the given listener
	 */
	public void cancelScan(ScanResponseListener listener) {
		scanner.cancelScan(listener);
	}

	/**
	 * "Resetting" here only starts the scanner's upload step.
	 */
	void resetScanner() {
		scanner.startUpload();
	}

	public static void initialize(Context appContext) {
		forceV2Scanner = false;
		// Passes no settings, config or crash reporter, so selectScanner uses its 10-minute
		// default window.
		Scanner.initialize(appContext, null, null, null);
	}

	public void setScanAtBootStatus(boolean status) {
		if (appContext == null) {
			return;
		}
		settings.setScanAtBootStatus(status);
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance; later calls re-run
	 * selectScanner on it.
	 */
	public static synchronized void initialize (Context appContext, JSONObject settings, IConfigSource config, ICrashReporter crashReporter) {
		if (instance == null) {
			ScanSetup.init(appContext);
			instance = new Scanner(appContext, settings, config, crashReporter);
		} else {
			instance.selectScanner();
		}
	}

	/**
	 * Returns a reference to the crash reporter being used by the
	 * scan sdk library
	 *
	 * @return the crash reporter
	 */
	public ICrashReporter getCrashReporter() {
		return crashReporter;
	}

	public void startFullScan(ScanResponseListener listener) {
		scanner.startFullScan(listener);
	}

	/**
	 * Lets infected samples that the scanners ask for be queued and uploaded (Wi-Fi, battery above
	 * half).
	 */
	public void setUploadStatus(boolean status) {
		if (appContext == null) {
			return;
		}
		settings.setUploadStatus(status);
	}

	public void setOnMountStatus(boolean status) {
		if (appContext == null) {
			return;
		}
		settings.setOnMountStatus(status);
	}

	/**
	 * Marks the revert time and stores the legacy choice without replacing the active scanner; a
	 * later selectScanner inside the window switches to ScanManager.
	 */
	void revertToLegacy(Throwable e, String lastFile) {
		legacyMode = true;
		fallbackTimestamp = TimeProvider.currentTimeMillis();
		EventBus.getDefault().post(new ScannerRevertedEvent(e, lastFile));
		Utils.recordMessage(crashReporter, "reverting to legacy engine");
		Utils.recordMessage(crashReporter, Utils.getDeviceHash(appContext).toLowerCase(Locale.ENGLISH));
		Utils.recordMessage(crashReporter, "last file:" + lastFile);
		// A throwable with no message is recorded as a generic incomplete-scan exception instead
		// of being recorded itself.
		if (e.getMessage() == null) {
			Utils.recordException(crashReporter,
					new RuntimeException("reverting to legacy scanner because of an incomplete scan"));
		} else {
			Utils.recordException(crashReporter, e);
		}
		ScannerHelper.setScannerToUse(appContext, 0);
	}

	public boolean isOnMountScanEnabled() {
		// Enabled only when the SDK feature flag and the user setting are both on.
		return sdkInfo.isFeatureEnabled(101, 4) && settings.getOnMountStatus();
	}

	/**
	 * Scan the file located at the given path
	 */
	public void scanFile(String path, ScanResponseListener listener) {
		scanner.scanFile(path,listener);
	}
	public void startInstalledScan(ScanResponseListener listener) {
		scanner.startInstalledScan(listener);
	}

	void scanList(ArrayList<String> targets, ScanResponseListener listener) {
		scanner.scanList(targets, listener);
	}

	public void setOnInstallStatus(boolean status) {
		if (appContext == null) {
			return;
		}
		settings.setOnInstallStatus(status);
	}
	public boolean isOnInstallScanEnabled() {
		// Same rule as the on-mount check, with the on-install setting.
		return sdkInfo.isFeatureEnabled(101, 8) && settings.getOnInstallStatus();
	}
}
