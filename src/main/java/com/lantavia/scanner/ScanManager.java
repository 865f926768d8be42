/*
 * Coordinates scan requests sent to a bound scan service, their progress timers, and a background
 * queue that uploads files and APKs from infected results. Every start method goes through
 * sendRequest, which answers at once with a single status item when the core check fails and
 * otherwise binds the request. Full and installed scans (types 5 and 3) also try to take the
 * single semaphore permit so they can be timed. Once a previous duration is stored, those scans
 * get a RepeatingTimer that pushes the shared progress fields to the listener on each tick.
 * onScanFinished closes that cycle by saving the duration, releasing the permit and cancelling the
 * timer. handleCloudItem records infected results in UploadDatabase, and startUpload later drains
 * that database through UploadTask.
 */
package com.lantavia.scanner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.bd.android.shared.SharedCore;
import com.bd.android.shared.Utils;
import com.bd.android.shared.cloudcom.BdCloudCommResponse;
import com.bd.android.shared.cloudcom.KatastifUploader;
import com.lantavia.scanner.server.BDScanService;
import com.lantavia.scanner.server.ScanRequest;
import com.lantavia.scanner.upload.UploadDatabase;
import com.lantavia.scanner.upload.UploadItem;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

class ScanManager {

    ServiceConnector scanService; //service object
    protected Context appContext; // app context
    private SharedCore sharedCore; // shared core


    private ScanSettings settings; // storage for settings;

    private UploadDatabase database; //dp for storage of files to upload

    //scan and upload management data

    private AsyncTask<Void, Void, Void> uploadTask = null;

    /**
     * One permit: the first full or installed scan to take it becomes activeListener and is timed;
     * scans of those types started while it is held still run, but untimed.
     */
    private Semaphore scanSemaphore = new Semaphore(1); // sempahore for syncing scan operations

    private ScanResponseListener activeListener = null; // currently active scan listener

    /**
     * At most one timer per listener: sendRequest does not create a second timer for a listener
     * that already has one, and cancelTimer removes the entry.
     */
    private ConcurrentHashMap<ScanResponseListener, RepeatingTimer> pendingTimers =
            new ConcurrentHashMap<>(); // timer progress scan responis

    /**
     * Set only when the permit is taken; cancelScan clears timingEnabled for the active listener
     * so its elapsed time is not stored.
     */
    private long scanStartTime;

    private boolean timingEnabled = true;

    /**
     * Never null, because setCurrentPackage ignores null, so each tick reports the last package
     * that was set.
     */
    private String currentPackage = "";

    /**
     * Read on every timer tick and handed to the listener as they stand at that moment.
     */
    int scanPhase = 0;
    int filesDone = 0;
    int filesTotal = 0;

    /**
     * appContext is the application context, so the manager keeps no reference to whatever context
     * object was passed in.
     */
    ScanManager(Context context) {

        // get application context
        appContext = context.getApplicationContext();

        //setup sharedCore
        sharedCore = SharedCore.getInstance();

        //setup storage for settings
        this.settings = ScanSettings.getInstance(context);
        database = UploadDatabase.getInstance();

        //setup scan service
        scanService = createScanService();

    }

    /**
     * Called from the constructor, so an override runs before a subclass's own field initializers.
     */
    protected ServiceConnector createScanService() {
        return new ServiceConnector(appContext, new ScanHandler(appContext, this), BDScanService.class);
    }

    /**
     * Returns -1000 without a context, otherwise the value of sharedCore.checkStatus(101), which
     * sendRequest compares with SharedCore.STATUS_OK.
     */
    private int getCoreStatus() {
        if (appContext == null) return -1000;
        return sharedCore.checkStatus(101);
    }

    /**
     * A null listener, or one without a timer, makes this a no-op.
     */
    private void cancelTimer(ScanResponseListener listener) {
        if (listener == null) return;

        RepeatingTimer existing;

        if ((existing = pendingTimers.get(listener)) != null) {
            existing.cancel();
            pendingTimers.remove(listener);
        }
    }

    /**
     * unbind listener from service
     * @param listener listener to unbind
     */
    private void unbindListener(ScanResponseListener listener){
        scanService.cancelRequests(listener);
    }

    private void sendRequest(final int type, ArrayList<String> list, ScanResponseListener listener) {

        final int status = getCoreStatus();

        if (status != SharedCore.STATUS_OK) {
            //for some reason cannot send request
            // -> cancel it and notify caller without contacting
            // server
            ArrayList<ScanResultItem> elem = new ArrayList<>();
            // The failure comes back as a result item whose result field carries the status code,
            // so the caller sees it through the normal finish callback; no permit is taken and no
            // timer is started.
            ScanResultItem messageItem = new ScanResultItem();
            messageItem.result = status;

            elem.add(messageItem);

            if (listener != null) listener.ResponseScanFinished(elem);

            return;
        }

        ScanRequest request = new ScanRequest(type, getDefaultScanType(), sharedCore.getToken(), list);

        scanService.bindService(request, listener);

        // Only types 5 and 3, sent by startFullScan and startInstalledScan, are timed and get
        // progress ticks; file and list scans only bind.
        if (type == 5 || type == 3) {
            // tryAcquire does not block: if another timed scan holds the permit, this one is not
            // timed and activeListener keeps pointing at the earlier listener.
            if (scanSemaphore.tryAcquire()) {
                activeListener = listener;
                scanStartTime = SystemClock.elapsedRealtime();
                timingEnabled = true;
            }
            // A stored duration of -1 (none saved) or 0 means no timer, so no ticks arrive until
            // some scan has saved a duration; the last duration is passed as RepeatingTimer's
            // second argument.
            if (getLastScanDuration() > 0 && listener != null && !pendingTimers.containsKey
                    (listener)) {
                RepeatingTimer timer = new RepeatingTimer(97,
                        getLastScanDuration(), new RepeatingTimer.Listener() {
                    @Override
                    public void onTick(int count) {
                        listener.onProgress(filesDone, filesTotal);
                        listener.ResponseScanInProgress(scanPhase, currentPackage, count);
                    }
                });
                pendingTimers.put(listener, timer);
                timer.start();
            }

        }
    }

    /**
     * Returns the timer's run count, or 0 when the listener is null or has no timer.
     */
    int getTimerProgress(ScanResponseListener listener) {
        if (listener == null) return 0;

        RepeatingTimer timer = pendingTimers.get(listener);

        if (timer != null) return timer.getRunCount();

        return 0;
    }

    void onScanFinished(ScanResponseListener listener) {

        // Only the active scan saves its duration and releases the permit. An active scan stopped
        // through cancelScan has timingEnabled cleared, so its duration is not saved.
        if (listener == activeListener) {
            // Example: a scan started at elapsedRealtime 10000 and finished at 250000 stores
            // 240000 ms, which the next timed scan passes to its timer.
            long duration = SystemClock.elapsedRealtime() - scanStartTime;
            if (timingEnabled && duration > 0) {
                saveScanDuration(duration);
            }
            scanSemaphore.release();
            activeListener = null;
        }
        // The timer is cancelled for any listener, whether it was the active one or not.
        cancelTimer(listener);

    }


    void startFullScan(ScanResponseListener listener) {
        sendRequest(5, null, listener);
    }

    void scanList(ArrayList<String> list, ScanResponseListener listener) {
        sendRequest(6, list, listener);
    }

    void scanFile(String fileName, ScanResponseListener listener) {
        ArrayList<String> list = new ArrayList<>(Arrays.asList(fileName));
        sendRequest(2, list, listener);
    }

    void startInstalledScan(ScanResponseListener listener) {
        sendRequest(3, null, listener);
    }

    /**
     * Only unbinds the listener's requests; the permit and the timer are released in
     * onScanFinished.
     */
    public void cancelScan(ScanResponseListener listener) {
        if (listener == null) return;
        if (listener == activeListener) timingEnabled = false;
        unbindListener(listener);
    }

    /**
     * Runs only when uploads are enabled in settings, and creates a new UploadTask only when none
     * exists or the previous one has FINISHED, because an AsyncTask instance can execute only
     * once.
     */
    void startUpload() {

        if (settings.getUploadStatus()) {
            if (uploadTask == null || uploadTask.getStatus() == AsyncTask.Status.FINISHED) {
                uploadTask = new UploadTask().execute();
            }
        }
    }

    /**
     * Returns -1 while no scan duration has been saved.
     */
    long getLastScanDuration() {
        return ScanSettings.getInstance(appContext).getLastScanDuration();
    }


    /**
     * Walks the pending list once. An entry leaves the database when its file is missing or
     * unreadable, when the upload succeeds, or when the server reports file_exists; every other
     * outcome keeps it for a later startUpload.
     */
    private class UploadTask extends AsyncTask<Void, Void, Void> {

        @SuppressLint("InlinedApi")
        @Override
        protected Void doInBackground(Void... params) {

            if (Utils.debugMode) Log.e("KATASTIF", "<<<< UploadTask doInBackground ENTERED>>>>");

            ArrayList<UploadItem> list = database.getPendingItems();

            if (Utils.debugMode)
                if (list != null)
                    Log.e("KATASTIF", "<<<< UploadTask list size " + list.size() + " >>>>");

            if (list != null) {
                if (!list.isEmpty()) {
                    Iterator<UploadItem> iterator = list.iterator();
                    String filePath = null;

                    while (iterator.hasNext()) {
                        UploadItem bean = iterator.next();
                        // Type 0 entries hold a package name that is resolved to its APK path;
                        // entries of any other type hold a file path.
                        boolean isPackage = (bean.getType() == 0);

                        // File entries are skipped, not deleted, while storage permission is
                        // missing, and the missing permission is broadcast again for each such
                        // entry.
                        if (bean.getType() == 1 && !ScanUtils.hasStoragePermissions(appContext)) {
                            Utils.Permissions.broadcastPermissionStatus(appContext, Manifest.permission.READ_EXTERNAL_STORAGE, false, null);
                            continue;
                        }

                        if (isPackage) {
                            filePath = ScanUtils.getApkPath(appContext, bean.getName());
                        } else {
                            filePath = bean.getName();
                        }

                        // A null path skips the entry without deleting it.
                        if (filePath == null) {
                            continue;
                        }

                        File file = new File(filePath);

                        // This is the only place where an entry is dropped because its file can't
                        // be used.
                        if (!file.exists() || !file.canRead()) {
                            database.delete(bean.getName());
                            if (Utils.debugMode)
                                Log.e("KATASTIF", "UploadTask delete from DB - cannot access file: ISFILE =  " + bean.getType() + " PKG NAME: " + bean.getName());
                            continue;
                        }

                        if (Utils.debugMode)
                            Log.e("KATASTIF", "++++UploadTask file upload : size delta: " + (26214400L - file.length()) + " ISFILE =  " + bean.getType() + " PKG NAME: " + bean.getName());

                        // Losing Wi-Fi or a battery at or below half stops the whole pass through
                        // break, so this entry and all later ones stay pending.
                        if (ScanUtils.isWifiConnected(appContext) && ScanUtils.isBatteryAboveHalf(appContext)) {
                            BdCloudCommResponse response = KatastifUploader.upload("apk-reaper", file, settings.getJsonConfig());

                            // A null response or any non-200 status keeps the entry.
                            if (response != null && response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                JSONObject error = response.getError();


                                // When an error body is present, only data equal to file_exists
                                // removes the entry; other errors leave it for a retry.
                                if (error != null) {
                                    String status = error.optString("data");
                                    if (status != null && status.equals("file_exists")) {
                                        database.delete(bean.getName());
                                        if (Utils.debugMode)
                                            Log.e("KATASTIF", "UploadTask file already EXISTS: ISFILE =  " + bean.getType() + " PKG NAME: " + bean.getName());
                                    }
                                } else {
                                    database.delete(bean.getName());
                                    if (Utils.debugMode)
                                        Log.e("KATASTIF", "UploadTask file upload COMPLETED: ISFILE =  " + bean.getType() + " PKG NAME: " + bean.getName());
                                }
                            }
                        } else break;
                    }
                }
            }
            if (Utils.debugMode)
                Log.e("KATASTIF", " <<< UPLOAD TASK FINISHED LOCAL DATABASE REMAINING: " + database.count() + " >>>");
            return null;
        }
    }

    /**
     * Sent as the second ScanRequest argument on every request; subclasses can override it.
     */
    protected int getDefaultScanType() {
        return 0;
    }

    ServiceConnector getScanService() {
        return scanService;
    }

    /**
     * Returns the live timer map itself, not a copy.
     */
    ConcurrentHashMap<ScanResponseListener, RepeatingTimer> getListeners() {
        return pendingTimers;
    }

    /**
     * Merges the given entries; a listener that is already present gets the given timer in place
     * of its own.
     */
    void restoreListeners(ConcurrentHashMap<ScanResponseListener, RepeatingTimer> list) {
        if (list == null) return;
        pendingTimers.putAll(list);
    }

    /**
     * The new semaphore has no permits, so tryAcquire in sendRequest fails until a release adds
     * one.
     */
    void resetSemaphore() {
        scanSemaphore = new Semaphore(0);
    }

    private void saveScanDuration(long duration) {
        ScanSettings.getInstance(appContext).setLastScanDuration(duration);
    }

    void setCurrentPackage(String currentPackage) {
        if (currentPackage != null) this.currentPackage = currentPackage;
    }

    void setProgress(int progress, int total) {
        this.filesDone = progress;
        this.filesTotal = total;
    }

    @SuppressLint("InlinedApi")
    protected void handleCloudItem(ScanResultItem item) {

        if (item == null || item.packageName == null || !item.infected)
            return;

        if (settings.getUploadStatus()) {
            boolean isFile = item.packageName.startsWith("/");

            // Without storage permission a file result is dropped rather than queued.
            if (isFile && !ScanUtils.hasStoragePermissions(appContext)) {
                Utils.Permissions.broadcastPermissionStatus(appContext, Manifest.permission.READ_EXTERNAL_STORAGE, false, null);
                return;
            }

            File file;
            String filePath;
            if (!isFile)
                filePath = ScanUtils.getApkPath(appContext, item.packageName);
            else
                filePath = item.packageName;

            if (filePath == null)
                return;

            file = new File(filePath);

            // The database key is the original packageName, not the resolved path, so UploadTask
            // resolves packages again at upload time.
            addToLocalDb(file, item.packageName, isFile ? 1 : 0);
        }
    }

    private void addToLocalDb(File file, String filePath, int isFile) {
        // Missing files, unreadable files and files over 26214400 bytes are never queued.
        if (file.exists() && file.canRead() && file.length() <= 26214400L) {
            if (Utils.debugMode)
                Log.e("KATASTIF", "+++++++addtoLocalDB " + filePath);
            database.insert(filePath, isFile);
        }
    }
}
