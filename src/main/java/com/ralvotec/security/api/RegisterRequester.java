package com.ralvotec.security.api;

import android.content.Context;

import com.ralvotec.security.service.AccountService;

/**
 * Registers a new account with this device on the account server.
 */
public class RegisterRequester {

	private static final RegisterRequester INSTANCE = new RegisterRequester();

	public static RegisterRequester getInstance(Context context) {
		return INSTANCE;
	}

	/**
	 * args: device id, e-mail, password hash, open id ("1" Google), app version. The server's JSON
	 * reply, or null when it can't be reached.
	 */
	public String request(String[] args) {
		return AccountService.register(args);
	}
}
