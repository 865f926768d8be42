/*
 * Builds the main menu screen, where each tile gets a label, icon and click handler that opens
 * another activity. Tiles are filled and bound again from onCreate, onResume and
 * onConfigurationChanged, so every freshly inflated main_menu layout gets its handlers back.
 * onStart schedules a job and refreshes scanner info. Once the wizard is marked done, onStart also
 * checks the device admin flag on a worker thread and starts an UpdateFetchTask, and both report
 * back through runOnUiThread to change the anti-theft and settings tiles. It then prompts for the
 * accessibility service and, when opened from the lock screen on a trial account, shows the trial
 * dialog.
 */
package com.ralvotec.security.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvotec.security.R;
import com.ralvotec.security.admin.DeviceAdminManager;
import com.ralvotec.security.common.AccountStatus;
import com.ralvotec.security.common.ApplicationSettings;
import com.ralvotec.security.common.AutosizeDialog;
import com.ralvotec.security.common.Configuration;
import com.ralvotec.security.common.StaticUtils;
import com.ralvotec.security.common.UpdateDashboardScannerInfo;
import com.ralvotec.security.data.LicenseInfo;
import com.ralvotec.security.malware.ProtectionActivity;
import com.ralvotec.security.parentalcontrol.ParentalControlActivity;
import com.ralvotec.security.updateapp.UpdatePopupMessageActivity;
import com.ralvotec.security.upgrade.SubscriptionAgreementActivity;

public class DashboardActivity extends SITBaseActivity {

    /**
     * Reads the admin flag on a new thread and posts the result to the UI thread, because tile
     * views may only be changed there. Any exception is printed, and the anti-theft tile is then
     * left as it was.
     */
    private void refreshAntiTheftStatus() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    final boolean active = DeviceAdminManager.getInstanceForActivity(DashboardActivity.this, true).isActivityAdminActive();
                    DashboardActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            updateAntiTheftStatus(active);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so a setting that was never stored counts as
     * an unfinished wizard.
     */
    private boolean isWizardCompleted() {
        return !TextUtils.isEmpty(ApplicationSettings.getInstance().get(DashboardActivity.this, "wizardCompleted"));
    }

    /**
     * Nothing happens when the phone is connected; the dialog is shown only when StaticUtils
     * reports no connection.
     */
    private void checkInternetConnection() {
        if (!StaticUtils.isPhoneConnected(DashboardActivity.this)) {
            showNoConnectionDialog();
        }
    }

    /**
     * Called after each setContentView and on every resume, so click listeners and tile contents
     * are never missing from the current view tree. Each call also runs
     * Configuration.resetLoginTries.
     */
    private void setupMenuItems() {
        Configuration.resetLoginTries(this);

        bindMenuClicks();

        // setMenuItem fills the mainMenuItemText and mainMenuItemImage children inside the tile. A
        // tile missing from the layout is skipped without error.
        setMenuItem(
                R.id.mainProtection, R.drawable.protection,
                R.string.protection, R.color.background);

        setMenuItem(
                R.id.mainParentalControls, R.drawable.parentalcontrols,
                R.string.parentalcontrols, R.color.background);

        setMenuItem(
                R.id.mainActivityMonitor, R.drawable.activitymonitoring,
                R.string.activitymonitoring, R.color.background);

        setMenuItem(
                R.id.mainAntiTheft, R.drawable.anti_theft,
                R.string.antitheft, R.color.background);

        setMenuItem(
                R.id.mainMenuSettings, R.drawable.settings,
                R.string.settingsreskin, R.color.background);

        setMenuItem(
                R.id.mainMenuSupport, R.drawable.support,
                R.string.seupportreskin, R.color.background);
    }

    /**
     * Non-cancelable single-button dialog: the hidden accept button leaves OK as the only way out.
     */
    private void showAccessibilityDialog() {
        final AutosizeDialog autosizeDialog = new AutosizeDialog(this, R.style.DialogTheme);
        autosizeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        autosizeDialog.setContentView(R.layout.alert_custom_message);
        autosizeDialog.setCancelable(false);
        autosizeDialog.show();

        final TextView title = (TextView) autosizeDialog.findViewById(R.id.tv_custom_title_msg);
        if (title != null) {
            title.setGravity(Gravity.CENTER_HORIZONTAL);
            title.setText(R.string.enable_acc_service);
        }

        final TextView txtSummary = (TextView) autosizeDialog.findViewById(R.id.tv_custom_title_summary);
        if (txtSummary != null) {
            txtSummary.setText(R.string.pls_enable_acc_service);
        }

        // The layout's cancelButton is relabelled OK and used as the only action.
        final Button okButton = (Button) autosizeDialog.findViewById(R.id.cancelButton);
        if (okButton != null) {
            okButton.setText(R.string.ok);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                        // Opens the system accessibility settings. On Android 9 (P) and later the
                        // app then exits without asking, and on older versions it stays open.
                        startActivityForResult(intent, 0);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            StaticUtils.exitAppWithoutConfirmation(DashboardActivity.this);
                        }
                        autosizeDialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        autosizeDialog.dismiss();
                    }
                }
            });
        }

        final Button acceptButton = (Button) autosizeDialog.findViewById(R.id.acceptButton);
        if (acceptButton != null) {
            acceptButton.setVisibility(View.GONE);
        }
    }

    /**
     * Only the anti-theft tile passes an extra, and its value is the string "true" rather than a
     * boolean.
     */
    private void bindMenuClicks() {
        bindTab(R.id.mainProtection, ProtectionActivity.class);
        bindTab(R.id.mainActivityMonitor, SITEventViewerActivity.class);
        bindTab(R.id.mainParentalControls, ParentalControlActivity.class);
        bindTabClick(R.id.mainAntiTheft, AntiTheftActivity.class, "isFromDashboard", "true");
        bindTab(R.id.mainMenuSettings, SettingsActivity.class);
        bindTab(R.id.mainMenuSupport, SupportActivity.class);
    }

    /**
     * This dialog keeps the default cancelable behaviour. Close only dismisses it, while the
     * settings button opens the Wi-Fi settings and on Android 9 and later also exits the app.
     */
    private void showNoConnectionDialog() {
        final AutosizeDialog autosizeDialog = new AutosizeDialog(this, R.style.DialogTheme);
        autosizeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        autosizeDialog.setContentView(R.layout.alert_internet_conn_message);
        autosizeDialog.setOwnerActivity(this);
        autosizeDialog.show();

        final Button closeButton = (Button) autosizeDialog.findViewById(R.id.closeButton);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    autosizeDialog.dismiss();
                }
            });
        }

        final Button settingsButton = (Button) autosizeDialog.findViewById(R.id.settingsButton);
        if (settingsButton != null) {
            settingsButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(intent);
                    autosizeDialog.dismiss();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        StaticUtils.exitAppWithoutConfirmation(DashboardActivity.this);
                    }
                }
            });
        }
    }

    /**
     * Back does not finish the activity here; it defers to the shared exit dialog.
     */
    @Override
    public void onBackPressed() {
        StaticUtils.showExitDialog(this);
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-inflating replaces the whole view tree, so the listeners and tile contents set
        // earlier are lost. That is why setupMenuItems and the scanner refresh run again right
        // after.
        setContentView(R.layout.main_menu);
        setupMenuItems();
        try {
            UpdateDashboardScannerInfo.process(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_menu);

        // The offline dialog is checked before the tiles are filled. It does not block setup,
        // because show() returns immediately.
        checkInternetConnection();

        setupMenuItems();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the tiles each time the activity comes back to the foreground. Scanner errors
        // are printed and ignored so the resume still completes.
        setupMenuItems();
        try {
            UpdateDashboardScannerInfo.process(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * The job is scheduled on every start. The device admin, update, accessibility and trial checks
     * only run once the setup wizard is completed.
     */
    @Override
    public void onStart() {
        super.onStart();
        StaticUtils.scheduleJob(DashboardActivity.this);

        try {
            UpdateDashboardScannerInfo.process(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isWizardCompleted()) {
            refreshAntiTheftStatus();

            // "frompasscode" works as a one-shot flag: it is deleted before the fetch, so only the
            // first start after it is set asks for the popup. Later starts pass false and only
            // update the settings tile.
            if (!TextUtils.isEmpty(ApplicationSettings.getInstance().get(DashboardActivity.this, "frompasscode"))) {
                ApplicationSettings.getInstance().delete(DashboardActivity.this, "frompasscode");
                fetchUpdateInfo(true);
            } else {
                fetchUpdateInfo(false);
            }

            // This check runs on every start after the wizard is done, so the dialog comes back
            // until the service is on.
            if (!StaticUtils.isAccessibilityServiceEnabled(this)) {
                showAccessibilityDialog();
            }

            // showTrialDialog removes this extra, so a later onStart for the same intent shows no
            // trial dialog again.
            if (getIntent().getBooleanExtra("isFromLockScreen", false)) {
                AccountStatus accountStatus = new AccountStatus(this, "");
                if (accountStatus.isTrialVersion()) {
                    showTrialDialog(accountStatus.getRemainingDays());
                }
            }
        }
    }

    /**
     * When the admin flag is true, the options row shows the admin-enabled text with the
     * right-hand button hidden. When it is false, the row is made INVISIBLE, which hides it but
     * keeps its layout space. A missing tile or row makes the method return without changes.
     */
    private void updateAntiTheftStatus(boolean adminActive) {
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.mainAntiTheft);
        if (relativeLayout == null) {
            return;
        }
        relativeLayout = (RelativeLayout) relativeLayout.findViewById(R.id.mainMenuItemOptions);
        if (relativeLayout == null) {
            return;
        }
        if (adminActive) {
            relativeLayout.findViewById(R.id.mainMenuItemStatusTextRight).setVisibility(View.GONE);
            TextView textView = (TextView) relativeLayout.findViewById(R.id.mainMenuItemStatusTextLeft);
            if (textView != null) {
                textView.setText(R.string.device_admin_enabled_info);
            }
            relativeLayout.setVisibility(View.VISIBLE);
            return;
        }
        relativeLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Every lookup is null-checked, so a tile without a text or image child only gets the parts it
     * has.
     */
    private void setMenuItem(int resMenuId, int resDrawablId, int resStringId, int resColorId) {
        RelativeLayout menuItem = (RelativeLayout) findViewById(resMenuId);

        if (menuItem == null) {
            return;
        }
        TextView textView = (TextView) menuItem.findViewById(R.id.mainMenuItemText);

        if (textView != null) {
            textView.setText(resStringId);
            textView.setTextColor(getResources().getColor(resColorId));
        }

        ImageView imageView = (ImageView) menuItem.findViewById(R.id.mainMenuItemImage);

        if (imageView != null) {
            imageView.setImageResource(resDrawablId);
        }
    }

    /**
     * Each call starts a new thread. The result reaches showUpdateStatus and showUpdatePopup
     * through UpdateFetchCallback on the UI thread.
     */
    private void fetchUpdateInfo(boolean isFromPasscode) {
        new Thread(new UpdateFetchTask(this, isFromPasscode)).start();
    }

    /**
     * Package-private so UpdateFetchCallback can call it. A null LicenseInfo hides the settings
     * tile's options row. A non-null one shows the update summary and a visible button that opens
     * the store listing through StaticUtils.showMarketApp, and any error from that call is
     * printed.
     */
    void showUpdateStatus(LicenseInfo updateItem) {
        RelativeLayout mainMenu = (RelativeLayout) findViewById(R.id.mainMenuSettings);
        if (mainMenu == null) {
            return;
        }

        RelativeLayout itemOptions = (RelativeLayout) mainMenu.findViewById(R.id.mainMenuItemOptions);
        if (itemOptions == null) {
            return;
        }

        if (updateItem == null)
        {
            itemOptions.findViewById(R.id.mainMenuItemStatusTextRight).setVisibility(View.GONE);
            itemOptions.setVisibility(View.INVISIBLE);
            return;
        }

        final TextView txtSummary = (TextView) itemOptions.findViewById(R.id.mainMenuItemStatusTextLeft);
        if (txtSummary != null) {
            txtSummary.setText(R.string.app_updatenow_btn_summary);
        }

        final TextView txtBtn = (TextView) itemOptions.findViewById(R.id.mainMenuItemStatusTextRight);
        if (txtBtn != null) {
            txtBtn.setText(R.string.app_updatenow_btn_lbl);
            txtBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    try {
                        StaticUtils.showMarketApp(DashboardActivity.this);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            txtBtn.setVisibility(View.VISIBLE);
        }

        itemOptions.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing for null. Otherwise it passes the LicenseInfo as the "updateItem" extra to
     * UpdatePopupMessageActivity, launched from the application context.
     */
    void showUpdatePopup(LicenseInfo updateItem) {
        if (updateItem == null) {
            return;
        }
        Intent intent = new Intent(getApplicationContext(), UpdatePopupMessageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("updateItem", updateItem);
        startActivity(intent);
    }

    /**
     * The extra is cleared first, so the dialog appears once per lock-screen intent. Exactly 1 day
     * picks the singular strings, while 0 or 5 use the plural formulas. In each case the count is
     * passed as a string argument.
     */
    private void showTrialDialog(int remainingDays) {
        getIntent().removeExtra("isFromLockScreen");
        final AutosizeDialog autosizeDialog = new AutosizeDialog(this, R.style.DialogTheme);
        autosizeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        autosizeDialog.setContentView(R.layout.alert_trialapp_message);
        autosizeDialog.setCancelable(false);
        autosizeDialog.show();

        final TextView title = (TextView) autosizeDialog.findViewById(R.id.tv_custom_title_msg);
        if (title != null) {
            title.setGravity(Gravity.CENTER_HORIZONTAL);
            if (remainingDays == 1) {
                title.setText(getString(R.string.trial_days_left_formula_1day, String.valueOf(remainingDays)));
            } else {
                title.setText(getString(R.string.trial_days_left_formula, String.valueOf(remainingDays)));
            }
        }

        final TextView txtSummary = (TextView) autosizeDialog.findViewById(R.id.tv_custom_title_summary);
        if (txtSummary != null) {
            if (remainingDays == 1) {
                txtSummary.setText(getString(R.string.trial_days_left_message_1day, String.valueOf(remainingDays)));
            } else {
                txtSummary.setText(getString(R.string.trial_days_left_message, String.valueOf(remainingDays)));
            }
        }

        final Button closeButton = (Button) autosizeDialog.findViewById(R.id.closeButton);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    autosizeDialog.dismiss();
                }
            });
        }

        final Button purchaseButton = (Button) autosizeDialog.findViewById(R.id.purchaseButton);
        if (purchaseButton != null) {
            purchaseButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View arg0) {
                    try {
                        // Opens the subscription screen marked as trial-expired and not coming
                        // from the wizard. The dialog is dismissed whether or not the launch
                        // succeeds.
                        Intent intent = new Intent(DashboardActivity.this, SubscriptionAgreementActivity.class);
                        intent.putExtra("isExpiredFromWizard", false);
                        intent.putExtra("trialExpired", true);
                        startActivity(intent);
                        autosizeDialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        autosizeDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Plain tile binding: passing two null extras makes bindTabClick skip the extra.
     */
    private void bindTab(int layoutId, final Class<?> cls) {
        bindTabClick(layoutId, cls, null, null);
    }

    /**
     * The extra is added only when both key and value are non-null. "callingActivity" holds the
     * target class name, not this activity's. CLEAR_TOP reuses an existing instance of the target
     * in the task, and FLAG_ACTIVITY_NO_ANIMATION with overridePendingTransition(0, 0) removes the
     * transition animation.
     */
    private void bindTabClick(int layoutId, final Class<?> activityClass, final String extraKey, final String extraValue) {
        RelativeLayout layout = (RelativeLayout) findViewById(layoutId);
        if (layout == null) {
            return;
        }

        layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent activityIntent = new Intent(DashboardActivity.this, activityClass);
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                if (extraKey != null && extraValue != null) {
                    activityIntent.putExtra(extraKey, extraValue);
                }

                activityIntent.putExtra("callingActivity", activityClass.getName());

                DashboardActivity.this.startActivity(activityIntent);
                DashboardActivity.this.overridePendingTransition(0, 0);
            }
        });
    }

}
