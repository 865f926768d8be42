/*
 * Static helpers around scanning: package lookups through PackageManager; battery, Wi-Fi and
 * storage checks; discovery of mounted storage paths from /proc/mounts; and saving one result list
 * per request id as a serialized file in files/scanresults. saveScanResults writes scan_<id>,
 * loadScanResults reads it back once and deletes it, and clearScanResults empties the directory;
 * all three build the same directory path from the context.
 */
package com.lantavia.scanner;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.bd.android.shared.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

public final class ScanUtils {

    public static void notifyScanState(ScanResponseListener listener, int status, int current) {
    }

    /**
     * Returns the package's sourceDir, or null for null arguments, no PackageManager, or an
     * unknown package.
     */
    public static String getApkPath(Context c, String pkg) {
        if (c == null || pkg == null) {
            return null;
        }

        try {
            PackageManager pm = c.getPackageManager();
            if (pm == null) {
                return null;
            }

            PackageInfo pi = pm.getPackageInfo(pkg, 0);
            if (pi != null && pi.applicationInfo != null) {
                return pi.applicationInfo.sourceDir;
            }

        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return null;
    }

    /**
     * NameNotFoundException means the package is absent and yields false.
     */
    public static boolean isPackageInstalled(Context c, String pkg) {
        if (c == null || pkg == null) {
            return false;
        }

        try {
            PackageManager pm = c.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(pkg, 0);
            if (pi != null) {
                return true;
            }

        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return false;
    }

    static boolean isBatteryAboveHalf(Context context) {
        // Registering a null receiver only returns the last sticky ACTION_BATTERY_CHANGED intent;
        // nothing stays registered.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus == null) {
            return false;
        }

        int rawlevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        if (Utils.debugMode) {
            Log.e("KATASTIF", "BATTERY LEVEl: rawlevel:" + rawlevel + " scale: " + scale);
        }
        // Strictly above half, in integer math: with scale 100, level 51 gives true and level 50
        // gives false. With both extras missing, -1 > (-1 × 50 / 100 = 0) is false.
        return rawlevel > (scale * 50 / 100);
    }


    /**
     * Returns true at the first non-null network of TYPE_WIFI that reports connected; a null
     * context, service or network list returns false.
     */
    public static boolean isWifiConnected(Context context) {

        if (context == null) {
            return false;
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }

        Network[] networks = cm.getAllNetworks();
        if (networks == null) {
            return false;
        }
        for (Network n : networks) {
            if (n == null) {
                continue;
            }

            NetworkInfo ni = cm.getNetworkInfo(n);
            if (ni == null) {
                continue;
            }

            if ((ni.getType() == ConnectivityManager.TYPE_WIFI) && ni.isConnected()) {
                return true;
            }

        }

        if (Utils.debugMode) {
            Log.e("KATASTIF", "WIFI NOT CONNECTED");
        }

        return false;
    }



    // 2: mounted read-write, 1: mounted read-only, 3: unavailable
    public static int getStorageState() {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            return 2;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
            return 1;
        }

        // Any other state, for example removed or unmounted, maps to 3.
        return 3;
    }


    /**
     * Starts from the primary external storage directory, then adds mount points from
     * /proc/mounts. A line is skipped if its path is already known, its type is tmpfs, or its path
     * starts with an excluded prefix. Its device must then start with an allowed prefix, and
     * either an allowed type or an allowed mount prefix admits the path if it exists. For example,
     * /dev/block/vold/public:179,1 mounted at /mnt/media_rw/1234-5678 as vfat passes, while
     * anything under /storage/emulated is skipped.
     */
    public static Collection<String> getStoragePaths() {
        Collection<String> paths = new HashSet<>();
        paths.add(Environment.getExternalStorageDirectory().getPath());
        List<String> allowed_fs_types = Arrays.asList("vfat", "exfat", "sdcardfs", "fuse", "ntfs",
                "fat32", "ext3", "ext4", "esdfs");
        List<String> not_allowed_fs_types = Arrays.asList("tmpfs");
        String[] allowed_mount_prefixes = {"/mnt", "/Removable", "/storage"};
        String[] excluded_paths = {
                "/mnt/secure",
                "/mnt/shell",
                "/mnt/asec",
                "/mnt/obb",
                "/mnt/media_rw/extSdCard",
                "/mnt/media_rw/sdcard",
                "/storage/emulated"
        };
        String[] allowed_device_prefixes = {"/dev/block/vold", "/dev/fuse", "/mnt/media_rw"};
        // try-with-resources closes the reader; on IOException the paths gathered so far are
        // returned.
        try (
                BufferedReader mounts = new BufferedReader(new FileReader("/proc/mounts"))
        ) {
            String line;
            while ((line = mounts.readLine()) != null) {
                // Fields are split on single spaces as device, mount point and type; a line with
                // fewer than three fields makes nextToken throw NoSuchElementException, which the
                // IOException handler does not catch.
                StringTokenizer fstab = new StringTokenizer(line, " ");
                String device = fstab.nextToken();
                String path = fstab.nextToken();
                String fs_type = fstab.nextToken();
                if (paths.contains(path) ||
                        not_allowed_fs_types.contains(fs_type) ||
                        startsWithAny(excluded_paths, path)
                ) {
                    continue;
                }
                if (!startsWithAny(allowed_device_prefixes, device)) {
                    continue;
                }

                if (allowed_fs_types.contains(fs_type) || startsWithAny(allowed_mount_prefixes, path)) {
                    File file = new File(path);
                    if (file.exists()) {
                        paths.add(file.getPath());
                    }
                }
            }
        } catch (IOException ignored) {
        }

        return paths;
    }

    /**
     * True only when both read and write external storage permissions are granted.
     */
    public static boolean hasStoragePermissions(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean startsWithAny(String[] prefixes, String value) {
        for (String prefix : prefixes) {
            if (value.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Writes the list as one serialized object to scan_<requestId>, for example scan_42, replacing
     * any earlier file; a failed mkdirs surfaces as an IOException on open, which is swallowed.
     */
    public static void saveScanResults(Context context, int requestId, ArrayList<ScanResultItem> results) {
        String datapath = context.getFilesDir().getPath() + File.separator + "scanresults";
        File d = new File(datapath);
        if (!d.exists()) {
            //noinspection ResultOfMethodCallIgnored
            d.mkdirs();
        }
        File f = new File(d, String.format("scan_%s", requestId));
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(f))) {
            oos.writeObject(results);
        } catch (IOException ioex) {
            if (Utils.debugMode) {
                ioex.printStackTrace();
            }
       }

    }

    /**
     * One-shot read: the file is deleted after a successful read, so a second call for the same id
     * gets an empty list. A missing directory or file, an IOException or a ClassNotFoundException
     * also gives an empty list, and on those errors the file stays.
     */
    public static ArrayList<ScanResultItem> loadScanResults(Context context, int requestId) {
        String datapath = context.getFilesDir().getPath() + File.separator + "scanresults";
        File d = new File(datapath);
        if (!d.exists()) {
            return new ArrayList<>();
        }
        File f = new File(d, String.format("scan_%s", requestId));
        if (!f.exists()) {
            return new ArrayList<>();
        }

        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f))) {
            ArrayList<ScanResultItem> results = (ArrayList<ScanResultItem>) ois.readObject();
            f.delete();
            return results;
        } catch (IOException ignored) {
        } catch (ClassNotFoundException ex) {
            if (Utils.debugMode) {
                ex.printStackTrace();
            }
        }

        return new ArrayList<>();
    }


    /**
     * Deletes the files inside scanresults but keeps the directory, so results not yet loaded are
     * lost.
     */
    public static void clearScanResults(Context context) {
        String datapath = context.getFilesDir().getPath() + File.separator + "scanresults";
        File d = new File(datapath);
        if (!d.exists()) {
            return;
        }

        if (d.listFiles() != null) {
            for (File f : d.listFiles()) {
                f.delete();
            }
        }
    }

}
