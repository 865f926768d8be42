/*
 * Checks the settings stores built on the app database. ApplicationSettings keeps name/value rows,
 * SITGlobalSettings keeps flags with install defaults, and Configuration keeps the encryption key
 * and the passcode lockout. Each test begins with TestProcess.start(). TestProcess.restart()
 * part-way through shows that values come back from the database, not from memory. One test reads
 * the app table directly through DatabaseHelper and writes through TableDao to see how rows are
 * laid out and encrypted.
 */
package com.ralvotec.security.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvotec.security.TestProcess;
import com.ralvotec.security.db.DatabaseHelper;
import com.ralvotec.security.db.TableDao;
import com.ralvotec.security.model.ScannerState;
import com.ralvotec.security.tables.AppTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

	private Context context;
	/**
	 * Fetched again at each use, so no instance from before a restart is held.
	 */
	private static ApplicationSettings settings() {
		return ApplicationSettings.getInstance();
	}

	@Before
	public void start() {
		context = TestProcess.start();
	}

	@Test
	public void settingIsReadBackAfterTheProcessRestarts() {
		settings().put(context, "login", "ann@example.com");
		// Writing the same name twice must leave one row with the later value, as the row count
		// below checks.
		settings().put(context, "login", "bob@example.com");
		TestProcess.restart();

		assertEquals("bob@example.com", settings().get(context, "login"));
		// A missing name reads as the empty string, or as the default given.
		assertEquals("", settings().get(context, "open_id"));
		assertEquals("none", settings().get(context, "open_id", "none"));

		// one row per name, the name in clear for the lookup, the value encrypted
		SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
		try (Cursor rows = db.rawQuery("SELECT value FROM app WHERE name = ?", new String[]{"login"})) {
			assertEquals(1, rows.getCount());
			rows.moveToFirst();
			// The stored text must not contain the plain value, which shows it is encrypted.
			assertFalse(rows.getString(0).contains("bob"));
		}
		// a value that can't be encrypted is stored as none, not as the row inserted before it
		TableDao dao = new TableDao(context, new AppTable());
		AppTable row = new AppTable();
		row.putString(AppTable.nameColumn, "lastLogin");
		row.putString(AppTable.valueColumn, "ann@example.com");
		dao.insert(row);
		row.putString(AppTable.valueColumn, null);
		dao.insert(row);
		dao.close();
		try (Cursor rows = db.rawQuery("SELECT value FROM app WHERE name = ? ORDER BY _id", new String[]{"lastLogin"})) {
			// ORDER BY _id and moveToLast pick the row written by the second insert.
			rows.moveToLast();
			assertTrue(rows.isNull(0));
		}
		db.close();

		// Deletion must persist, so after a restart the name reads as the empty string again.
		settings().delete(context, "login");
		TestProcess.restart();
		assertEquals("", settings().get(context, "login"));
	}

	@Test
	public void flagsHaveTheirDefaultsOnAFreshInstallAndKeepWhatIsSet() {
		// These defaults come back with nothing stored; the option getters return strings, not
		// numbers.
		assertTrue(SITGlobalSettings.getParentalStatus(context));
		assertTrue(SITGlobalSettings.getWebSecurity(context));
		assertTrue(SITGlobalSettings.getActivityMonitor(context));
		assertFalse(SITGlobalSettings.getGeoLocation(context));
		assertEquals("5", SITGlobalSettings.getAutoLockOptions(context));
		assertEquals("30", SITGlobalSettings.getBlockApp(context));
		assertEquals("3", SITGlobalSettings.getInvalidPIN(context));
		assertEquals(ScannerState.NONE, SITGlobalSettings.getScannerState(context));

		// After checkSecurityOptions the browser override is on. It stays on with web security off
		// while parental control is on, and goes off once both are off.
		SITGlobalSettings.checkSecurityOptions(context);
		assertTrue(SITGlobalSettings.getBrowserOverrideStatus(context));
		SITGlobalSettings.setWebSecurity(context, false);
		assertTrue(SITGlobalSettings.getBrowserOverrideStatus(context));
		SITGlobalSettings.setParentalStatus(context, false);
		assertFalse(SITGlobalSettings.getBrowserOverrideStatus(context));

		SITGlobalSettings.setBlockApp(context, "10");
		SITGlobalSettings.setScannerState(context, ScannerState.INFECTED);
		TestProcess.restart();
		assertFalse(SITGlobalSettings.getParentalStatus(context));
		assertFalse(SITGlobalSettings.getWebSecurity(context));
		assertEquals("10", SITGlobalSettings.getBlockApp(context));
		// The scanner state is stored under scannerStatus as the enum's lower-case name and read
		// back into the enum.
		assertEquals("infected", settings().get(context, "scannerStatus"));
		assertEquals(ScannerState.INFECTED, SITGlobalSettings.getScannerState(context));
	}

	@Test
	public void encryptionKeyIsOnePerInstallWhateverTheSession() {
		// The context form yields a key, and the no-argument form must return the same value.
		String key = Configuration.getEncryptionPassword(context);
		assertNotNull(key);
		assertEquals(key, Configuration.getEncryptionPassword());

		// Logging a user in and clearing the session must leave the key as it was, so it belongs
		// to the install, not to the user.
		Configuration.setUser("ann@example.com");
		Configuration.setUserPassword(context, "1234");
		assertTrue(Configuration.isUserLogged());
		assertEquals(key, Configuration.getEncryptionPassword());
		Configuration.clear();
		assertFalse(Configuration.isUserLogged());
		assertEquals(key, Configuration.getEncryptionPassword(context));

		TestProcess.restart();
		assertEquals(key, Configuration.getEncryptionPassword());
		assertEquals(key, Configuration.getEncryptionPassword(context));
	}

	@Test
	public void wrongPasscodesBlockForTheBlockPeriod() {
		assertEquals(0, Configuration.getLoginTries(context));
		assertTrue(Configuration.getElapsedTime(context) <= 0);

		// After two failed tries, with the block option at its default of "30", the remaining
		// block time lies between 29 and 30 minutes.
		Configuration.increaseLoginTries(context);
		Configuration.increaseLoginTries(context);
		assertEquals(2, Configuration.getLoginTries(context));
		long left = Configuration.getElapsedTime(context);
		assertTrue(left > 29 * 60 * 1000 && left <= 30 * 60 * 1000);
		// Setting the option to "0" ends the block at once, so the remaining time is worked out
		// from the current option on each call.
		SITGlobalSettings.setBlockApp(context, "0");
		assertTrue(Configuration.getElapsedTime(context) <= 0);

		// The default is restored before the reset, so the zero remaining time below comes from
		// the reset itself.
		SITGlobalSettings.setBlockApp(context, "30");
		Configuration.resetLoginTries(context);
		assertEquals(0, Configuration.getLoginTries(context));
		assertTrue(Configuration.getElapsedTime(context) <= 0);
	}
}
