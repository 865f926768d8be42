/*
 * Writes long values into the sha URL column of the excluded-sites table and reads every row back
 * as TimestampRecord objects carrying the row id and that value. Both methods go through the
 * content resolver in DbProvider and are synchronized on the single instance returned by
 * getInstance.
 */
package com.ralvotec.security.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ralvotec.security.db.DbProvider;
import com.ralvotec.security.model.TimestampRecord;
import com.ralvotec.security.tables.ExcludedSitesTable;

import java.util.ArrayList;

public class LongValueDao {

    private static LongValueDao instance;

    private LongValueDao(){

    }

    public static LongValueDao getInstance() {
        if (instance == null) {
            instance = new LongValueDao();
        }
        return instance;
    }

    synchronized public void addValue(Context context, long longHash) {

        ContentValues contentValues = new ContentValues();
        // No lookup precedes the insert, so adding the same value twice leaves two rows.
        contentValues.put(ExcludedSitesTable.shaUrlColumn, longHash);

        DbProvider.contentResolver.insert(ExcludedSitesTable.contentUri, contentValues);
    }

    synchronized public ArrayList<TimestampRecord> getValues(Context context) {

        ArrayList<TimestampRecord> hashes = new ArrayList<TimestampRecord>();

        Cursor cursor = DbProvider.contentResolver.query(ExcludedSitesTable.contentUri, null, null, null, null);

        if(cursor != null){

            // When the table is empty the loop is skipped and an empty list is returned. Rows
            // otherwise come back in whatever order the provider yields them, since no sort order
            // is passed.
            if(cursor.getCount() > 0){

                cursor.moveToFirst();

                do{

                    long id = cursor.getLong(cursor.getColumnIndex(ExcludedSitesTable.idColumn));
                    long longHash = cursor.getLong(cursor.getColumnIndex(ExcludedSitesTable.shaUrlColumn));

                    TimestampRecord timestampRecord = new TimestampRecord();
                    timestampRecord.setId(id);
                    timestampRecord.setHash(longHash);
                    hashes.add(timestampRecord);

                }while(cursor.moveToNext());

            }
            if(!cursor.isClosed()) {
                cursor.close();
            }
        }

        return hashes;
    }
}
