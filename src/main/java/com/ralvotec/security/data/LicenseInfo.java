package com.ralvotec.security.data;

import java.io.Serializable;

/**
 * A release the account server offers as an update; passed to the update popup as an intent extra.
 */
public class LicenseInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public final int versionCode;
	public final String versionName;
	public final String notes;

	public LicenseInfo(int versionCode, String versionName, String notes) {
		this.versionCode = versionCode;
		this.versionName = versionName;
		this.notes = notes;
	}
}
