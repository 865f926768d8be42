/*
 * Process-wide settings store with two separate backends: name/value rows in the app table,
 * reached through TableDao, and the default SharedPreferences, used by the Pref, Boolean and Long
 * methods. Values written to the table by put are also kept in an in-memory cache whose keys and
 * values are encrypted, and get checks that cache before querying the table. Every instance method
 * is synchronized on the one instance, so a put's delete, insert and cache update never interleave
 * with another call.
 */
package com.ralvotec.security.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralvotec.security.db.DbRecord;
import com.ralvotec.security.db.TableDao;
import com.ralvotec.security.tables.AppTable;

import java.util.Hashtable;
import java.util.List;

public class ApplicationSettings {

	private static ApplicationSettings instance;
	/**
	 * Maps encrypted name to encrypted value; only put fills it and delete clears it by name, so
	 * values get reads from the table are not cached, and each later get for them queries the
	 * table again.
	 */
	Hashtable<String, String> cache = new Hashtable<String, String>();

	private ApplicationSettings() {

	}

	public static ApplicationSettings getInstance() {
		if (instance == null) {
			instance = new ApplicationSettings();
		}
		return instance;
	}

	/**
	 * Removes every row whose name column equals name, then the cached entry; if encrypting the
	 * name throws, the exception is printed and any cached value for the name stays, so get keeps
	 * returning it.
	 */
	public synchronized void delete(Context context, String name) {
		TableDao dao = new TableDao(context, new AppTable());
		AppTable table = new AppTable();
		table.putString(AppTable.nameColumn, name);
		table.putString(AppTable.valueColumn, "");
		dao.delete(AppTable.nameColumn, name);
		dao.close();
		try {
			String enName = EncryptionOperations.encrypt(
					"ENCRYPTION_KEY_PLACEHOLDER", name);
			cache.remove(enName);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public synchronized void deletePref(Context context, String name) {
		SharedPreferences preference = PreferenceManager
				.getDefaultSharedPreferences(context);
		try {
			SharedPreferences.Editor editor = preference.edit();
			editor.remove(name);
			editor.commit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A missing name yields an empty string rather than null.
	 */
	public synchronized String get(Context context, String name) {
		return get(context, name, "");
	}

	/**
	 * With no stored value this gives false; the one-key getLongPref below gives 0 and getPref
	 * gives null.
	 */
	public synchronized boolean getBoolean(Context context, String key) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(key, false);
	}

	public synchronized long getLongPref(Context context, String key) {
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(
				key, 0);
	}

	public synchronized String getPref(Context context, String name) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString(name, null);
	}

	/**
	 * Deleting before inserting keeps at most one row per key, so repeated puts replace rather
	 * than add; the cache changes only after the table write, and if encryption throws, the cache
	 * keeps any earlier value for the key.
	 */
	public synchronized void put(Context context, String key, String value) {
		TableDao dao = new TableDao(context, new AppTable());
		AppTable appTable = new AppTable();
		appTable.putString(AppTable.nameColumn, key);
		appTable.putString(AppTable.valueColumn, value);
		dao.delete(AppTable.nameColumn, key);
		dao.insert(appTable);
		dao.close();
		try {
			String enKey = EncryptionOperations.encrypt(
					"ENCRYPTION_KEY_PLACEHOLDER", key);
			String enValue = EncryptionOperations.encrypt(
					"ENCRYPTION_KEY_PLACEHOLDER", value);
			cache.put(enKey, enValue);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@SuppressLint("CommitPrefEdits")
	public synchronized void putBoolean(Context context, String key,
			boolean value) {
		SharedPreferences spref = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = spref.edit();
		editor.putBoolean(key, value);
		// commit writes synchronously on the calling thread, and its boolean result is not
		// checked.
		editor.commit();
	}

	public synchronized void putLongPref(Context context, String key,
			long value) {
		SharedPreferences spref = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = spref.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	public synchronized void putPref(Context context, String key, String value) {
		SharedPreferences preference = PreferenceManager
				.getDefaultSharedPreferences(context);
		try {
			SharedPreferences.Editor editor = preference.edit();
			editor.putString(key, value);
			editor.commit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A cache hit is decrypted and returned directly; any encryption or decryption failure is
	 * printed and the lookup falls through to the table, where the first matching row's value wins
	 * and defaultValue is returned when no row matches.
	 */
	public synchronized String get(Context context, String name,
			String defaultValue) {
		try {
			String enName = EncryptionOperations.encrypt(
					"ENCRYPTION_KEY_PLACEHOLDER", name);
			if (cache.containsKey(enName)) {
				String enValue = cache.get(enName);
				return EncryptionOperations.decrypt(
						"ENCRYPTION_KEY_PLACEHOLDER", enValue);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		TableDao dao = new TableDao(context, new AppTable());
		List<DbRecord> records = dao.query("name='" + name + "'", null);
		String value = defaultValue;
		if (records.size() > 0) {
			value = records.get(0).getString(AppTable.valueColumn);
		}
		dao.close();
		return value;
	}

	public synchronized String getPref(Context context, String key,
			String defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString(key, defaultValue);
	}

	public synchronized boolean getBoolean(Context context, String key,
			boolean defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(key, defaultValue);
	}

	public synchronized long getLongPref(Context context, String key,
			long defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(
				key, defaultValue);
	}

	/**
	 * Keys shared with other classes; AccountStatus, for one, reads KEY_PURCHASE_TYPE through
	 * getLongPref.
	 */
	public static final String KEY_USERNAME = "login";
	public static final String KEY_PASSWORD = "reg_password";
	public static final String KEY_IS_SIGN_IN = "is_sign_in";
	public static final String KEY_IS_GOOGLE_ID = "is_google_in";
	public static final String KEY_PURCHASE_TYPE = "purchasetype";
	public static final String KEY_SUBS_JSON = "subsjsonvalue";
	public static final String KEY_GRACE_PERIOD = "graceperiod";
	public static final String KEY_PID = "sit_pid";
	public static final String KEY_PID_PRIOR_Q = "sit_pid_prior_andq";
	public static final String KEY_CHANGED_PID = "sit_change_pid";
}
