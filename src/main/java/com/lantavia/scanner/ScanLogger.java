/*
 * Collects log strings from any thread in a queue and writes them from one background thread into
 * up to ten rotating files, events.0.txt to events.9.txt, under files/scanlog. init builds the
 * instance, whose constructor starts the writer thread; log only enqueues, and it throws until
 * init has run. The writer thread prepares the directory, deleting files untouched for 30 days,
 * then opens events.0.txt for appending, rotating first if that file is already over 1 MiB. Each
 * event is then appended as a line and flushed, the files rotate once the current one passes 1
 * MiB, and a STOP event ends the loop and closes the file.
 */
package com.lantavia.scanner;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.util.Log;

import com.bd.android.shared.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 *
 * Log receiver: queued events are written to rotating files on a separate thread
 */
public class ScanLogger {

    private static final boolean debugEnabled = Utils.debugMode;

    /**
     * Set by init. log() throws RuntimeException until then.
     */
    private static ScanLogger instance;

    /**
     * Unbounded, so offer never blocks the logging thread; the writer thread is its only consumer.
     */
    private BlockingQueue<String> logQueue;

    /**
     * Touched only on the writer thread; while it is null no file is open, and events are taken
     * and dropped.
     */
    private CountingOutputStream currentWriter;

    /**
     * 262,144 bytes, so the size limit below is 4 × 262,144 = 1,048,576 bytes (1 MiB) and the
     * free-space floor is 1024 × 262,144 = 268,435,456 bytes (256 MiB).
     */
    private final static long BLOCK_SIZE = 262_144L;
    private final static long MIN_REQUIRED_SPACE_BLOCKS = 1024L;

    /**
     * 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms; the long literals matter because that product
     * exceeds Integer.MAX_VALUE and would overflow in int arithmetic.
     */
    private static final long MONTH_MILLIS = (30L /* days */) * 24L /* hours */ * 60L /* minutes */ * 60L /* seconds */ * 1000L /* ms */;

    private static final long MAX_FILE_LENGTH = BLOCK_SIZE * 4L;
    private File logDir;

    /**
     * Filled by prepareLogDir with slots 0 to 9; slot 0 is the file being written and higher slots
     * hold older files.
     */
    private File[] logFiles;

    private Thread writerThread;

    /**
     * Counts bytes on top of the length the file already had, so getBytesWritten tracks the file
     * size for the rotation check without asking the file system. OutputStream.write(byte[])
     * routes through write(b, off, len), so whole arrays are counted too.
     */
    static class CountingOutputStream extends OutputStream {

        OutputStream out;
        long bytesWritten;
        private boolean closed = false;

        public CountingOutputStream(OutputStream out, long alreadyWritten) {
            this.out = out;
            this.bytesWritten = alreadyWritten;
        }

        @Override
        public void write(int i) throws IOException {
            out.write(i);
            bytesWritten++;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            bytesWritten += len;
        }

        @Override
        public void flush() throws IOException {
            out.flush();
        }

        public void close() throws IOException {
            out.close();
            closed = true;
        }

        public long getBytesWritten() {
            return bytesWritten;
        }

        boolean isClosed() {
            return closed;
        }
    }

    private ScanLogger(Context context) {
        if(debugEnabled) {
            Log.d("ScanLog", "constructor");
        }

        logQueue = new LinkedBlockingQueue<String>();
        logDir = new File(context.getFilesDir().getPath() + File.separator + "scanlog");

        if(debugEnabled) {
            Log.d("ScanLog", "logs will be created in " + logDir.getPath());
        }

        if(debugEnabled) {
            Log.d("ScanLog", "start the writer thread");
        }

        startWriterThread();
    }

    private void enqueue(String event) {
        logQueue.offer(event);
    }

    /**
     * Called after every event so each line reaches the file before the next take; the isClosed
     * check skips a stream closeWriter already shut, and a failing flush is ignored.
     */
    private void flushWriter() {
        if(currentWriter != null) {
            try {
                if(!currentWriter.isClosed()) {
                    currentWriter.flush();
                }
            } catch (IOException e) {
            }
        }
    }

    private static ScanLogger getInstance() {
        if(instance != null) {
            return instance;
        } else {
            throw new RuntimeException("This class needs a context. Did you call init() in Application.onCreate()?");
        }
    }

    /**
     * Returns false only when the path is a non-directory or mkdirs fails; failed permission
     * changes or deletions still return true. For example, a file last modified 31 days ago gives
     * a diff of 2,678,400,000 ms, above MONTH_MILLIS, and is deleted.
     */
    private boolean prepareLogDir() {
        // the path exists, but is not a dir
        if(logDir.exists() && !logDir.isDirectory()) {
            if(debugEnabled) {
                Log.d("ScanLog", "logging dir is not a dir");
            }
            return false;
        }

        // the dir doesn't exist yet and creation fails
        if(!logDir.exists()) {
            boolean created = logDir.mkdirs();

            if (!created) {
                if (debugEnabled) {
                    Log.d("ScanLog", "couldn't create logging directory");
                }
                return false;
            }
        }

        // ownerOnly false grants read to all users, and execute on the directory lets them reach
        // files inside it; the results are only logged.
        boolean setReadable = logDir.setReadable(true, false);
        if(setReadable && debugEnabled) {
            Log.d("ScanLog", "made logging dir readable");
        }

        setReadable = logDir.setExecutable(true, false);
        if(setReadable && debugEnabled) {
            Log.d("ScanLog", "made logging dir listable");
        }


        String path = logDir.getPath() + File.separator + "events";
        logFiles = new File[10];

        // check logs
        long now = util.time.clock.TimeProvider.now();

        for(int i = 0; i < logFiles.length; i++) {
            logFiles[i] = new File(path + "." + i + ".txt");
            File logFile = logFiles[i];

            // file exists
            if(logFile.exists()) {
                setReadable = logFile.setReadable(true, false);
                if(setReadable && debugEnabled) {
                    Log.d("ScanLog", "made current file readable on init");
                }

                if(debugEnabled) {
                    Log.d("ScanLog", "checking " + logFile.getPath() + " for logging");
                }

                long diff = now - logFile.lastModified();

                if(diff > MONTH_MILLIS) {
                    boolean deleted = logFile.delete();
                    if(debugEnabled) {
                        Log.d("ScanLog", "deleting " + logFile.getPath() + ". Last modified " + diff + "ms ago (too old): " + ( deleted ? "success" : "failure" ) );
                    }
                }
            } else {
                if(debugEnabled) {
                    Log.d("ScanLog", "new file for logging: " + logFile.getPath() + " added for possible future use");
                }
            }
        }

        return true;
    }

    /**
     * Opens slot 0 for appending and seeds the counter with its current length, so earlier bytes
     * count toward the limit: a file of 800,000 bytes rotates after 248,577 more. On any exception
     * currentWriter is not replaced.
     */
    private void openOutput() {
        File currentFile = logFiles[0];

        if(debugEnabled) {
            Log.d("ScanLog", "initializing output stream to " + currentFile.getPath());
        }

        try {
            // the stream stays open for the writer and is closed in closeWriter()
            OutputStream out = new BufferedOutputStream(new FileOutputStream(currentFile, true));
            long initialLength = 0L;

            if (currentFile.exists()) {
                initialLength = logFiles[0].length();
            }

            if (debugEnabled) {
                Log.d("ScanLog", "file length is " + initialLength);
            }

            boolean setReadable = currentFile.setReadable(true, false);
            if (setReadable && debugEnabled) {
                Log.d("ScanLog", "made current file readable on open");
            }

            currentWriter = new CountingOutputStream(out, initialLength);

        } catch (FileNotFoundException e) {
            if(debugEnabled) {
                Log.d("ScanLog", "can't init output, no file found");
            }
        } catch (Exception e) {
            // if anything goes wrong, the thread does not write logs to the file
        }
    }

    /**
     * Walks from slot 9 down to slot 1: each step deletes slot i, then moves slot i-1 into it if
     * modified within 30 days, or deletes it otherwise. Going downward means every rename targets
     * a slot emptied in the same step; the old slot 9 is discarded, and slot 0 ends free for
     * openOutput.
     */
    private boolean rotateFiles() {

        if(debugEnabled) {
            Log.d("ScanLog", "rotating files");
        }

        boolean success = true;

        for(int i = logFiles.length - 1; i > 0; i--) {
            // delete next in line
            if(logFiles[i].exists()) {

                if(debugEnabled) {
                    Log.d("ScanLog", "deleting " + logFiles[i].getPath() + " because it just got rotated out of existence");
                }
                success &= logFiles[i].delete();
            }

            // rename current
            long now = util.time.clock.TimeProvider.now();
            // A missing slot reports lastModified 0, so its diff equals now and it takes the
            // delete branch; that delete returns false and clears success, which rotateToNext does
            // not read.
            long diff = now - logFiles[i - 1].lastModified();
            if(diff < MONTH_MILLIS) {
                success &= logFiles[i - 1].renameTo(logFiles[i]);

                if(debugEnabled) {
                    Log.d("ScanLog", "file renamed to " + logFiles[i].getPath() + ". Last modified " + diff + "ms ago");
                }
            } else {
                if(debugEnabled) {
                    Log.d("ScanLog", "deleting " + logFiles[i - 1].getPath() + ". Last modified " + diff + "ms ago (too old)");
                }

                success &= logFiles[i - 1].delete();
            }
        }

        return success;
    }

    private void startWriterThread() {
        if(debugEnabled) {
            Log.d("ScanLog", "tryCreateConsumerThread");
        }

        if(writerThread == null || !writerThread.isAlive()) {

            if(debugEnabled) {
                Log.d("ScanLog", "actually creating the runnable");
            }

            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    runWriteLoop();
                }
            };

            writerThread = new Thread(runnable, "scanLogWriter");
            writerThread.start();
        }
    }

    private void runWriteLoop() {

        if(debugEnabled) {
            Log.d("ScanLog", "initializing files and stuff");
        }

        boolean dirReady = prepareLogDir();

        if(debugEnabled) {
            Log.d("ScanLog", "append to older or init a new file?");
        }

        if(!dirReady) {
            // no log dir and no files: nothing is opened, and the loop below drops every event
        } else if(logFiles[0] == null || !logFiles[0].exists() || logFiles[0].length() <= MAX_FILE_LENGTH) {
            if(debugEnabled) {
                Log.d("ScanLog", "no need to rotate logs, first file in list will do");
            }
            openOutput();
        } else {
            if(debugEnabled) {
                Log.d("ScanLog", "need a new file since the current one exceeds the maximum file length");
            }
            rotateToNext();
        }

        // loop until a STOP event arrives

        if(debugEnabled) {
            Log.d("ScanLog", "logging loop begins");
        }

        String event = null;

        do {
            try {
                event = logQueue.take();

                if(debugEnabled) {
                    Log.d("ScanLog", "consuming: " + event);
                }

                // Space is checked per event: below 268,435,456 free bytes the event is dropped,
                // and because getAvailableSpace returns 0 on failure, a failed StatFs also drops
                // it. continue in a do-while jumps to the loop condition, so a STOP that arrives
                // while space is low still ends the loop.
                long availableSpace = getAvailableSpace(logDir);
                if(availableSpace < (MIN_REQUIRED_SPACE_BLOCKS * BLOCK_SIZE)) {
                    long available =  availableSpace / 1024L / 1024L;
                    if(debugEnabled) {
                        Log.d("ScanLog", "not enough space available (" + available + "MB). ignoring the logs");
                    }
                    continue;
                }

                if (currentWriter != null) {
                    currentWriter.write(event.getBytes("UTF-8"));
                    currentWriter.write("\n".getBytes());
                    flushWriter();

                    // The check follows the write, so a file can pass the limit by one event: at
                    // 1,048,500 bytes, a 200-byte event makes 1,048,700 and triggers rotation.
                    if (currentWriter.getBytesWritten() > MAX_FILE_LENGTH) {
                        if (debugEnabled) {
                            Log.d("ScanLog", "over the top, search for a new one");
                        }
                        rotateToNext();
                    }
                } else {
                    if(debugEnabled) {
                        Log.d("ScanLog", "not writing");
                    }
                }

            } catch (InterruptedException | IOException e) {
                // The exception clears the interrupt flag and the loop goes on with event
                // unchanged; if it hits the first take, event is still null and the loop ends.
                if(debugEnabled) {
                    Log.d("ScanLog", "interrupted");
                }
                e.printStackTrace();
            }
        } while(event != null && !event.equals("STOP"));

        // Reached after STOP, which was written like any other event; events queued after it are
        // never read.
        closeWriter();
    }

    /*
          Should be called in Application.onCreate()
        */
    public static void init(Context context) {

        // A null context leaves any earlier instance in place. Each other call builds a new
        // instance with its own queue and writer thread, keeping the application context so the
        // logger holds no shorter-lived context.
        if (context == null) return;
        instance = new ScanLogger(context.getApplicationContext());
    }

    /**
     * Closing first flushes buffered bytes into events.0.txt before it is moved. If slot 0 could
     * not be moved, openOutput reopens it with its old length, so the next event triggers another
     * rotation.
     */
    private void rotateToNext() {

        if(debugEnabled) {
            Log.d("ScanLog", "finding next output");
        }

        closeWriter();

        // free the last file
        rotateFiles();
        openOutput();
    }

    /*
        logs on a separate thread
         */
    public static void log(String log) {
        getInstance().enqueue(log);
    }

    private void closeWriter() {
        if(currentWriter != null) {

            try {
                if(debugEnabled) {
                    Log.d("ScanLog", "closing");
                }

                currentWriter.close();

                if(debugEnabled) {
                    Log.d("ScanLog", "closed");
                }
            } catch(IOException e) {
                 e.printStackTrace();
            }
        }
    }

    /**
     * Returns the free bytes available to the app at the path. API 18 and up use the long getters,
     * and older versions use the int ones, widened to long before multiplying. Any exception
     * yields 0.
     */
    private static long getAvailableSpace(File path) {
        long availableSpace = 0;
        try {
            final StatFs stats = new StatFs(path.getPath());
            final long availableBlocks;
            final long blockSize;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = stats.getBlockSizeLong();
                availableBlocks = stats.getAvailableBlocksLong();
            } else {
                blockSize = stats.getBlockSize();
                availableBlocks = stats.getAvailableBlocks();
            }
            availableSpace = availableBlocks * blockSize;
        } catch (Exception re) {
        }
        return availableSpace;
    }
}
