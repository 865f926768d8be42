package com.lantavia.scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;

import util.time.clock.TimeProvider;

/**
 * Starts the automatic scans: an installed or updated app (on-install scan), mounted storage
 * (on-mount scan) and, once per boot, a full scan (scan at boot). Each finished scan is posted on
 * the EventBus as its AutoScan.
 */
public class ScanReceiver extends BroadcastReceiver {

    private static boolean registered;

    /** One automatic scan: its target (package name, mount path, or null for the boot scan). */
    public static class AutoScan implements ScanResponseListener {
        public final String target;
        public ArrayList<ScanResultItem> results;

        AutoScan(String target) {
            this.target = target;
        }

        @Override
        public void ResponseScanInProgress(int status, String namePackage, int percent) {
        }

        @Override
        public void onProgress(int done, int total) {
        }

        @Override
        public void ResponseScanFinished(ArrayList<ScanResultItem> items) {
            results = items;
            EventBus.getDefault().post(this);
        }
    }

    /** Package and media broadcasts reach only a registered receiver (Android 8+). */
    static synchronized void register(Context context) {
        if (registered) return;
        registered = true;
        // the receiver lives as long as the app, not a screen that initialized the SDK
        final Context app = context.getApplicationContext();
        final ScanReceiver receiver = new ScanReceiver();
        IntentFilter packages = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packages.addAction(Intent.ACTION_PACKAGE_REPLACED);
        packages.addDataScheme("package");
        app.registerReceiver(receiver, packages);
        IntentFilter media = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        media.addDataScheme("file");
        app.registerReceiver(receiver, media);
        // Scanner is still being built here, so the boot check waits for initialize to return
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                receiver.checkBoot(app);
            }
        });
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            checkBoot(context);
            return;
        }
        Scanner scanner = Scanner.getInstance();
        if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            if (scanner.isOnMountScanEnabled()) {
                scan(scanner, intent.getData().getPath());
            }
        } else if (scanner.isOnInstallScanEnabled()
                // an update sends ADDED (replacing) and then REPLACED: scan once
                && !(Intent.ACTION_PACKAGE_ADDED.equals(action) && intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))) {
            scan(scanner, intent.getData().getSchemeSpecificPart());
        }
    }

    private static void scan(Scanner scanner, String target) {
        scanner.scanList(new ArrayList<>(Collections.singletonList(target)), new AutoScan(target));
    }

    /** Records each boot once; with scan at boot on, a new boot starts a full scan. */
    private void checkBoot(Context context) {
        ScanSettings settings = ScanSettings.getInstance(context);
        long bootTime = TimeProvider.currentTimeMillis() - SystemClock.elapsedRealtime();
        // later than the recorded boot by more than the jitter of the two clocks
        if (bootTime - settings.getLastBootTimestamp() > 60_000L) {
            settings.setLastBootTimestamp(bootTime);
            if (settings.getScanAtBootStatus()) {
                Scanner.getInstance().startFullScan(new AutoScan(null));
            }
        }
    }
}
