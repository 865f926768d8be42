/*
 * Keeps a cache of long hash values, each with the time it was added, in the cache-sites table
 * through DbProvider. exists checks whether a hash is present, addTimestamp inserts one stamped
 * with the current time, and deleteOldEntries prunes entries older than three days.
 */
package com.ralvotec.security.dao;

import android.content.ContentValues;
import android.content.Context;

import com.ralvotec.security.db.DbProvider;
import com.ralvotec.security.tables.CacheSitesTable;

import java.util.Calendar;
import java.util.Date;

public class TimestampDao {

    private static TimestampDao instance;

    private TimestampDao(){

    }

    public static TimestampDao getInstance() {
        if (instance == null) {
            instance = new TimestampDao();
        }
        return instance;
    }

    public synchronized boolean exists(Context context, long shaHash){

        String selection = CacheSitesTable.shaUrl + " = ? ";
        String[] selectionArgs = new String[]{String.valueOf(shaHash)};

        return DbProvider.countRows(CacheSitesTable.contentUri, selection, selectionArgs) > 0;
    }

    /**
     * Adding the same hash twice leaves two rows, and exists reports true while either of them
     * remains.
     */
    public synchronized void addTimestamp(Context context, long shaHash) {

        ContentValues contentValues = new ContentValues();
        contentValues.put(CacheSitesTable.shaUrl, shaHash);

        long timestamp = new Date().getTime();
        contentValues.put(CacheSitesTable.timestamp, timestamp);

        DbProvider.contentResolver.insert(CacheSitesTable.contentUri, contentValues);
    }

    public synchronized void deleteOldEntries(Context context) {

        //delete sites older than 3 days
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -3);
        // The cutoff is the current time minus three calendar days, in the same unit that
        // Date.getTime gives addTimestamp, so entries stamped before that instant pass the
        // less-than test and are deleted.
        long sqlDate = calendar.getTime().getTime();

        String selection = CacheSitesTable.timestamp + " < ? ";
        String[] selectionArgs = new String[]{String.valueOf(sqlDate)};
        DbProvider.contentResolver.delete(CacheSitesTable.contentUri, selection, selectionArgs);
    }

}
