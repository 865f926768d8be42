/*
 * Describes the eventviewer table, in which each row holds an INTEGER date and a TEXT description,
 * with constants for the three column names used by the constructor and by callers.
 */
package com.ralvotec.security.tables;

import android.net.Uri;

/**
 * The eventviewer table (content://com.ralvotec.security/eventviewer).
 */
public class EventViewerTable extends DbTable {

	public static Uri contentUri = Uri.parse(contentUri("eventviewer"));

	public static final String idColumn = "_id";
	public static final String dateColumn = "date";
	public static final String descriptionColumn = "description";

	public EventViewerTable() {
		super("eventviewer", "CREATE TABLE IF NOT EXISTS eventviewer (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, description TEXT)",
				new String[]{idColumn, dateColumn, descriptionColumn},
				new int[]{6, 3, 5});
	}
}
