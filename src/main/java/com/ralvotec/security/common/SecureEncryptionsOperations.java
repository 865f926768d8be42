/*
 * Encrypts and decrypts UTF-8 text with AES keys built from a PIN, and exchanges ciphertext as
 * uppercase hex. Two keys are cached in static fields, each with the PIN it came from, and a key
 * is rederived only when the PIN differs. The secure key comes from PBKDF2 over a salt kept in the
 * app's files directory and serves both encryption and decryption. The insecure key comes from
 * InsecureSHA1PRNGKeyDerivator and is used here only to decrypt. init must give the singleton a
 * Context before the secure key is first derived, because reading or creating the salt file needs
 * it.
 */
package com.ralvotec.security.common;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Handles encryption/decryption of data with AES keys derived from
 * the PIN provided.
 *
 */
public class SecureEncryptionsOperations {
	
	private static SecureEncryptionsOperations instance;
	/**
	 * IV_SIZE is 16 bytes, and the insecure key is also derived at this length. KEY_SIZE is 256/8
	 * = 32 bytes, used for the secure key and for the salt length.
	 */
	private final static int IV_SIZE = 16;
	private final static int KEY_SIZE = 256/8;
	
	/**
	 * The PIN's UTF-8 bytes go to InsecureSHA1PRNGKeyDerivator for keySize bytes, which are
	 * wrapped as an AES key. decryptInSecureKey asks for 16 bytes, giving AES-128.
	 */
	public static SecretKey deriveKeyInsecurely(String pin, int keySize) {
		byte[] pinBytes = pin.getBytes(Charset.forName("UTF-8"));
		byte[] derivedKey = InsecureSHA1PRNGKeyDerivator.deriveInsecureKey(pinBytes, keySize);
		return new SecretKeySpec(derivedKey, "AES");
	}
	
	private static byte[] decryptData(byte[] encryptedBytes, SecretKey key) throws Exception {
		return encryptOrDecrypt(encryptedBytes, key, false);
	}
	
	private static byte[] encryptData(byte[] secret, SecretKey key) throws Exception {
		return encryptOrDecrypt(secret, key, true);
	}
	
	/**
	 * A new cipher is built on each call. ECB with PKCS5 padding takes no IV, and encryption pads
	 * to a multiple of 16 bytes, so 5 plaintext bytes become 16. Decryption throws if the input
	 * length or padding is wrong, for example under the wrong key.
	 */
	private static byte[] encryptOrDecrypt(byte[] encryptedBytes, SecretKey key, boolean encrypt) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(encryptedBytes);
	}
	
	private static final String HEX = "0123456789ABCDEF";
	/**
	 * Writes the high nibble, then the low one. The 0x0f mask removes sign extension, so byte -1
	 * becomes "FF" and not an index error.
	 */
	private static void appendHex(StringBuffer sb, byte b) {
		sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
	}
	
	/**
	 * Creates the single instance on first call. Its Context stays null until init is called.
	 */
	public static SecureEncryptionsOperations getInstance() {
		if(instance == null)
			instance = new SecureEncryptionsOperations();
		return instance;
	}
	
	/**
	 * Parses two hex digits per byte, and byteValue wraps "FF" (255) to -1. Integer division
	 * ignores an odd trailing character, so "0A1" yields the one byte 0x0A. A non-hex pair throws
	 * NumberFormatException.
	 */
	public static byte[] toByte(String hexString) {
		int len = hexString.length()/2;
		byte[] result = new byte[len];
		for (int i = 0; i < len; i++)
			result[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2),16).byteValue();
		return result;
	}
	
	/**
	 * A null buffer gives an empty string. Otherwise each byte becomes two characters, so 16 bytes
	 * give 32.
	 */
	public static String toHex(byte[] buf) {
		if (buf == null)
			return "";
		StringBuffer result = new StringBuffer(2*buf.length);
		for (int i = 0; i < buf.length; i++) {
			appendHex(result, buf[i]);
		}
		return result.toString();
	}
	
	private Context app;
	public static SecretKey secureKey;
	public static SecretKey insecureKey;
	// The PINs the two keys were derived from: another PIN derives its own key.
	private static String securePin, insecurePin;
	
	private SecureEncryptionsOperations() {		
	}
	
	private boolean fileExists(String filename) {
		File file = app.getFilesDir();
		File file2 = new File(file, filename);
		return file2.exists();
	}
	
	/**
	 * Loops because read may return fewer bytes than asked. It fills the whole buffer or throws
	 * RuntimeException if the file ends early, so a salt file shorter than 32 bytes fails key
	 * derivation.
	 */
	private int readBytesFromFile(String filename, byte[] bytes) {
		FileInputStream in = null;
		int offset = 0;
		try {
			in = app.openFileInput(filename);
			while(offset < bytes.length) {
				int bytesRead = in.read(bytes, offset, bytes.length - offset);
				if(bytesRead <= 0)
					throw new RuntimeException("Couldn't read from: " + filename);
				offset += bytesRead;
			}
			return offset;
		} catch (IOException e) {
			throw new RuntimeException("Couldn't read from " + filename, e);
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * The first call makes a random salt and saves it. Later calls read the same bytes back, so
	 * one PIN derives the same secure key across runs and earlier ciphertext still decrypts.
	 */
	private void readFromFileOrCreateRandom(String filename, byte[] bytes) {
		if(fileExists(filename)) {
			readBytesFromFile(filename, bytes);
		} else {
			SecureRandom sr = new SecureRandom();
			sr.nextBytes(bytes);
			writeToFile(filename, bytes);
		}
	}
	
	private byte[] retrieveSalt() {
		byte[] salt = new byte[KEY_SIZE];
		readFromFileOrCreateRandom("salt", salt);
		return salt;
	}
	
	/**
	 * Wraps I/O failures in RuntimeException. It is called only after fileExists has returned
	 * false for this name.
	 */
	private void writeToFile(String filename, byte[] bytes) {
		FileOutputStream out = null;
		try {
			out = app.openFileOutput(filename, Context.MODE_APPEND);
			out.write(bytes);
		} catch (IOException e) {
			throw new RuntimeException("Couldn't write to " + filename, e);
		} finally {
			if(out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Decrypts hex ciphertext with the insecure key, rederiving the key when none is cached or the
	 * PIN differs from the cached one.
	 */
	public String decryptInSecureKey(String pin, String hexEncryptedSecret) throws Exception {
		
		byte[] encryptedSecretBytes = toByte(hexEncryptedSecret);
		
		if(insecureKey == null || !pin.equals(insecurePin)) {
			insecureKey = deriveKeyInsecurely(pin, IV_SIZE);
			insecurePin = pin;
		}
		
		byte[] secretBytes = decryptData(encryptedSecretBytes, insecureKey);
		
		String secretText = new String(secretBytes, Charset.forName("UTF-8"));
		
		return secretText;
	}
	
	/**
	 * Shares the secure-key cache with encryptData, so encrypting and then decrypting with one PIN
	 * derives the key only once.
	 */
	public String decryptSecureKey(String pin, String hexEncryptedSecret) throws Exception {
		
		byte[] encryptedSecretBytes = toByte(hexEncryptedSecret);
		
		if(secureKey == null || !pin.equals(securePin)) {
			secureKey = deriveKeySecurely(pin, KEY_SIZE);
			securePin = pin;
		}
		
		byte[] secretBytes = decryptData(encryptedSecretBytes, secureKey);
		
		String secretText = new String(secretBytes, Charset.forName("UTF-8"));
		
		return secretText;
	}
	
	/**
	 * Runs PBKDF2 with HMAC-SHA1, 1000 iterations and the stored salt, and requests keySize*8
	 * bits, so 32 bytes ask for 256. The raw bytes are rewrapped as an AES key, and any failure
	 * becomes a RuntimeException.
	 */
	private SecretKey deriveKeySecurely(String pin, int keySize) {
		PBEKeySpec keySpec = new PBEKeySpec(
				pin.toCharArray(),
				retrieveSalt(),
				1000,
				keySize*8);
		try {
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			SecretKey key = keyFactory.generateSecret(keySpec);
			byte[] keyBytes = key.getEncoded();
			return new SecretKeySpec(keyBytes, "AES");
		} catch(Exception e) {
			throw new RuntimeException("Deal with exceptions properly!", e);
		}
	}
	
	/**
	 * Returns uppercase hex of the AES output, so a 5-byte text gives 16 cipher bytes and 32 hex
	 * characters. decryptSecureKey with the same PIN reverses it.
	 */
	public String encryptData(String pin, String secretText) throws Exception {
		
		if(secureKey == null || !pin.equals(securePin)) {
			secureKey = deriveKeySecurely(pin, KEY_SIZE);
			securePin = pin;
		}
		
		byte[] encryptedSecretBytes = encryptData(
				secretText.getBytes(Charset.forName("UTF-8")),
				secureKey);
		
		String hexEncryptedSecret = toHex(encryptedSecretBytes);
		
		return hexEncryptedSecret;
	}
	
	/**
	 * Must run before the secure key is first derived, since fileExists and the file streams all
	 * use this Context.
	 */
	public void init(Context context) {
		this.app = context;
	}
	
}
