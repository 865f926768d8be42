package com.ralvotec.security.api;

/**
 * The account server's trial status answer: success, or the refusal's code (9109 the trial has
 * expired, 9110 the paid licence has expired).
 */
public class TrialStatus {

	public final boolean success;
	public final int errorCode;

	public TrialStatus(boolean success, int errorCode) {
		this.success = success;
		this.errorCode = errorCode;
	}
}
