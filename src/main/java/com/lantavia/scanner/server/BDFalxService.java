/*
 * Runs scans requested by other components through a Messenger, with each message handled in turn
 * by IncomingHandler. A start message (what 1) builds a ScanRequest and a FalxScanTask, runs the
 * task on a shared thread pool with targets chosen by scan type, and keys it by request id in the
 * tasks map. A stop message (what 2) cancels the task for that id, and message 1005 hands a scan
 * result to that task's queue. ReplyHandler answers through the ScanResponder messages plus error
 * (1003) and target (1004) replies, and avSdk lives from onCreate to onDestroy.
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
import com.bd.android.shared.crash.ICrashReporter;
import com.lantavia.antimalware.AntimalwareException;
import com.lantavia.antimalware.BDAVSDK;
import com.lantavia.scanner.ScanResultItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BDFalxService extends Service {

    /**
     * Static, so it is shared by every instance of this service; a cached pool starts threads as
     * needed, so several tasks can run at once.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool();
    private BDAVSDK avSdk;

    /**
     * Created in a field initializer, so the handler uses the looper of the thread that builds the
     * service and handles messages one at a time.
     */
    Messenger incomingMessenger = new Messenger(new IncomingHandler());
    /**
     * Only a start message overwrites this, and each ReplyHandler copies it when built, so a later
     * start does not redirect replies of earlier tasks.
     */
    Messenger replyMessenger;

    private static ICrashReporter crashReporter;
    /**
     * A start that reuses a request id replaces the earlier entry, after which stop and 1005
     * messages for that id reach only the newer task.
     */
    private ConcurrentHashMap<Integer, FalxScanTask> tasks = new ConcurrentHashMap<>();

    public static ICrashReporter getCrashReporter() {
        return crashReporter;
    }


    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called when clients bind again.
        return false;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return incomingMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        avSdk = new BDAVSDK();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (avSdk != null) {
            try {
                // Release failures are swallowed so onDestroy always completes.
                avSdk.release();
            } catch (AntimalwareException ignored) {
            }
        }
    }


    /**
     * Adds to ScanCallback two replies that only this service sends.
     */
    public interface ResponseSink extends BDScanService.ScanCallback {
        void sendTargets(ArrayList<String> targets);
        void sendError(Throwable t, String lastMd5, ArrayList<String> targets, int scanType);
    }

    public static class ReplyHandler extends BDScanService.ScanResponder implements ResponseSink {

        ReplyHandler(Context context, int reqId, Messenger messenger) {
            super(context, reqId, messenger);
        }

        @Override
        public void sendError(Throwable t, String lastMd5, ArrayList<String> targets, int scanType) {
            // The bundle carries the request id, the throwable as a Serializable, the last file
            // hash, the targets, the scan type and the pid of this process.
            Message msg = Message.obtain(null, 1003, 0, 0);
            Bundle bundle = new Bundle();
            bundle.putInt("request_id", requestId);
            bundle.putSerializable("exception", t);
            bundle.putString("last_file_md5", lastMd5);
            bundle.putStringArrayList("target", targets);
            bundle.putInt("scan_type", scanType);
            bundle.putInt("PID", android.os.Process.myPid());
            msg.setData(bundle);

            try {
                // If the client is gone the error reply is dropped.
                replyTo.send(msg);
            } catch (RemoteException ignored) {
            }
        }

        @Override
        public void sendTargets(ArrayList<String> targets) {
            // Sends the target list tagged with the request id.
            Message msg = Message.obtain(null, 1004, 0, 0);
            Bundle bundle = new Bundle();
            bundle.putInt("request_id", requestId);
            bundle.putStringArrayList("target", targets);
            msg.setData(bundle);
            try {
                replyTo.send(msg);
            } catch (RemoteException ignored) {
            }
        }
    }


    private void startScan(ScanRequest request) {
        ReplyHandler handler = new ReplyHandler(this, request.requestId, replyMessenger);
        FalxScanTask task = new FalxScanTask(this, request, handler);
        // Types 1 and 2 scan only the first target, so request.targets must be non-empty.
        switch (request.scanType) {
            // single target
            case 1:
            case 2:
                // Example: scan type 2 with targets [a, b] runs the task on [a] alone.
                task.executeOnExecutor(executor, new String[]{request.targets.get(0)});
                break;

            // no explicit targets
            case 3:
            case 4:
            case 5:
                // Types 3 to 5 pass no targets, so the task chooses what to scan from the request.
                task.executeOnExecutor(executor, new String[0]);
                break;

            // all targets
            case 6:
                // Passes every target, in list order.
                task.executeOnExecutor(executor, request.targets.toArray(new String[request.targets.size()]));
                break;

            default:
                // An unknown type never runs the task, yet it is still stored; its status stays
                // PENDING, so the sweep below never removes it.
                break;
        }

        // Stored after starting. Finished tasks, which no stop or legacy response needs, leave the
        // map when the next one starts.
        for (Iterator<FalxScanTask> it = tasks.values().iterator(); it.hasNext(); ) {
            // ConcurrentHashMap iterators allow remove while iterating.
            if (it.next().getStatus() == AsyncTask.Status.FINISHED) it.remove();
        }
        tasks.put(request.requestId, task);
    }

    private void stopScan(int reqId) {
        FalxScanTask task = tasks.get(reqId);
        if (task != null) {
            // cancel(true) may interrupt the worker thread; the entry stays in the map, and a stop
            // for an unknown id does nothing.
            task.cancel(true);
        }
    }


    private void forwardResult(int requestId, ScanResultItem result) {
        FalxScanTask task = tasks.get(requestId);
        if (task != null) {
            // A result for an unknown id is dropped; a finished task stays in the map until the
            // next start, so it can still get results.
            task.enqueueResult(result);
        }
    }


    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();

            switch (msg.what) {
                // start scan
                case 1: {
                    // Set before startScan, which reads it to build the ReplyHandler.
                    replyMessenger = msg.replyTo;
                    ScanRequest scanRequest = new ScanRequest(b);
                    Utils.recordMessage(crashReporter, String.format(Locale.ENGLISH,
                            "BDFalxService MSG_START_SCAN for %d", scanRequest.requestId));
                    startScan(scanRequest);
                }
                break;

                // stop scan
                case 2: {
                    ScanRequest scanRequest = new ScanRequest(b);
                    Utils.recordMessage(crashReporter, String.format(Locale.ENGLISH,
                            "BDFalxService MSG_STOP_SCAN for %d", scanRequest.requestId));
                    stopScan(scanRequest.requestId);
                }
                break;

                // legacy scan response
                case 1005: {
                    ScanRequestMessage cached = new ScanRequestMessage(b);
                    Utils.recordMessage(crashReporter, String.format(Locale.ENGLISH,
                            "BDFalxService MSG_LEGACY_SCAN_RESPONSE for %d", cached.requestId));
                    forwardResult(cached.requestId, cached.result);
                }
                break;

                default:
                    // Unknown message codes go to the default Handler handling.
                    super.handleMessage(msg);
                    break;
            }
        }
    }


}
