package com.ralvotec.security.common;

import android.content.Context;

import java.security.SecureRandom;

/**
 * The signed-in session (user and passcode, in memory only), the failed passcode tries with the
 * block that follows them, and the key that stored values are encrypted with.
 */
public final class Configuration {

	private static final String KEY_ENCRYPTION = "encryptionKey";
	private static final String KEY_LOGIN_TRIES = "loginTries";
	private static final String KEY_LAST_LOGIN_TRY = "lastLoginTry";

	private static String user;
	private static String userPassword;
	private static String encryptionPassword;

	private Configuration() {
	}

	/**
	 * The per-install key for stored values: made at random on first use and kept in the
	 * preferences. It does not depend on the passcode or the session, so rows written before
	 * sign-in are found after it.
	 */
	public static synchronized String getEncryptionPassword(Context context) {
		if (encryptionPassword == null) {
			ApplicationSettings settings = ApplicationSettings.getInstance();
			String stored = settings.getPref(context, KEY_ENCRYPTION);
			if (stored == null) {
				byte[] random = new byte[16];
				new SecureRandom().nextBytes(random);
				stored = SecureEncryptionsOperations.toHex(random);
				settings.putPref(context, KEY_ENCRYPTION, stored);
			}
			encryptionPassword = stored;
		}
		return encryptionPassword;
	}

	/**
	 * The same key as getEncryptionPassword(Context), once that has run: the settings store and
	 * DbProvider's start load it. Null before.
	 */
	public static synchronized String getEncryptionPassword() {
		return encryptionPassword;
	}

	public static synchronized void setUser(String name) {
		user = name;
	}

	public static synchronized void setUserPassword(Context context, String password) {
		userPassword = password;
	}

	public static synchronized String getUserPassword() {
		return userPassword;
	}

	public static synchronized boolean isUserLogged() {
		return userPassword != null;
	}

	/**
	 * Ends the session. The tries and the encryption key stay.
	 */
	public static synchronized void clear() {
		user = null;
		userPassword = null;
	}

	public static int getLoginTries(Context context) {
		return (int) ApplicationSettings.getInstance().getLongPref(context, KEY_LOGIN_TRIES, 0);
	}

	/**
	 * Counts a wrong passcode and notes when it was typed: the block runs from then.
	 */
	public static void increaseLoginTries(Context context) {
		ApplicationSettings settings = ApplicationSettings.getInstance();
		settings.putLongPref(context, KEY_LOGIN_TRIES, getLoginTries(context) + 1);
		settings.putLongPref(context, KEY_LAST_LOGIN_TRY, System.currentTimeMillis());
	}

	public static void resetLoginTries(Context context) {
		ApplicationSettings settings = ApplicationSettings.getInstance();
		settings.putLongPref(context, KEY_LOGIN_TRIES, 0);
		settings.deletePref(context, KEY_LAST_LOGIN_TRY);
	}

	/**
	 * Milliseconds left of the block that follows the last wrong passcode (its length is
	 * SITGlobalSettings.getBlockApp minutes); 0 or less when it is over or there was none.
	 */
	public static long getElapsedTime(Context context) {
		long minutes;
		try {
			minutes = Long.parseLong(SITGlobalSettings.getBlockApp(context));
		} catch (NumberFormatException e) {
			minutes = 30;
		}
		long lastTry = ApplicationSettings.getInstance().getLongPref(context, KEY_LAST_LOGIN_TRY, 0);
		if (lastTry == 0) {
			return 0;
		}
		return lastTry + minutes * 60 * 1000 - System.currentTimeMillis();
	}
}
