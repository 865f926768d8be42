/*
 * Describes the trusted_numbers table, which holds one TEXT number per row keyed by an
 * autoincrement _id.
 */
package com.ralvotec.security.tables;

/**
 * The trusted_numbers table (content://com.ralvotec.security/trusted_numbers).
 */
public class TrustedNumbersTable extends DbTable {

	public TrustedNumbersTable() {
		super("trusted_numbers", "CREATE TABLE IF NOT EXISTS trusted_numbers (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT)",
				new String[]{"_id", "number"},
				new int[]{6, 5});
	}
}
