package com.ralvotec.security.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.ralvotec.security.common.Configuration;
import com.ralvotec.security.common.StaticUtils;
import com.ralvotec.security.db.DbProvider;
import com.ralvotec.security.model.BlockedSite;
import com.ralvotec.security.tables.BlockedSitesTable;

import java.util.ArrayList;

public class UrlDao {

    private static UrlDao instance;

    private UrlDao(){

    }

    public static UrlDao getInstance() {
        if (instance == null) {
            instance = new UrlDao();
        }
        return instance;
    }

    /**
     * The form every URL is stored and looked up in: trimmed, lower case, without http://,
     * https://, www. and a trailing slash.
     */
    private static String normalise(String url) {

        String temp = url.trim().toLowerCase();
        if(temp.startsWith("http://")){
            temp = temp.substring(7);
        }
        if(temp.startsWith("https://")){
            temp = temp.substring(8);
        }
        if(temp.startsWith("www.")){
            temp = temp.substring(4);
        }
        if(temp.endsWith("/")){
            temp = temp.subSequence(0, temp.length() - 1).toString();
        }
        return temp;
    }

    synchronized public boolean containsUrl(Context context, String url) {

        String tempPass = Configuration.getEncryptionPassword();
        String encryptedUrl = StaticUtils.getEncryptedValue(tempPass, normalise(url));

        // Encryption is deterministic, so a row matches when it was stored from the same
        // normalised form.
        String selection = BlockedSitesTable.encryptedSiteUrl + " = ? ";
        String[] selectionArgs = new String[]{encryptedUrl};

        // Any positive count means at least one stored row has this normalised URL.
        long count = DbProvider.countRows(BlockedSitesTable.contentUri, selection, selectionArgs);
        return count > 0;
    }

    /**
     * Counts the rows stored from the same normalised URL.
     */
    synchronized public long countUrl(Context context, String url) {

        String tempPass = Configuration.getEncryptionPassword();
        String encryptedUrl = StaticUtils.getEncryptedValue(tempPass, normalise(url));

        String selection = BlockedSitesTable.encryptedSiteUrl + " ='" + encryptedUrl + "'";
        String[] selectionArgs = null;

        long count = DbProvider.countRows(BlockedSitesTable.contentUri, selection, selectionArgs);
        return count;
    }

    synchronized public void addUrl(Context context, String url) {

        String tempPass = Configuration.getEncryptionPassword();

        ContentValues contentValues = new ContentValues();
        // There is no duplicate check, so each repeated add of one URL creates another row, which
        // countUrl then reflects.
        contentValues.put(BlockedSitesTable.encryptedSiteUrl, StaticUtils.getEncryptedValue(tempPass, normalise(url)));

        DbProvider.contentResolver.insert(BlockedSitesTable.contentUri, contentValues);
    }

    synchronized public ArrayList<BlockedSite> getUrls(Context context) {
        ArrayList<BlockedSite> urls = new ArrayList<BlockedSite>();

        try {

            Cursor cursor = DbProvider.contentResolver.query(BlockedSitesTable.contentUri, null, null, null, null);

            if (cursor != null) {

                if (cursor.getCount() > 0) {

                    // The password is read only when the table has rows.
                    String tempPass = Configuration.getEncryptionPassword(context);
                    cursor.moveToFirst();

                    do {
                        String encryptedUrl = cursor.getString(cursor.getColumnIndex(BlockedSitesTable.encryptedSiteUrl));

                        // Rows whose stored or decrypted text is empty are left out, so the list
                        // can be shorter than the number countUrls reports, which counts every
                        // row.
                        if (!TextUtils.isEmpty(encryptedUrl)) {

                            String decryptedValue = StaticUtils.getDecryptedValue(tempPass, encryptedUrl);

                            if (!TextUtils.isEmpty(decryptedValue)) {
                                BlockedSite siteRecord = new BlockedSite();
                                siteRecord.setId(cursor.getInt(cursor.getColumnIndex(BlockedSitesTable.id)));
                                siteRecord.setUrl(decryptedValue);
                                urls.add(siteRecord);
                            }

                        }

                    } while (cursor.moveToNext());
                }
                if(!cursor.isClosed()) {
                    cursor.close();
                }
            }
        } catch(RuntimeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return urls;
    }

    synchronized public int countUrls(Context context) {
        String selection = null;
        String[] selectionArgs = null;
        int count = DbProvider.countRows(BlockedSitesTable.contentUri, selection, selectionArgs);
        return count;
    }

    synchronized public BlockedSite getUrlById(Context context, long id) {

        // Returns the first row with this id whose URL decrypts to non-empty text, or null when no
        // row qualifies or the query returns no cursor.
        String selection = BlockedSitesTable.id + " = " + String.valueOf(id);
        Cursor cursor = DbProvider.contentResolver.query(BlockedSitesTable.contentUri, null, selection, null, null);

        BlockedSite blockedSite = null;

        if (cursor != null){

            if(cursor.getCount() > 0){

                cursor.moveToFirst();

                String tempPass = Configuration.getEncryptionPassword();

                do{

                    String encryptedUrl = cursor.getString(cursor.getColumnIndex(BlockedSitesTable.encryptedSiteUrl));
                    if(!TextUtils.isEmpty(encryptedUrl)) {
                        String url = StaticUtils.getDecryptedValue(tempPass, encryptedUrl);
                        if(!TextUtils.isEmpty(url)) {

                            blockedSite = new BlockedSite();
                            blockedSite.setId(cursor.getInt(cursor.getColumnIndex(BlockedSitesTable.id)));
                            blockedSite.setUrl(url);
                            break;
                        }
                    }

                }while(cursor.moveToNext());

            }
            if(!cursor.isClosed()) {
                cursor.close();
            }

        }
        return blockedSite;
    }

    /**
     * Rewrites only the encrypted URL of the row matching the site's id, normalised as addUrl
     * stores it.
     */
    public synchronized void updateUrl(Context context, BlockedSite blockedSite) {

        String tempPass = Configuration.getEncryptionPassword();
        // Normalising here keeps updated rows matchable by containsUrl and countUrl, which
        // normalise their argument the same way.
        String encryptedValue = StaticUtils.getEncryptedValue(tempPass, normalise(blockedSite.getUrl()));

        ContentValues values = new ContentValues();
        values.put(BlockedSitesTable.encryptedSiteUrl, encryptedValue);

        DbProvider.contentResolver.update(BlockedSitesTable.contentUri, values, BlockedSitesTable.id + " = ? ", new String[]{String.valueOf(blockedSite.getId())});
    }
}
