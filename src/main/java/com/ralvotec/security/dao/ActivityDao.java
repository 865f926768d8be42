/*
 * Stores and reads the event-viewer log through the shared content resolver in DbProvider. Each
 * description is encrypted with the password from Configuration, and the time is kept as a plain
 * long. New entries come from recordActivityIfEnabled, which checks the activity-monitor setting
 * first, or from recordActivity, which always inserts. getActivities decrypts every row and
 * returns the records sorted newest first, while clearActivities and deleteActivity remove rows.
 * All data methods are synchronized on the single instance handed out by getInstance, so calls
 * made through it run one at a time.
 */
package com.ralvotec.security.dao;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ralvotec.security.common.Configuration;
import com.ralvotec.security.common.SITGlobalSettings;
import com.ralvotec.security.common.StaticUtils;
import com.ralvotec.security.db.DbProvider;
import com.ralvotec.security.model.ActivityRecord;
import com.ralvotec.security.tables.EventViewerTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class ActivityDao {

    private static ActivityDao instance;

    private ActivityDao(){

    }

    /**
     * Creates the instance on the first call and returns that same object afterwards; the private
     * constructor leaves this as the only way to obtain one.
     */
    public static ActivityDao getInstance() {
        if (instance == null) {
            instance = new ActivityDao();
        }
        return instance;
    }

    synchronized public void recordActivityIfEnabled(Context context, String description, long time) {

        // only record when the activity monitor is switched on
        boolean activityMonitor = SITGlobalSettings.getActivityMonitor(context);
        if( !activityMonitor ){
            return;
        }

        // Only the description is encrypted; the date column keeps the raw long so records can
        // still be compared by time once read back.
        String temp = Configuration.getEncryptionPassword(context);

        ContentValues contentValues= new ContentValues();
        contentValues.put(EventViewerTable.descriptionColumn, StaticUtils.getEncryptedValue(temp, description));
        contentValues.put(EventViewerTable.dateColumn, time);

        DbProvider.contentResolver.insert(EventViewerTable.contentUri, contentValues);
    }

    /**
     * Performs the same insert as recordActivityIfEnabled but without the setting check, so the
     * row is written even when the monitor is off.
     */
    synchronized public void recordActivity(Context context, String description, long time) {

        String temp = Configuration.getEncryptionPassword(context);

        ContentValues contentValues= new ContentValues();
        contentValues.put(EventViewerTable.descriptionColumn, StaticUtils.getEncryptedValue(temp, description));
        contentValues.put(EventViewerTable.dateColumn, time);

        DbProvider.contentResolver.insert(EventViewerTable.contentUri, contentValues);
    }

    synchronized public ArrayList<ActivityRecord> getActivities(Activity activity){
        ArrayList<ActivityRecord> activities = new ArrayList<ActivityRecord>();

        // No sort order is passed to the query, so ordering is done in memory after decryption.
        Cursor cursor = DbProvider.contentResolver.query(EventViewerTable.contentUri, null, null, null, null);

        if(cursor != null){

            // On an empty table, decryption and sorting are skipped and the empty list is
            // returned.
            if(cursor.getCount() > 0){

                cursor.moveToFirst();

                String tempPass = Configuration.getEncryptionPassword();

                do{

                    long id = cursor.getLong(cursor.getColumnIndex(EventViewerTable.idColumn));
                    long date = cursor.getLong(cursor.getColumnIndex(EventViewerTable.dateColumn));
                    String encrypted = cursor.getString(cursor.getColumnIndex(EventViewerTable.descriptionColumn));
                    String description = StaticUtils.getDecryptedValue(tempPass, encrypted);

                    ActivityRecord record = new ActivityRecord();
                    record.setId(id);
                    record.setDescription(description);
                    record.setDate(date);
                    activities.add(record);

                }while(cursor.moveToNext());

                // With dates 1000 and 2000, DateComparator places the 2000 record first, which
                // gives newest-first order.
                Collections.sort(activities, new DateComparator());

            }

            if(!cursor.isClosed()) {
                cursor.close();
            }
        }
        return activities;
    }

     synchronized public void clearActivities(Activity activity) {
         // A null selection deletes every row in the event-viewer table.
         DbProvider.contentResolver.delete(EventViewerTable.contentUri, null, null);
    }

    synchronized public void deleteActivity(Context activity, long id) {

        // The id is bound as a selection argument, so only rows with exactly that id are removed.
        String selection = EventViewerTable.idColumn + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(id)};
        DbProvider.contentResolver.delete(EventViewerTable.contentUri, selection, selectionArgs);
    }

    // newest first
    static class DateComparator implements Comparator<ActivityRecord>{

        /**
         * Returns second.compareTo(first), the reverse of ascending order. For example, lhs 1000
         * and rhs 2000 give a positive result, so lhs sorts after rhs.
         */
        @Override
        public int compare(ActivityRecord lhs, ActivityRecord rhs) {

            Date first = new Date(lhs.getDate());
            Date second = new Date(rhs.getDate());

            return second.compareTo(first);
        }
    }

}
