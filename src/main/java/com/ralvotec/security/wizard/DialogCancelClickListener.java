/*
 * Click handler for the close button of the dialog that GoogleSignInFailedRunnable builds. It
 * dismisses that dialog and then finishes the activity held by the originating SignInRunnable,
 * which closes the current wizard screen.
 */
package com.ralvotec.security.wizard;

import android.view.View;

import com.ralvotec.security.common.AutosizeDialog;

class DialogCancelClickListener
    implements View.OnClickListener
{
    final GoogleSignInFailedRunnable googleSignInFailedRunnable;
    final AutosizeDialog dialog;

    DialogCancelClickListener(GoogleSignInFailedRunnable googleSignInFailedRunnable, AutosizeDialog dialog)
    {
        this.googleSignInFailedRunnable = googleSignInFailedRunnable;
        this.dialog = dialog;
    }

    public void onClick(View v)
    {
        dialog.dismiss();
        googleSignInFailedRunnable.signInRunnable.activity.finish();
    }
}
