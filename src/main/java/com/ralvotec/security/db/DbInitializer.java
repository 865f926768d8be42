/*
 * Makes the stored database version read 1, writing it only when the stored value differs.
 */
package com.ralvotec.security.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DbInitializer {
	public static void initialize(Context context, SQLiteDatabase db) {
		int currentVersion = DbVersionStore.getDbVersion(context);
		if (currentVersion != 1)
			DbVersionStore.setDbVersion(context, 1);
	}
}
