package com.ralvotec.security.purchase;

/**
 * Values of the long preference "purchasetype" (-1 when nothing was bought).
 */
public final class PurchaseType {

	public static final long SUBSCRIPTION = 1;
	public static final long LIFETIME = 2;

	private PurchaseType() {
	}
}
