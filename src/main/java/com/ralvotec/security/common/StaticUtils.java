package com.ralvotec.security.common;

import android.content.Context;

import com.bd.android.shared.Utils;

public final class StaticUtils {

	private StaticUtils() {
	}

	/**
	 * EncryptionOperations.encrypt without the exception: "" when it fails (e.g. a null text).
	 */
	public static String getEncryptedValue(String pass, String plain) {
		try {
			return EncryptionOperations.encrypt(pass, plain);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * EncryptionOperations.decrypt without the exception: "" when it fails.
	 */
	public static String getDecryptedValue(String pass, String encrypted) {
		try {
			return EncryptionOperations.decrypt(pass, encrypted);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * The constant whose name equals the text, ignoring case; null when none does.
	 */
	public static <T extends Enum<T>> T getEnumFromString(Class<T> type, String text) {
		if (type != null && text != null) {
			for (T constant : type.getEnumConstants()) {
				if (constant.name().equalsIgnoreCase(text.trim())) {
					return constant;
				}
			}
		}
		return null;
	}

	public static boolean isPhoneConnected(Context context) {
		return Utils.isNetworkConnected(context);
	}
}
