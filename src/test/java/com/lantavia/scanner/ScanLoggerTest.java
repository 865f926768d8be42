/*
 * Runs ScanLogger on the test application's files directory with free space registered in the
 * StatFs shadow, then polls the current log, because lines land in the file asynchronously.
 */
package com.lantavia.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class ScanLoggerTest {

    /** A log over 1 MiB moves to events.1 before writing; logs untouched for 30 days are dropped. */
    @Test
    public void fullLogRotatesAndMonthOldLogsAreDropped() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Gives the files directory room in the StatFs shadow.
        ShadowStatFs.registerStats(app.getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
        File dir = new File(app.getFilesDir(), "scanlog");
        dir.mkdirs();
        File current = new File(dir, "events.0.txt");
        // 1,048,577 bytes, one byte past 1 MiB.
        Files.write(current.toPath(), new byte[1024 * 1024 + 1]);
        File old = new File(dir, "events.4.txt");
        Files.write(old.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        // 31 days back, one day past the 30-day limit.
        old.setLastModified(System.currentTimeMillis() - 31L * 24 * 3600 * 1000);

        ScanLogger.init(app);
        ScanLogger.log("line");
        // STOP marks the last line, so the poll below knows writing has finished.
        ScanLogger.log("STOP");
        long deadline = System.currentTimeMillis() + 5000;
        String written = "";
        while (!written.endsWith("STOP\n") && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            // Reads only while the file is small, because until rotation runs it still holds the 1
            // MiB of zeros.
            written = current.length() > 0 && current.length() < 100 ? new String(Files.readAllBytes(current.toPath()), StandardCharsets.UTF_8) : "";
        }
        assertEquals("line\nSTOP\n", written);
        assertEquals(1024 * 1024 + 1, new File(dir, "events.1.txt").length());
        assertFalse(old.exists());
    }
}
