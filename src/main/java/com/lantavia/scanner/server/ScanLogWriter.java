/*
 * Writes entries as JSON arrays into two temp files, main and extra, in a scan folder under the
 * app cache directory. init sets that directory and deletes files left in it; writeEntry opens
 * both files on first use, starts each array with "[" and joins later entries with ",", and
 * finishLog adds "]" and closes one writer. deleteLogFiles removes both files and resets the
 * writers, and the next write opens a new pair. The directory fields are static and shared by all
 * instances, while files, writers and fresh flags belong to each instance.
 */
package com.lantavia.scanner.server;

import android.content.Context;

import com.bd.android.shared.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONObject;

/**
 * File used to store temporary logging
 */

class ScanLogWriter {

    private static final String LOG_TAG = "b";

    /**
     * Static; cacheRoot is set once, by the first init.
     */
    private static File cacheRoot = null;
    private static File scanDir = null;

    /**
     * True until an entry is written to that file, which picks "[" over ",".
     */
    private boolean mainFresh = true;
    private boolean extraFresh = true;

    private File mainFile = null;
    private File extraFile = null;

    private BufferedWriter mainWriter = null;
    private BufferedWriter extraWriter = null;



    /**
     * Synchronized on the class; a later call with another Context keeps the first cache root.
     */
    static synchronized void init(Context c) {
        if (cacheRoot == null) {
            cacheRoot = c.getCacheDir();
        }
        ensureScanDir();
        // Deletes every file in the directory, whichever instance made it.
        clearOldFiles();
    }

    private boolean openLogFiles() {
        try {
            ensureScanDir();
            // Deletes this instance's earlier pair before making a new one.
            deleteLogFiles();

            // A null suffix gives ".tmp"; each name is unique and starts with "scan".
            mainFile = File.createTempFile("scan", null, ScanLogWriter.scanDir);
            extraFile = File.createTempFile("scan", null, ScanLogWriter.scanDir);

            // The files were just created, so appending starts from empty files.
            mainWriter = new BufferedWriter(new FileWriter(mainFile, true));
            extraWriter = new BufferedWriter(new FileWriter(extraFile, true));

            mainFresh = true;
            extraFresh = true;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static synchronized void clearOldFiles() {
        if (cacheRoot == null) {
            return;
        }

        // listFiles returns null if the directory is missing or cannot be read.
        File[] scanFiles = scanDir.listFiles();
        if (scanFiles == null) {
            return;
        }

        for (File f : scanFiles) {
            if (f != null) {
                // The result is ignored; a folder that is not empty stays.
                f.delete();
            }
        }
    }

    private static void ensureScanDir() {
        String path;
        try {
            path = cacheRoot.getCanonicalPath();
        } catch (IOException e) {
            path = cacheRoot.getAbsolutePath();
        }
        // File folds the doubled separator, so this is the scan folder under the cache root.
        scanDir = new File(path + "//scan");
        scanDir.mkdirs();
    }

    private void resetWriters() {
        // Close errors are swallowed; the files stay on disk, and the null writers make the next
        // writeEntry open a new pair.
        for (BufferedWriter writer : new BufferedWriter[]{mainWriter, extraWriter}) {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException ignored) {
            }
        }
        mainWriter = null;
        extraWriter = null;

        mainFile = null;
        extraFile = null;
    }


    public File getMainFile() {
        return mainFile;
    }

    public File getExtraFile() {
        return extraFile;
    }


    // type 1 writes to the main log, type 2 to the extra log
    synchronized boolean writeEntry(int type, JSONObject entry) {
        if ((mainWriter == null || extraWriter == null)) {
            if (!openLogFiles()) {
                return false;
            }
        }

        // If either file was deleted, such as by clearOldFiles, the writers are dropped and false
        // is returned; the next call opens new files.
        if (!mainFile.exists() || !extraFile.exists()) {
            resetWriters();
            return false;
        }

        String jsonContent = entry.toString();
        try {
            switch (type) {
                case 1:
                    if (!mainFresh) {
                        // Example: entries A then B give "[A,B"; finishLog(1) adds "]".
                        mainWriter.write("," + jsonContent);
                    } else {
                        mainWriter.write("[" + jsonContent);
                        mainFresh = false;
                    }
                    break;

                case 2:
                    if (!extraFresh) {
                        extraWriter.write("," + jsonContent);
                    } else {
                        extraWriter.write("[" + jsonContent);
                        extraFresh = false;
                    }
                    break;

                default:
                    // An unknown type is logged but still returns true.
                    Utils.logError(LOG_TAG, "unknown request type, check the code.");
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    synchronized boolean finishLog(int type) {
        // Never opens files, so before any write it returns false.
        if (mainWriter == null || extraWriter == null) {
            return false;
        }

        if (!mainFile.exists() || !extraFile.exists()) {
            resetWriters();
            return false;
        }

        try {
            switch (type) {
                case 1:
                    mainWriter.write("]");
                    // The field stays set, so a later write of this type throws on the closed
                    // writer and returns false until deleteLogFiles.
                    mainWriter.close();
                    break;

                case 2:
                    extraWriter.write("]");
                    extraWriter.close();
                    break;

                default:
                    // As in writeEntry, an unknown type returns true.
                    Utils.logError(LOG_TAG, "Oops... this option doesn't exist. Check the code.");
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    void deleteLogFiles() {

        if (mainFile != null) {
            Utils.logError("CacheDir", "LOG_GEO: AM STERS: " + mainFile.getName());
            mainFile.delete();
        }

        if (extraFile != null) {
            Utils.logError("CacheDir", "LOG_GEO: AM STERS: " + extraFile.getName());
            extraFile.delete();
        }
        // Closes both writers after deleting the files and clears every reference.
        resetWriters();
    }

}
