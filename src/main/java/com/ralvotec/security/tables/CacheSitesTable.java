package com.ralvotec.security.tables;

import android.net.Uri;

/**
 * The cache_sites table (content://com.ralvotec.security/cache_sites).
 */
public class CacheSitesTable extends DbTable {

	public static Uri contentUri = Uri.parse(contentUri("cache_sites"));

	public static final String shaUrl = "sha_url";
	/** Epoch milliseconds; INTEGER so that it compares as a number. */
	public static final String timestamp = "timestamp";

	public CacheSitesTable() {
		super("cache_sites", "CREATE TABLE IF NOT EXISTS cache_sites (_id INTEGER PRIMARY KEY AUTOINCREMENT, sha_url INTEGER, timestamp INTEGER)",
				new String[]{"_id", shaUrl, timestamp},
				new int[]{6, 3, 3});
	}
}
