/*
 * Runs the settings screen for the security app. It shows the stored options for allowed PIN
 * attempts, block minutes and auto-lock interval, the alert and browser-override toggles, and the
 * product, update, uninstall and subscription actions. onCreate fills the option arrays, paints
 * the labels from SITGlobalSettings and only then attaches the listeners. onStart re-checks
 * subscription visibility through BillingManager and checks for an update on a background thread.
 * The three option rows share one picker, showOptionsDialog. It builds its rows with
 * buildOptionLabels, tracks the choice in selectedOptionIndex and writes the chosen string back to
 * SITGlobalSettings.
 */
package com.ralvotec.security.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralvotec.security.R;
import com.ralvotec.security.common.AccountStatus;
import com.ralvotec.security.common.ApplicationSettings;
import com.ralvotec.security.common.AutosizeDialog;
import com.ralvotec.security.common.Configuration;
import com.ralvotec.security.common.SITGlobalSettings;
import com.ralvotec.security.common.StaticUtils;
import com.ralvotec.security.d.RestoreSubsTask;
import com.ralvotec.security.d.UninstallTask;
import com.ralvotec.security.data.LicenseInfo;
import com.ralvotec.security.purchase.PurchaseType;
import com.ralvotec.security.service.AccountService;
import com.ralvotec.security.inapp.BillingManager;
import com.ralvotec.security.dialogs.LoginDialog;

import java.util.ArrayList;

/**
 * Extends SITBaseActivity, which supplies setupTabs and the unqualified restartLockTimer call used
 * when the auto-lock interval is saved.
 */
public class SettingsActivity extends SITBaseActivity {

    /**
     * The three arrays hold option values as strings, filled in initOptionArrays. Their sizes must
     * match the number of entries assigned there. A position in an array is what the find*Index
     * methods return and what the picker dialog stores in selectedOptionIndex.
     */
    protected String pinOptions[] = new String[5];
    protected String blockAppOptions[] = new String[6];
    protected String autoLockOptions[] = new String[5];
    /**
     * Kept so showResetPasswordDialog can refuse to open a second dialog while one is still
     * showing.
     */
    private LoginDialog resetPasswordDialog = null;
    /**
     * Created in initOptionArrays. Its trial flag decides whether uninstall is enabled, whether
     * restore is offered, and whether the subscription section stays hidden.
     */
    private AccountStatus accountStatus;
    /**
     * Labels for the picker that is currently open. The adapter's getView reads rows from this
     * field, so it is replaced on each showOptionsDialog call before the adapter is set.
     */
    private ArrayList<String> optionLabels = null;
    /**
     * Shared between the picker's item click listener, which updates it, and the yes button, which
     * uses it to index the option array of the row being edited.
     */
    private int selectedOptionIndex = 0;

    /**
     * Linear search of pinOptions for the stored invalid-PIN value. For example, a stored "4"
     * matches at index 3. Unlike the other two finders, a miss ends at index 1 (value "2") rather
     * than 0.
     */
    private int findPinIndex() {
        int pinIndex = 0;
        // Compared with equals on the array element, so a null stored value simply never matches
        // and takes the fallback.
        String pin = SITGlobalSettings.getInvalidPIN(this);
        while (pinIndex < pinOptions.length) {
            if (pinOptions[pinIndex].equals(pin)) {
                break;
            }
            pinIndex++;
        }
        // Unknown stored value falls back to the second option
        if (pinIndex == pinOptions.length)
            pinIndex = 1;
        return pinIndex;
    }


    /**
     * Must run before refreshToggleLabels and setupClickListeners, because both index these arrays
     * and read accountStatus. Index 0 of pinOptions and of autoLockOptions is "1", which is what
     * the short-formula checks elsewhere rely on.
     */
    private void initOptionArrays() {
        // The empty string is passed through as given.
        accountStatus = new AccountStatus(this, "");
        pinOptions[0] = "1";
        pinOptions[1] = "2";
        pinOptions[2] = "3";
        pinOptions[3] = "4";
        pinOptions[4] = "5";

        blockAppOptions[0] = "5";
        blockAppOptions[1] = "10";
        blockAppOptions[2] = "15";
        blockAppOptions[3] = "20";
        blockAppOptions[4] = "30";
        blockAppOptions[5] = "60";

        autoLockOptions[0] = "1";
        autoLockOptions[1] = "2";
        autoLockOptions[2] = "5";
        autoLockOptions[3] = "10";
        autoLockOptions[4] = "15";
    }

    /**
     * Wires every control on the screen. Each findViewById result is null-checked except the
     * subscription and restore buttons and the uninstall row layout, which must exist in the
     * settings layout.
     */
    private void setupClickListeners() {
        Button settingsHeaderBtn = (Button) findViewById(R.id.mySettingsHeaderHomeButton);
        if (settingsHeaderBtn != null) {
            settingsHeaderBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes back to the dashboard with no transition animation and finishes this
                    // activity so it does not stay under the dashboard.
                    Intent dashboard_intent = new Intent(SettingsActivity.this,
                            DashboardActivity.class);
                    startActivity(dashboard_intent);
                    overridePendingTransition(0, 0);
                    SettingsActivity.this.finish();
                }
            });
        }

        Button btnResetPsw = (Button) findViewById(R.id.btn_reset_psw);
        if (btnResetPsw != null)
            btnResetPsw.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showResetPasswordDialog();
                }
            });

        ToggleButton enableAlerts = (ToggleButton) findViewById(R.id.tb_enablealerts);
        if (enableAlerts != null) {
            enableAlerts.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // The new value is saved locally first. The server sync then runs on a plain
                    // background thread, so a slow or failing sync never blocks the toggle;
                    // failures are only printed.
                    SITGlobalSettings.setEnableAlerts(SettingsActivity.this, isChecked);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AccountService.syncSettings(SettingsActivity.this);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();

                }
            });
        }

        ToggleButton enableBrowserOverride = (ToggleButton) findViewById(R.id.tb_enable_browser_override);
        if (enableBrowserOverride != null) {
            enableBrowserOverride.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    try {
                        // The change is saved only when web security, parental control or browser
                        // override is already on. For example, with all three off, switching on is
                        // rolled back to unchecked and an explanatory error dialog is shown.
                        // Because browser override is part of the check, switching it off while it
                        // is on is always saved.
                        if (isAnyOverrideEnabled())
                            SITGlobalSettings.setBrowserOverrideStatus(SettingsActivity.this, isChecked);
                        else {
                            buttonView.setChecked(false);
                            StaticUtils.showErrorDialog(SettingsActivity.this, getString(R.string.alert_msg_title),
                                    getString(R.string.br_override_summary));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }

        LinearLayout ll_app_lock = (LinearLayout) findViewById(R.id.ll_app_lock);
        if (ll_app_lock != null)
            ll_app_lock.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The current index is looked up at click time, so the picker opens with a
                    // tick on the stored value even if it changed since the screen was created.
                    showOptionsDialog(R.id.ll_app_lock, findPinIndex(), pinOptions);
                }
            });

        LinearLayout ll_block_app = (LinearLayout) findViewById(R.id.ll_block_app);
        if (ll_block_app != null)
            ll_block_app.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showOptionsDialog(R.id.ll_block_app, findBlockAppIndex(), blockAppOptions);
                }
            });

        LinearLayout ll_autolock_interval = (LinearLayout) findViewById(R.id.ll_autolock_interval);
        if (ll_autolock_interval != null)
            ll_autolock_interval.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showOptionsDialog(R.id.ll_autolock_interval, findAutoLockIndex(), autoLockOptions);
                }
            });

        Button viewPrdDetails = (Button) findViewById(R.id.btnview_proddetails);
        if (viewPrdDetails != null) {
            viewPrdDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent details_activity = new Intent(SettingsActivity.this,
                            SettingsProductDetailsActivity.class);
                    startActivity(details_activity);
                }
            });
        }

        // Uninstall button handling; disabled for trial versions
        Button viewPrdUninstall = (Button) findViewById(R.id.btnview_prod_uninstall);
        if (viewPrdUninstall != null) {
            int backgroundColor;
            // Trial builds get a grey row and a disabled button with no click listener. Other
            // builds get a light row and the confirmation dialog.
            if (accountStatus.isTrialVersion()) {
                backgroundColor = Color.rgb(200, 200, 200);
                viewPrdUninstall.setEnabled(false);
            } else {
                backgroundColor = Color.parseColor("#f2f2f2");
                viewPrdUninstall.setEnabled(true);
                viewPrdUninstall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showUninstallDialog();
                    }
                });
            }
            // Not null-checked; the row layout must exist whenever the uninstall button does.
            View prodUninstallLayout = findViewById(R.id.rl_prod_uninstall);
            prodUninstallLayout.setBackgroundColor(backgroundColor);
        }

        Button btnUpdate = (Button) findViewById(R.id.btn_update_now);
        if (btnUpdate != null) {
            btnUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Exceptions from opening the store listing are only printed, so the click
                        // has no visible effect when it fails.
                        StaticUtils.showMarketApp(SettingsActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // The stored subscription JSON decides the initial state. With none, or an empty string,
        // the manage-subscription section is hidden; otherwise it is shown with its button wired.
        // onStart may later override this visibility.
        if (TextUtils.isEmpty(ApplicationSettings.getInstance().getPref(this, "subsjsonvalue", null)))
            setSubsSectionVisible(View.GONE);
        else {
            setSubsSectionVisible(View.VISIBLE);
            View btnManageSubs = findViewById(R.id.btn_manage_subscription);
            btnManageSubs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSubscriptionManagement();
                }
            });
        }

        // Restore is offered only on trial builds, so a trial user can recover a purchase made
        // elsewhere. refreshSubscriptionState in onStart hides it again unless the stored purchase
        // type is a subscription.
        if (accountStatus.isTrialVersion()) {
            setRestoreSubsVisible(View.VISIBLE);
            View btnRestoreSubs = findViewById(R.id.btn_restore_subscription);
            btnRestoreSubs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    restoreSubscriptions();
                }
            });
        } else
            setRestoreSubsVisible(View.GONE);
    }


    /**
     * Sets each row label and toggle from stored settings. Index 0 selects the short formula for
     * the PIN and auto-lock rows. For example, a stored auto-lock "1" gives index 0 and the short
     * text, while "10" gives index 3 and the full formula with "10". The block row always uses one
     * formula.
     */
    private void refreshToggleLabels() {
        TextView applock_attempts = (TextView) findViewById(R.id.btnapplock_attempts);
        if (applock_attempts != null) {
            String label;
            int pinIndex = findPinIndex();
            if (pinIndex == 0)
                label = getString(R.string.applock_lbl_formula_short, pinOptions[pinIndex]);
            else
                label = getString(R.string.applock_lbl_formula, pinOptions[pinIndex]);
            applock_attempts.setText(label);
        }

        TextView blockapp_minutes = (TextView) findViewById(R.id.btnblockapp_minutes);
        if (blockapp_minutes != null) {
            int blockAppIndex = findBlockAppIndex();
            String label = getString(R.string.blockapp_lbl_formula, blockAppOptions[blockAppIndex]);
            blockapp_minutes.setText(label);
        }

        TextView autolock_seconds = (TextView) findViewById(R.id.btnautolock_seconds);
        if (autolock_seconds != null) {
            String label;
            int autoLockIndex = findAutoLockIndex();
            if (autoLockIndex == 0)
                label = getString(R.string.autolock_lbl_formula_short, autoLockOptions[autoLockIndex]);
            else
                label = getString(R.string.autolock_lbl_formula, autoLockOptions[autoLockIndex]);
            autolock_seconds.setText(label);
        }

        ToggleButton enablealerts = (ToggleButton) findViewById(R.id.tb_enablealerts);
        if (enablealerts != null)
            enablealerts.setChecked(SITGlobalSettings.getEnableAlerts(this));

        ToggleButton enable_browser_override = (ToggleButton) findViewById(R.id.tb_enable_browser_override);
        if (enable_browser_override != null)
            enable_browser_override.setChecked(SITGlobalSettings.getBrowserOverrideStatus(this));
    }

    /**
     * Show password reset dialog
     */
    private void showResetPasswordDialog() {
        // A second tap while the dialog is open is ignored. After it closes, a fresh LoginDialog
        // replaces the old reference.
        if (resetPasswordDialog != null && resetPasswordDialog.isShowing())
            return;
        resetPasswordDialog = new LoginDialog(this);
        resetPasswordDialog.show();
    }

    /**
     * Shows a non-cancelable wait dialog and asks BillingManager to refresh purchases. When that
     * finishes, the billing manager is released and the stored subscription JSON is read again. If
     * there is none, the wait dialog is dismissed and an error explains there is nothing to
     * restore. Otherwise the still-showing wait dialog and the JSON are handed to RestoreSubsTask.
     */
    private void restoreSubscriptions() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.show();

        BillingManager.getInstance().refreshPurchases(this, new BillingManager.BillingListener() {
            @Override
            public void onFinished() {
                BillingManager.getInstance().release();
                String subsjson = ApplicationSettings.getInstance().getPref(SettingsActivity.this, "subsjsonvalue", null);
                if (TextUtils.isEmpty(subsjson)) {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    StaticUtils.showErrorDialog(SettingsActivity.this, getString(R.string.restore_sub_lbl), getString(R.string.no_subs_for_restore_msg));
                } else
                    new RestoreSubsTask(SettingsActivity.this, progressDialog, subsjson).execute();
            }
        });
    }

    /**
     * Builds a titleless, non-cancelable confirmation from the shared alert layout. The dialog is
     * shown before its views are looked up, because the content view is set on it first and the
     * lookups run on the live dialog.
     */
    private void showUninstallDialog() {
        final AutosizeDialog confirmdialog = new AutosizeDialog(
                SettingsActivity.this, R.style.DialogTheme);
        confirmdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmdialog.setCancelable(false);
        confirmdialog.setContentView(R.layout.alert_message);
        confirmdialog.setOwnerActivity(this);
        confirmdialog.show();

        TextView tvcustomTitle = (TextView) confirmdialog
                .findViewById(R.id.tv_custom_title_msg);
        if (tvcustomTitle != null)
            tvcustomTitle.setText(R.string.alert_msg_title);

        TextView custom_alert_msg = (TextView) confirmdialog.findViewById(R.id.tv_alert_custom_msg);
        if (custom_alert_msg != null) {
            custom_alert_msg.setText(R.string.uninstall_popup_alert);
        }

        Button yesButton = (Button) confirmdialog.findViewById(R.id.okButton);
        if (yesButton != null)
            yesButton.setOnClickListener(new View.OnClickListener() {

                @SuppressLint("InlinedApi")
                @Override
                public void onClick(View v) {
                    // Uninstall runs only with a network connection; otherwise an error asks the
                    // user to check the connection. The confirmation is dismissed in both cases.
                    if (StaticUtils.isPhoneConnected(SettingsActivity.this)) {
                        new UninstallTask(SettingsActivity.this).execute();
                    } else {
                        StaticUtils.showErrorDialog(SettingsActivity.this, getString(R.string.uninstall),
                                getString(R.string.check_connection));
                    }
                    confirmdialog.dismiss();
                }
            });

        Button noButton = (Button) confirmdialog.findViewById(R.id.cancelButton);
        if (noButton != null)
            noButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    confirmdialog.dismiss();
                }
            });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 10101 is handled. For it, SplashActivity is started whatever the
        // result code; other requests are ignored.
        if (requestCode == 10101)
            startActivity(new Intent(this, SplashActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        super.setupTabs();
        initOptionArrays();
        // Before the listeners are attached, so showing the stored toggle states runs none of
        // them (no settings sync on every create).
        refreshToggleLabels();
        setupClickListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        // Runs on every start, including returns from other screens, so subscription visibility
        // and the update button reflect the latest billing and server state.
        super.onStart();
        refreshSubscriptionState();
        refreshUpdateButton();
    }

    private void refreshUpdateButton() {
        // Any exception from the lookup is only printed, and the button keeps whatever visibility
        // it had.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The update lookup runs off the main thread. View changes are posted back
                    // with runOnUiThread, because Android views may only be touched on the UI
                    // thread.
                    // A null update (no newer release) hides the update button.
                    final LicenseInfo update = AccountService.getUpdateInfo(SettingsActivity.this);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Button btnUpdate = (Button) findViewById(R.id.btn_update_now);
                            if (btnUpdate != null)
                                btnUpdate.setVisibility(update == null ? View.GONE : View.VISIBLE);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void refreshSubscriptionState() {
        // A missing purchase type reads as -1. Anything other than a subscription hides both the
        // manage and the restore sections without contacting billing.
        if (ApplicationSettings.getInstance().getLongPref(SettingsActivity.this, "purchasetype", -1L) != PurchaseType.SUBSCRIPTION) {
            setSubsSectionVisible(View.GONE);
            setRestoreSubsVisible(View.GONE);
            return;
        }

        BillingManager.getInstance().refreshPurchases(this, new BillingManager.BillingListener() {
            @Override
            public void onFinished() {
                // The manager is released once the refresh completes. Visibility is then decided
                // from the JSON stored by the refresh: shown only when it is non-empty and the
                // build is not a trial.
                BillingManager.getInstance().release();
                String subsjson = ApplicationSettings.getInstance().getPref(SettingsActivity.this, "subsjsonvalue", null);
                if (TextUtils.isEmpty(subsjson))
                    setSubsSectionVisible(View.GONE);
                else if (accountStatus.isTrialVersion())
                    setSubsSectionVisible(View.GONE);
                else
                    setSubsSectionVisible(View.VISIBLE);
            }
        });
    }

    /**
     * Reads the three stored flags and returns true if any is on. Used only to gate enabling the
     * browser override toggle.
     */
    private boolean isAnyOverrideEnabled() {
        boolean webSecurity = SITGlobalSettings.getWebSecurity(this);
        boolean parentalSecurity = SITGlobalSettings.getParentalStatus(this);
        boolean browserSecurity = SITGlobalSettings.getBrowserOverrideStatus(this);
        return webSecurity || parentalSecurity || browserSecurity;
    }

    /**
     * Builds the Play Store subscription-management address from a fixed SKU and this app's
     * package name as query parameters and opens it with ACTION_VIEW.
     */
    private void openSubscriptionManagement() {
        String sku = "com.ralvotec.security.subscription";
        String url = "https://play.google.com/store/account/subscriptions?sku=";
        url += sku;
        url += "&package=";
        url += getApplication().getPackageName();

        try {
            Intent subscriptionManagement = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(subscriptionManagement);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            StaticUtils.showMarketApp(this);
        }
    }

    /**
     * Returns the position of the stored auto-lock value, or 0 (value "1") when it is not one of
     * the options. For example, a stored "5" returns 2.
     */
    private int findAutoLockIndex() {
        int autoLockIndex = 0;
        String autoLockOption = SITGlobalSettings.getAutoLockOptions(this);
        while (autoLockIndex < autoLockOptions.length) {
            if (autoLockOptions[autoLockIndex].equals(autoLockOption)) {
                return autoLockIndex;
            }
            autoLockIndex++;
        }
        return 0;
    }

    /**
     * Same search for the block-app minutes. A stored "20" returns 3, and an unknown value returns
     * 0, which is "5".
     */
    private int findBlockAppIndex() {
        int blockAppIndex = 0;
        String blockAppOption = SITGlobalSettings.getBlockApp(this);
        while (blockAppIndex < blockAppOptions.length) {
            if (blockAppOptions[blockAppIndex].equals(blockAppOption))
                return blockAppIndex;
            blockAppIndex++;
        }
        return 0;
    }

    /**
     * The delimiter line and the restore row are shown or hidden together. Neither lookup is
     * null-checked, so both views must exist in the layout.
     */
    private void setRestoreSubsVisible(int visibility) {
        findViewById(R.id.v_delimiter_restoresubs).setVisibility(visibility);
        findViewById(R.id.rl_prod_restoresubs).setVisibility(visibility);
    }

    /**
     * Builds one display label per option for the picker. The first switch picks the string
     * resources for the row, and the second formats each value. An unknown rowId leaves both ids 0
     * and returns an empty list.
     */
    private ArrayList<String> buildOptionLabels(int rowId, String[] source) {
        ArrayList<String> result = new ArrayList<>();
        int fullFormulaStringResId = 0;
        int shortFormulaStringResId = 0;
        switch (rowId) {
            case R.id.ll_app_lock:
                fullFormulaStringResId = R.string.applock_lbl_dialog_formula;
                shortFormulaStringResId = R.string.applock_lbl_dialog_formula_short;
                break;
            case R.id.ll_block_app:
                fullFormulaStringResId = R.string.blockapp_lbl_formula;
                shortFormulaStringResId = 0;
                break;
            case R.id.ll_autolock_interval:
                fullFormulaStringResId = R.string.autolock_lbl_formula;
                shortFormulaStringResId = R.string.autolock_lbl_formula_short;
                break;
        }
        switch (rowId) {
            case R.id.ll_app_lock:
            case R.id.ll_autolock_interval:
                // For the PIN and auto-lock rows, the value "1" uses the short formula and every
                // other value uses the full one. For example, auto-lock gives short("1"), then
                // full("2"), full("5"), full("10") and full("15"). This matches the index-0 test
                // in refreshToggleLabels only while "1" stays at index 0.
                for (String element : source) {
                    String label;
                    if (element.equals("1"))
                        label = getString(shortFormulaStringResId, element);
                    else
                        label = getString(fullFormulaStringResId, element);
                    result.add(label);
                }
                break;
            case R.id.ll_block_app:
                // The block row has no short form, so its unused short id of 0 is never passed to
                // getString.
                for (String element : source) {
                    result.add(getString(fullFormulaStringResId, element));
                }
                break;
        }
        return result;
    }

    /**
     * The subscription delimiter and row are toggled as a pair. Both views must exist in the
     * layout, since neither lookup is null-checked.
     */
    private void setSubsSectionVisible(int visibility) {
        findViewById(R.id.v_delimiter_subs).setVisibility(visibility);
        findViewById(R.id.rl_prod_subscription).setVisibility(visibility);
    }

    /**
     * Opens a single-choice list for one option row. rowId selects the labels, the option array
     * written on confirm and the label that is updated afterwards. selectedIndex is the stored
     * position, and source is the matching option array.
     */
    private void showOptionsDialog(final int rowId, final int selectedIndex, String[] source) {
        // Start from the currently stored option so confirming without a tap keeps it
        selectedOptionIndex = selectedIndex;
        final AutosizeDialog dialog = new AutosizeDialog(SettingsActivity.this, R.style.DialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.settings_options);
        dialog.show();
        final ListView listView = (ListView) dialog.findViewById(R.id.entityList);
        if (listView != null) {
            listView.setItemsCanFocus(false);
            optionLabels = buildOptionLabels(rowId, source);
            // getView inflates checkable_item when there is no view to reuse. It takes the text
            // from optionLabels and shows the tick only on the row equal to selectedIndex, the
            // value captured when the dialog opened.
            listView.setAdapter(new ArrayAdapter<String>(this, R.layout.checkable_item, optionLabels) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        LayoutInflater vi = (LayoutInflater)SettingsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = vi.inflate(R.layout.checkable_item, null);
                    }
                    TextView text = (TextView) convertView.findViewById(R.id.checkableItemText);
                    if (text != null) {
                        text.setText(optionLabels.get(position));
                    }
                    ImageView im = (ImageView) convertView.findViewById(R.id.checkableItemTick);
                    if (im != null) {
                        if (selectedIndex == position)
                            im.setVisibility(View.VISIBLE);
                        else
                            im.setVisibility(View.INVISIBLE);
                    }
                    return convertView;
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Records the tapped position for the yes button. It then clears the tick on
                    // every child view currently attached to the list and shows the tick on the
                    // tapped row only.
                    selectedOptionIndex = position;
                    ImageView im;
                    for (int i = 0; i < listView.getChildCount(); i++) {
                        View listItemView = listView.getChildAt(i);
                        if (listItemView != null) {
                            im = (ImageView) listItemView.findViewById(R.id.checkableItemTick);
                            if (im != null)
                                im.setVisibility(View.INVISIBLE);
                        }
                    }
                    im = (ImageView) view.findViewById(R.id.checkableItemTick);

                    if (im != null)
                        im.setVisibility(View.VISIBLE);
                }
            });
        }
        Button dialogNoButton = (Button) dialog.findViewById(R.id.noButton);
        if (dialogNoButton != null) {
            dialogNoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling discards the tapped choice: nothing is saved and
                    // selectedOptionIndex is set again the next time the picker opens.
                    dialog.dismiss();
                }
            });
        }
        Button dialogYesButton = (Button) dialog.findViewById(R.id.yesButton);
        if (dialogYesButton != null) {
            dialogYesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any confirmation resets the login-try counter before the new value is saved,
                    // whichever row was edited.
                    Configuration.resetLoginTries(SettingsActivity.this);
                    String label = "";
                    TextView relatedTextView = null;
                    switch (rowId) {
                        case R.id.ll_app_lock:
                            // Saves the chosen attempt count and rebuilds the row label with the
                            // same index-0 short rule as refreshToggleLabels. For example,
                            // choosing position 2 stores "3" and shows the full formula with "3".
                            SITGlobalSettings.setInvalidPIN(SettingsActivity.this, pinOptions[selectedOptionIndex]);
                            if (selectedOptionIndex == 0)
                                label = getString(R.string.applock_lbl_formula_short, pinOptions[selectedOptionIndex]);
                            else
                                label = getString(R.string.applock_lbl_formula, pinOptions[selectedOptionIndex]);
                            relatedTextView = (TextView) findViewById(R.id.btnapplock_attempts);
                            break;
                        case R.id.ll_block_app:
                            SITGlobalSettings.setBlockApp(SettingsActivity.this, blockAppOptions[selectedOptionIndex]);
                            label = getString(R.string.blockapp_lbl_formula, blockAppOptions[selectedOptionIndex]);
                            relatedTextView = (TextView) findViewById(R.id.btnblockapp_minutes);
                            break;
                        case R.id.ll_autolock_interval:
                            // After saving a new auto-lock interval, the lock timer is restarted
                            // so the new value applies. This is the only row that does so.
                            SITGlobalSettings.setAutoLockInterval(SettingsActivity.this, autoLockOptions[selectedOptionIndex]);
                            restartLockTimer(SettingsActivity.this);
                            if (selectedOptionIndex == 0)
                                label = getString(R.string.autolock_lbl_formula_short, autoLockOptions[selectedOptionIndex]);
                            else
                                label = getString(R.string.autolock_lbl_formula, autoLockOptions[selectedOptionIndex]);
                            relatedTextView = (TextView) findViewById(R.id.btnautolock_seconds);
                            break;
                    }
                    // For an unknown rowId the label stays empty and no view is found, so nothing
                    // on screen changes; the dialog is still dismissed.
                    if (relatedTextView != null)
                        relatedTextView.setText(label);
                    if (dialog != null)
                        dialog.dismiss();
                }
            });
        }
    }

}
