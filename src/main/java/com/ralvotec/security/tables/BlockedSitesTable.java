/*
 * Describes the blocked_sites table, one url string per row, with its content Uri; the id and url
 * constants are the column names that the constructor and queries share.
 */
package com.ralvotec.security.tables;

import android.net.Uri;

/**
 * The blocked_sites table (content://com.ralvotec.security/blocked_sites).
 */
public class BlockedSitesTable extends DbTable {

	public static Uri contentUri = Uri.parse(contentUri("blocked_sites"));

	public static final String id = "_id";
	public static final String encryptedSiteUrl = "url";

	public BlockedSitesTable() {
		super("blocked_sites", "CREATE TABLE IF NOT EXISTS blocked_sites (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT)",
				new String[]{id, encryptedSiteUrl},
				new int[]{6, 5});
	}
}
