/*
 * A UI-thread runnable posted by SignInRunnable when authentication throws. It shows the
 * login_failed dialog with the check_connection message on that runnable's activity.
 */
package com.ralvotec.security.wizard;

import com.ralvotec.security.R;
import com.ralvotec.security.common.StaticUtils;

class ConnectionErrorRunnable
    implements Runnable
{
    final SignInRunnable signInRunnable;

    ConnectionErrorRunnable(SignInRunnable signInRunnable)
    {
        this.signInRunnable = signInRunnable;
    }

    public void run()
    {
        StaticUtils.showErrorDialog(signInRunnable.activity, signInRunnable.activity.getString(R.string.login_failed),
            signInRunnable.activity.getString(R.string.check_connection), R.string.close);
    }
}
