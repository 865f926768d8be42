package com.ralvotec.security;

import android.content.ContentProviderClient;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralvotec.security.db.DbProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Robolectric keeps static fields from test to test, while each test gets new files: this drops
 * the app's process-wide state so that a test starts as a new process would, and creates the
 * content provider as the platform creates a declared one.
 */
public final class TestProcess {

	private static final String AUTHORITY = "com.ralvotec.security";

	private TestProcess() {
	}

	/** A new process on this test's (empty) data; the provider comes from the manifest entry. */
	public static Context start() {
		dropStatics();
		Context context = RuntimeEnvironment.getApplication();
		ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(AUTHORITY);
		client.close();
		return context;
	}

	/** The process dies and starts again on the same files: every cache is gone. */
	public static void restart() {
		dropStatics();
		Robolectric.setupContentProvider(DbProvider.class, AUTHORITY);
	}

	private static void dropStatics() {
		SQLiteDatabase database = (SQLiteDatabase) set("com.ralvotec.security.db.TableDao", "database", null);
		if (database != null) database.close();
		SQLiteOpenHelper helper = (SQLiteOpenHelper) set("com.ralvotec.security.db.DbProvider", "dbHelper", null);
		if (helper != null) helper.close();
		set("com.ralvotec.security.db.DbProvider", "contentResolver", null);
		set("com.ralvotec.security.common.ApplicationSettings", "instance", null);
		set("com.ralvotec.security.common.Configuration", "encryptionPassword", null);
		set("com.ralvotec.security.common.Configuration", "user", null);
		set("com.ralvotec.security.common.Configuration", "userPassword", null);
		set("com.ralvotec.security.common.AccountStatus", "licenseStatus", 0);
		set("com.ralvotec.security.common.SecureEncryptionsOperations", "instance", null);
		set("com.ralvotec.security.common.SecureEncryptionsOperations", "secureKey", null);
		set("com.ralvotec.security.common.SecureEncryptionsOperations", "insecureKey", null);
		set("com.ralvotec.security.admin.DeviceAdminManager", "instance", null);
		set("com.bd.android.shared.scheduler.BDTaskScheduler", "instance", null);
	}

	private static Object set(String className, String fieldName, Object value) {
		try {
			Field field = Class.forName(className).getDeclaredField(fieldName);
			field.setAccessible(true);
			Object old = field.get(null);
			field.set(null, value);
			return old;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
