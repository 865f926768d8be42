/*
 * Posted at the end of every SignInRunnable run to dismiss its progress dialog on the UI thread.
 * It does nothing if the reference is null.
 */
package com.ralvotec.security.wizard;

class DismissProgressRunnable
    implements Runnable
{
    final SignInRunnable signInRunnable;

    DismissProgressRunnable(SignInRunnable signInRunnable)
    {
        this.signInRunnable = signInRunnable;
    }

    public void run()
    {
        if (signInRunnable.dialog != null)
        {
            signInRunnable.dialog.dismiss();
        }
    }
}
