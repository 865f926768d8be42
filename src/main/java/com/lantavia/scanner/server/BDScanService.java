/*
 * Runs package scans for clients that bind through a Messenger. RequestHandler reads a ScanRequest
 * from each message; a start (what 1) builds a ScanResponder around the message's replyTo and runs
 * an ApkScanTask on a shared thread pool, and a stop (what 2) cancels that task and drops it from
 * the map. ScanResponder turns scan callbacks into reply messages 3 to 6, each tagged with the
 * request id, and onProgress only stores counts that the next progress message carries. onCreate
 * readies ScanLogWriter's cache directory and deletes files left in it.
 */
package com.lantavia.scanner.server;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.bd.android.shared.Utils;
import com.lantavia.scanner.ScanResponseListener;
import com.lantavia.scanner.ScanResultItem;
import com.lantavia.scanner.ScanUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BDScanService extends Service {

    /**
     * Static, so every instance shares one cached pool, and tasks run at the same time.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Keyed by request id; a second start with the same id replaces the stored task, so a stop
     * reaches only the newer one.
     */
    private ConcurrentHashMap<Integer, ApkScanTask> scanTasks = new ConcurrentHashMap<>();
    /**
     * Its handler runs on the thread that builds the service, so start and stop messages never
     * overlap.
     */
    private Messenger messenger = new Messenger(new RequestHandler());

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }


    @Override
    public void onCreate() {
        // Sets the cache root on first use and deletes every file in the scan directory.
        ScanLogWriter.init(this);
    }

    /**
     * Adds a stop notice and per-item results to the listener callbacks.
     */
    public interface ScanCallback extends ScanResponseListener {
        void notifyStopped();
        void sendResult(ScanResultItem result);
    }

    /**
     * One responder per request; requestId and replyTo are package-private so
     * BDFalxService.ReplyHandler can build its own replies with them.
     */
    public static class ScanResponder implements ScanCallback {
        int requestId;
        Messenger replyTo;
        protected Context context;

        /**
         * Both counts stay 0 until onProgress is first called.
         */
        private int scannedCount;
        private int toScanCount;

        ScanResponder(Context context, int reqId, Messenger messenger) {
            this.scannedCount = 0;
            this.toScanCount = 0;
            this.context = context;
            this.requestId = reqId;
            this.replyTo = messenger;
        }

        @Override
        public void ResponseScanFinished(ArrayList<ScanResultItem> resultsList) {
            // The results go through ScanUtils.saveScanResults under the request id, not in the
            // message; the client gets only the id.
            Message msg = Message.obtain(null, 4, 0, 0);
            Bundle bundle = new Bundle();
            bundle.putInt("request_id", requestId);
            ScanUtils.saveScanResults(context, requestId, resultsList);
            msg.setData(bundle);

            try {
                // They are saved even when replyTo is null, in which case no message is sent.
                if (replyTo != null) {
                    replyTo.send(msg);
                }
            } catch (RemoteException ex) {
                // Send failures are printed only in debug mode and otherwise ignored.
                if (Utils.debugMode) {
                    ex.printStackTrace();
                }
            }

        }

        @Override
        public void ResponseScanInProgress(int type, String pkgName, int percent) {
            // Example: onProgress(3, 10) and then a progress call with 30 percent sends progress
            // 30, SCANNED_COUNT 3 and TO_SCAN_COUNT 10.
            Message msg = Message.obtain(null, 3, 0, 0);
            Bundle bundle = new Bundle();
            bundle.putInt("request_id", requestId);
            bundle.putInt("action_type", type);
            bundle.putString("package_analyzed", pkgName);
            bundle.putInt("progress", percent);
            bundle.putInt("SCANNED_COUNT", scannedCount);
            bundle.putInt("TO_SCAN_COUNT", toScanCount);
            msg.setData(bundle);

            try {
                if (replyTo != null) {
                    replyTo.send(msg);
                }
            } catch (RemoteException ex) {
                if (Utils.debugMode) {
                    ex.printStackTrace();
                }
            }

        }

        @Override
        public void onProgress(int scannedCount, int toScanCount) {
            // Stored only; the counts go out with the next progress message.
            this.scannedCount = scannedCount;
            this.toScanCount = toScanCount;
        }

        @Override
        public void sendResult(ScanResultItem result) {
            // only infected results are reported
            if (!result.infected) {
                return;
            }

            // Reply 5 carries the whole item as a Serializable.
            Message msg = Message.obtain(null, 5, 0, 0);
            Bundle bundle = new Bundle();
            bundle.putInt("request_id", requestId);
            bundle.putSerializable("result", result);
            msg.setData(bundle);

            try {
                if (replyTo != null) {
                    replyTo.send(msg);
                }
            } catch (RemoteException ex) {
                if (Utils.debugMode) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        public void notifyStopped() {
            // Reply 6 tells the client the scan for this id was stopped.
            Message msg = Message.obtain(null, 6, 0, 0);
            Bundle bundle = new Bundle();
            bundle.putInt("request_id", requestId);
            msg.setData(bundle);

            try {
                if (replyTo != null) {
                    replyTo.send(msg);
                }
            } catch (RemoteException ex) {
                if (Utils.debugMode) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private class RequestHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            // Built for every message, unknown codes included.
            ScanRequest scanRequest = new ScanRequest(bundle);
            switch (msg.what) {
                // start scan
                case 1: {

                    // Each responder keeps the replyTo of its own start message.
                    ScanResponder responder = new ScanResponder(BDScanService.this, scanRequest.requestId,
                            msg.replyTo);

                    ApkScanTask task = new ApkScanTask(BDScanService.this, scanRequest, responder);
                    // Tasks that finished without a stop leave the map when the next one starts.
                    for (Iterator<ApkScanTask> it = scanTasks.values().iterator(); it.hasNext(); ) {
                        if (it.next().getStatus() == AsyncTask.Status.FINISHED) it.remove();
                    }
                    task.executeOnExecutor(executor);
                    // Stored after the sweep, so the new task is never checked by it.
                    scanTasks.put(scanRequest.requestId, task);
                }
                break;

                // stop scan
                case 2: {
                    ApkScanTask task = scanTasks.get(scanRequest.requestId);
                    if (task != null) {
                        // cancel(true) may interrupt the worker thread if the task is running.
                        task.cancel(true);
                    }
                    // Removed even if no task was found, so a repeated stop does nothing. Tasks
                    // that finish without a stop stay in the map until the next start.
                    scanTasks.remove(scanRequest.requestId);
                }
                break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }


}
