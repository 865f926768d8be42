package com.lantavia.scanner.server;

import android.content.pm.PackageManager;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pieces of the cloud scan requests and of the scan log.
 */
class ReportBuilder {

    /** Text of a verdict code for the scan log. */
    static String resultToString(int result) {
        switch (result) {
            case 0: return "clean";
            case 1: case 2: case 4: case 8: return "threat class " + result;
            case -102: return "no network";
            case -301: return "package not found";
            case -303: return "file unreadable";
            case -305: return "file missing";
            case -307: return "no verdict";
            case -308: return "cancelled";
            case -310: return "storage unavailable";
            case -312: return "cache write error";
            case -318: return "no storage permission";
            default: return "code " + result;
        }
    }

    /** The entry as written to a request file; a missing entry becomes an empty object. */
    static JSONObject serialize(JSONObject entry) {
        return entry != null ? entry : new JSONObject();
    }

    /** The installer package of an installed app, or null when unknown. */
    static String getInstallSource(PackageManager pm, String packageName) {
        try {
            return pm.getInstallerPackageName(packageName);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static String getInstallerName(PackageManager pm, String packageName) {
        return getInstallSource(pm, packageName);
    }

    /** First install time of an installed app in epoch ms, 0 when unknown. */
    static long getInstallTime(PackageManager pm, String packageName) {
        try {
            return pm.getPackageInfo(packageName, 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * The CRC-32 of the APK's manifest, code and signature entries, as [{"n":name,"h":crc}], read
     * from the zip directory. Null when the file is not a readable zip.
     */
    static JSONArray readEntries(String apkPath) {
        if (apkPath == null) return null;
        JSONArray entries = new JSONArray();
        try (ZipFile zip = new ZipFile(apkPath)) {
            Enumeration<? extends ZipEntry> all = zip.entries();
            while (all.hasMoreElements()) {
                ZipEntry entry = all.nextElement();
                String name = entry.getName();
                if (name.equals("AndroidManifest.xml") || name.matches("classes\\d*\\.dex")
                        || name.matches("META-INF/[^/]+\\.(RSA|DSA|EC)")) {
                    entries.put(new JSONObject().put("n", name)
                            .put("h", String.format(Locale.ENGLISH, "%08x", entry.getCrc())));
                }
            }
        } catch (IOException | JSONException e) {
            return null;
        }
        return entries;
    }

    /**
     * Maps a cloud status to a verdict: 0 clean, 1/2/4/8 the threat classes, negatives pass as
     * errors, any other code is -307 (no verdict).
     */
    static int convertStatusCode(int cloudStatus) {
        switch (cloudStatus) {
            case 0: case 1: case 2: case 4: case 8:
                return cloudStatus;
            default:
                return cloudStatus < 0 ? cloudStatus : -307;
        }
    }
}
