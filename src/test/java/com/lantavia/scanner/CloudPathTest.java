/*
 * Drives the scanner SDK through its cloud paths against a local CloudStandIn: falling back to the
 * cloud scanner when the engine cannot load, cloud verdicts for files the engine cannot read,
 * cancelling a later request, sample uploads, cloud failures, and recovery after a scan was
 * killed. ScanSdkRule supplies the device, its storage and a known threat file. setUp lists a bad
 * package on the server, fakes the running processes and registers for revert events. Tests start
 * the scanner through initialize and wait on listeners through the rule.
 */
package com.lantavia.scanner;

import static com.lantavia.scanner.ScanSdkRule.assertOnlyTheListedThreat;
import static com.lantavia.scanner.ScanSdkRule.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.bd.android.shared.Digests;
import com.lantavia.antimalware.ScannerRevertedEvent;
import com.lantavia.scanner.upload.UploadDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import standin.cloud.CloudStandIn;

/** The cloud path (BDScanService, ApkScanTask) against the cloud stand-in, and the ways into it. */
@RunWith(RobolectricTestRunner.class)
public class CloudPathTest {

    @Rule
    public ScanSdkRule sdk = new ScanSdkRule();

    private CloudStandIn cloud;
    private File onStorage;
    private String[] abis;
    /**
     * Filled by onRevert from the event bus; the fallback test expects exactly one event.
     */
    private final ArrayList<ScannerRevertedEvent> reverts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        onStorage = sdk.standardDevice();
        cloud = CloudStandIn.start();
        cloud.pointAppAt(sdk.app);
        cloud.addBadPackage("com.fakebank.sample", "Android.Trojan.FakeBank.A");
        // the app's process runs on; the engine's (":falx", this pid here) is gone once killed
        ActivityManager.RunningAppProcessInfo main = new ActivityManager.RunningAppProcessInfo();
        main.pid = android.os.Process.myPid() + 1;
        ActivityManager am = (ActivityManager) sdk.app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(main));
        // room for the scan log
        ShadowStatFs.registerStats(sdk.app.getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
        // Saved so tearDown can restore it, because the fallback test replaces the ABI list.
        abis = Build.SUPPORTED_ABIS.clone();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", abis);
        cloud.stop();
    }

    @Subscribe
    public void onRevert(ScannerRevertedEvent event) {
        reverts.add(event);
    }

    private Scanner initialize() {
        Scanner.initialize(sdk.app);
        // Running the main looper for a second lets work queued by initialization finish before
        // the instance is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return Scanner.getInstance();
    }

    /**
     * No signature database for this device: the engine's failure is reported to the cloud, the
     * request restarts on the cloud scanner (installed apps), and the next start stays there.
     */
    @Test
    public void withoutTheEngineScansFallBackToTheCloud() throws Exception {
        // An ABI list of mips alone is what leaves the engine without its database.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"mips"});
        ScanSdkRule.Listener first = new ScanSdkRule.Listener();
        initialize().startFullScan(first);
        ArrayList<ScanResultItem> apps = sdk.await(first);
        assertEquals(1, reverts.size());
        assertEquals(1, cloud.errorReports().size());
        // After the revert, getScannerToUse returns 0, the choice the second start keeps.
        assertEquals(0, ScannerHelper.getScannerToUse(sdk.app));
        // Installed apps come back with result 1 for the package the server lists as bad, and 0
        // for the others.
        assertEquals(1, find(apps, "com.fakebank.sample").result);
        assertEquals(0, find(apps, "com.example.notes").result);

        ScanSdkRule.Listener second = new ScanSdkRule.Listener();
        initialize().startFullScan(second);
        ArrayList<ScanResultItem> results = sdk.await(second);
        // The second scan must report only the threat file the rule placed on storage.
        assertOnlyTheListedThreat(results, onStorage);

        File log = new File(sdk.app.getFilesDir(), "scanlog/events.0.txt");
        // The scan log is written asynchronously, so the test waits for the line holding the
        // threat name, its class and, after a tab, the package.
        sdk.await(() -> readQuietly(log).contains("Android.Trojan.FakeBank.A(threat class 1)\tcom.fakebank.sample"));
    }

    /** A file the engine can't read goes to the cloud (what 1004), whose verdict comes back (1005). */
    @Test
    public void engineHandsWhatItCannotReadToTheCloud() throws Exception {
        File broken = new File(sdk.storage, "broken.apk");
        Files.write(broken.toPath(), "no zip at all".getBytes(StandardCharsets.US_ASCII));
        // The server knows this file's md5, so the verdict name it holds comes back in the result.
        cloud.addBadMd5(Digests.fileMd5(broken.getPath()), "Android.Test.Unreadable");
        ScanSdkRule.Listener listener = new ScanSdkRule.Listener();
        initialize().scanFile(broken.getPath(), listener);
        ArrayList<ScanResultItem> results = sdk.await(listener);
        assertEquals(1, results.size());
        assertEquals(1, results.get(0).result);
        assertEquals("Android.Test.Unreadable", results.get(0).threatName);
    }

    /** One listener's earlier request ends while its later one waits for the cloud; cancelling reaches the later. */
    @Test
    public void cancelReachesTheListenersLaterRequest() throws Exception {
        File broken = new File(sdk.storage, "broken.apk");
        Files.write(broken.toPath(), "no zip at all".getBytes(StandardCharsets.US_ASCII));
        Scanner scanner = initialize();
        ArrayList<ArrayList<ScanResultItem>> finished = new ArrayList<>();
        ScanSdkRule.Listener listener = new ScanSdkRule.Listener() {
            @Override
            public void ResponseScanFinished(ArrayList<ScanResultItem> items) {
                finished.add(items);
                // the cancel follows once the first request is finished and unregistered
                if (finished.size() == 1) new Handler(Looper.getMainLooper()).post(() -> scanner.cancelScan(this));
            }
        };
        // The first request, on the ordinary storage file, finishes; the second, on the unreadable
        // file, is still waiting on the cloud when the cancel arrives.
        scanner.scanFile(onStorage.getPath(), listener);
        scanner.scanFile(broken.getPath(), listener);
        sdk.await(() -> finished.size() == 2);
        assertEquals(onStorage.getPath(), finished.get(0).get(0).packageName);
        // The cancelled later request ends with -308 on its item.
        assertEquals(-308, finished.get(1).get(0).result);
    }

    @Test
    public void samplesTheScannersAskForAreUploadedOnWifi() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) sdk.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network and a sticky battery broadcast at level 80 of scale 100 set
        // the device state before the scan.
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(7), ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        sdk.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // An APK asking to send and receive SMS and to read contacts; the scanner gives it result
        // 2.
        File spy = ScanSdkRule.apk(sdk.storage, "org.example.spy", "<uses-permission android:name=\"android.permission.SEND_SMS\"/>"
                + "<uses-permission android:name=\"android.permission.RECEIVE_SMS\"/>"
                + "<uses-permission android:name=\"android.permission.READ_CONTACTS\"/><application/>");
        Scanner scanner = initialize();
        scanner.setUploadStatus(true);
        ScanSdkRule.Listener listener = new ScanSdkRule.Listener();
        scanner.scanFile(spy.getPath(), listener);
        assertEquals(2, sdk.await(listener).get(0).result);

        String md5 = Digests.fileMd5(spy.getPath());
        // Waits until the server holds the sample and the upload database is empty, then compares
        // the bytes.
        sdk.await(() -> cloud.sample(md5) != null && UploadDatabase.getInstance().count() == 0);
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(spy.toPath()), cloud.sample(md5)));
    }

    /** Without a network or with a failing server, every item is reported without a verdict. */
    @Test
    public void cloudFailuresLeaveTheItemsWithoutVerdict() throws Exception {
        initialize();
        ScanManager legacy = new ScanManager(sdk.app);
        // 100 queued 503 replies outlast the retries, so the item's result is the HTTP status 503.
        cloud.failNext(100, 503);
        ScanSdkRule.Listener failing = new ScanSdkRule.Listener();
        legacy.scanFile(onStorage.getPath(), failing);
        assertEquals(503, sdk.await(failing).get(0).result);

        ConnectivityManager cm = (ConnectivityManager) sdk.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the item reports -102 instead of an HTTP status.
        shadowOf(cm).setActiveNetworkInfo(null);
        ScanSdkRule.Listener offline = new ScanSdkRule.Listener();
        legacy.scanFile(onStorage.getPath(), offline);
        assertEquals(-102, sdk.await(offline).get(0).result);
    }

    /** A scan still counted as running at start means the process died in it: ask the cloud anew. */
    @Test
    public void scanKilledMidwayMakesTheNextStartAskTheCloudForTheScanner() throws Exception {
        // The counter is seeded at 1 before initialize, and the test expects it back at 0
        // afterwards.
        sdk.app.getSharedPreferences("scanner_to_use.xml", 0).edit().putInt("key_scan_counter", 1).commit();
        initialize();
        assertEquals(0, ScannerHelper.getScanCounter(sdk.app));
        // a Nimbus packet "FALX", version, command 0x1001 (little-endian)
        sdk.await(() -> {
            for (CloudStandIn.Received request : cloud.received()) {
                // ISO-8859-1 maps each byte to one char, so the string index equals the byte
                // offset in the body.
                int at = new String(request.body, StandardCharsets.ISO_8859_1).indexOf("FALX");
                // The command starts 8 bytes after the start of FALX, past the magic and the
                // version; 0x01 then 0x10 is 0x1001 read little-endian.
                if (at >= 0 && request.body[at + 8] == 0x01 && request.body[at + 9] == 0x10) return true;
            }
            return false;
        });
    }

    private static String readQuietly(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            // A log that does not exist yet reads as empty text, so the waiting condition simply
            // stays false.
            return "";
        }
    }
}
