package com.lantavia.scanner.server;

/**
 * What the antimalware engine reports while BDAVSDK.scan runs, on the scanning thread.
 */
public interface ScanCallback {

    /** The engine starts on paths[index] of the paths given. */
    void onItemStarted(String path, int index);

    /**
     * The verdict for a path: 0 clean, 1/2/4/8 a threat class (with its name), negative an error.
     * upload asks for the sample.
     */
    void onItemResult(String path, int result, String threatName, String md5, boolean upload);

    /** The engine can't judge this path; the legacy (cloud) scanner should. */
    void onNeedLegacy(String path);

    /** The scan as a whole failed; the code (negative) is the result of the one error item. */
    void onError(int code, String message);

    /** Checked before each item; true stops the scan. */
    boolean isCancelled();
}
