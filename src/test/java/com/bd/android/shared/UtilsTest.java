/*
 * Checks shared helpers under Robolectric: the device hash derived from the Wi-Fi MAC, the
 * connectivity check, error logging gated by a static flag, and removal of an old log file by
 * Logger. The IdStore singleton is cleared before each test and logging is switched off after each
 * one, because both live in static state that outlasts a test in the same JVM.
 */
package com.bd.android.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshIdStore() {
        // an earlier test in this JVM may have kept the store of another application
        ReflectionHelpers.setStaticField(IdStore.class, "instance", null);
    }

    @After
    public void loggingOff() {
        // Reset here because one test turns logging on, and later tests expect no log output.
        Utils.loggingEnabled = false;
    }

    @Test
    public void deviceHashIsTheMd5OfTheWifiMacKeptAcrossCalls() {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("0a:1b:2c:3d:4e:5f");
        shadowOf(wifi).setConnectionInfo(info);

        String hash = Utils.getDeviceHash(context);

        // The expected value comes from the same MD5 helper over the MAC text, so the test checks
        // how the hash is derived rather than a literal digest.
        assertEquals(Digests.hashString("MD5", "0a:1b:2c:3d:4e:5f", false), hash);
        // The MAC changes but the first hash still comes back, which shows the value is kept after
        // the first call.
        shadowOf(info).setMacAddress("0a:1b:2c:3d:4e:60");
        assertEquals(hash, Utils.getDeviceHashLowerCase(context));
        assertNull(Utils.getDeviceHash(null));
    }

    @Test
    public void networkIsConnectedOnlyWithAnActiveNetwork() {
        assertTrue(Utils.isNetworkConnected(context));
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(Utils.isNetworkConnected(context));
    }

    @Test
    public void logsAreChunkedAndWrittenOnlyWhenLoggingIsOn() {
        // 4500 characters arrive as three entries with 500 in the last, which matches two
        // 2000-character chunks before it.
        String longMessage = new String(new char[4500]).replace('\0', 'x');
        Utils.logError("T1", longMessage);
        assertTrue(ShadowLog.getLogsForTag("T1").isEmpty());

        Utils.loggingEnabled = true;
        Utils.logError("T1", longMessage);
        List<ShadowLog.LogItem> chunks = ShadowLog.getLogsForTag("T1");
        assertEquals(3, chunks.size());
        assertEquals(500, chunks.get(2).msg.length());
        assertEquals(Log.ERROR, chunks.get(0).type);

        Logger.logErrorNoStackTrace("engine failed");
        String line = ShadowLog.getLogs().get(ShadowLog.getLogs().size() - 1).msg;
        // The file and method in the prefix are those of the caller of Logger, here this test
        // method.
        assertTrue(line, line.contains("[File: UtilsTest.java] [Method: logsAreChunkedAndWrittenOnlyWhenLoggingIsOn]"
                + " [Data: engine failed]"));
    }

    @Test
    public void loggerDeletesTheStaleLogFile() throws Exception {
        File stale = new File(context.getFilesDir(), "bdlog.txt");
        try (FileOutputStream out = new FileOutputStream(stale)) {
            out.write("old run".getBytes());
        }
        // Getting the instance is enough to remove the file that was written before it.
        Logger.getInstance(context);
        assertFalse(stale.exists());
    }
}
