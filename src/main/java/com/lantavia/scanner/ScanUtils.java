package com.lantavia.scanner;

/**
 * Holds only static helpers.
 */
public final class ScanUtils {

    /**
     * The body is empty, so calling it has no effect.
     */
    public static void notifyScanState(ScanResponseListener listener, int status, int current) {
    }
}
