package com.ralvotec.security.db;

import android.content.Context;

import com.ralvotec.security.common.ApplicationSettings;

/**
 * Takes care of maintaining database version.
 */
public class DbVersionStore {

	/**
	 * Returns database version.
	 * 
	 * @param context
	 * @return database version.
	 */
	public static int getDbVersion(Context context) {
		// Stays 1 when the setting is missing or not an integer, because every lookup or parse
		// exception is swallowed.
		int currentVersion = 1;
		try {
			currentVersion = Integer.parseInt(ApplicationSettings.getInstance().get(context, "dbversion"));
		} catch (Exception e) {
		}
		return currentVersion;
	}

	/**
	 * Sets the database version.
	 * 
	 * @param context
	 * @param version
	 *            Version to set
	 */
	public static void setDbVersion(Context context, int version) {
		ApplicationSettings.getInstance().put(context, "dbversion", Integer.toString(version));
	}

}
