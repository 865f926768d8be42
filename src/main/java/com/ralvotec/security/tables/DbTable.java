/*
 * Describes one SQLite table to the database layer and also serves as a single row of it. Each
 * subclass passes its name, CREATE statement, parallel arrays of column names and type codes, and
 * the encrypted column names to the constructor. Row values live in a map keyed by column name and
 * are read back through typed getters. newRow makes another empty instance of the same subclass,
 * which carries the same table description.
 */
package com.ralvotec.security.tables;

import com.ralvotec.security.db.DbRecord;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A table description and, for TableDao, one row of it: the values are kept in a map by column
 * name. Subclasses give the name, the CREATE statement, the columns with their type codes (see
 * TableDao) and the encrypted columns.
 */
abstract class DbTable implements DbRecord {

	private final String tableName;
	private final String createSql;
	private final String[] columnNames;
	private final int[] columnTypes;
	private final List<String> encryptedColumns;
	private final Map<String, Object> values = new HashMap<String, Object>();

	DbTable(String tableName, String createSql, String[] columnNames, int[] columnTypes,
			String... encryptedColumns) {
		this.tableName = tableName;
		this.createSql = createSql;
		this.columnNames = columnNames;
		this.columnTypes = columnTypes;
		// With no encrypted columns passed, the varargs array is empty, so isEncrypted returns
		// false for every column.
		this.encryptedColumns = Arrays.asList(encryptedColumns);
	}

	static String contentUri(String path) {
		return "content://com.ralvotec.security/" + path;
	}

	@Override
	public String getTableName() {
		return tableName;
	}

	@Override
	public String getCreateTableSql() {
		return createSql;
	}

	@Override
	public String[] getColumnNames() {
		// Returns the array held by this object, not a copy; the names pair by position with the
		// codes in getColumnTypes.
		return columnNames;
	}

	@Override
	public int[] getColumnTypes() {
		return columnTypes;
	}

	@Override
	public boolean isEncrypted(String columnName) {
		return encryptedColumns.contains(columnName);
	}

	@Override
	public void putString(String key, String value) {
		values.put(key, value);
	}

	@Override
	public void putLong(String key, long value) {
		values.put(key, value);
	}

	@Override
	public void putDouble(String key, double value) {
		values.put(key, value);
	}

	@Override
	public void putBlob(String key, byte[] value) {
		values.put(key, value);
	}

	@Override
	public String getString(String key) {
		// Returns null for an absent key; a non-String value stored under the key makes the cast
		// throw.
		return (String) values.get(key);
	}

	@Override
	public long getLong(String key) {
		Object value = values.get(key);
		// An absent key reads as 0; a value stored by any put other than putLong makes the Long
		// cast throw ClassCastException.
		return value == null ? 0 : (Long) value;
	}

	@Override
	public double getDouble(String key) {
		Object value = values.get(key);
		// An absent key reads as 0.0; only values stored through putDouble pass the Double cast.
		return value == null ? 0 : (Double) value;
	}

	@Override
	public byte[] getBlob(String key) {
		return (byte[]) values.get(key);
	}

	@Override
	public DbRecord newRow() {
		try {
			// Needs a no-argument constructor on the concrete subclass; each table class shown
			// here declares a public one.
			return getClass().getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			// Reflection failures are wrapped as unchecked exceptions, so callers of newRow see no
			// checked exception.
			throw new IllegalStateException(e);
		}
	}
}
