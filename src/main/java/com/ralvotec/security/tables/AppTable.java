/*
 * Describes the app table of name/value text pairs; only the value column is passed as encrypted,
 * so isEncrypted is false for _id and name.
 */
package com.ralvotec.security.tables;

/**
 * The app table (content://com.ralvotec.security/app).
 */
public class AppTable extends DbTable {

	public static final String nameColumn = "name";
	public static final String valueColumn = "value";

	public AppTable() {
		super("app", "CREATE TABLE IF NOT EXISTS app (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, value TEXT)",
				new String[]{"_id", nameColumn, valueColumn},
				new int[]{6, 5, 5}, valueColumn);
	}
}
