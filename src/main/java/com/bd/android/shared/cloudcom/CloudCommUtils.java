/*
 * Static string helpers for the cloud code: joining two URL path parts with one slash between
 * them, forcing a trailing slash on a base URL, and building a User-Agent from package name, app
 * version, Android release, device model and build id.
 */
package com.bd.android.shared.cloudcom;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bd.android.shared.Utils;

class CloudCommUtils {
    private static final String TAG = CloudCommUtils.class.getSimpleName();

    /**
     * Examples: ("a/", "/b") gives "a/b", and ("a", "b/") gives "a/b/", trimmed to "a/b". Only one
     * trailing slash is removed, and an empty or null path2 returns path1 unchanged, trailing
     * slash included.
     */
    static String joinPath(String path1, String path2) {
        // removes/adds appropriate slashes when joining two paths
        if (path2 == null || path2.isEmpty()) {
            return path1;
        }
        if (path1.endsWith("/")) {
            path1 += path2.startsWith("/") ? path2.substring(1) : path2;
        } else {
            path1 += path2.startsWith("/") ? path2 : "/" + path2;
        }
        if (path1.endsWith("/")) {
            path1 = path1.substring(0, path1.length() - 1);
        }
        return path1;
    }

    static String withTrailingSlash(String url) {
        // Returns a url, with a slash at the end
        if (!url.endsWith("/")) {
            return url + "/";
        }
        return url;
    }

    static String userAgent(Context context) {
        if (context == null) {
            return null;
        }
        String appId = context.getPackageName();
        // Kept when the package lookup fails, so a header is still built.
        String appVersionStr = "1.0_default_version";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(appId, 0);
            appVersionStr = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Utils.logError(TAG, e.toString());
        }
        String osVersion = "Android " + Build.VERSION.RELEASE;
        return appId + "/" + appVersionStr + " (" + osVersion + "; " + Build.MODEL + '/' + Build.ID + ")";
    }
}
