/*
 * Runs the launch screen: it asks for phone-state and location permissions, connects the billing
 * manager, and then, on a background thread, may check the account license before handing off to
 * SITActivity. Control goes from onCreate to ensurePermissions, then to startInAppInit (directly
 * or through onRequestPermissionsResult), then to the billing onReady callback, startSplashTimer
 * and SplashTimerThread.runSplash. The license check may instead open an invalid-license, expired
 * or upgrade screen. The splash aims for about one second on screen in total, with the license
 * check's time counted against it.
 */
package com.ralvotec.security.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bd.android.shared.Utils;
import com.ralvotec.security.R;
import com.ralvotec.security.common.AccountStatus;
import com.ralvotec.security.common.ApplicationSettings;
import com.ralvotec.security.common.Configuration;
import com.ralvotec.security.common.StaticUtils;
import com.ralvotec.security.purchase.PurchaseType;
import com.ralvotec.security.service.AccountService;
import com.ralvotec.security.inapp.BillingManager;
import com.ralvotec.security.upgrade.SecureITExpiredActivity;
import com.ralvotec.security.upgrade.UpgradeHelper;

import java.util.Calendar;

public class SplashActivity extends SITBaseActivity {
    /**
     * Created in startSplashTimer; onDestroy cancels it if it has been set.
     */
    private SplashTimerThread splashTimer = null;
    /**
     * True only while the thread sleeps out the remaining delay. It is written from the worker
     * thread and saved in onSaveInstanceState.
     */
    private boolean timerRunning = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Cleared before the base onCreate runs, so the inherited flag is already off when the
        // base class reads it.
        autoLockEnabled = false;

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.splash_sit);

        // Resets the static lock-screen flag on LockActivity each time the splash is created.
        LockActivity.lockScreenActive = false;

        // If any permission is missing, a request is raised, and initialisation then waits for
        // onRequestPermissionsResult.
        if(ensurePermissions(SplashActivity.this)) {
            this.startInAppInit();
        }
    }

    @Override
    public void onStart() {
        // Cleared again before the base onStart, in the same way as in onCreate.
        autoLockEnabled = false;

        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // cancel only sets a flag that the thread reads between its two sleeps, so a destroy
        // during the license check stops the thread once that check is done.
        if (splashTimer != null) {
            try {
                splashTimer.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Continues only for request 9801 with three results and all three permissions now
        // granted. Any denial, or any other request code, finishes the splash without entering the
        // app.
        if (requestCode == 9801 && grantResults.length == 3 && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            this.startInAppInit();
        } else {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores whether the thread was in its wait phase, under the waitThread key.
        outState.putBoolean("waitThread", timerRunning);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns true when runSplash must stop: another screen was started, the subscription check
     * failed, or an exception was thrown. It returns false when credentials are missing, when the
     * license is valid, or after the upgrade screen is shown; the splash then still goes on to
     * SITActivity.
     */
    private boolean isLicenseInvalid() {
        StaticUtils.tryToChangeAppPID(SplashActivity.this);

        try {
            final String openID = ApplicationSettings.getInstance().get(SplashActivity.this, "open_id");
            final String email = ApplicationSettings.getInstance().get(SplashActivity.this, "login");
            final String password = ApplicationSettings.getInstance().get(SplashActivity.this, "reg_password");
            final String deviceID = Utils.getDeviceHash(SplashActivity.this);

            // The stored open_id, login and reg_password and the device hash must all be non-null;
            // otherwise no check is made and the result is false.
            if (openID != null && email != null && password != null && deviceID != null) {

                String accountStatusResponse = "";
                // When offline, AccountStatus is built from an empty response string instead of a
                // server reply.
                if (StaticUtils.isPhoneConnected(SplashActivity.this)) {
                    // This runs on SplashTimerThread, so the network call blocks that thread and
                    // not the UI thread.
                    accountStatusResponse = AccountService.getAccountStatus(openID, email, password, deviceID, "5.3");
                }

                final AccountStatus aStatus = new AccountStatus(SplashActivity.this, accountStatusResponse);

                if (aStatus.isLicenseDeleted()) {
                    try {
                        Intent startInvalidLicense = new Intent(SplashActivity.this, InvalidLicenseActivity.class);
                        // Started for a result with request code 0. Returning true keeps runSplash
                        // from also opening SITActivity.
                        startActivityForResult(startInvalidLicense, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return true;
                } else {
                    final long purchaseType = ApplicationSettings.getInstance().getLongPref(SplashActivity.this, "purchasetype", -1);
                    // A subscription purchase that is not in trial and has no stored subscription
                    // JSON leads to the upgrade screen.
                    if (purchaseType == PurchaseType.SUBSCRIPTION && !aStatus.isTrialVersion() && TextUtils.isEmpty(ApplicationSettings.getInstance().getPref(SplashActivity.this, "subsjsonvalue", null))) {
                        try {
                            UpgradeHelper.showUpgrade(SplashActivity.this, "-", false, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return false;
                    }
                    if (!aStatus.isValid()) {
                        // For subscriptions, a failed checkSubscriptionState returns true without
                        // opening the expired screen.
                        if(purchaseType == PurchaseType.SUBSCRIPTION && !StaticUtils.checkSubscriptionState(SplashActivity.this, aStatus))
                            return true;

                        try {
                            Intent startSITExpired = new Intent(SplashActivity.this, SecureITExpiredActivity.class);
                            // Tells the expired screen whether a trial ran out and that it was not
                            // reached from the wizard.
                            startSITExpired.putExtra("trialExpired", aStatus.isTrialVersion());
                            startSITExpired.putExtra("isExpiredFromWizard", false);
                            startActivityForResult(startSITExpired, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return true;
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();

            // Any exception counts as invalid, so the splash stops without opening SITActivity.
            return true;
        }

        return false;
    }

    /**
     * Configuration is cleared first. The timer starts only from the billing onReady callback,
     * after the connection has been released.
     */
    private void startInAppInit() {
        Configuration.clear();

        BillingManager.getInstance().connect(this, new BillingManager.BillingListener() {
            @Override
            public void onReady() {
                BillingManager.getInstance().release();

                startSplashTimer();
            }
        });
    }

    /**
     * Returns true at once below API 23, where these permissions need no runtime grant. Otherwise,
     * if any is missing, it requests all three together under code 9801 and returns false. The
     * context must be an Activity for the cast to succeed.
     */
    public boolean ensurePermissions(Context context) {

        if (Build.VERSION.SDK_INT < 23)
            return true;

        final boolean phonePermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        final boolean locationFinePermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        final boolean locationCoarsePermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        boolean allGranted = phonePermissionGranted && locationFinePermissionGranted && locationCoarsePermissionGranted;

        if (!allGranted) {

            ActivityCompat.requestPermissions(((Activity) context),
                    new String[]{
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    },
                    9801);
        }

        return allGranted;
    }

    private void startSplashTimer() {
        this.splashTimer = new SplashTimerThread();
        this.splashTimer.start();
    }

    private class SplashTimerThread extends Thread {
        private volatile boolean cancelled = false;
        /**
         * The total splash budget in milliseconds, reduced by however long the license check took.
         */
        private long delayMillis = 1000;

        public void cancel() {
            cancelled = true;
        }

        public void run() {
            runSplash();
        }

        private void runSplash() {
            long startTime = Calendar.getInstance().getTimeInMillis();

            // The license path runs only when the wizardCompleted setting is non-empty; otherwise
            // the thread goes straight to the wait.
            if (!TextUtils.isEmpty(ApplicationSettings.getInstance().get(SplashActivity.this, "wizardCompleted"))) {
                StaticUtils.checkForPurchaseType(SplashActivity.this, false);

                if (SplashActivity.this.isLicenseInvalid())
                    return;
            }

            long dtTime = Calendar.getInstance().getTimeInMillis() - startTime;
            // For example, a 300 ms check leaves 700, slept as two 350 ms halves. A 1200 ms check
            // gives -200, which is clamped to 1, and 1 / 2 rounds to sleeps of 0 ms.
            delayMillis -= dtTime;

            if (delayMillis <= 0)
                delayMillis = 1;

            timerRunning = true;
            // Splitting the wait into two halves lets a cancel be noticed halfway through as well
            // as at the end.
            for (int i = 0; i < 2; i++) {
                try {
                    sleep(delayMillis / 2);
                    if (cancelled) {
                        timerRunning = false;
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // An interrupted sleep ends the thread without opening SITActivity.
                    return;
                }
            }

            if (cancelled) {
                timerRunning = false;
                return;
            }

            // The flag is cleared once more before the hand-off.
            autoLockEnabled = false;

            Intent startSIT = new Intent(SplashActivity.this, SITActivity.class);
            SplashActivity.this.startActivity(startSIT);

            timerRunning = false;
            // Finishing the splash removes it from the back stack, so pressing Back in SITActivity
            // does not return here.
            finish();
        }
    }
}
