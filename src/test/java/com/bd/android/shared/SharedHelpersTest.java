/*
 * Runs the shared helpers under Robolectric against the application context. It checks file and
 * string digests and their error values, the SQL that DatabaseHelper builds, and its insert,
 * delete, query and version-upgrade path. It also checks the contents of the foreground
 * notification, including the case with no launcher, and that SafFileAccess reports a missing file
 * under a tree Uri.
 */
package com.bd.android.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.bd.android.shared.fileaccess.SafFileAccess;
import com.bd.android.shared.notifications.NotificationsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SharedHelpersTest {

    /**
     * This is the Robolectric application context, which every test uses for its cache dir,
     * database files and resources.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void digestsHashFilesAndStrings() throws Exception {
        File file = new File(context.getCacheDir(), "abc.bin");
        Files.write(file.toPath(), "abc".getBytes());

        // This is the standard MD5 value for the three bytes "abc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Digests.fileMd5(file.getPath()));
        // A missing file yields the string "digesterror" rather than an exception.
        assertEquals("digesterror", Digests.fileMd5(file.getPath() + ".missing"));
        // The true flag is expected to give upper-case hex; only the start of the SHA-256 digest
        // of "abc" is compared.
        assertTrue(Digests.hashString("SHA-256", "abc", true).startsWith("BA7816BF8F01CFEA"));
        // An unknown algorithm name yields an empty string.
        assertEquals("", Digests.hashString("NO-SUCH-ALG", "abc", false));
    }

    @Test
    public void databaseHelperCreatesUpgradesAndKeepsRows() {
        // This helper passes a null callback and is used only to build SQL; the list holds the
        // table name followed by name/type pairs.
        final String createSql = new DatabaseHelper(context, "helper.db", 1, null)
                .buildCreateTableSql(new ArrayList<>(Arrays.asList("items", "name", "TEXT", "size", "INTEGER")));
        // The spacing and trailing semicolon must match exactly, because the whole string is
        // compared.
        assertEquals("CREATE TABLE IF NOT EXISTS items ( name TEXT , size INTEGER);", createSql);
        // An array is used so the anonymous callback can record both versions while the local
        // reference stays final.
        final int[] upgrade = new int[2];
        DatabaseHelper.DbCallback callback = new DatabaseHelper.DbCallback() {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(createSql);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldDbVersion, int newDbVersion) {
                upgrade[0] = oldDbVersion;
                upgrade[1] = newDbVersion;
            }
        };
        DatabaseHelper helper = new DatabaseHelper(context, "helper.db", 1, callback);
        for (String name : new String[]{"a.apk", "b.apk"}) {
            ContentValues row = new ContentValues();
            row.put("name", name);
            // Both "a.apk" and "b.apk" have length 5, so after a.apk is deleted the size = 5 query
            // can return only b.apk.
            row.put("size", name.length());
            helper.insertRow("items", row);
        }
        helper.deleteRows("items", "name = 'a.apk'");
        try (Cursor c = helper.runQuery("SELECT name FROM items WHERE size = ?", new String[]{"5"})) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("b.apk", c.getString(0));
        }
        helper.close();

        // Opening helper.db at version 2 after version 1 must call onUpgrade with 1 and 2.
        new DatabaseHelper(context, "helper.db", 2, callback).getWritableDatabase().close();
        assertEquals(1, upgrade[0]);
        assertEquals(2, upgrade[1]);
    }

    @Test
    public void foregroundNotificationUsesTheAppsStringsLogoAndColour() {
        Notification notification = NotificationsUtils
                .createForegroundNotification(context, android.R.color.holo_red_dark).build();

        assertEquals("foreground_services", notification.getChannelId());
        // The title and text come from the app's string resources.
        assertEquals("Ralvotec protection", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Scanning for threats", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.notification_app_logo, notification.getSmallIcon().getResId());
        assertEquals(context.getColor(android.R.color.holo_red_dark), notification.color);
        // The content intent is expected to target a component in this app's package.
        assertEquals(context.getPackageName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getPackageName());

        // Changes only the reported package name, to one with no launcher activity, so that no
        // content intent is attached.
        Context noLauncher = new ContextWrapper(context) {
            @Override
            public String getPackageName() {
                return "com.example.nolauncher";
            }
        };
        assertNull(NotificationsUtils.createForegroundNotification(noLauncher, 0).build().contentIntent);
    }

    @Test
    public void fileAccessFindsNoFileUnderAMissingFolder() {
        SafFileAccess access = new SafFileAccess();
        // The context and file fields are set by reflection instead of through the normal setup.
        ReflectionHelpers.setField(access, "context", context);
        ReflectionHelpers.setField(access, "file", new File("/storage/root/dir/f.txt"));
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.example.documents", "root");

        // The tree root is not present, so exists reports false for the file beneath it.
        assertFalse(ReflectionHelpers.<Boolean>callInstanceMethod(access, "exists", ClassParameter.from(Uri.class, tree)));
    }
}
