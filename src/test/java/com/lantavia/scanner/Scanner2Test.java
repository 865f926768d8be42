package com.lantavia.scanner;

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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The scan SDK's jobs through Scanner2, on the engine path (BDFalxService and the engine). */
@RunWith(RobolectricTestRunner.class)
public class Scanner2Test {

    static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

    @Rule
    public ScanSdkRule sdk = new ScanSdkRule();

    private File onStorage;
    private final ArrayList<ScanReceiver.AutoScan> autoScans = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        File apps = Files.createTempDirectory("apps").toFile();
        sdk.install("com.fakebank.sample", sdk.apk(apps, "com.fakebank.sample",
                "<uses-permission android:name=\"android.permission.INTERNET\"/><application><activity android:name=\".Main\"/></application>"));
        sdk.install("com.example.notes", sdk.apk(apps, "com.example.notes", "<application/>"));
        File download = new File(sdk.storage, "Download");
        download.mkdirs();
        onStorage = sdk.apk(download, "org.example.reader", "<application/>");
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

    private Scanner2 initialize(JSONObject settings) {
        Scanner2.initialize(sdk.app, settings, null, null);
        // the engine reports progress at most every 200 ms of the device's uptime
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return Scanner2.getInstance();
    }

    @Test
    public void fullScanFindsTheAppTheEngineListsAndPassesTheOthers() throws Exception {
        ScanSdkRule.Listener listener = new ScanSdkRule.Listener();
        initialize(null).startFullScan(listener);
        ArrayList<ScanResultItem> results = sdk.await(listener);

        ScanResultItem bad = find(results, "com.fakebank.sample");
        assertEquals(1, bad.result);
        assertEquals("Android.Trojan.FakeBank.A", bad.threatName);
        assertEquals(0, find(results, "com.example.notes").result);
        assertEquals(0, find(results, onStorage.getCanonicalPath()).result);
        int threats = 0;
        for (ScanResultItem item : results) {
            if (item.result > 0) threats++;
        }
        assertEquals(1, threats);
        assertTrue(listener.progressCalls > 0);
    }
}
