package com.bd.android.shared;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Schema creation and upgrades are delegated to DbCallback. With a null callback the database
 * opens without creating any tables.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private DbCallback listener = null;

    public interface DbCallback {
        void onCreate(SQLiteDatabase db);

        void onUpgrade(SQLiteDatabase db, int oldDbVersion, int newDbVersion);
    }

    public DatabaseHelper(Context aContext, String dbName, int dbVersion, DbCallback l) {
        super(aContext, dbName, null, dbVersion);
        listener = l;
    }


    /**
     * insertOrThrow turns a failed insert into an SQLException, which is swallowed. endTransaction
     * without setTransactionSuccessful then rolls the insert back.
     */
    public void insertRow(String tableName, ContentValues rowValues) {
        SQLiteDatabase db = null;

        try {
            db = getWritableDatabase();
            db.beginTransaction();
            db.insertOrThrow(tableName, null, rowValues);
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
        } catch (IllegalStateException ex) {
        } finally {
            // db stays null when opening fails, leaving no transaction to end.
            if (db != null) {
                db.endTransaction();
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        if (listener != null) {
            listener.onCreate(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (listener != null) {
            listener.onUpgrade(db, oldVersion, newVersion);
        }
    }

    public void deleteRows(String tableName, String whereClause) {
        SQLiteDatabase db = null;

        try {
            db = getWritableDatabase();
            db.beginTransaction();
            // No arguments are bound, so whereClause must contain literal values. A null
            // whereClause deletes every row.
            db.delete(tableName, whereClause, null);
            db.setTransactionSuccessful();
        } catch (SQLiteException ex) {
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
    }

    /**
     * Returns null when the query fails. The caller owns a returned cursor and must close it.
     */
    public Cursor runQuery(String rawQuery, String[] selectionArgs) {
        Cursor c = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            c = db.rawQuery(rawQuery, selectionArgs);
        } catch (SQLiteException ex) {
        }

        return c;
    }

    /**
     * schema is given in the following format: tableName, column1, type1, column2, type2, ...
     */
    public String buildCreateTableSql(ArrayList<String> schema) {
        // The schema needs the table name plus at least one more item.
        if (schema == null || schema.size() <= 1) {
            return null;
        }

        String tableName = schema.get(0);

        // create table tableName if it doesn't exist
        String sqlCreate = "CREATE TABLE IF NOT EXISTS " + tableName + " ( ";

        // Pairs are read from index 1, so ["t","id","INTEGER","name","TEXT"] gives "CREATE TABLE
        // IF NOT EXISTS t ( id INTEGER , name TEXT);". A trailing column without a type is
        // dropped.
        for (int i = 1; i < schema.size() - 1; i += 2) {
            if (i != 1) // not first row
            {
                sqlCreate += " , ";
            }

            sqlCreate += schema.get(i) + " " + schema.get(i + 1);
        }

        sqlCreate += ");";
        return sqlCreate;
    }

}
