package com.ralvotec.security.db;

import android.content.Context;

/**
 * The app's database file. Tables are created when first used (DbProvider, TableDao), so the
 * helper itself creates none.
 */
public class DatabaseHelper extends com.bd.android.shared.DatabaseHelper {

	public static final String DB_NAME = "security.db";

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, 1, null);
	}
}
