/*
 * Exposes nine SQLite tables through a content provider, mapping each path under the
 * com.ralvotec.security authority to one table. onCreate must run first: it stores the content
 * resolver, starts the shared encryption helper and opens the database once through the static
 * helper that every other method uses. Each operation resolves the URI to a table, creating the
 * table on first use from its record class, then runs the SQL. Writes also notify observers of the
 * URI. countRows is a static, count-only counterpart to query.
 */
package com.ralvotec.security.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import com.ralvotec.security.common.SecureEncryptionsOperations;
import com.ralvotec.security.tables.AppLockTable;
import com.ralvotec.security.tables.AppTable;
import com.ralvotec.security.tables.BlockedSitesTable;
import com.ralvotec.security.tables.CacheSitesTable;
import com.ralvotec.security.tables.EventViewerTable;
import com.ralvotec.security.tables.ExcludedSitesTable;
import com.ralvotec.security.tables.MalwareRepoTable;
import com.ralvotec.security.tables.ParentalCategoryTable;
import com.ralvotec.security.tables.TrustedNumbersTable;

public class DbProvider extends ContentProvider {

	/**
	 * Set in onCreate; used to send change notifications after writes and to register query
	 * cursors for them.
	 */
	public static ContentResolver contentResolver;
	/**
	 * Shared by all instances and the static methods, and null until initDatabase runs, so
	 * countRows called before onCreate throws NullPointerException.
	 */
	private static DatabaseHelper dbHelper;
	private static final UriMatcher uriMatcher;

	static {
		// Codes 0 to 8 are the switch cases in getTableName, query and prepareTable, so a new
		// table needs a case in all three.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.ralvotec.security", "applock", 0);
		uriMatcher.addURI("com.ralvotec.security", "app", 1);
		uriMatcher.addURI("com.ralvotec.security", "blocked_sites", 2);
		uriMatcher.addURI("com.ralvotec.security", "cache_sites", 3);
		uriMatcher.addURI("com.ralvotec.security", "eventviewer", 4);
		uriMatcher.addURI("com.ralvotec.security", "excluded_sites", 5);
		uriMatcher.addURI("com.ralvotec.security", "malware_repo", 6);
		uriMatcher.addURI("com.ralvotec.security", "parental_category", 7);
		uriMatcher.addURI("com.ralvotec.security", "trusted_numbers", 8);
	}

	public static int countRows(Uri uri, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String tableName = getTableName(uri);
		// Example: uri .../app with selection "pkg=?" and args {"x"} builds SELECT COUNT(*) FROM
		// app WHERE pkg=? with "x" bound at position 1; an empty selection counts every row.
		StringBuilder sb = new StringBuilder(64);
		sb.append("SELECT COUNT(*) FROM ");
		sb.append(tableName);
		if (!TextUtils.isEmpty(selection)) {
			sb.append(" WHERE ");
			sb.append(selection);
		}
		SQLiteStatement statement = db.compileStatement(sb.toString());
		try {
			if (selectionArgs != null) {
				int k = 0;
				int i;
				// SQL parameters are 1-based, so element k is bound at position k+1.
				for (int j = selectionArgs.length; k < j; k = i) {
					String s = selectionArgs[k];
					i = k + 1;
					DatabaseUtils.bindObjectToProgram(statement, i, s);
				}
			}
			long count = statement.simpleQueryForLong();
			return (int) count;
		} catch (SQLiteDoneException e) {
			return 0;
		} finally {
			statement.close();
		}
	}

	private static String getTableName(Uri uri) {
		String tableName=null;
		// Creates the table if it is missing before any caller uses the name, so delete, update
		// and insert on a fresh database still find their table.
		prepareTable(uri);
		switch (uriMatcher.match(uri)) {
		case 0:
			tableName="applock";
			break;			
		case 1:
			tableName="app";
			break;
		case 2:
			tableName = "blocked_sites";
			break;
		case 3:
			tableName = "cache_sites";
			break;
		case 4:
			tableName = "eventviewer";
			break;
		case 5:
			tableName = "excluded_sites";
			break;
		case 6:
			tableName = "malware_repo";
			break;			
		case 7:
			tableName = "parental_category";
			break;
		case 8:
			tableName="trusted_numbers";
			break;			
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return tableName;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String tableName = getTableName(uri);
		// A null selection removes all rows of the table.
		int rowsDeleted = db.delete(tableName, selection, selectionArgs);
		// Sent after the write with no observer to skip and no network sync, reaching cursors
		// registered by query on the same URI.
		contentResolver.notifyChange(uri, null,false);
		return rowsDeleted;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String tableName = getTableName(uri);
		// SQLiteDatabase.insert returns -1 on failure, so a failed insert yields a URI such as
		// .../app/-1, while success gives the row id, e.g. .../app/42.
		int newId = (int) db.insert(tableName, null, values);
		contentResolver.notifyChange(uri, null,false);
		return Uri.withAppendedPath(uri, String.valueOf(newId));
	}

	@Override
	public boolean onCreate() {
		Context context = getContext();
		contentResolver = context.getContentResolver();
		try {
			// A failure here is only printed; startup continues and the database is still opened.
			SecureEncryptionsOperations.getInstance().init(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		initDatabase(context);
		// True whenever initDatabase returned normally, since it leaves the shared helper set.
		return dbHelper != null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// Same code-to-table mapping as getTableName, but applied to a query builder; prepareTable
		// runs afterwards so the table exists before the SELECT.
		switch (uriMatcher.match(uri)) {
		case 0:
			qb.setTables("applock");
			break;
		case 1:
			qb.setTables("app");
			break;
		case 2:
			qb.setTables("blocked_sites");
			break;
		case 3:
			qb.setTables("cache_sites");
			break;
		case 4:
			qb.setTables("eventviewer");
			break;
		case 5:
			qb.setTables("excluded_sites");
			break;
		case 6:
			qb.setTables("malware_repo");
			break;
		case 7:
			qb.setTables("parental_category");
			break;
		case 8:
			qb.setTables("trusted_numbers");
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		prepareTable(uri);
		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, sortOrder);
		// Ties the cursor to the URI that insert, update and delete notify, so observers of the
		// cursor learn of later writes.
		c.setNotificationUri(contentResolver, uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String tableName = getTableName(uri);
		int nChanges = db.update(tableName, values, selection,
				selectionArgs);
		contentResolver.notifyChange(uri, null,false);
		return nChanges;
	}

	private void initDatabase(Context context) {
		// Runs once per process because dbHelper is static; later provider instances reuse it.
		if (dbHelper == null) {
			dbHelper = new DatabaseHelper(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Turns on foreign-key enforcement for this connection before the version check runs.
			db.execSQL("PRAGMA foreign_keys = 'ON'");
			DbInitializer.initialize(context, db);
		}
	}

	/**
	 * Creates the table behind the given URI if it does not exist yet.
	 */
	private static DbRecord prepareTable(Uri uri) {
		DbRecord record;
		switch (uriMatcher.match(uri)) {
		case 0:
			record = new AppLockTable();
			break;
		case 1:
			record = new AppTable();
			break;
		case 2:
			record = new BlockedSitesTable();
			break;
		case 3:
			record = new CacheSitesTable();
			break;
		case 4:
			record = new EventViewerTable();
			break;
		case 5:
			record = new ExcludedSitesTable();
			break;
		case 6:
			record = new MalwareRepoTable();
			break;
		case 7:
			record = new ParentalCategoryTable();
			break;
		case 8:
			record = new TrustedNumbersTable();
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// A failed CREATE is only printed; the record is still returned, and the caller's SQL then
		// meets the missing table.
		if (!tableExists(record.getTableName()))
			try {
				dbHelper.getWritableDatabase().execSQL(record.getCreateTableSql());
			} catch (Exception e) {
				e.printStackTrace();
			}
		return record;
	}

	private static boolean tableExists(String tableName) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = null;
		boolean result = false;
		try {
			// sqlite_master lists every schema object, so a returned row means a table of exactly
			// that name exists; any error is printed and reported as absent.
			cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' and name= ?", new String[]{tableName});
			if (cursor.moveToFirst()) 
				result = true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		return result;
	}
}
