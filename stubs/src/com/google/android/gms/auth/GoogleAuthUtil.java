/*
 * Stand-in for Google sign-in (Google Play services' GoogleAuthUtil), which is not served by any
 * registry. A Google account's token is the credential that the device's account manager holds for
 * that account; an account the device does not hold, or one without a credential, can't sign in.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;

public final class GoogleAuthUtil {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, Account account, String scope) throws GoogleAuthException {
        AccountManager manager = AccountManager.get(context);
        for (Account held : manager.getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (held.name.equalsIgnoreCase(account.name)) {
                String token = manager.getPassword(held);
                if (TextUtils.isEmpty(token))
                    throw new GoogleAuthException("no credential for " + account.name);
                return token;
            }
        }
        throw new GoogleAuthException("no Google account " + account.name + " on this device");
    }
}
