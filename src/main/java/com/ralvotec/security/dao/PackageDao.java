/*
 * Keeps the list of locked app packages in the app-lock table. Each package name is stored
 * encrypted with the Configuration password, alongside the app's uid and a state of 0. Lookups and
 * deletes encrypt the given name and compare it with the stored column, so a match needs exactly
 * the text that was encrypted on insert, which addPackage trims first. getPackages decrypts the
 * rows in state 0 into a list of distinct names. All methods are synchronized on the single
 * instance returned by getInstance.
 */
package com.ralvotec.security.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.ralvotec.security.common.Configuration;
import com.ralvotec.security.common.StaticUtils;
import com.ralvotec.security.db.DbProvider;
import com.ralvotec.security.model.LockedApp;
import com.ralvotec.security.tables.AppLockTable;

import java.util.ArrayList;

public class PackageDao {

    private static PackageDao instance;

    private PackageDao(){

    }

    public static PackageDao getInstance() {
        if (instance == null) {
            instance = new PackageDao();
        }
        return instance;
    }

    /**
     * Trims before encrypting, matching the trimmed form that addPackage stored;
     * removePackageWithContext does the same with the password fetched through the context.
     */
    synchronized public void removePackage(Context context, String line) {

        String tempPass = Configuration.getEncryptionPassword();
        line = StaticUtils.getEncryptedValue(tempPass, line.trim());
        String selection = "package" + " = ?";
        String[] selectionArgs = new String[]{line};

        DbProvider.contentResolver.delete(AppLockTable.contentUri, selection, selectionArgs);
    }

    synchronized public void removePackageWithContext(Context context, String line) {

        String tempPass = Configuration.getEncryptionPassword(context);
        line = StaticUtils.getEncryptedValue(tempPass, line.trim());
        String selection = "package" + " = ?";
        String[] selectionArgs = new String[]{line};

        DbProvider.contentResolver.delete(AppLockTable.contentUri, selection, selectionArgs);
    }

    synchronized public void addPackage(Context context, LockedApp app) {

        String tempPass = Configuration.getEncryptionPassword(context);

        ContentValues contentValues = new ContentValues();
        contentValues.put("package", StaticUtils.getEncryptedValue(tempPass, app.getPackageName().trim()));
        contentValues.put("uid", app.getUid());
        // New rows always start in state 0, which is the only state getPackages reads.
        contentValues.put("state", 0);

        DbProvider.contentResolver.insert(AppLockTable.contentUri, contentValues);
    }

    synchronized public boolean hasPackage(Context context, String pgName) {
        String tempPass = Configuration.getEncryptionPassword(context);
        // Unlike the remove methods, this does not trim the name, so a name padded with spaces
        // finds nothing even when its trimmed form was stored by addPackage.
        String encryptedValue = StaticUtils.getEncryptedValue(tempPass, pgName);

        String selection = "package" + " ='" + encryptedValue + "'";
        String[] selectionArgs = null;

        long count = DbProvider.countRows(AppLockTable.contentUri, selection, selectionArgs);
        return count != 0;
    }

    synchronized public ArrayList<String> getPackages(Context context) {
        ArrayList<String> packages = new ArrayList<String>();

        String selection = "state" + " = 0 ";
        Cursor cursor = DbProvider.contentResolver.query(AppLockTable.contentUri, null, selection, null, null);

        if (cursor != null) {

            if (cursor.getCount() > 0) {

                cursor.moveToFirst();

                String tempPass = Configuration.getEncryptionPassword();

                do {

                    String pgName = cursor.getString(cursor.getColumnIndex("package"));

                    // Rows with an empty stored name are skipped rather than decrypted.
                    if (!TextUtils.isEmpty(pgName)) {
                        String decryptedValue = StaticUtils.getDecryptedValue(tempPass, pgName);
                        // Drops repeats, so two rows for one package produce a single list entry.
                        if (!packages.contains(decryptedValue)) {
                            packages.add(decryptedValue);
                        }
                    }

                } while (cursor.moveToNext());
            }
            if(!cursor.isClosed()) {
                cursor.close();
            }
        }

        return packages;
    }

}
