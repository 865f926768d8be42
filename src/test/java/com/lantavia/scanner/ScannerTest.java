/*
 * Drives Scanner's public jobs end to end on the device ScanSdkRule builds: full, installed and
 * single-file scans, cancellation, the repeating progress timer, and automatic scans triggered by
 * package, boot and mount broadcasts. Each test initializes the SDK through initialize(), which
 * also advances device time by one second, then waits with the rule's await until a listener's
 * results or enough AutoScan events arrive. setUp registers the test on the default EventBus and
 * tearDown unregisters it; onAutoScan collects each AutoScan posted meanwhile in autoScans.
 */
package com.lantavia.scanner;

import static com.lantavia.scanner.ScanSdkRule.assertOnlyTheListedThreat;
import static com.lantavia.scanner.ScanSdkRule.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import com.lantavia.scanner.upload.UploadDatabase;
import com.lantavia.scanner.upload.UploadItem;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The scan SDK's jobs through Scanner, on the engine path (BDFalxService and the engine). */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    /**
     * Written as the bytes of eicar.apk in the verdict test, where the engine's md5 rule is
     * expected to name it EICAR-Test-File.
     */
    static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

    /**
     * The rule's before() runs ahead of setUp, so standardDevice can rely on mounted storage and
     * bound services.
     */
    @Rule
    public ScanSdkRule sdk = new ScanSdkRule();

    private File onStorage;
    /**
     * Filled by onAutoScan; JUnit builds a new test instance per test, so it starts empty each
     * time.
     */
    private final ArrayList<ScanReceiver.AutoScan> autoScans = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // onStorage is the uninstalled APK under Download, expected to scan clean.
        onStorage = sdk.standardDevice();
        // Registered so AutoScan events reach onAutoScan; unregistering in tearDown keeps the
        // default bus from holding earlier test instances.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onAutoScan(ScanReceiver.AutoScan scan) {
        autoScans.add(scan);
    }

    private Scanner initialize(JSONObject settings) {
        // The last two arguments are passed as null.
        Scanner.initialize(sdk.app, settings, null, null);
        // the engine reports progress at most every 200 ms of the device's uptime
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Returns the singleton that initialize created, which the rule clears after each test.
        return Scanner.getInstance();
    }

    @Test
    public void fullScanFindsTheAppTheEngineListsAndPassesTheOthers() throws Exception {
        ScanSdkRule.Listener listener = new ScanSdkRule.Listener();
        // Null settings leave the SDK's default features in place.
        initialize(null).startFullScan(listener);
        ArrayList<ScanResultItem> results = sdk.await(listener);

        assertOnlyTheListedThreat(results, onStorage);
        // At least one ResponseScanInProgress call must arrive before the finish.
        assertTrue(listener.progressCalls > 0);
        // no scan left counted as running
        assertEquals(0, ScannerHelper.getScanCounter(sdk.app));
    }

    @Test
    public void installedScanCoversTheAppsAndScanFileTheGivenFile() throws Exception {
        // One Scanner serves both jobs; the installed scan is awaited before scanFile starts, so
        // the two never overlap.
        Scanner scanner = initialize(null);
        ScanSdkRule.Listener installed = new ScanSdkRule.Listener();
        scanner.startInstalledScan(installed);
        ArrayList<ScanResultItem> apps = sdk.await(installed);
        assertEquals(1, find(apps, "com.fakebank.sample").result);
        assertEquals(0, find(apps, "com.example.notes").result);
        for (ScanResultItem item : apps) {
            // An installed scan reports packages only, so any item keyed by a path starting with
            // '/' would mean storage files slipped in.
            assertFalse(item.packageName, item.packageName.startsWith("/"));
        }

        ScanSdkRule.Listener file = new ScanSdkRule.Listener();
        scanner.scanFile(onStorage.getPath(), file);
        ArrayList<ScanResultItem> results = sdk.await(file);
        assertEquals(1, results.size());
        // scanFile reports the path as given, not the canonical form the full scan uses.
        assertEquals(onStorage.getPath(), results.get(0).packageName);
        assertEquals(0, results.get(0).result);
    }

    /** md5 rules are known samples; package and permission rules ask for the sample. */
    @Test
    public void engineVerdictsFollowItsRulesAndQueueTheSamplesItAsksFor() throws Exception {
        Scanner scanner = initialize(null);
        // Upload on, so samples the engine asks for are queued in UploadDatabase.
        scanner.setUploadStatus(true);
        File eicar = new File(sdk.storage, "eicar.apk");
        Files.write(eicar.toPath(), EICAR.getBytes(StandardCharsets.US_ASCII));
        // An APK requesting the two SMS permissions and READ_CONTACTS; its expected verdict,
        // result 2 as SmsSpy, comes from the engine's permission rule.
        File spy = sdk.apk(sdk.storage, "org.example.spy", "<uses-permission android:name=\"android.permission.SEND_SMS\"/>"
                + "<uses-permission android:name=\"android.permission.RECEIVE_SMS\"/>"
                + "<uses-permission android:name=\"android.permission.READ_CONTACTS\"/><application/>");
        // Each row holds path, expected result, threat name and md5, where null skips the md5
        // check; gone.apk is never written, so its row covers a missing file, expected -303 with
        // no threat name.
        String[][] expected = {
                {eicar.getPath(), "1", "EICAR-Test-File", "44d88612fea8a8f36de82e1278abb02f"},
                {spy.getPath(), "2", "Android.Riskware.SmsSpy", null},
                {new File(sdk.storage, "gone.apk").getPath(), "-303", null, null}};
        // Files are scanned one at a time, each awaited before the next starts.
        for (String[] file : expected) {
            ScanSdkRule.Listener listener = new ScanSdkRule.Listener();
            scanner.scanFile(file[0], listener);
            ScanResultItem item = sdk.await(listener).get(0);
            // The path is the message, so a failure names its row.
            assertEquals(file[0], Integer.parseInt(file[1]), item.result);
            assertEquals(file[2], item.threatName);
            if (file[3] != null) assertEquals(file[3], item.md5);
        }
        ArrayList<String> queued = new ArrayList<>();
        // After all three scans only the SmsSpy APK is queued, with type 1; the md5-matched file
        // and the missing file add nothing.
        for (UploadItem item : UploadDatabase.getInstance().getPendingItems()) {
            queued.add(item.getName() + ":" + item.getType());
        }
        assertEquals(Collections.singletonList(spy.getPath() + ":1"), queued);
    }

    @Test
    public void cancelledScanEndsWithOneCancelledItem() throws Exception {
        Scanner scanner = initialize(null);
        ScanSdkRule.Listener listener = new ScanSdkRule.Listener();
        scanner.startFullScan(listener);
        // the service is connected and the start message queued; the cancel follows it
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Cancelling with the same listener after exactly one task keeps the cancel behind the
        // start; the scan then finishes with a single item, result -308, and no scanned apps.
        scanner.cancelScan(listener);
        ArrayList<ScanResultItem> results = sdk.await(listener);
        assertEquals(1, results.size());
        assertEquals(-308, results.get(0).result);
    }

    /** A progress timer of one repeat ticks once and stops. */
    @Test
    public void timerOfOneRepeatTicksOnce() throws Exception {
        // The ticks list receives each value the timer passes to its callback.
        ArrayList<Integer> ticks = new ArrayList<>();
        new RepeatingTimer(1, 300, ticks::add).start();
        // Waits for the first tick, then sleeps a full second and idles again so any further tick
        // would be delivered before the check.
        sdk.await(() -> !ticks.isEmpty());
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // The single tick carries the value 1.
        assertEquals(Collections.singletonList(1), ticks);
    }

    /** With the SDK's default features, an installed app is scanned, and each boot once. */
    @Test
    public void installAndBootScansRunWhenSwitchedOn() throws Exception {
        // Boot scanning is switched on in the preference before initialize runs.
        sdk.app.getSharedPreferences("SCAN_SDK_SETTINGS", 0).edit().putBoolean("SCAN_AT_BOOT_STATUS", true).commit();
        Scanner scanner = initialize(null);
        // With null settings the default features let the on-install switch take effect, as
        // isOnInstallScanEnabled confirms.
        scanner.setOnInstallStatus(true);
        assertTrue(scanner.isOnInstallScanEnabled());
        sdk.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.fakebank.sample")));
        // Two AutoScans arrive before any boot broadcast is sent: the install scan and one with no
        // target; the later BOOT_COMPLETED must not add a third.
        sdk.await(() -> autoScans.size() == 2);
        sdk.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, autoScans.size());
        // Events may arrive in either order, so the one with a null target is taken as the boot
        // scan and the other as the install scan.
        ScanReceiver.AutoScan boot = autoScans.get(autoScans.get(0).target == null ? 0 : 1);
        ScanReceiver.AutoScan install = autoScans.get(autoScans.get(0).target == null ? 1 : 0);
        assertNull(boot.target);
        // The boot scan covers installed apps, so the listed app appears in it as a threat.
        assertEquals(1, find(boot.results, "com.fakebank.sample").result);
        assertEquals("com.fakebank.sample", install.target);
        // The install scan reports just the added package.
        assertEquals(1, install.results.size());
        assertEquals(1, install.results.get(0).result);
    }

    /** Settings with feature bit 4 (on-mount) but not 8 (on-install) for the scanner (101). */
    @Test
    public void featureBitsFromTheSettingsGateTheAutomaticScans() throws Exception {
        // Both switches are turned on below; the feature mask decides which one takes effect.
        Scanner scanner = initialize(new JSONObject("{\"features\":{\"101\":4}}"));
        scanner.setOnInstallStatus(true);
        scanner.setOnMountStatus(true);
        assertFalse(scanner.isOnInstallScanEnabled());
        assertTrue(scanner.isOnMountScanEnabled());
        sdk.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.fakebank.sample")));
        File download = onStorage.getParentFile();
        // The mount intent's data is the Download directory as a file URI, and the resulting
        // AutoScan's target is that path.
        sdk.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(download)));
        // Waiting for one event and then idling again gives a stray install scan time to show up
        // before the count is checked.
        sdk.await(() -> autoScans.size() == 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, autoScans.size());
        assertEquals(download.getPath(), autoScans.get(0).target);
        // The mount scan keys storage files by canonical path, and the Download APK is clean.
        assertEquals(0, find(autoScans.get(0).results, onStorage.getCanonicalPath()).result);
    }
}
