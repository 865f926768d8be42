package com.bd.android.shared;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bd.android.shared.crash.ICrashReporter;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * A collection of useful functions/classes that can be used for Android.
 */
public final class Utils {

    /**
     * Tag used for the MAC address debug logs
     */
    private static String logTag = "c";

    /**
     * isDebugBuild returns false, so debugMode is false and every branch guarded by it is skipped.
     */
    public static final boolean debugMode = isDebugBuild();

    /**
     * If debugMode is enabled, logging is automatically turned on. Otherwise, loggingEnabled can be used to control if
     * the application should log or not.
     */
    protected static boolean loggingEnabled = debugMode;


    public static void recordException(final ICrashReporter crashHandler, Throwable t) {
        if (crashHandler != null) {
            crashHandler.reportException(t);
        }
    }

    public static void recordMessage(final ICrashReporter crashHandler, String message) {
        if (crashHandler != null) {
            crashHandler.reportMessage(message);
        }
    }

    public static boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    private static boolean isDebugBuild() {
        return false;
    }

    /**
     * Sources are tried in order: stored id, IMEI, Wi-Fi MAC, ANDROID_ID, random UUID. The chosen
     * value is MD5-hashed to 32 lowercase hex characters and stored. A random UUID therefore stays
     * stable only through the stored copy.
     */
    public static String getDeviceHash(Context ctx) {

        IdStore idStore = IdStore.getInstance(ctx);

        if (ctx == null) {
            return null;
        }

        final String preference = idStore.getStoredId();

        // use stored value (if any)
        if (!TextUtils.isEmpty(preference) && !preference.equalsIgnoreCase("d41d8cd98f00b204e9800998ecf8427e")) {
            return preference;
        }

        // preference is empty or == md5("")
        String deviceId = Utils.getDeviceImei(ctx);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = Utils.getWifiMacAddress(ctx);
        }

        // no wifi or no access to wifi ?
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = Utils.getAndroidId(ctx);
        }

        // devices with Android bugs report the same id: 9774d56d682e549c
        if (TextUtils.isEmpty(deviceId) || deviceId.equals("9774d56d682e549c")) {
            deviceId = UUID.randomUUID().toString();
        }

        // Every path reaching here has a non-empty id to hash.
        String hash = Digests.hashString("MD5", deviceId, false);

        // update stored preference (if any)
        idStore.setStoredId(hash);

        return hash;
    }

    /**
     * @return Can return null
     */
    public static String getDeviceImei(Context ctx) {

        // imei can't be obtained on API >= 29
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return null;
        }

        // ctx must be non-null here; getDeviceHash checks it before calling.
        TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager == null) {
            return null;
        }

        // check for READ_PHONE_STATE permission
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
            // The permission result is broadcast whether granted or not. broadcastPermissionStatus
            // does nothing unless debugMode is set.
            Permissions.broadcastPermissionStatus(ctx, Manifest.permission.READ_PHONE_STATE, false, null);
            return null;
        }
        else {
            Permissions.broadcastPermissionStatus(ctx, Manifest.permission.READ_PHONE_STATE, true, null);
        }

        String imei = telephonyManager.getDeviceId();

        if (imei == null) {
            return null;
        }

        // ids with the 004999 prefix are not accepted
        if (imei.startsWith("004999")) {
            return null;
        }

        return imei;
    }

    public static String getAndroidId(Context ctx) {
        if (ctx == null) {
            return null;
        }
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns -1 when the context, package manager or package info is missing, or when the package
     * is not found.
     */
    public static int getAppVersionCode(final Context context) {

        try {
            if (context == null) {
                return -1;
            }

            PackageManager packageManager = context.getPackageManager();

            if (packageManager == null) {
                return -1;
            }

            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

            if (packageInfo == null) {
                return -1;
            }

            return packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            // ignore
        }

        return -1;
    }

    /**
     * @return Can return null
     */
    public static String getWifiMacAddress(Context ctx) {
        String macAddress = null;

        if (ctx == null) {
            return null;
        }

        WifiManager wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            if (wifiInfo != null) {
                macAddress = wifiInfo.getMacAddress();

                if (debugMode) {
                    Log.d(logTag, "mac V1: " + macAddress);
                }
            }
        }

        // Placeholder addresses fall back to reading the wlan0 interface directly. Recent Android
        // returns 02:00:00:00:00:00 instead of the real MAC.
        if (macAddress == null || isPlaceholderMac(macAddress)) {
            macAddress = getWlanMacAddress();

            if (Utils.debugMode) {
                Log.d(logTag, "mac V2: " + macAddress);
            }
        }

        return macAddress;
    }

    private static boolean isPlaceholderMac(String macAddress) {
        if (macAddress.equals("02:00:00:00:00:00") || macAddress.equals("00:00:00:00:00:00")) {
            return true;
        }
        return false;
    }

    /**
     * Returns null if no interface named wlan0 exists or it has no hardware address. It also
     * returns null if enumeration throws, including when the interface list is null.
     */
    private static String getWlanMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }
                byte[] macBytes = intf.getHardwareAddress();
                if (macBytes == null) {
                    return null;
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // %02X prints a byte as unsigned, so byte -1 becomes "FF". Six bytes give a
                    // string like "0A:1B:2C:3D:4E:FF" once the trailing colon is removed.
                    res1.append(String.format("%02X:", b));
                }

                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        }
        catch (Exception ex) {
            if (debugMode) {
                Log.d(logTag, "Method getDeviceMacAddressV2 threw exception: " + ex.toString());
            }
        }
        return null;
    }

    /**
     * Checks if the device is connected through mobile data or wifi
     *
     * @param ctx Context
     * @return true or false
     */
    public static boolean isNetworkConnected(Context ctx) {

        // ctx must be non-null. A network that is still connecting counts as connected.
        ConnectivityManager conMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr == null) {
            return false;
        }

        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();

        // There are no active networks.
        if (networkInfo == null) {
            return false;
        }

        return networkInfo.isConnectedOrConnecting();
    }

    /**
     * @return current device locale in format "en_US" (or "en-US"). Can return null
     */
    public static String getLocaleString(boolean doCapitalization) {
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();

        // Returns null only when both language and country are empty.
        if (language.length() == 0 && country.length() == 0) {
            return null;
        }

        // A missing part is copied from the other: language "fr" without a country gives "fr_FR",
        // and country "DE" alone gives "de_DE". doCapitalization only chooses "_" over "-".
        if (language.length() == 0) {
            language = country.toLowerCase(Locale.ENGLISH);
        }
        else if (country.length() == 0) {
            country = language.toUpperCase(Locale.ENGLISH);
        }

        // en_US
        return language + ((doCapitalization) ? "_" : "-") + country;
    }

    /**
     * @return the lowercase device hash, or an empty string if none is available
     */
    public static String getDeviceHashLowerCase(Context ctx) {

        String deviceHash = getDeviceHash(ctx);

        // getDeviceHash returns null for a null context, and that becomes "".
        if (deviceHash == null) {
            return "";
        }

        return deviceHash.toLowerCase(Locale.ENGLISH);
    }


    /**
     * *********************
     * a lot easier logging *
     * <p/>
     * *********************
     */

    public static void log(int level, String tag, String message) {
        // This gate accepts debugMode or loggingEnabled, while logDebug and logError below check
        // loggingEnabled only.
        boolean debugDataCollectionEnabled = Utils.debugMode || Utils.isLoggingEnabled();
        if (!debugDataCollectionEnabled) {
            return;
        }

        String realTag = (tag == null ? "Lantavia" : tag);
        printChunked(level, realTag, message);
    }

    public static void logDebug(String tag, String message) {

        if (!loggingEnabled) {
            return;
        }

        if (tag == null) {
            // Debug messages are printed at INFO priority.
            printChunked(Log.INFO, "Lantavia", message);
        }
        else {
            printChunked(Log.INFO, tag, message);
        }
    }

    public static void logError(String tag, String message) {

        if (!loggingEnabled) {
            return;
        }

        if (tag == null) {
            printChunked(Log.ERROR, "Lantavia", message);
        }
        else {
            printChunked(Log.ERROR, tag, message);
        }
    }

    private static void printChunked(int priority, String tag, String message) {
        // Ensure each chunk can fit into Log's maximum length.
        final int maxLogStringLength = 2000;
        // The message is split recursively into 2000-character pieces, so 4500 characters print as
        // 2000, 2000 and 500. Recursion depth grows with message length.
        if (message.length() > maxLogStringLength) {
            Log.println(priority, tag, message.substring(0, maxLogStringLength));
            printChunked(priority, tag, message.substring(maxLogStringLength));
        }
        else {
            Log.println(priority, tag, message);
        }
    }


    public static class Permissions {

        /**
         * Helper method to notify if an app has a particular permission
         * Use this when an app attempts to check permission status
         *
         * @param ctx       the calling context
         * @param permName  Manifest.permissions name to check
         * @param checkFlag true if permission is granted
         * @param extraInfo any extra info about the Call Location to be passed
         */
        public static void broadcastPermissionStatus(Context ctx, String permName, boolean checkFlag, String extraInfo) {

            if (ctx == null) {
                return;
            }

            // Nothing is broadcast when debugMode is off.
            if (!debugMode) {
                return;
            }

            StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
            int index = 0;

            // Frames matched by isFrameworkFrame are skipped, so the reported location is the
            // first frame outside them.
            while (index < stackTraceElements.length && isFrameworkFrame(stackTraceElements[index])) {
                index++;
            }

            String callLocation = stackTraceElements[index] != null ? stackTraceElements[index].toString() : "<unknown>";
            Intent intent = new Intent("com.lantavia.PERM_BROADCAST");
            intent.putExtra("PERM_NAME", permName);
            intent.putExtra("PERM_STATUS", checkFlag);
            intent.putExtra("CALL_LOCATION", callLocation);
            if (extraInfo != null) {
                intent.putExtra("EXTRA_INFO", extraInfo);
            }

            // A local broadcast reaches only receivers registered with LocalBroadcastManager in
            // this process.
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);

            // Printed only when loggingEnabled is set.
            logError("BMS_PERMISSIONS", "Permission status in " + callLocation + " : " + permName + " = " + checkFlag);
        }

        /**
         * Internal method to distinguish the caller Frame
         *
         * @param frameElem The current frame
         * @return true if the Frame in consideration belongs to the Framework (not app code)
         */
        private static boolean isFrameworkFrame(StackTraceElement frameElem) {
            String className = frameElem.getClassName();
            String methodName = frameElem.getMethodName();

            return className.startsWith("java.lang") ||
                    className.startsWith("com.bd.android.shared.Utils$Permissions") ||
                    className.startsWith("dalvik.system") ||
                    (className.contains("GeoLocationManager") && methodName.contains("getLocation"));


        }
    }
}
