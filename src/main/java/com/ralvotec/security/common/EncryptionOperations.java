package com.ralvotec.security.common;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;

/**
 * Deterministic encryption of stored strings: AES/ECB with a 128-bit key derived from the
 * password, upper-case hex out. Equal texts under one password give equal ciphertexts, so rows
 * are found by comparing ciphertexts.
 */
public final class EncryptionOperations {

	private static final int KEY_SIZE = 128 / 8;

	private EncryptionOperations() {
	}

	public static String encrypt(String key, String plain) throws Exception {
		byte[] bytes = cipher(key, Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8));
		return SecureEncryptionsOperations.toHex(bytes);
	}

	public static String decrypt(String key, String encrypted) throws Exception {
		byte[] bytes = cipher(key, Cipher.DECRYPT_MODE).doFinal(SecureEncryptionsOperations.toByte(encrypted));
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private static Cipher cipher(String key, int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, SecureEncryptionsOperations.deriveKeyInsecurely(key, KEY_SIZE));
		return cipher;
	}
}
