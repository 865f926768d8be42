/*
 * Describes the applock table, one row per package with its uid and state, and the content Uri
 * through which that table is reached.
 */
package com.ralvotec.security.tables;

import android.net.Uri;

/**
 * The applock table (content://com.ralvotec.security/applock).
 */
public class AppLockTable extends DbTable {

	public static Uri contentUri = Uri.parse(contentUri("applock"));

	public AppLockTable() {
		super("applock", "CREATE TABLE IF NOT EXISTS applock (_id INTEGER PRIMARY KEY AUTOINCREMENT, package TEXT, uid INTEGER, state INTEGER)",
				new String[]{"_id", "package", "uid", "state"},
				new int[]{6, 5, 3, 3});
	}
}
