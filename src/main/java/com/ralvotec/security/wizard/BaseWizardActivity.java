/*
 * Runs the wizard's account checks and its online registration or sign-in on background threads,
 * then chooses which wizard screen opens next. attemptLogin checks the account and writes "login",
 * "sit_pid" and, for a new account, "is_sign_in", "is_google_in" and "reg_password" to
 * ApplicationSettings. isLicenseInvalid is called later from the passcode step and reads those
 * same keys back, so they must already be written when it runs. signInWithPassword hands the same
 * kind of work to SignInRunnable. Each entry point shows a progress dialog the user cannot cancel,
 * does the network work on a new Thread, and posts the dialog's dismissal and any error dialog
 * back through runOnUiThread.
 */
package com.ralvotec.security.wizard;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.bd.android.shared.Digests;
import com.bd.android.shared.Utils;
import com.ralvotec.security.R;
import com.ralvotec.security.activities.SITBaseActivity;
import com.ralvotec.security.common.ApplicationSettings;
import com.ralvotec.security.common.StaticUtils;
import com.ralvotec.security.api.AuthResult;
import com.ralvotec.security.api.TrialStatus;
import com.ralvotec.security.service.AccountService;
import com.ralvotec.security.api.SignInRequester;
import com.ralvotec.security.api.RegisterRequester;
import com.ralvotec.security.helper.ActivityHelper;
import com.ralvotec.security.upgrade.SecureITExpiredActivity;

import org.json.JSONObject;

public abstract class BaseWizardActivity extends SITBaseActivity
{
    /**
     * Holds the raw reply of the last sign-in or register request. It is written on the worker
     * thread in isLicenseInvalid and read by the error runnable posted to the UI thread, which
     * uses it to tell an empty reply from one that could not be parsed. It is null until the first
     * request.
     */
    private String serverResponse = null;

    /**
     * Checks the account and routes on the AuthResult. A null result only dismisses the dialog. A
     * failure with NEW_ACCOUNT starts registration through CreatePasscodeActivity. Success or
     * SAME_ACCOUNT_TYPE opens the existing-account screen that matches isGoogle, and any other
     * failure opens the other one. For example, isGoogle true with an unlisted error code opens
     * WizardRegisterExistingManualActivity with existing_type 1.
     */
    public void attemptLogin(final String email, final String password, final boolean isGoogle, final String source)
    {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        // The dialog cannot be cancelled, so the user waits for the worker thread; the final
        // runOnUiThread block dismisses it on every path.
        progressDialog.show();

        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    AuthResult authResult;
                    // The password is sent as its SHA-1 digest. The same digest is what gets
                    // stored as reg_password and later sent by isLicenseInvalid.
                    String hashedPassword = Digests.hashString("SHA-1", password, false);

                    authResult = AccountService.authenticate(email, hashedPassword, isGoogle, source);

                    if (authResult != null)
                    {
                        // Device hash and login are stored for every non-null result, whichever
                        // screen opens next, because later steps read them back from settings.
                        final String devId = Utils.getDeviceHash(BaseWizardActivity.this);
                        ApplicationSettings.getInstance().put(BaseWizardActivity.this, "sit_pid", devId);
                        ApplicationSettings.getInstance().put(BaseWizardActivity.this, "login", email);
                        if (!authResult.success && authResult.errorCode == AuthResult.NEW_ACCOUNT)
                        {
                            // Marks this flow as registration, so isLicenseInvalid will choose
                            // RegisterRequester instead of SignInRequester.
                            ApplicationSettings.getInstance().putBoolean(BaseWizardActivity.this, "is_sign_in", false);
                            ApplicationSettings.getInstance().putBoolean(BaseWizardActivity.this, "is_google_in", isGoogle);
                            ApplicationSettings.getInstance().put(BaseWizardActivity.this, "reg_password", Digests.hashString("SHA-1", password, false));
                            Intent intent = new Intent(BaseWizardActivity.this, CreatePasscodeActivity.class);
                            startActivity(intent);
                        }
                        else
                        {
                            Class<?> clazz;
                            if (authResult.success || authResult.errorCode == AuthResult.SAME_ACCOUNT_TYPE)
                            {
                                clazz = isGoogle ? WizardRegisterExistingGoogleActivity.class : WizardRegisterExistingManualActivity.class;
                            }
                            else
                            {
                                clazz = isGoogle ? WizardRegisterExistingManualActivity.class : WizardRegisterExistingGoogleActivity.class;
                            }
                            Intent intent = new Intent(BaseWizardActivity.this, clazz);
                            intent.putExtra("com.ralvotec.wizard.email", email);
                            // existing_type is 1 when isGoogle is true and 0 otherwise. It records
                            // how the user tried to log in, not which screen was opened.
                            intent.putExtra("com.ralvotec.wizard.existing_type", isGoogle ? 1 : 0);
                            startActivity(intent);
                        }
                    }

                }
                catch (Exception ex)
                {
                    // Any exception, such as a network failure inside authenticate, shows
                    // register_failed with check_connection. The dialog has to be posted because
                    // this code runs off the UI thread.
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            StaticUtils.showErrorDialog(BaseWizardActivity.this, getString(R.string.register_failed),
                                getString(R.string.check_connection), R.string.close);
                        }
                    });
                }
                // This runs after both the try and the catch, so the progress dialog always
                // closes.
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        if (progressDialog != null)
                        {
                            progressDialog.dismiss();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Finishes online registration or sign-in from values stored by earlier wizard steps. It picks
     * SignInRequester when is_sign_in is true and RegisterRequester otherwise. A reply with
     * "response" equal to 1 saves the session and moves on. Any other reply is routed by its
     * "error_msg" string.
     */
    public void isLicenseInvalid()
    {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.show();

        new Thread(new Runnable()
        {
            public void run()
            {
                String email = ApplicationSettings.getInstance().get(BaseWizardActivity.this, "login");
                String passwordHash = ApplicationSettings.getInstance().get(BaseWizardActivity.this, "reg_password");

                // Called before the device hash below is read and stored as sit_pid.
                StaticUtils.tryToChangeAppPID(BaseWizardActivity.this);

                // openId is "1" when the stored is_google_in flag is true and "0" otherwise. The
                // same value is saved as open_id on success.
                String openId = "0";
                if (ApplicationSettings.getInstance().getBoolean(BaseWizardActivity.this, "is_google_in"))
                {
                    openId = "1";
                }

                String devId = Utils.getDeviceHash(BaseWizardActivity.this);
                ApplicationSettings.getInstance().put(BaseWizardActivity.this, "sit_pid", devId);

                String versionName;
                try
                {
                    versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    // If the package info lookup fails, "0.0" is sent as the version instead of
                    // aborting the request.
                    versionName = "0.0";
                    e.printStackTrace();
                }
                if (ApplicationSettings.getInstance().getBoolean(BaseWizardActivity.this, "is_sign_in"))
                {
                    // Both requesters receive the same array in this order: devId, email,
                    // passwordHash, openId, versionName.
                    serverResponse = SignInRequester.getInstance(BaseWizardActivity.this).request(new String[] {devId, email, passwordHash, openId, versionName});
                }
                else
                {
                    serverResponse = RegisterRequester.getInstance(BaseWizardActivity.this).request(new String[] {devId, email, passwordHash, openId, versionName});
                }
                try
                {
                    // If the reply is null, not JSON, or lacks "response", an exception is thrown
                    // and the catch below shows an error dialog.
                    JSONObject jsonResp = new JSONObject(serverResponse);
                    if (jsonResp.getInt("response") == 1)
                    {
                        ApplicationSettings.getInstance().put(BaseWizardActivity.this, "tmp_wizard_email", email);
                        ApplicationSettings.getInstance().put(BaseWizardActivity.this, "open_id", openId);

                        // Credentials are saved and the session refreshed before
                        // register_online_complete is set to "1" and the screens are updated.
                        SessionManager.getInstance().saveCredentials(BaseWizardActivity.this, email, passwordHash);
                        SessionManager.getInstance().refresh(BaseWizardActivity.this);
                        ApplicationSettings.getInstance().put(BaseWizardActivity.this, "register_online_complete", "1");

                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                ActivityHelper.update(BaseWizardActivity.this, false);
                            }
                        });
                        // is_sign_in is read again to branch. Sign-in goes through the trial check
                        // in handleSignInResult. Registration marks the wizard complete directly
                        // and opens the welcome screen with CLEAR_TOP.
                        StaticUtils.checkForPurchaseType(BaseWizardActivity.this, true);

                        if (ApplicationSettings.getInstance().getBoolean(BaseWizardActivity.this, "is_sign_in"))
                        {
                            handleSignInResult(email, devId, passwordHash);
                        }
                        else
                        {
                            ApplicationSettings.getInstance().put(BaseWizardActivity.this, "wizardCompleted", "1");
                            Intent intent = new Intent(BaseWizardActivity.this, WizardWelcomeActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    }
                    else
                    {
                        // Error codes are compared as strings. "9100" and "9101" show the
                        // password-failed dialog. "9102" opens
                        // WizardRegisterExistingGoogleActivity without the email or existing_type
                        // extras that attemptLogin adds. Any other code shows the unknown-error
                        // dialog.
                        String errorCode = jsonResp.getString("error_msg");
                        if ((errorCode.equals("9100"))
                            || (errorCode.equals("9101")))
                        {
                            runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    StaticUtils.showErrorDialog(BaseWizardActivity.this, getString(R.string.login_failed),
                                        getString(R.string.wizard_existing1_registration_pass_failed), R.string.close);
                                }
                            });
                        }
                        else
                        {
                            if (errorCode.equals("9102"))
                            {
                                startActivity(new Intent(BaseWizardActivity.this, WizardRegisterExistingGoogleActivity.class));
                            }
                            else
                            {
                                runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        StaticUtils.showErrorDialog(BaseWizardActivity.this, getString(R.string.login_failed),
                                            getString(R.string.wizard_unknown_error), R.string.close);
                                    }
                                });
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // TextUtils.isEmpty is true for both null and "". An empty reply is reported
                    // as a connection problem, and a non-empty reply that failed to parse is
                    // reported as an unknown error.
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            if (TextUtils.isEmpty(serverResponse))
                            {
                                StaticUtils.showErrorDialog(BaseWizardActivity.this, getString(R.string.login_failed),
                                    getString(R.string.check_connection), R.string.close);
                            }
                            else
                            {
                                StaticUtils.showErrorDialog(BaseWizardActivity.this, getString(R.string.login_failed),
                                    getString(R.string.wizard_unknown_error), R.string.close);
                            }
                        }
                    });
                }
                // Runs after the success path, every error branch and the catch, so the dialog is
                // always dismissed.
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        if (progressDialog != null)
                        {
                            progressDialog.dismiss();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Sets up the same non-cancelable dialog as the other entry points, but hands it to
     * SignInRunnable, which posts its own dismissal and error runnables.
     */
    public void signInWithPassword(final String email, final String password, final boolean isGoogle, final String source)
    {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.show();

        new Thread(new SignInRunnable(this, email, password, isGoogle, source, progressDialog)).start();
    }

    /**
     * Called on the worker thread from isLicenseInvalid. The password parameter receives the
     * stored SHA-1 hash. A null status, a successful status, or any error code other than 9109 and
     * 9110 completes the wizard. 9109 opens SecureITExpiredActivity with trialExpired true, and
     * 9110 opens it with trialExpired false; both set isExpiredFromWizard true.
     */
    private void handleSignInResult(String email, String devId, String password)
    {
        TrialStatus trialStatus = AccountService.checkTrialStatus(email, devId, password);

        if ((trialStatus == null) || (trialStatus.success))
        {
            SessionManager.getInstance().refresh(BaseWizardActivity.this);
            ApplicationSettings.getInstance().put(BaseWizardActivity.this, "wizardCompleted", "1");
            Intent intent = new Intent(BaseWizardActivity.this, WizardWelcomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        else
        {
            if (trialStatus.errorCode == 9109)
            {
                // If launching the expired screen fails, the error is only logged and the wizard
                // stays where it is.
                try
                {
                    Intent upgradeIntent = new Intent(BaseWizardActivity.this, SecureITExpiredActivity.class);
                    upgradeIntent.putExtra("trialExpired", true);
                    upgradeIntent.putExtra("isExpiredFromWizard", true);
                    startActivity(upgradeIntent);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                if (trialStatus.errorCode == 9110)
                {
                    try
                    {
                        Intent upgradeIntent = new Intent(BaseWizardActivity.this, SecureITExpiredActivity.class);
                        upgradeIntent.putExtra("trialExpired", false);
                        upgradeIntent.putExtra("isExpiredFromWizard", true);
                        startActivity(upgradeIntent);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    SessionManager.getInstance().refresh(BaseWizardActivity.this);
                    ApplicationSettings.getInstance().put(BaseWizardActivity.this, "wizardCompleted", "1");
                    Intent intent = new Intent(BaseWizardActivity.this, WizardWelcomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        }
    }
}
