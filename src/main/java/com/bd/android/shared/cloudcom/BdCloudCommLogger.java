/*
 * Mirrors debug messages to the regular log and appends them to a text file under the app's
 * private files directory, so cloud traffic can be inspected later. Each entry carries a formatted
 * time, the raw millisecond timestamp, a one-letter level and the tag, then the message and a
 * separator line.
 */
package com.bd.android.shared.cloudcom;

import android.content.Context;
import android.util.Log;

import com.bd.android.shared.Utils;

import util.time.clock.TimeProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BdCloudCommLogger {

    private static final String TAG = BdCloudCommLogger.class.getSimpleName();
    /**
     * Indexed by Android log level: VERBOSE (2) maps to V through ASSERT (7) to A, and the modulo
     * at use keeps any other int inside the array.
     */
    private static final String[] mLogTags = new String[] { "", "", "V", "D", "I", "W", "E", "A" };
    private static SimpleDateFormat mLogFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    static void log(int level, String tag, String message) {
        if (!Utils.debugMode && !Utils.isLoggingEnabled())
            return;

        Utils.log(level, tag, message);

        BdCloudCommSettings settings = BdCloudCommSettings.peekInstance();
        Context context = settings == null ? null : settings.getContext();

        if (context == null)  // Without a context there is no place for the log file
            return;

        final String logDirLocation = context.getFilesDir().getPath() + File.separator + "CloudCommLog";

        File logPath = new File(logDirLocation);
        // A plain file occupying the directory name stops file logging for this call.
        if (logPath.exists() && !logPath.isDirectory()) {
            Utils.log(Log.ERROR, TAG, "logToFileInPrivateZone: logging dir is not a dir");
            return;
        } else if (!logPath.exists() && !logPath.mkdirs()) {
            Utils.log(Log.ERROR, TAG, "logToFileInPrivateZone: could not create dirs");
        }

        File logFile = new File(logPath.getPath() + File.separator + "BdCloudCommLogs.txt");

        FileOutputStream outStream = null;
        long timestamp = TimeProvider.now();

        try {
            // Append mode keeps earlier entries across calls.
            outStream = new FileOutputStream(logFile, true);
            String logMessage = mLogFormat.format(new Date(timestamp))
                    + "(" + timestamp + "): " + mLogTags[level % mLogTags.length] + "/" + tag + "\n" + message;
            outStream.write(logMessage.getBytes());
            outStream.write("\n\n".getBytes());

            outStream.write("*******************************************************".getBytes());
            outStream.write("\n\n".getBytes());
        } catch (IOException e) {
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
