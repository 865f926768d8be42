/*
 * Static helpers for choosing the scanner and reporting errors: they ask a cloud endpoint through
 * Nimbus which scanner to use, send error reports with device details, and keep a scan counter and
 * core version in the scanner_to_use.xml preferences. Both cloud calls build a JSON object, wrap
 * it in a packet with its own type code, and wait for the reply from Nimbus.sendBinaryRequest;
 * queryScannerToUseAsync moves the query onto a new thread. The signature database is a raw
 * resource chosen by device ABI. getFalxVersion lists that resource's zip entries and caches a
 * version string read from a matching file under the app's files directory.
 */
package com.lantavia.scanner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import com.bd.android.shared.Utils;
import com.bd.android.shared.cloudcom.Nimbus;
import com.bd.android.shared.cloudcom.NimbusBinaryResponse;
import com.bd.android.shared.crash.ICrashReporter;
import com.lantavia.antimalware.AntimalwareException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScannerHelper {
    static private final String TAG = "p";

    static private final String S_SCANNER_TO_USE = "scanner_to_use.xml";
    static private final String S_KEY_SCANNER_TO_USE = "key_scanner";
    static private final String S_KEY_BDCORE_VERSION = "key_bdcore_version";
    static private final String S_KEY_SCAN_COUNTER = "key_scan_counter";
    /**
     * Guards the read-modify-write of the scan counter and the stored core version within this
     * process; setScannerToUse does not take it.
     */
    static private final Object lock = new Object();

    /**
     * Serves both as the raw resource prefix and as the folder name under the files directory.
     */
    static private String S_FILES_FILE = "avdb";
    /**
     * Cached after the first successful read; an error result is not cached, so later calls try
     * again.
     */
    static private String mFalxVersion = null;

    @SuppressLint("CommitPrefEdits")
    static public void queryScannerToUse(Context context, ICrashReporter crashR) {
        JSONObject request = new JSONObject();
        String deviceId = Utils.getDeviceHash(context);
        try {
            // The device hash is sent in lowercase and left out when unavailable.
            if (deviceId != null) {
                request.put("d", deviceId.toLowerCase(Locale.ENGLISH));
            }
            request.put("a", getDeviceAbis());
            request.put("v", Utils.getAppVersionCode(context));
            request.put("p", context.getPackageName());
            request.put("fv", getFalxVersion(context));
            request.put("dm", android.os.Build.MODEL);
        } catch (JSONException e) {
            Utils.logError(TAG, Log.getStackTraceString(e));
            Utils.recordException(crashR, e);
            return;
        }
        Utils.logDebug("Nimbus", "queryScannerToUseSync : " + request.toString());

        JSONObject response = null;
        NimbusBinaryResponse nResponse =
                Nimbus.sendBinaryRequest(context, new byte[][]{Nimbus.buildPacket((short) 0x1001, request.toString().getBytes())}, Nimbus.getScannerId().getBytes(), Nimbus.getAmTarget(context));
        // Only a 200 reply is parsed, and only its first chunk; any other code is recorded as an
        // exception and the stored choice is kept.
        if (nResponse.code == 200) {
            response = Nimbus.parseResponse(nResponse.chunks[0]);
        } else {
            Utils.recordException(crashR, new RuntimeException("error on cloud query, not taking any decision, error=" + nResponse.code));
        }

        if (response != null) {
            // A missing or non-integer f yields -1, which leaves both the stored scanner and the
            // last-query timestamp unchanged.
            int whatScannerToUse = response.optInt("f", -1);
            if (whatScannerToUse != -1) {
                Utils.logDebug("INS", "cloud says to use scanner: " + ((whatScannerToUse == 0) ? "legacy" : "falx"));

                ScannerHelper.setScannerToUse(context, whatScannerToUse);
                ScanSettings.getInstance(context).setLastQueryScannerToUse(util.time.clock.TimeProvider.now());
            }
        } else {
            Utils.logDebug("INS", "error on cloud query, not taking any decision.");
        }
    }

    /**
     * Each call starts its own thread; nothing limits how many queries run at once.
     */
    static public void queryScannerToUseAsync(final Context context, final ICrashReporter crashR) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                queryScannerToUse(context, crashR);
            }
        }).start();
    }

    /**
     * Returns the version last stored by incrementScanCounter, or null if none has been stored.
     */
    static private String getBdcoreVersion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(S_SCANNER_TO_USE, Context.MODE_PRIVATE);
        synchronized (lock) {
            return prefs.getString(S_KEY_BDCORE_VERSION, null);
        }
    }

    /**
     * Defaults to 1 when no choice has ever been stored.
     */
    static public int getScannerToUse(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(S_SCANNER_TO_USE, Context.MODE_PRIVATE);
        return prefs.getInt(S_KEY_SCANNER_TO_USE, 1);
    }

    /**
     * There is no lower bound, so decrementing from 0 stores -1.
     */
    static public void decrementScanCounter(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(S_SCANNER_TO_USE, Context.MODE_PRIVATE);

        synchronized (lock) {
            int scanCounter = prefs.getInt(S_KEY_SCAN_COUNTER, 0);
            scanCounter--;
            prefs.edit().putInt(S_KEY_SCAN_COUNTER, scanCounter).apply();
        }
    }

    static public void resetScanCounter(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(S_SCANNER_TO_USE, Context.MODE_PRIVATE);
        synchronized (lock) {
            prefs.edit().putInt(S_KEY_SCAN_COUNTER, 0).apply();
        }
    }

    /**
     * Recurses down the cause chain. Each level holds the class name in n, the message in m (left
     * out when null) and stack lines in s, with its cause nested under c; a null argument returns
     * null, which ends the recursion. Example: a wrapper around an IOException yields an object
     * whose c holds the IOException's n, m and s.
     */
    static private JSONObject throwableToJson(Throwable ex) throws JSONException {
        if (ex == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        json.put("n", ex.getClass().getName());
        json.put("m", ex.getMessage());

        StackTraceElement[] arr = ex.getStackTrace();
        if (arr != null) {
            JSONArray array = new JSONArray();
            for (StackTraceElement stackTraceElement : arr) {
                array.put(stackTraceElement.toString());
            }
            json.put("s", array);
        }

        JSONObject jsonCause = throwableToJson(ex.getCause());
        if (jsonCause != null) {
            json.put("c", jsonCause);
        }

        return json;
    }

    static public int getScanCounter(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(S_SCANNER_TO_USE, Context.MODE_PRIVATE);
        synchronized (lock) {
            return prefs.getInt(S_KEY_SCAN_COUNTER, 0);
        }
    }

    /**
     * On Android 5.0 and later this lists every supported ABI in preference order; older releases
     * give the primary and secondary ABI.
     */
    static private JSONArray getDeviceAbis() {
        JSONArray array = new JSONArray();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (String abi : android.os.Build.SUPPORTED_ABIS) {
                array.put(abi);
            }
        } else {
            array.put(android.os.Build.CPU_ABI);
            array.put(android.os.Build.CPU_ABI2);
        }
        return array;
    }

    /**
     * Tries each supported ABI in order and returns the first matching raw resource, still open
     * for the caller to close. Example: arm64-v8a maps to avdb_arm64_v8a. getIdentifier returns 0
     * for an unknown name, and openRawResource(0) throws NotFoundException, which moves the loop
     * on to the next ABI.
     */
    static public InputStream openSignatureDatabase(Context context) throws AntimalwareException {
        String[] abis = Build.SUPPORTED_ABIS;

        for (int i = 0; i < abis.length; i++) {
            abis[i] = abis[i].toLowerCase(Locale.US);
            try {
                String dbName = S_FILES_FILE + "_" + abis[i].replace("-", "_");
                int id = context.getResources().getIdentifier("raw/" + dbName, "raw", context.getPackageName());
                return context.getResources().openRawResource(id);
            } catch (Resources.NotFoundException e) {
                continue;
            }
        }
        throw new AntimalwareException(1073741827, "Can't find signature database for this platform.");
    }


    static private String getFalxVersion(Context context) {
        if (mFalxVersion != null) {
            return mFalxVersion;
        }
        InputStream input = null;
        try {
            input = openSignatureDatabase(context);
        } catch (AntimalwareException e) {
            Utils.logError(TAG, "getFalxVersion - Can't find signature database for this platform." + Log.getStackTraceString(e));
            return "error";
        }

        // The zip entries are only listed. The version is read from the file with the entry's name
        // under filesDir/avdb, so it is found only if that file already exists there.
        String path = context.getFilesDir().getPath() + "/" + S_FILES_FILE;
        // Closing the zip stream also closes the resource stream it wraps.
        try (ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(input))) {
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                String nomeFolder = path + "/" + entry.getName();
                File nomeFile = new File(nomeFolder);

                if (!entry.isDirectory() && nomeFile.exists()) {
                    // Only an entry named exactly version.txt at the archive root counts, and the
                    // first line of its file becomes the version.
                    if (entry.getName().equals("version.txt")) {
                        try (Scanner scanner = new Scanner(nomeFile)) {
                            mFalxVersion = scanner.nextLine();
                        } catch (FileNotFoundException | NoSuchElementException | IllegalStateException e) {
                            Utils.logError(TAG, "getFalxVersion - Can't find falx version: " + Log.getStackTraceString(e));
                        }
                    }
                }
            }
        } catch (IOException e) {
            Utils.logError(TAG, "getFalxVersion -- " + Log.getStackTraceString(e));
        }

        Utils.logDebug(TAG, "getFalxVersion - mFalxVersion = " + mFalxVersion);
        return (mFalxVersion != null) ? mFalxVersion : "error";
    }

    /**
     * Sends one error report with the core version, app package and version code, message, time,
     * device hash, ABIs, signature version, model, SDK level and the exception tree.
     */
    static public void reportError(Context context, String bdcoreVersion, Throwable problem, String msg, ICrashReporter crashR) {
        JSONObject request = new JSONObject();
        try {
            // A null or empty version falls back to the one saved by incrementScanCounter, and
            // then to fixed placeholder text.
            if (bdcoreVersion == null || bdcoreVersion.isEmpty()) {
                bdcoreVersion = getBdcoreVersion(context);
                if (bdcoreVersion == null) {
                    bdcoreVersion = "unknown bdcore version";
                }
            }
            JSONObject jsonException = throwableToJson(problem);
            JSONArray abis = getDeviceAbis();

            request.put("av", context.getApplicationContext().getPackageName() + "_" + Utils.getAppVersionCode(context));
            // putOpt leaves m out when msg is null.
            request.putOpt("m", msg);
            request.put("t", System.currentTimeMillis());
            request.put("v", bdcoreVersion);
            String deviceId = Utils.getDeviceHash(context);
            if (deviceId != null) {
                request.put("d", deviceId.toLowerCase(Locale.ENGLISH));
            }
            request.put("a", abis);
            request.put("fv", getFalxVersion(context));
            request.put("dm", Build.MODEL);
            request.put("os", Build.VERSION.SDK_INT);
            if (jsonException != null) {
                request.put("ex", jsonException);
            }
        } catch (JSONException e) {
            Utils.recordException(crashR, e);
            return;
        }

        NimbusBinaryResponse response =
                Nimbus.sendBinaryRequest(context, new byte[][]{Nimbus.buildPacket((short) 0x1002, request.toString().getBytes())}, Nimbus.getScannerId().getBytes(), Nimbus.getAmTarget(context));
        // A 200 reply is parsed but its content is not used; any other code is recorded along with
        // the reply message.
        if (response.code == 200) {
            Nimbus.parseResponse(response.chunks[0]);
        } else {
            Utils.recordException(crashR, new RuntimeException("reportFallbackSync cloud said ERROR(" + response.code + "): " + response.message));
        }
    }

    /**
     * Written without the lock; queryScannerToUse calls this with the cloud's f value.
     */
    static public void setScannerToUse(Context context, int which) {
        SharedPreferences prefs = context.getSharedPreferences(S_SCANNER_TO_USE, Context.MODE_PRIVATE);
        prefs.edit().putInt(S_KEY_SCANNER_TO_USE, which).apply();
    }

    /**
     * Also stores the core version when a non-empty one is given, so reportError can use it later
     * when its caller passes none.
     */
    static public void incrementScanCounter(Context context, String bdcoreVersion) {
        SharedPreferences prefs = context.getSharedPreferences(S_SCANNER_TO_USE, Context.MODE_PRIVATE);
        synchronized (lock) {
            int scanCounter = prefs.getInt(S_KEY_SCAN_COUNTER, 0);
            scanCounter++;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(S_KEY_SCAN_COUNTER, scanCounter);
            if (bdcoreVersion != null && !bdcoreVersion.isEmpty()) {
                editor.putString(S_KEY_BDCORE_VERSION, bdcoreVersion);
            }
            editor.apply();
        }
    }


}
