package com.lantavia.scanner.setup;

import android.content.Context;

import com.bd.android.shared.SharedCore;
import com.bd.android.shared.cloudcom.BdCloudComm;
import com.lantavia.scanner.upload.UploadDatabase;

/**
 * Sets up what the scan SDK keeps per process before Scanner and its ScanManager are built.
 */
public final class ScanSetup {

    private ScanSetup() {
    }

    public static void init(Context context) {
        Context appContext = context.getApplicationContext();
        UploadDatabase.init(appContext);
        // the cloud scanner (ApkScanTask) and the sample upload talk through BdCloudComm
        BdCloudComm.init(appContext);
        SharedCore.init(appContext);
    }
}
