package com.ralvotec.security.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Derives a key of any size from a seed, deterministically: the concatenated SHA-1 digests of
 * the seed followed by a 4-byte block counter (0, 1, ...), cut to the asked size. Kept for the
 * legacy PIN keys; it has no salt or stretching.
 */
public final class InsecureSHA1PRNGKeyDerivator {

	private InsecureSHA1PRNGKeyDerivator() {
	}

	public static byte[] deriveInsecureKey(byte[] seed, int keySizeBytes) {
		MessageDigest sha1;
		try {
			sha1 = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		byte[] key = new byte[keySizeBytes];
		for (int offset = 0, counter = 0; offset < keySizeBytes; counter++) {
			sha1.update(seed);
			sha1.update(new byte[]{(byte) (counter >>> 24), (byte) (counter >>> 16),
					(byte) (counter >>> 8), (byte) counter});
			byte[] block = sha1.digest();
			int n = Math.min(block.length, keySizeBytes - offset);
			System.arraycopy(block, 0, key, offset, n);
			offset += n;
		}
		return key;
	}
}
