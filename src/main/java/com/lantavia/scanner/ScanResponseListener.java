/*
 * Callbacks for per-package scan progress, done-of-total counts and the final result list.
 */
package com.lantavia.scanner;

import java.util.ArrayList;

public interface ScanResponseListener {
    void ResponseScanInProgress(int status, String namePackage, int percent);
    void onProgress(int done, int total);
    void ResponseScanFinished(ArrayList<ScanResultItem> malwares);
}
