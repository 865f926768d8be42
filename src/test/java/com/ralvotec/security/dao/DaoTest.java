/*
 * Exercises the singleton DAOs over the app's content provider: the activity log, the threat list,
 * locked packages, blocked sites, and the checked-site cache with its exclusion list. Each test
 * writes through a DAO and usually restarts the process with TestProcess.restart(), so the reads
 * that follow come from the database. It then checks ordering, lookups and removal. Package names
 * are trimmed on the way in, and site addresses are reduced to a bare lower-case host. Lookups
 * apply the same rules, and the tests depend on that.
 */
package com.ralvotec.security.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import com.ralvotec.security.TestProcess;
import com.ralvotec.security.common.SITGlobalSettings;
import com.ralvotec.security.db.DbProvider;
import com.ralvotec.security.malware.ThreatLevel;
import com.ralvotec.security.model.ActivityRecord;
import com.ralvotec.security.model.BlockedSite;
import com.ralvotec.security.model.LockedApp;
import com.ralvotec.security.model.ScanResult;
import com.ralvotec.security.tables.CacheSitesTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DaoTest {

	private Context context;

	@Before
	public void start() {
		context = TestProcess.start();
	}

	@Test
	public void eventLogListsNewestFirstAndDeletes() {
		// The activity is built but never set up; getActivities and clearActivities only take it
		// as their context.
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		ActivityDao dao = ActivityDao.getInstance();
		dao.recordActivity(context, "scan finished", 1000);
		dao.recordActivity(context, "app locked", 3000);
		// While the activity monitor is on, its default, this entry is recorded. After the monitor
		// is switched off, the 4000 entry is dropped.
		dao.recordActivityIfEnabled(context, "passcode changed", 2000);
		SITGlobalSettings.setActivityMonitor(context, false);
		dao.recordActivityIfEnabled(context, "not recorded", 4000);
		TestProcess.restart();

		ArrayList<ActivityRecord> records = dao.getActivities(activity);
		// Entries are ordered by the time given, newest first (3000, 2000, 1000), not by insertion
		// order.
		assertEquals(3, records.size());
		assertEquals("app locked", records.get(0).getDescription());
		assertEquals("passcode changed", records.get(1).getDescription());
		assertEquals(1000, records.get(2).getDate());

		// Deleting the newest entry by id leaves the 2000 entry first.
		dao.deleteActivity(context, records.get(0).getId());
		assertEquals("passcode changed", dao.getActivities(activity).get(0).getDescription());
		dao.clearActivities(activity);
		assertTrue(dao.getActivities(activity).isEmpty());
	}

	/**
	 * Builds a result whose path and malware name are derived from the package name, so each
	 * field's round trip can be checked.
	 */
	private static ScanResult threat(String packageName, ThreatLevel level) {
		ScanResult result = new ScanResult();
		result.setPackageName(packageName);
		result.setPackagePath("/data/app/" + packageName + "/base.apk");
		result.setMalwareName("Android.Test." + packageName);
		result.setThreatLevel(level);
		return result;
	}

	@Test
	public void threatsAreFoundAndRemovedByPackageName() {
		ThreatDao dao = ThreatDao.getInstance();
		dao.addThreat(context, threat("com.bad.one", ThreatLevel.INFECTED));
		dao.addThreats(context, new ArrayList<ScanResult>(Arrays.asList(
				threat("com.bad.two", ThreatLevel.TRACKWARE), threat("com.bad.three", ThreatLevel.CLEAN))));
		TestProcess.restart();

		assertTrue(dao.hasThreat(context, "com.bad.one"));
		assertFalse(dao.hasThreat(context, "com.good"));
		ArrayList<ScanResult> threats = dao.getThreats(context);
		assertEquals(3, threats.size());
		// getThreats keeps insertion order, so the result added first comes back first.
		ScanResult first = threats.get(0);
		assertEquals("com.bad.one", first.getPackageName());
		assertEquals("/data/app/com.bad.one/base.apk", first.getPackagePath());
		assertEquals("Android.Test.com.bad.one", first.getMalwareName());
		assertEquals(ThreatLevel.INFECTED, first.getThreatLevel());
		assertEquals(ThreatLevel.TRACKWARE, dao.loadThreats(context).get(1).getThreatLevel());

		// removeThreat and removeThreatEntry each remove one package, leaving one entry before the
		// clear.
		dao.removeThreat(context, "com.bad.one");
		dao.removeThreatEntry(context, "com.bad.two");
		assertFalse(dao.hasThreat(context, "com.bad.one"));
		assertEquals(1, dao.getThreats(context).size());
		dao.clearThreats(context);
		assertTrue(dao.getThreats(context).isEmpty());
	}

	@Test
	public void lockedPackagesAreStoredFoundAndRemoved() {
		PackageDao dao = PackageDao.getInstance();
		// The padded name is trimmed, so it and the next insert name the same package, and one
		// chat row is kept, ahead of the bank package.
		dao.addPackage(context, new LockedApp(" com.chat ", 10071));
		dao.addPackage(context, new LockedApp("com.chat", 10071));
		dao.addPackage(context, new LockedApp("com.bank", 10072));
		TestProcess.restart();

		assertTrue(dao.hasPackage(context, "com.chat"));
		assertEquals(Arrays.asList("com.chat", "com.bank"), dao.getPackages(context));
		dao.removePackage(context, "com.chat");
		// Removal trims its argument too, so the padded name still removes the bank package.
		dao.removePackageWithContext(context, " com.bank");
		assertFalse(dao.hasPackage(context, "com.chat"));
		assertTrue(dao.getPackages(context).isEmpty());
	}

	@Test
	public void blockedSiteIsFoundWhateverFormItIsVisitedIn() {
		UrlDao dao = UrlDao.getInstance();
		dao.addUrl(context, " http://www.Gambling.example/ ");
		TestProcess.restart();

		// Scheme, www prefix and upper case don't matter, but an added path does, so a host plus
		// path is not a match.
		assertTrue(dao.containsUrl(context, "gambling.example"));
		assertTrue(dao.containsUrl(context, "https://www.gambling.example/"));
		assertFalse(dao.containsUrl(context, "gambling.example/poker"));
		// countUrl uses the same normalised form, so an upper-case scheme still counts 1.
		assertEquals(1, dao.countUrl(context, "HTTPS://gambling.example"));
		assertEquals(1, dao.countUrls(context));

		BlockedSite site = dao.getUrls(context).get(0);
		assertEquals("gambling.example", site.getUrl());
		site.setUrl("https://www.Casino.example/");
		// updateUrl normalises the new address like addUrl and replaces the old one under the same
		// id.
		dao.updateUrl(context, site);
		assertFalse(dao.containsUrl(context, "gambling.example"));
		assertTrue(dao.containsUrl(context, "casino.example"));
		assertEquals("casino.example", dao.getUrlById(context, site.getId()).getUrl());
		// With a single site stored, the next id finds nothing and gives null.
		assertNull(dao.getUrlById(context, site.getId() + 1));
	}

	@Test
	public void checkedSitesExpireAfterThreeDaysAndExclusionsAreListed() {
		TimestampDao cache = TimestampDao.getInstance();
		// Hash 42 gets a current timestamp, while hash 7 is written straight through the content
		// provider with a time four days back.
		cache.addTimestamp(context, 42L);
		ContentValues old = new ContentValues();
		old.put(CacheSitesTable.shaUrl, 7L);
		old.put(CacheSitesTable.timestamp, System.currentTimeMillis() - 4L * 24 * 60 * 60 * 1000);
		DbProvider.contentResolver.insert(CacheSitesTable.contentUri, old);
		assertTrue(cache.exists(context, 7L));

		// deleteOldEntries drops the four-day-old row for 7 and keeps the new row for 42.
		cache.deleteOldEntries(context);
		assertTrue(cache.exists(context, 42L));
		assertFalse(cache.exists(context, 7L));

		LongValueDao excluded = LongValueDao.getInstance();
		excluded.addValue(context, 99L);
		excluded.addValue(context, -5L);
		// Values keep insertion order, and a negative value is stored as given.
		assertEquals(99L, excluded.getValues(context).get(0).getHash());
		assertEquals(-5L, excluded.getValues(context).get(1).getHash());
	}
}
