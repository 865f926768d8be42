/*
 * Immutable pair of package name and uid, fixed at construction and readable only through the two
 * getters.
 */
package com.ralvotec.security.model;

/**
 * An application under the app lock.
 */
public class LockedApp {

	private final String packageName;
	private final int uid;

	public LockedApp(String packageName, int uid) {
		this.packageName = packageName;
		this.uid = uid;
	}

	public String getPackageName() {
		return packageName;
	}

	public int getUid() {
		return uid;
	}
}
