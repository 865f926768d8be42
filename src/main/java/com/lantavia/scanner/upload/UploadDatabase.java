/*
 * Keeps a process-wide SQLite queue of samples to upload. ScanSetup.init calls init once with the
 * app context, and callers then use getInstance to insert, delete, list or count rows. The name
 * column is the primary key, so each name has at most one row, and its type is stored as given.
 */
package com.lantavia.scanner.upload;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bd.android.shared.DatabaseHelper;

import java.util.ArrayList;

/**
 * The persistent queue of samples to upload (SQLite "scan_uploads.db"), one row per name.
 * ScanSetup.init gives it its context.
 */
public class UploadDatabase implements DatabaseHelper.DbCallback {

    private static final String TABLE = "uploads";
    /**
     * Null until init runs. getInstance returns it unchanged, so a call made before ScanSetup.init
     * gets null.
     */
    private static UploadDatabase instance;

    private final DatabaseHelper helper;

    private UploadDatabase(Context context) {
        // This object is passed as the DbCallback, and its onCreate builds the table; 1 is the
        // database version handed to the helper.
        helper = new DatabaseHelper(context, "scan_uploads.db", 1, this);
    }

    /**
     * Synchronized together with the null check so that two concurrent first calls still build one
     * instance; later calls keep the first context.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new UploadDatabase(context.getApplicationContext());
        }
    }

    public static UploadDatabase getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (name TEXT PRIMARY KEY, type INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldDbVersion, int newDbVersion) {
    }

    /** Queues a name once: the insert of a name already queued fails and keeps the row. */
    public void insert(String name, int type) {
        ContentValues row = new ContentValues();
        row.put("name", name);
        row.put("type", type);
        helper.insertRow(TABLE, row);
    }

    public void delete(String name) {
        helper.getWritableDatabase().delete(TABLE, "name = ?", new String[]{name});
    }

    /**
     * Reads every row, in the order the query returns them, into UploadItems. A null cursor from
     * runQuery gives an empty list, and the finally closes the cursor even when a read throws.
     */
    public ArrayList<UploadItem> getPendingItems() {
        ArrayList<UploadItem> items = new ArrayList<>();
        Cursor c = helper.runQuery("SELECT name, type FROM " + TABLE, null);
        if (c == null) return items;
        try {
            while (c.moveToNext()) {
                items.add(new UploadItem(c.getString(0), c.getInt(1)));
            }
        } finally {
            c.close();
        }
        return items;
    }

    public int count() {
        Cursor c = helper.runQuery("SELECT COUNT(*) FROM " + TABLE, null);
        if (c == null) return 0;
        try {
            // When moveToFirst is false no row came back, and this is read as 0; COUNT(*) itself
            // gives 0 for an empty table.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }
}
