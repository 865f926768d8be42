package com.lantavia.scanner.server;

import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;

import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The manifest report of an APK: {"m":{"c","n","p","a":{"a","p","r","s"},"u"},"h":{"m":md5},"l"}.
 */
public class JsonReportFactory {

    /**
     * Reads the APK's binary manifest. "l" is 0 for an installed app and 1 for a file. Null when
     * the file has no readable manifest, so callers can fall back to the PackageInfo.
     */
    public static JSONObject fromApkFile(String apkPath, String md5, boolean installed) {
        if (apkPath == null) return null;
        try (ZipFile zip = new ZipFile(apkPath)) {
            ZipEntry manifest = zip.getEntry("AndroidManifest.xml");
            if (manifest == null) return null;
            try (InputStream in = zip.getInputStream(manifest)) {
                JSONObject report = ApkManifestParser.parseManifest(apkPath, in, md5, false, installed);
                // an unreadable stream gives an empty report
                return report != null && report.has("m") ? report : null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** The same report from what the package manager knows of an installed app. */
    public static JSONObject fromPackageInfo(PackageInfo info, String md5) {
        try {
            JSONObject components = new JSONObject()
                    .put("a", names(info.packageName, info.activities))
                    .put("p", names(info.packageName, info.providers))
                    .put("r", names(info.packageName, info.receivers))
                    .put("s", names(info.packageName, info.services));
            JSONArray permissions = new JSONArray();
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    permissions.put(permission.startsWith("android.permission.") ? permission.substring(19) : permission);
                }
            }
            JSONObject metadata = new JSONObject()
                    .put("c", info.versionCode)
                    .put("n", info.versionName != null ? info.versionName : Integer.toString(info.versionCode))
                    .put("p", info.packageName)
                    .put("a", components)
                    .put("u", permissions);
            return new JSONObject().put("m", metadata).put("h", new JSONObject().put("m", md5)).put("l", 0);
        } catch (JSONException e) {
            return null;
        }
    }

    // component names relative to the package, as ApkManifestParser writes them
    private static JSONArray names(String packageName, ComponentInfo[] components) {
        JSONArray list = new JSONArray();
        if (components != null) {
            for (ComponentInfo component : components) {
                list.put(component.name.startsWith(packageName.concat(".")) ? component.name.substring(packageName.length()) : component.name);
            }
        }
        return list;
    }
}
