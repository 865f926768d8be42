package com.ralvotec.security.db;

/**
 * This is the interface that represents the concept of a database row. The
 * classes corresponding to tables implement this interface.
 */

public interface DbRecord {
	/**
	 * Returns the name of the table. This is particularly useful when this
	 * object is used in the context of a {@link android.content.ContentProvider}.
	 * 
	 * @return Table name.
	 */
	public String getTableName();

	/**
	 * Returns the query string used to create this table.
	 * 
	 * @return SQL Query
	 */
	public String getCreateTableSql();

	/**
	 * Column names in table order. Index i pairs with getColumnTypes()[i], and TableDao reads
	 * cursor columns by that position.
	 */
	public String[] getColumnNames();

	/**
	 * One type code per column, same length as getColumnNames; the codes are listed on TableDao.
	 */
	public int[] getColumnTypes();

	/**
	 * When true for a string column, TableDao encrypts it on insert and delete and decrypts it on
	 * query.
	 */
	public boolean isEncrypted(String columnName);

	public void putString(String key, String value);

	public void putLong(String key, long value);

	public void putDouble(String key, double value);

	public void putBlob(String key, byte[] value);

	public String getString(String key);

	public long getLong(String key);

	public double getDouble(String key);

	public byte[] getBlob(String key);

	/**
	 * Creates a new instance of the DbRecord of same type.
	 * 
	 * @return DbRecord
	 */
	public DbRecord newRow();
}
