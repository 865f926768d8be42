/*
 * Describes the parental_category table, which holds one TEXT name per row keyed by an
 * autoincrement _id.
 */
package com.ralvotec.security.tables;

/**
 * The parental_category table (content://com.ralvotec.security/parental_category).
 */
public class ParentalCategoryTable extends DbTable {

	public ParentalCategoryTable() {
		super("parental_category", "CREATE TABLE IF NOT EXISTS parental_category (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)",
				new String[]{"_id", "name"},
				new int[]{6, 5});
	}
}
