/*
 * Process-wide store for scanner options, backed by the private SCAN_SDK_SETTINGS preferences
 * file, plus one JSON config held in memory. The singleton is created once under the class lock
 * with the application context of the first caller, and creating it migrates the old mount setting
 * from LANTAVIA_SETTINGS. Getters fall back to false, 0 or -1 when a key was never written.
 * Setters use apply, so later reads see a value at once while the disk write happens in the
 * background.
 */
package com.lantavia.scanner;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

class ScanSettings {

    private static ScanSettings instance = null;

    private Context appContext = null;

    private SharedPreferences prefs = null;

    /**
     * Kept only in memory: it is null until setJsonConfig is called in this process, and
     * UploadTask hands it to the uploader as it is.
     */
    private JSONObject jsonConfig = null;

    private ScanSettings(Context context)
    {
        this.appContext = context.getApplicationContext();
        this.prefs = appContext.getSharedPreferences("SCAN_SDK_SETTINGS", Context.MODE_PRIVATE);
        loadLegacySettings();
    }

    static synchronized ScanSettings getInstance(Context context)
    {
        if(instance == null)
        {
            instance = new ScanSettings(context);
        }

        return instance;
    }

    /**
     * Runs at construction. Removing the legacy key afterwards means a later process does not
     * migrate again. Only the exact string OFF turns mount scanning off; any other stored value
     * turns it on, and install scanning is switched on in both cases.
     */
    private void loadLegacySettings()
    {
        SharedPreferences legacyPrefs = this.appContext.getSharedPreferences("LANTAVIA_SETTINGS", Context.MODE_PRIVATE);
        if (legacyPrefs != null)
        {
            if (legacyPrefs.contains("SCAN_SD_MOUNT_STATUS"))
            {
                String value = legacyPrefs.getString("SCAN_SD_MOUNT_STATUS", "");
                if (value.equals("OFF"))
                {
                    setOnMountStatus(false);
                }
                else
                {
                    setOnMountStatus(true);
                }
                setOnInstallStatus(true);

                legacyPrefs.edit().remove("SCAN_SD_MOUNT_STATUS").apply();
            }
        }
    }


    boolean getOnInstallStatus()
    {
        return prefs.getBoolean("ON_INSTALL_STATUS", false);
    }

    boolean getOnMountStatus()
    {
        return prefs.getBoolean("ON_MOUNT_STATUS", false);
    }

    boolean getScanAtBootStatus()
    {
        return prefs.getBoolean("SCAN_AT_BOOT_STATUS", false);
    }

    JSONObject getJsonConfig()
    {
        return jsonConfig;
    }

    long getLastQueryScannerToUse()
    {
        return prefs.getLong("LAST_QUERY_SCANNER_TO_USE", 0);
    }

    long getLastScanDuration()
    {
        // A value of -1 means no duration has been saved; ScanManager uses only values above 0.
        return prefs.getLong("LAST_SCAN_DURATION", -1);
    }

    boolean getUploadStatus()
    {
        return prefs.getBoolean("UPLOAD_STATUS", false);
    }

    
    void setOnMountStatus(boolean value)
    {
        prefs.edit().putBoolean("ON_MOUNT_STATUS",value).apply();
    }

    void setUploadStatus(boolean value)
    {
        prefs.edit().putBoolean("UPLOAD_STATUS",value).apply();
    }

    void setScanAtBootStatus(boolean value)
    {
        prefs.edit().putBoolean("SCAN_AT_BOOT_STATUS",value).apply();
    }

    void setLastQueryScannerToUse(long value)
    {
        prefs.edit().putLong("LAST_QUERY_SCANNER_TO_USE",value).apply();
    }

    void setLastScanDuration(long value)
    {
        prefs.edit().putLong("LAST_SCAN_DURATION",value).apply();
    }

    void setOnInstallStatus(boolean value)
    {
        prefs.edit().putBoolean("ON_INSTALL_STATUS",value).apply();
    }

    void setLastBootTimestamp(long value)
    {
        prefs.edit().putLong("LAST_BOOT_TIMESTAMP",value).apply();
    }

    long getLastBootTimestamp()
    {
        return prefs.getLong("LAST_BOOT_TIMESTAMP",0L);
    }

    void setJsonConfig(JSONObject value)
    {
        jsonConfig = value;
    }

}
