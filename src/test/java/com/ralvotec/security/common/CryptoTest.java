/*
 * Exercises the app's encryption helpers, from the text encryption used for stored database values
 * and the wrappers that swallow its errors, to seed-based key derivation and PIN-protected secrets
 * kept with a salt file. It also checks the lookup that turns a stored enum name back into its
 * constant. Only the PIN test needs a process. It restarts that process to show a new
 * SecureEncryptionsOperations instance still decrypts what the earlier one encrypted.
 */
package com.ralvotec.security.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.ralvotec.security.TestProcess;
import com.ralvotec.security.malware.ThreatLevel;
import com.ralvotec.security.model.ScannerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

	@Test
	public void storedTextEncryptionIsDeterministicAndRoundTrips() throws Exception {
		String cipher = EncryptionOperations.encrypt("key-1", "com.example.app");
		// Output must be upper-case hex in whole 32-character groups, that is whole 16-byte
		// blocks. Equal output for equal key and text shows encryption is deterministic, with no
		// random part.
		assertTrue(cipher, cipher.matches("([0-9A-F]{32})+"));
		assertEquals(cipher, EncryptionOperations.encrypt("key-1", "com.example.app"));
		assertNotEquals(cipher, EncryptionOperations.encrypt("key-2", "com.example.app"));
		assertEquals("com.example.app", EncryptionOperations.decrypt("key-1", cipher));
		assertEquals("", EncryptionOperations.decrypt("key-1", EncryptionOperations.encrypt("key-1", "")));
		// Decrypting with the wrong key must throw rather than return altered text.
		try {
			EncryptionOperations.decrypt("key-2", cipher);
			fail("decrypted with the wrong key");
		} catch (Exception expected) {
		}

		// the swallowing wrappers the DAOs use
		assertEquals(cipher, StaticUtils.getEncryptedValue("key-1", "com.example.app"));
		assertEquals("com.example.app", StaticUtils.getDecryptedValue("key-1", cipher));
		// The wrappers turn a null key or value into the empty string, and a failed decryption
		// into the empty string instead of an exception.
		assertEquals("", StaticUtils.getEncryptedValue("key-1", null));
		assertEquals("", StaticUtils.getEncryptedValue(null, "text"));
		assertEquals("", StaticUtils.getDecryptedValue("key-2", cipher));
	}

	@Test
	public void keyDerivationGivesTheAskedSizeFromTheSeedAlone() {
		// Derivation depends only on the seed bytes and the length. Two calls agree, the 16-byte
		// key is the first 16 bytes of the 32-byte one, and changing one seed character changes
		// the key.
		byte[] key = InsecureSHA1PRNGKeyDerivator.deriveInsecureKey("1234".getBytes(), 32);
		assertEquals(32, key.length);
		assertArrayEquals(key, InsecureSHA1PRNGKeyDerivator.deriveInsecureKey("1234".getBytes(), 32));
		byte[] shorter = InsecureSHA1PRNGKeyDerivator.deriveInsecureKey("1234".getBytes(), 16);
		for (int i = 0; i < 16; i++) assertEquals(key[i], shorter[i]);
		assertNotEquals(SecureEncryptionsOperations.toHex(shorter),
				SecureEncryptionsOperations.toHex(InsecureSHA1PRNGKeyDerivator.deriveInsecureKey("1235".getBytes(), 16)));
	}

	@Test
	public void enumsComeBackFromTheirStoredLowerCaseNames() {
		// Lookup ignores case, so "caution" and "TrackWare" find their constants, while an unknown
		// name or null gives null.
		assertEquals(ScannerState.CAUTION, StaticUtils.getEnumFromString(ScannerState.class, "caution"));
		assertEquals(ThreatLevel.TRACKWARE, StaticUtils.getEnumFromString(ThreatLevel.class, "TrackWare"));
		assertNull(StaticUtils.getEnumFromString(ThreatLevel.class, "unknown"));
		assertNull(StaticUtils.getEnumFromString(ThreatLevel.class, null));
	}

	@Test
	public void pinKeysDecryptWhatTheyEncrypted() throws Exception {
		// A process is needed because the PIN key uses a 32-byte salt file in the app's files
		// directory, checked below.
		Context context = TestProcess.start();
		SecureEncryptionsOperations pinCrypto = SecureEncryptionsOperations.getInstance();
		String secret = pinCrypto.encryptData("4321", "unlock secret");
		assertEquals("unlock secret", pinCrypto.decryptSecureKey("4321", secret));
		assertEquals(32, new File(context.getFilesDir(), "salt").length());
		// after a PIN change, the new PIN's own key
		String changed = pinCrypto.encryptData("1234", "unlock secret");
		assertNotEquals(secret, changed);
		assertEquals("unlock secret", pinCrypto.decryptSecureKey("1234", changed));

		// a new process derives the same key from the kept salt
		TestProcess.restart();
		pinCrypto = SecureEncryptionsOperations.getInstance();
		assertEquals("unlock secret", pinCrypto.decryptSecureKey("4321", secret));
		// legacy secrets: AES under the SHA1-derived 128-bit key
		assertEquals("old secret", pinCrypto.decryptInSecureKey("4321", EncryptionOperations.encrypt("4321", "old secret")));
	}
}
