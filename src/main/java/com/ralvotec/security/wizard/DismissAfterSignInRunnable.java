/*
 * Posted after a successful sign-in to dismiss the SignInRunnable's progress dialog on the UI
 * thread.
 */
package com.ralvotec.security.wizard;

class DismissAfterSignInRunnable
    implements Runnable
{
    final SignInRunnable signInRunnable;

    DismissAfterSignInRunnable(SignInRunnable signInRunnable)
    {
        this.signInRunnable = signInRunnable;
    }

    public void run()
    {
        signInRunnable.dialog.dismiss();
    }
}
