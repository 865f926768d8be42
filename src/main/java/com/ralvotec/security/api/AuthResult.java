package com.ralvotec.security.api;

/**
 * The account server's answer to an e-mail and password: success when they open the account;
 * otherwise errorCode says whether the e-mail is new, belongs to an account of the kind tried
 * (manual or Google: the password is wrong) or to one of the other kind.
 */
public class AuthResult {

	public static final int NEW_ACCOUNT = 1;
	public static final int SAME_ACCOUNT_TYPE = 2;
	public static final int OTHER_ACCOUNT_TYPE = 3;

	public final boolean success;
	public final int errorCode;

	public AuthResult(boolean success, int errorCode) {
		this.success = success;
		this.errorCode = errorCode;
	}
}
