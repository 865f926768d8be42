/*
 * The worker-thread body of signInWithPassword, holding the activity, credentials, isGoogle flag,
 * source and progress dialog. Its helper runnables read these package-visible fields. On a
 * successful AuthResult it sets is_sign_in to true and stores is_google_in, sit_pid, login and the
 * SHA-1 reg_password, then opens CreatePasscodeActivity. A failed or null result posts
 * GoogleSignInFailedRunnable, and an exception posts ConnectionErrorRunnable.
 * DismissProgressRunnable is posted at the end of every run.
 */
package com.ralvotec.security.wizard;

import android.app.ProgressDialog;
import android.content.Intent;

import com.bd.android.shared.Digests;
import com.bd.android.shared.Utils;
import com.ralvotec.security.common.ApplicationSettings;
import com.ralvotec.security.api.AuthResult;
import com.ralvotec.security.service.AccountService;

class SignInRunnable implements Runnable
{
    final BaseWizardActivity activity;
    final String email;
    final String password;
    final boolean isGoogle;
    final String source;
    /**
     * The progress dialog created by signInWithPassword. The helper runnables dismiss it through
     * this field.
     */
    final ProgressDialog dialog;

    SignInRunnable(BaseWizardActivity activity, String email, String password, boolean isGoogle, String source, ProgressDialog progressDialog)
    {
        this.activity = activity;
        this.email = email;
        this.password = password;
        this.isGoogle = isGoogle;
        this.source = source;

        dialog = progressDialog;
    }

    public void run()
    {
        try
        {
            AuthResult authResult;
            String hashedPassword = Digests.hashString("SHA-1", password, false);

            authResult = AccountService.authenticate(email, hashedPassword, isGoogle, source);

            if ((authResult != null) && (authResult.success))
            {
                // Setting is_sign_in to true makes isLicenseInvalid use SignInRequester and then
                // go through the trial check in handleSignInResult.
                ApplicationSettings.getInstance().putBoolean(activity, "is_sign_in", true);
                ApplicationSettings.getInstance().putBoolean(activity, "is_google_in", isGoogle);

                final String devId = Utils.getDeviceHash(activity);
                ApplicationSettings.getInstance().put(activity, "sit_pid", devId);
                ApplicationSettings.getInstance().put(activity, "login", email);
                ApplicationSettings.getInstance().put(activity, "reg_password", Digests.hashString("SHA-1", password, false));
                // The return value is not kept here. The trial outcome is acted on later, in
                // handleSignInResult, after the passcode step.
                AccountService.checkTrialStatus(email, devId, Digests.hashString("SHA-1", password, false));

                Intent intent = new Intent(activity, CreatePasscodeActivity.class);
                activity.startActivity(intent);

                activity.runOnUiThread(new DismissAfterSignInRunnable(this));
            }
            else
            {
                activity.runOnUiThread(new GoogleSignInFailedRunnable(this));
            }
        }
        catch (Exception ex)
        {
            activity.runOnUiThread(new ConnectionErrorRunnable(this));
        }
        // Posted after the success, failure and exception paths alike, so the dialog is closed
        // whatever happened.
        activity.runOnUiThread(new DismissProgressRunnable(this));
    }
}
