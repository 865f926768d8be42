/*
 * Gives typed access to one table described by a DbRecord. The constructor opens a database handle
 * shared by all instances, creates the table if needed and precompiles an INSERT over every column
 * except type 6. query reads rows back into fresh records, insert binds a record's values to the
 * cached statement and delete removes rows by one column. String columns the record marks as
 * encrypted pass through the configured password both ways. close releases the compiled statements
 * and clears the shared busy flag, after which the instance should not be used.
 */
package com.ralvotec.security.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.ralvotec.security.common.Configuration;
import com.ralvotec.security.common.EncryptionOperations;

import java.util.ArrayList;
import java.util.List;

/**
 * Column type codes used by {@link DbRecord#getColumnTypes()}: 1 blob,
 * 2 double, 3 long, 4 null, 5 string, 6 long that is left out of inserts.
 */
public class TableDao {
	/**
	 * Opened once under the class lock and shared by every instance.
	 */
	private static SQLiteDatabase database;
	private static synchronized void setBusy(boolean isBusy) {
		busy = isBusy;
	}
	private static synchronized boolean isBusy() {
		return busy;
	}
	/**
	 * Static flag polled by the constructor, read and written only through the synchronized
	 * accessors.
	 */
	private static boolean busy=false;
	private SQLiteStatement insertStatement;
	private SQLiteStatement deleteStatement;
	private DbRecord table = null;
	private Context context;
	public TableDao(Context context, DbRecord table) {
		// Polls every 10 ms while the busy flag is set and stops after 301 polls, about three
		// seconds, then continues regardless.
		int lap=0;
		while(isBusy()){
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			lap++;
			if(lap>300)
				break;
		}
		this.context = context;
		this.table = table;
		// The class lock keeps two concurrent constructors from opening the database twice.
		synchronized (TableDao.class) {
			if (database == null) {
				database = new DatabaseHelper(this.context).getWritableDatabase();
				database.execSQL("PRAGMA foreign_keys = ON");
				DbInitializer.initialize(this.context, database);
			}
		}
		if (!tableExists(table.getTableName()))
			try {
				database.execSQL(table.getCreateTableSql());
			} catch (Exception e) {
				e.printStackTrace();
			}
		String sql = "INSERT INTO " + table.getTableName() + "(";
		String delSql = "DELETE FROM " + table.getTableName()+" WHERE ";
		// Example: columns id (6), name (5), ts (3) give INSERT INTO t(name,ts) VALUES(?,?) and
		// DELETE FROM t WHERE name=? AND ts=? with a trailing space.
		for (int i = 0; i < table.getColumnNames().length; i++) {
			if (table.getColumnTypes()[i] != 6) {
				sql += table.getColumnNames()[i] + ",";
				delSql += table.getColumnNames()[i] + "=? AND ";
			}
		}
		if (table.getColumnNames().length > 0){
			// Drops the trailing comma and the trailing "AND "; this needs at least one column
			// whose type is not 6.
			sql = sql.substring(0, sql.length() - 1);
			delSql = delSql.substring(0, delSql.length() - 4);
		}
		sql += ") VALUES(";
		for (int i = 0; i < table.getColumnNames().length; i++) {
			if (table.getColumnTypes()[i] != 6) {
				sql += "?,";
			}
		}
		if (table.getColumnNames().length > 0)
			sql = sql.substring(0, sql.length() - 1);
		sql += ")";
		insertStatement = database.compileStatement(sql);
		deleteStatement = database.compileStatement(delSql);
	}
	public List<DbRecord> query(String whereClause, String orderBy) {
		List<DbRecord> list = new ArrayList<DbRecord>();
		Cursor cursor = null;
		// The password is fetched once per query and reused for every encrypted column of every
		// row.
		String key = Configuration.getEncryptionPassword(context);
		try {
			// The projection is the record's column list, so cursor index i matches column i;
			// whereClause is used as written with no bound arguments.
			cursor = database.query(table.getTableName(),
					table.getColumnNames(), whereClause, null, null, null,
					orderBy);
			if (cursor.moveToFirst()) {
				do {
					DbRecord rec = table.newRow();
					for (int i = 0; i < table.getColumnNames().length; i++) {
						int type = table.getColumnTypes()[i];
						String key2 = table.getColumnNames()[i];
						// Type 4 columns are not copied into the record.
						switch (type) {
							case 1 :
								rec.putBlob(key2, cursor.getBlob(i));
								break;
							case 2 :
								rec.putDouble(key2, cursor.getDouble(i));
								break;
							case 3 :
								rec.putLong(key2, cursor.getLong(i));
								break;
							case 5 :
								if (rec.isEncrypted(key2)) {
									try {
										rec.putString(key2, EncryptionOperations.decrypt(key,
												cursor.getString(i)));
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									rec.putString(key2, cursor.getString(i));
								}
								break;
							case 6 :
								rec.putLong(key2, cursor.getLong(i));
								break;
						}
					}
					list.add(rec);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// Errors mid-scan are printed and the rows read so far are returned.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		return list;
	}
	public void close() {
		insertStatement.close();
		deleteStatement.close();
		setBusy(false);
	}
	/**
	 * Placeholders follow the constructor's column order, so index advances only for bound columns
	 * and skips type 6. The statement is reused, so bindings carry over between calls; a value that
	 * can't be encrypted is bound as null.
	 */
	public long insert(DbRecord rec) {
		int index = 1;
		for (int i = 0; i < table.getColumnNames().length; i++) {
			String key2 = table.getColumnNames()[i];
			int type = table.getColumnTypes()[i];
			switch (type) {
				case 1 :
					insertStatement.bindBlob(index, rec.getBlob(key2));
					index++;
					break;
				case 2 :
					insertStatement.bindDouble(index, rec.getDouble(key2));
					index++;
					break;
				case 3 :
					insertStatement.bindLong(index, rec.getLong(key2));
					index++;
					break;
				case 4 :
					insertStatement.bindNull(index);
					index++;
					break;
				case 5 :
					if (rec.isEncrypted(key2)) {
						try {
							String key = Configuration.getEncryptionPassword(context);
							insertStatement.bindString(index,
									EncryptionOperations.encrypt(key,
											rec.getString(key2)));
						} catch (Exception e) {
							e.printStackTrace();
							insertStatement.bindNull(index);
						}
					} else {
						insertStatement.bindString(index, rec.getString(key2));
					}
					index++;
					break;
			}
		}
		// executeInsert gives the new row id, or -1 if the insert failed.
		return insertStatement.executeInsert();
	}
	/**
	 * Deletes rows whose single column equals value. For encrypted columns the value is encrypted
	 * first and compared with the stored text. Returns the number deleted, or -1 on any error.
	 */
	public long delete(String selectClause, String value) {
		SQLiteStatement sql = null;
		try {
			sql = database.compileStatement("DELETE FROM "
					+ table.getTableName() + " WHERE " + selectClause + "=?");
			// selectClause is used as a single column name here, both in the SQL and in the
			// encryption check.
			if (table.isEncrypted(selectClause)) {
				try {
					String key = Configuration.getEncryptionPassword(context);
					sql.bindString(1, EncryptionOperations.encrypt(key, value));
				} catch (Exception e) {
					// Nothing is bound in this case, so the parameter stays NULL, col=NULL matches
					// no row, and 0 is returned.
					e.printStackTrace();
				}
			} else {
				sql.bindString(1, value);
			}
			return sql.executeUpdateDelete();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (sql != null) {
				sql.close();
			}
		}
		return -1;
	}
	private boolean tableExists(String tableName) {
		Cursor cursor = null;
		boolean result = false;
		try {
			// A returned row from sqlite_master means the table exists; errors are printed and
			// reported as absent.
			cursor = database.rawQuery(
					"SELECT name FROM sqlite_master WHERE type = 'table' and name= ?",
					new String[]{tableName});
			if (cursor.moveToFirst()) {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		return result;
	}
}
