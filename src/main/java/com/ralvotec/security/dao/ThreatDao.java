/*
 * Persists malware scan results in the malware repository table. Before each insert, the package
 * name, path, malware name and lower-case threat level are encrypted with the Configuration
 * password. Reads decrypt every column back into ScanResult objects and turn the level string into
 * a ThreatLevel through parseThreatType. Lookups and deletes by package name encrypt the argument
 * and compare it with the stored column. All data methods are synchronized on the single instance
 * from getInstance, so an add and a read made through it never interleave.
 */
package com.ralvotec.security.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ralvotec.security.common.Configuration;
import com.ralvotec.security.common.StaticUtils;
import com.ralvotec.security.db.DbProvider;
import com.ralvotec.security.model.ScanResult;
import com.ralvotec.security.malware.ThreatLevel;
import com.ralvotec.security.tables.MalwareRepoTable;

import java.util.ArrayList;

public class ThreatDao {

    private static ThreatDao instance;

    private ThreatDao(){

    }

    /**
     * Creates the instance lazily on the first call; later calls return the same object.
     */
    public static ThreatDao getInstance() {
        if (instance == null) {
            instance = new ThreatDao();
        }
        return instance;
    }

    /**
     * The argument is encrypted and compared with the package name column. It must equal the name
     * that was stored. Every matching row is deleted.
     */
    synchronized public void removeThreat(Context context, String packageName){

        String tempPass = Configuration.getEncryptionPassword(context);
        String encryptedName = StaticUtils.getEncryptedValue(tempPass, packageName);

        String selection = MalwareRepoTable.packageNameColumn + " = ? ";
        String[] selectionArgs = new String[]{encryptedName};

        DbProvider.contentResolver.delete(MalwareRepoTable.contentUri, selection, selectionArgs);

    }

    /**
     * Uses the same match as removeThreat: true when any row's package name equals the encrypted
     * argument.
     */
    synchronized public boolean hasThreat(Context context, String packageName) {

        String tempPass = Configuration.getEncryptionPassword(context);
        String encryptedName = StaticUtils.getEncryptedValue(tempPass, packageName);

        String selection = MalwareRepoTable.packageNameColumn + " = ? ";
        String[] selectionArgs = new String[]{ encryptedName };

        // The encrypted name is passed as a bound argument, and any positive count means at least
        // one threat is stored for the package.
        long count = DbProvider.countRows(MalwareRepoTable.contentUri, selection, selectionArgs);
        return count > 0;
    }


    synchronized public void addThreats(Context activity, ArrayList<ScanResult> result) {

        // Null and empty lists return before the password is fetched, and nothing is inserted.
        if(result == null){
            return;
        }

        if(result.size() == 0){
            return;
        }

        String tempPass = Configuration.getEncryptionPassword(activity);

        // Each result is inserted inside its own try. A result that throws, such as one whose null
        // threat level makes name() fail, is logged and skipped while the rest are still stored.
        // Rows inserted before a failure stay in the table.
        for(ScanResult scanResult: result){
            try{
                ContentValues contentValues= new ContentValues();
                contentValues.put(MalwareRepoTable.packageNameColumn, StaticUtils.getEncryptedValue(tempPass, scanResult.getPackageName()));
                contentValues.put(MalwareRepoTable.packagePathColumn, StaticUtils.getEncryptedValue(tempPass, scanResult.getPackagePath()));
                contentValues.put(MalwareRepoTable.malwareNameColumn, StaticUtils.getEncryptedValue(tempPass, scanResult.getMalwareName()));
                // The level is stored as the enum constant's name in lower case, and
                // parseThreatType maps it back when reading.
                contentValues.put(MalwareRepoTable.malwareTypeColumn, StaticUtils.getEncryptedValue(tempPass, scanResult.getThreatLevel().name().toLowerCase()));
                DbProvider.contentResolver.insert(MalwareRepoTable.contentUri, contentValues);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    synchronized public ArrayList<ScanResult> getThreats(Context activity) {

        ArrayList<ScanResult> threats = new ArrayList<ScanResult>();

        // Every row is read with no filter and no sort order, in whatever order the provider
        // returns them.
        Cursor cursor = DbProvider.contentResolver.query(MalwareRepoTable.contentUri, null, null, null, null);

        if(cursor != null){

            if(cursor.getCount() > 0){

                cursor.moveToFirst();

                // The password is fetched once per read, and only when there is at least one row
                // to decrypt.
                String tempPass = Configuration.getEncryptionPassword(activity);

                do{

                    long recordId = cursor.getLong(cursor.getColumnIndex(MalwareRepoTable.idColumn));
                    String malwareName = cursor.getString(cursor.getColumnIndex(MalwareRepoTable.malwareNameColumn));
                    String malwarePath = cursor.getString(cursor.getColumnIndex(MalwareRepoTable.packagePathColumn));
                    String malwarePackageName = cursor.getString(cursor.getColumnIndex(MalwareRepoTable.packageNameColumn));
                    String threatType = cursor.getString(cursor.getColumnIndex(MalwareRepoTable.malwareTypeColumn));

                    ScanResult sResult = new ScanResult();
                    sResult.setId(recordId);
                    sResult.setMalwareName(StaticUtils.getDecryptedValue(tempPass, malwareName));
                    sResult.setPackageName(StaticUtils.getDecryptedValue(tempPass, malwarePackageName));
                    sResult.setPackagePath(StaticUtils.getDecryptedValue(tempPass, malwarePath));
                    // The stored level is decrypted first and then mapped back to the enum through
                    // StaticUtils.getEnumFromString.
                    sResult.setThreatLevel(parseThreatType(StaticUtils.getDecryptedValue(tempPass, threatType)));
                    threats.add(sResult);
                }while(cursor.moveToNext());

            }
            if(!cursor.isClosed()) {
                cursor.close();
            }

        }

        return threats;
    }

    /**
     * Builds the same list as getThreats from the same unfiltered query: one ScanResult per row,
     * with every text column decrypted.
     */
    synchronized public ArrayList<ScanResult> loadThreats(Context activity) {

        ArrayList<ScanResult> threats = new ArrayList<ScanResult>();

        Cursor cursor = DbProvider.contentResolver.query(MalwareRepoTable.contentUri, null, null, null, null);

        if(cursor != null){

            if(cursor.getCount() > 0){

                cursor.moveToFirst();

                String tempPass = Configuration.getEncryptionPassword(activity);

                do{

                    long recordId = cursor.getLong(cursor.getColumnIndex(MalwareRepoTable.idColumn));
                    String malwareName = cursor.getString(cursor.getColumnIndex(MalwareRepoTable.malwareNameColumn));
                    String malwarePath = cursor.getString(cursor.getColumnIndex(MalwareRepoTable.packagePathColumn));
                    String malwarePackageName = cursor.getString(cursor.getColumnIndex(MalwareRepoTable.packageNameColumn));
                    String threatType = cursor.getString(cursor.getColumnIndex(MalwareRepoTable.malwareTypeColumn));

                    ScanResult sResult = new ScanResult();
                    sResult.setId(recordId);
                    sResult.setMalwareName(StaticUtils.getDecryptedValue(tempPass, malwareName));
                    sResult.setPackageName(StaticUtils.getDecryptedValue(tempPass, malwarePackageName));
                    sResult.setPackagePath(StaticUtils.getDecryptedValue(tempPass, malwarePath));
                    sResult.setThreatLevel(parseThreatType(StaticUtils.getDecryptedValue(tempPass, threatType)));
                    threats.add(sResult);
                }while(cursor.moveToNext());

            }
            if(!cursor.isClosed()) {
                cursor.close();
            }
        }

        return threats;
    }

    synchronized public void addThreat(Context activity, ScanResult result) {

        // A null result is ignored. Otherwise the same encrypted columns as addThreats are written
        // for one row, and any exception is logged instead of being passed to the caller.
        if(result == null){
            return;
        }

        String temp = Configuration.getEncryptionPassword(activity);

        try{
            ContentValues contentValues= new ContentValues();
            contentValues.put(MalwareRepoTable.packageNameColumn, StaticUtils.getEncryptedValue(temp, result.getPackageName()));
            contentValues.put(MalwareRepoTable.packagePathColumn, StaticUtils.getEncryptedValue(temp, result.getPackagePath()));
            contentValues.put(MalwareRepoTable.malwareNameColumn, StaticUtils.getEncryptedValue(temp, result.getMalwareName()));
            contentValues.put(MalwareRepoTable.malwareTypeColumn, StaticUtils.getEncryptedValue(temp, result.getThreatLevel().name().toLowerCase()));
            DbProvider.contentResolver.insert(MalwareRepoTable.contentUri, contentValues);

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Deletes using the same encrypted package-name match as removeThreat, so every row stored
     * under that name is removed.
     */
    synchronized public void removeThreatEntry(Context activity, String packageName){

        String tempPass = Configuration.getEncryptionPassword(activity);
        String encryptedName = StaticUtils.getEncryptedValue(tempPass, packageName);

        String selection = MalwareRepoTable.packageNameColumn + " = ? ";
        String[] selectionArgs = new String[]{encryptedName};

        DbProvider.contentResolver.delete(MalwareRepoTable.contentUri, selection, selectionArgs);
    }

    synchronized public void clearThreats(Context activity) {

        // A null selection deletes every stored threat.
        DbProvider.contentResolver.delete(MalwareRepoTable.contentUri, null, null);

    }

    /**
     * Maps a decrypted level string to a ThreatLevel; the result for text that matches no constant
     * is decided by StaticUtils.getEnumFromString.
     */
    private static ThreatLevel parseThreatType(String type){
        return StaticUtils.getEnumFromString(ThreatLevel.class, type);
    }
}
