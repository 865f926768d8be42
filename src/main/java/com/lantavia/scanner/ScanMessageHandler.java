/*
 * Routes two message codes to the FalxScanner held in scanManager and hands every other code to
 * ScanHandler. Code 1004 starts a legacy scan of the "target" package list; code 1003 passes the
 * stored exception, last file MD5, targets and PID to revertToLegacy. Both record a breadcrumb
 * through Utils.recordMessage, passing the crash reporter only when Scanner is initialized.
 */
package com.lantavia.scanner;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.bd.android.shared.Utils;

import java.util.ArrayList;

class ScanMessageHandler extends ScanHandler {

    ScanMessageHandler(Context context, FalxScanner scanner) {
        super(context, scanner);
    }

    @Override
    public void handleMessage(Message msg) {

        // getData never returns null, and getInt gives 0 for a missing key, so request_id and
        // scan_type default to 0; both are read for every code, including those passed to super.
        Bundle data = msg.getData();
        int requestId = data.getInt("request_id");
        int scanType = data.getInt("scan_type");
        switch (msg.what) {
            // legacy scan request
            case 1004:
                // Both branches cast scanManager to FalxScanner, so any other scanner type throws
                // ClassCastException.
                Utils.recordMessage(Scanner.isInitialized() ? Scanner.getInstance().getCrashReporter() : null,
                        String.format("Scan legacy message for req_id %d", requestId));
                ArrayList<String> packagesList = data.getStringArrayList("target");
                ((FalxScanner)scanManager).startLegacyScan(packagesList, requestId);
                break;
            // revert to legacy scanning
            case 1003:
                Throwable reason   = (Throwable) data.getSerializable("exception");
                String last        = data.getString("last_file_md5");
                ArrayList<String> targets = data.getStringArrayList("target");
                int pid         = data.getInt("PID");
                Utils.recordMessage(Scanner.isInitialized() ? Scanner.getInstance().getCrashReporter() : null,
                        String.format("Scan revert message for req_id %d", requestId));
                ((FalxScanner)scanManager).revertToLegacy(reason, last, targets, pid, requestId, scanType);
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }
}
