package com.bd.android.shared;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * Single shared instance. The first context passed to getInstance is kept, and later ones are
 * ignored.
 */
public class Logger {

    private Context appContext = null;
    /**
     * A null context leaves appContext and the tag unset, so logcat falls back to the
     * "Lantavia" tag.
     */
    protected Logger(Context context) {
        if (context == null) {
            return;
        }
        appContext = context;
        Logger.logTag = "BDMAIN";
        deleteStaleLog();
    }

    public synchronized String getFilesDirPath() {
        File dir = appContext.getFilesDir();
        if (dir != null) {
            // The trailing slash lets callers append a file name directly.
            return (dir.getAbsolutePath() + "/");
        }
        return null;
    }

    private void deleteStaleLog() {
        String logFilesDir = getFilesDirPath();
        if (logFilesDir == null) {
            return;
        }
        File oldLog = new File(logFilesDir + "bdlog.txt");
        if (oldLog.isFile() && oldLog.exists()) {
            if (oldLog.length() > 0)
                appContext.deleteFile("bdlog.txt");
        }
    }


    /*** Singleton Implementation ***/
    private static Logger sharedInstance = null;
    public static synchronized Logger getInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new Logger(context);
        }
        return sharedInstance;
    }

    /*** Log methods ***/
    private static String logTag = null;

    private enum LogLevel {ERROR, WARNING, ERROR_NO_STACKTRACE }

    private static void writeToLogcat(LogLevel level, String data) {
        String myLogTag = (logTag != null) ? logTag : "Lantavia";
        switch (level) {
            case ERROR:
            case ERROR_NO_STACKTRACE:
                Log.e(myLogTag, data);
                break;
            case WARNING:
                Log.w(myLogTag, data);
        }
    }

    private static void formatAndLog(LogLevel level, String data) {
        // Utils.loggingEnabled starts equal to Utils.debugMode, which is false here, so nothing is
        // logged unless it is switched on.
        if (!Utils.loggingEnabled) return;

        String formatedLog = "";

        switch (level) {
            case ERROR:
            case ERROR_NO_STACKTRACE:
                formatedLog += "[ERROR]";
                break;
            case WARNING:
                formatedLog += "[WARNING]";
                break;
        }

        formatedLog += "[Thread: " + Thread.currentThread().getName() + "]";
        // The caller is the first frame after Logger's own. getStackTrace puts one frame of its
        // own before them on the JVM and two on ART.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        int fileIdx = 0;
        while (!stack[fileIdx].getClassName().equals(Logger.class.getName())) fileIdx++;
        while (stack[fileIdx].getClassName().equals(Logger.class.getName())) fileIdx++;
        formatedLog += " [File: " + stack[fileIdx].getFileName() + "]";
        formatedLog += " [Method: " + stack[fileIdx].getMethodName() + "]";
        formatedLog += " [Data: " + data + "]";
        // Only ERROR appends the full trace. ERROR_NO_STACKTRACE logs at the same level without
        // it.
        if (level == LogLevel.ERROR) {
            formatedLog += " [StackTrace:\n";
            stack = Thread.currentThread().getStackTrace();
            for (StackTraceElement aStack : stack) {
                formatedLog += aStack.toString() + "\n";
            }
            formatedLog += " ]";
        }
        writeToLogcat(level, formatedLog);
    }

    public synchronized static void logErrorNoStackTrace(String data) {
        formatAndLog( LogLevel.ERROR_NO_STACKTRACE, data);
    }

    public synchronized static void logError(String data) {
        formatAndLog( LogLevel.ERROR, data);
    }
}
