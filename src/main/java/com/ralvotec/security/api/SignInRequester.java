package com.ralvotec.security.api;

import android.content.Context;

import com.ralvotec.security.service.AccountService;

/**
 * Adds this device to an existing account on the account server.
 */
public class SignInRequester {

	private static final SignInRequester INSTANCE = new SignInRequester();

	public static SignInRequester getInstance(Context context) {
		return INSTANCE;
	}

	/**
	 * args: device id, e-mail, password hash, open id ("1" Google), app version. The server's JSON
	 * reply, or null when it can't be reached.
	 */
	public String request(String[] args) {
		return AccountService.signIn(args);
	}
}
