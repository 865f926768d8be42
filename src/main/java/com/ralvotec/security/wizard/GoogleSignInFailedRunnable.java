/*
 * Runs on the UI thread when SignInRunnable gets a null or unsuccessful AuthResult. If isGoogle is
 * false, it shows the standard password-failed error dialog and then closes the progress dialog.
 * If isGoogle is true, it closes the progress dialog first and shows a custom dialog that cannot
 * be cancelled and whose only button finishes the activity through DialogCancelClickListener.
 */
package com.ralvotec.security.wizard;

import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.ralvotec.security.R;
import com.ralvotec.security.common.AutosizeDialog;
import com.ralvotec.security.common.StaticUtils;

class GoogleSignInFailedRunnable
    implements Runnable
{
    final SignInRunnable signInRunnable;

    GoogleSignInFailedRunnable(SignInRunnable signInRunnable)
    {
        this.signInRunnable = signInRunnable;
    }

    public void run()
    {
        if (!signInRunnable.isGoogle)
        {
            StaticUtils.showErrorDialog(signInRunnable.activity, signInRunnable.activity.getString(R.string.login_failed),
                signInRunnable.activity.getString(R.string.wizard_existing1_registration_pass_failed), R.string.close);
            signInRunnable.dialog.dismiss();
        }
        else
        {
            signInRunnable.dialog.dismiss();

            // The dialog is shown before its views are looked up and filled in. Each lookup is
            // null-checked, so a layout that lacks a view just skips that step.
            final AutosizeDialog googleAlertDialog = new AutosizeDialog(signInRunnable.activity, R.style.DialogTheme);
            googleAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            googleAlertDialog.setContentView(R.layout.alert_custom_message);
            googleAlertDialog.setCancelable(false);

            googleAlertDialog.show();

            TextView title = (TextView) googleAlertDialog.findViewById(R.id.tv_custom_title_msg);
            if (title != null)
            {
                title.setText(R.string.login_failed);
            }

            TextView text = (TextView) googleAlertDialog.findViewById(R.id.tv_custom_title_summary);
            if (text != null)
            {
                text.setText(R.string.wizard_webgoogle_fail_text);
            }

            Button button = (Button) googleAlertDialog.findViewById(R.id.cancelButton);
            if (button != null)
            {
                button.setText(R.string.close);
                button.setOnClickListener(new DialogCancelClickListener(this, googleAlertDialog));
            }

            // The accept button is hidden, and setCancelable(false) blocks the back key, so the
            // close button is the only way out.
            button = (Button) googleAlertDialog.findViewById(R.id.acceptButton);
            if (button != null)
            {
                button.setVisibility(View.GONE);
            }
        }
    }
}
