/*
 * Checks how AccountStatus turns a licence-server reply into licence state, and how it falls back
 * to the copy kept from an earlier reply. Each test begins in a fresh process from
 * TestProcess.start(). TestProcess.restart() between steps drops in-memory objects, so any value
 * read afterwards has to come from storage. reply() builds a well-formed reply, and stored() reads
 * the kept copy. The expiry test also writes a purchase type into ApplicationSettings, and that
 * changes whether a full mobile licence at zero days counts as valid.
 */
package com.ralvotec.security.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralvotec.security.TestProcess;
import com.ralvotec.security.purchase.PurchaseType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountStatusTest {

	private Context context;

	@Before
	public void start() {
		context = TestProcess.start();
	}

	/**
	 * Builds a successful reply with type and status as quoted strings, remainingDays as a bare
	 * number and expireBuffer fixed at 0; for example, reply(MOBILE_FULL, 1, 120) is a full mobile
	 * licence with status 1 and 120 days left.
	 */
	private static String reply(int type, int status, int days) {
		return "{\"response\":1,\"info\":{\"type\":\"" + type + "\",\"status\":\"" + status
				+ "\",\"remainingDays\":" + days + ",\"expireBuffer\":0}}";
	}

	/** What the dashboard and settings read: the stored copy, with no reply. */
	private AccountStatus stored() {
		// An empty reply carries no licence, so the result reflects what an earlier reply left in
		// storage.
		return new AccountStatus(context, "");
	}

	@Test
	public void activeLicenceIsKeptAndReadBackWithoutAReply() {
		AccountStatus status = new AccountStatus(context, reply(AccountStatus.MOBILE_FULL, 1, 120));
		assertFalse(status.isLicenseDeleted());
		assertTrue(status.isValid());
		assertFalse(status.isTrialVersion());
		assertEquals(120, status.getRemainingDays());

		// After the restart nothing is left in memory, so the 120 read next must come from
		// storage.
		TestProcess.restart();
		assertEquals(120, stored().getRemainingDays());
		// a failed reply that is not a deletion, and garbage, read the stored copy too
		assertEquals(120, new AccountStatus(context, "{\"response\":0,\"error_msg\":9101}").getRemainingDays());
		assertEquals(120, new AccountStatus(context, "<html>").getRemainingDays());
		assertFalse(stored().isTrialVersion());
	}

	@Test
	public void inactiveAndDeletedRepliesStayRefused() {
		// Four forms of refusal: a bare code, an info field holding a code instead of an object,
		// an error reply, and a well-formed reply with status -1. Each must mark the licence
		// deleted.
		String[] refusals = {"1102", "{\"response\":1,\"info\":\"8000\"}",
				"{\"response\":0,\"error_msg\":9100}", reply(AccountStatus.MOBILE_FULL, -1, 100)};
		for (String refusal : refusals) {
			// Storage carries over between iterations, so only the first refusal starts with
			// nothing stored.
			TestProcess.restart();
			assertTrue(refusal, new AccountStatus(context, refusal).isLicenseDeleted());
			// read back again and again, after a restart, and after a failed reply
			assertTrue(refusal, stored().isLicenseDeleted());
			assertTrue(refusal, stored().isLicenseDeleted());
			TestProcess.restart();
			assertTrue(refusal, stored().isLicenseDeleted());
			// The 9101 error reply must not clear a stored deletion, just as in the first test it
			// left the stored active licence in place.
			assertTrue(refusal, new AccountStatus(context, "{\"response\":0,\"error_msg\":9101}").isLicenseDeleted());
			assertTrue(refusal, stored().isLicenseDeleted());
		}
	}

	@Test
	public void garbageWithNothingStoredGivesTheThirtyDayTrial() {
		// With no earlier reply stored, an unparseable reply gives a 30-day trial rather than a
		// deleted licence.
		AccountStatus status = new AccountStatus(context, "garbage");
		assertTrue(status.isTrialVersion());
		assertFalse(status.isLicenseDeleted());
		assertEquals(30, status.getRemainingDays());
	}

	@Test
	public void expiryDependsOnTheLicenceAndPurchaseType() {
		// A trial expires at zero days (0 is invalid, 1 is valid), while a desktop licence stays
		// valid at 0.
		assertFalse(new AccountStatus(context, reply(AccountStatus.MOBILE_TRIAL, 1, 0)).isValid());
		assertTrue(new AccountStatus(context, reply(AccountStatus.MOBILE_TRIAL, 1, 1)).isValid());
		assertTrue(new AccountStatus(context, reply(AccountStatus.DESKTOP_FULL, 1, 0)).isValid());

		String expiredFull = reply(AccountStatus.MOBILE_FULL, 1, 0);
		// With no purchase type stored, a full mobile licence at zero days still counts as valid.
		assertTrue("nothing bought", new AccountStatus(context, expiredFull).isValid());
		for (long bought : new long[]{PurchaseType.SUBSCRIPTION, PurchaseType.LIFETIME}) {
			// Once a subscription or lifetime purchase is stored, the same zero-day licence is
			// invalid, while 5 days left keeps it valid.
			ApplicationSettings.getInstance().putLongPref(context, ApplicationSettings.KEY_PURCHASE_TYPE, bought);
			assertFalse(new AccountStatus(context, expiredFull).isValid());
			assertTrue(new AccountStatus(context, reply(AccountStatus.MOBILE_FULL, 1, 5)).isValid());
		}
	}
}
