/*
 * Describes the excluded_sites table; its sha_url column is declared INTEGER, and the column name
 * constants are shared with callers alongside the content Uri.
 */
package com.ralvotec.security.tables;

import android.net.Uri;

/**
 * The excluded_sites table (content://com.ralvotec.security/excluded_sites).
 */
public class ExcludedSitesTable extends DbTable {

	public static Uri contentUri = Uri.parse(contentUri("excluded_sites"));

	public static final String idColumn = "_id";
	public static final String shaUrlColumn = "sha_url";

	public ExcludedSitesTable() {
		super("excluded_sites", "CREATE TABLE IF NOT EXISTS excluded_sites (_id INTEGER PRIMARY KEY AUTOINCREMENT, sha_url INTEGER)",
				new String[]{idColumn, shaUrlColumn},
				new int[]{6, 3});
	}
}
