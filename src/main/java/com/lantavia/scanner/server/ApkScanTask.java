/*
 * Runs a malware scan over installed apps and APK files and turns a ScanRequest into a list of
 * ScanResultItem results for a BDScanService.ScanCallback. doInBackground picks the targets by
 * scan type. buildScanItems resolves each target to a PackageScanResult holding a path to hash,
 * and scanPackageList splits the work into batches of 300. scanBatch sends each batch to the cloud
 * in up to two uploads: a hash request first, then a manifest-and-hashes request for the items the
 * server answered with status 100. Results gather in one shared list, final verdicts also reach
 * the listener as they arrive, cancellation is polled throughout, and each batch's request files
 * are deleted before the next batch starts.
 */
package com.lantavia.scanner.server;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.bd.android.shared.Digests;
import com.bd.android.shared.Logger;
import com.bd.android.shared.Utils;
import com.bd.android.shared.cloudcom.BdCloudComm;
import com.bd.android.shared.cloudcom.BdCloudCommResponse;
import com.bd.android.shared.cloudcom.Nimbus;
import com.lantavia.scanner.BaseScanTask;
import com.lantavia.scanner.PackageScanResult;
import com.lantavia.scanner.ScanLogger;
import com.lantavia.scanner.ScanResultItem;
import com.lantavia.scanner.Scanner;
import com.lantavia.scanner.ScanUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Negative result codes mark local or transport outcomes (-308 on cancellation, -307 when no
 * usable reply came, -102 when offline, -303 or -310 when a file can't be read). Server verdicts
 * pass through ReportBuilder.convertStatusCode instead.
 */
class ApkScanTask extends BaseScanTask<Void, Object, List<ScanResultItem>> {

    private static final String logTag = Scanner.class.getSimpleName();

    private final Context context;
    private String deviceId;
    /**
     * Packages and paths to scan: the request's targets plus whatever doInBackground appends for
     * the scan type.
     */
    private List<String> pendingTargets = null;
    /**
     * Starts at -1 and goes up once for each item buildScanItems queues, so after four queued
     * items it holds 3. onProgressUpdate reads -1 as a total of 1.
     */
    private int processedCount = -1;
    /**
     * TimeProvider time of the last throttled progress message. It starts at 0.
     */
    private long lastProgressTime = 0;
    private BDScanService.ScanCallback listener;
    private int scanType;
    /**
     * Progress messages per second allowed for non-stage-3 updates. The value 5 gives a minimum
     * gap of 1000 / 5 = 200 ms, and 0 sends every update.
     */
    private int updateRateDivisor;
    /**
     * Sent to the server as field "o" in both request stages.
     */
    private int scanFlags = -1;
    private PackageManager packageManager = null;
    /**
     * One writer reused for every batch: stage 1 and stage 2 entries are written to it, its main
     * and extra files are uploaded, and deleteLogFiles clears it after each batch.
     */
    private ScanLogWriter requestBuilder;

    ApkScanTask(Context applicationContext, ScanRequest scanRequest, BDScanService.ScanCallback scanCallback) {

        context = applicationContext;
        listener = scanCallback;
        scanType = scanRequest.scanType;
        packageManager = context.getPackageManager();

        // A fresh list, so the items doInBackground appends never reach scanRequest.targets. A
        // null targets list leaves it empty.
        pendingTargets = new ArrayList<>();
        ArrayList<String> targets = scanRequest.targets;
        if (targets != null) {

            pendingTargets.addAll(targets);
        }

        updateRateDivisor = 5;
        scanFlags = scanRequest.scanFlags;
        requestBuilder = new ScanLogWriter();
        // Lowercased with a fixed locale so the "d" field sent in both requests doesn't change
        // with the device language.
        deviceId = Utils.getDeviceHash(context).toLowerCase(Locale.ENGLISH);

        // Must run before onPostExecute writes the per-item log lines and the STOP marker.
        ScanLogger.init(context);
    }

    /**
     * Perform the scan operation.
     *
     * @return the results of the scan
     */
    private ArrayList<ScanResultItem> scanPackageList(List<String> packageNames) {

        // Shared accumulator: every stage below appends to this same list, and it is what the
        // caller finally receives.
        ArrayList<ScanResultItem> results = new ArrayList<>();
        List<PackageScanResult> scanItems = buildScanItems(packageNames);

        // buildScanItems returns null only when it saw cancellation during target resolution or
        // directory search.
        if (scanItems == null) {

            // Process was cancelled
            return null;

        } else if (scanItems.isEmpty()) {

            // With nothing to scan, the caller still gets one item: result 0 with no package name.
            ScanResultItem scanResult = new ScanResultItem();
            scanResult.result = 0;
            scanResult.packageName = null;
            scanResult.threatName = null;

            if (Utils.debugMode) {

                Log.e("LOG_DEV", scanResult.toString());
            }

            results.add(scanResult);
            return results;
        }

        // Remove items that already have a status and report them to caller
        for (Iterator<PackageScanResult> iterator = scanItems.iterator(); iterator.hasNext(); ) {

            // Items that already failed locally (-305 missing path, -301 unknown package) are
            // reported now, so only status 0 items go on to hashing and upload.
            PackageScanResult packageScanResult = iterator.next();
            if (packageScanResult.status != 0) {

                iterator.remove();
                ScanResultItem result = new ScanResultItem();

                result.packageName = packageScanResult.name;
                result.result = packageScanResult.status;

                if (Utils.debugMode) {

                    Log.e("LOG_DEV", result.toString());
                }

                results.add(result);
            }
        }

        // If phone is not connected report back unknown
        if (!Utils.isNetworkConnected(context)) {

            for (Iterator<PackageScanResult> iterator = scanItems.iterator(); iterator.hasNext(); ) {

                PackageScanResult packageScanResult = iterator.next();
                iterator.remove();
                ScanResultItem result = new ScanResultItem();

                result.packageName = packageScanResult.name;
                result.result = -102;

                if (Utils.debugMode) {

                    Log.e("LOG_DEV", result.toString());
                }

                results.add(result);
            }

            return results;
        }

        ArrayList<PackageScanResult> currentBatch = new ArrayList<>();

        // The outer loop doesn't advance i itself; the inner loop does. So 650 items give batches
        // 0, 1 and 2 of 300, 300 and 50 items.
        for (int i = 0, batchCount = 0; i < scanItems.size(); ++batchCount) {

            currentBatch.clear();

            for (int j = 0; j < 300 && i < scanItems.size(); ++j) {
                currentBatch.add(scanItems.get(i));
                ++i;
            }

            // A non-null return stops the whole scan and returns that list. It comes from a
            // cancellation, a write error or a failed first upload; items in later batches are
            // then not reported.
            ArrayList<ScanResultItem> scanResults = scanBatch(results, currentBatch, batchCount);
            // Runs after each batch, whether or not it stopped the scan, so request files never
            // carry over into the next batch.
            requestBuilder.deleteLogFiles();

            if (scanResults != null) return scanResults;
        }

        // Report results if processing was not cancelled
        return isCancelled() ? null : results;
    }

    /**
     * Lists every installed application whose FLAG_SYSTEM bit is clear. The result holds package
     * names, which buildScanItems later tells apart from paths because they contain no separator.
     */
    protected ArrayList<String> collectInstalledPackages() {

        ArrayList<String> resultList = new ArrayList<>();
        List<ApplicationInfo> allApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo application : allApps) {

            if ((application.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;
            resultList.add(application.packageName);
        }

        return resultList;
    }

    @Override
    protected void onCancelled() {

        if (listener != null) {

            ArrayList<ScanResultItem> results =
                    new ArrayList<>();
            ScanResultItem result = new ScanResultItem();
            result.result = -308;
            results.add(result);

            listener.ResponseScanFinished(results);
            listener.notifyStopped();
        }
    }

    @Override
    protected List<ScanResultItem> doInBackground(Void... params) {

        List<ScanResultItem> results = new ArrayList<>();

        // A storage-only scan can't proceed when getStorageState reports 3; it returns a lone -310
        // item before any target is gathered.
        if (scanType == 4 && ScanUtils.getStorageState() == 3) {

            List<ScanResultItem> list = new ArrayList<>();
            ScanResultItem scanResultItem = new ScanResultItem();
            scanResultItem.result = -310;
            list.add(scanResultItem);
            return list;
        }

        switch (scanType) {

            case 3:

                pendingTargets.addAll(collectInstalledPackages());
                break;

            case 5:

                // Add packages and on demand file path
                pendingTargets.addAll(collectInstalledPackages());
                // Without storage permission, type 5 still scans the apps. It only broadcasts the
                // missing READ_EXTERNAL_STORAGE permission.
                if (ScanUtils.hasStoragePermissions(context)) {

                    pendingTargets.addAll(ScanUtils.getStoragePaths());

                } else {

                    Utils.Permissions.broadcastPermissionStatus(
                            context,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            false,
                            null);
                }
                break;

            case 4:

                // Type 4 has nothing else to scan, so a missing permission ends it at once with a
                // single -318 item.
                if (!ScanUtils.hasStoragePermissions(context)) {

                    Utils.Permissions.broadcastPermissionStatus(
                            context,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            false,
                            null);

                    ScanResultItem result = new ScanResultItem();
                    result.result = -318;
                    results.add(result);
                    return results;
                }

                pendingTargets.addAll(ScanUtils.getStoragePaths());
                break;
        }

        return scanPackageList(pendingTargets);
    }

    /**
     * For each scanItem contained within 'progress' the following values can be found:
     * progress[0]: scanItem.status
     * progress[1]: scanItem.itemName
     * progress[2]: scanItem.currentProgress
     * progress[3]: index of the current batch
     */
    @Override
    protected void onProgressUpdate(Object... progress) {

        if (progress == null || listener == null) return;

        // Guards the divisions below: a count of -1 or 0 becomes 1, so totalNrOfPackages is at
        // least 1.
        int minTotalForProg = processedCount == -1 ? 1 : processedCount;
        int protectedTotalItems = Math.max(minTotalForProg, 1);
        int scanItemStatus = (int) progress[0];
        String scanItemName = (String) progress[1];
        float scanItemProgress = (float) progress[2];
        int scanItemCurrentPackage = (int) progress[3];
        int averageBatchSize = 300;
        // Number of 300-item batches, rounded up.
        int totalNrOfPackages = (int) Math.ceil((float) protectedTotalItems / averageBatchSize);

        int itemsPerBatch = protectedTotalItems % averageBatchSize;

        int totalProgress =
                Math.round((scanItemCurrentPackage + scanItemProgress) / totalNrOfPackages * 100f);

        int iProgress = (scanItemCurrentPackage != 0 ? (scanItemCurrentPackage - 1) : 0)
                * averageBatchSize + (int) (scanItemProgress * itemsPerBatch);

        listener.onProgress(iProgress, protectedTotalItems);
        // Stage 3 updates, sent around each cloud upload, always get through. Enumeration (1) and
        // hashing (2) updates are limited to one per 1000 / updateRateDivisor ms.
        if (scanItemStatus != 3) {

            if (updateRateDivisor == 0) {

                listener.ResponseScanInProgress(scanItemStatus, scanItemName, totalProgress);
            } else {

                long t = util.time.clock.TimeProvider.now();
                long dt = t - lastProgressTime;
                if (dt >= 1000 / updateRateDivisor) {

                    listener.ResponseScanInProgress(scanItemStatus, scanItemName, totalProgress);
                    lastProgressTime = t;
                }
            }

        } else {

            listener.ResponseScanInProgress(scanItemStatus, scanItemName, totalProgress);
        }
    }

    @Override
    protected void onPostExecute(List<ScanResultItem> scanResultList) {

        if (!isCancelled()) {
            // if not stopped by user report the results
            if (listener != null) {
                listener.ResponseScanFinished(new ArrayList<>(scanResultList));
            }
        }

        // Write details of scanned elements to the app level logs
        if (scanResultList != null) {
            Calendar c = Calendar.getInstance();
            // Date and time only, with no year, formatted in a fixed US locale so log lines look
            // the same on every device.
            SimpleDateFormat df = new SimpleDateFormat("MM/dd HH:mm:ss", Locale.US);

            String formattedDate = df.format(c.getTime());

            for (ScanResultItem scanResult : scanResultList) {
                String threatName = scanResult.threatName;
                if (threatName == null) {
                    // An item without a threat name is logged as "clean" when its result is 0 and
                    // as "none" for any other code.
                    if (0 == scanResult.result) threatName = "clean";
                    else threatName = "none";
                }
                // Each line holds the date, the MD5 (or -N/A- when it is missing or a digest
                // error), the threat name with its result string, and the package or path,
                // separated by tabs.
                ScanLogger.log(formattedDate + "\t" +
                        (scanResult.md5 != null && !scanResult.md5.equals("digesterror") ?
                                scanResult.md5 : "\t-N/A-\t") + "\t"
                        + threatName + "(" + ReportBuilder.resultToString(scanResult.result) + ")" + "\t"
                        + scanResult.packageName);
            }
        }

        ScanLogger.log("STOP");

        if (Utils.debugMode) {

            Log.e("LOG_DEV", "AM TERMINAT");
        }

        // Called after the result log lines so the stop signal comes last.
        listener.notifyStopped();
    }

    /**
     * Build the scan items for the given package names and file paths.
     * Directories are searched for APK files.
     *
     * @param packageNames the package names or paths to scan
     * @return the scan items, or null if the task was cancelled
     */
    @SuppressLint("InlinedApi")
    private List<PackageScanResult> buildScanItems(List<String> packageNames) {

        // Install-source and time fields are added later only for installed packages (checked
        // true), while file items carry the path itself as their label.
        List<PackageScanResult> scanItems = new ArrayList<>();

        ArrayList<File> directories = new ArrayList<>();
        for (int i = 0; i < packageNames.size(); ++i) {

            if (isCancelled()) return null;

            String packageName = packageNames.get(i);
            PackageScanResult packageScanResult = new PackageScanResult();

            // Any string with a path separator is treated as a file or directory path; the rest
            // are package names.
            if (packageName.contains(File.separator)) {

                // Missing permission only triggers a broadcast; the path is still tried and may
                // end as -305 below.
                if (!ScanUtils.hasStoragePermissions(context)) {

                    Utils.Permissions.broadcastPermissionStatus(
                            context,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            false,
                            null);
                }

                // A file path, not an installed package
                packageScanResult.checked = false;

                File file = new File(packageName);
                if (!file.exists()) {

                    // A missing path gets -305 and counts as an item, so scanPackageList reports
                    // it before any upload.
                    packageScanResult.status = -305;
                    packageScanResult.name = packageName;
                    scanItems.add(packageScanResult);
                    ++processedCount;

                } else if (file.isFile()) {

                    // Regular files that don't end in .apk, matched without regard to case, are
                    // skipped without a result or count.
                    if (file.getName().toLowerCase(Locale.ENGLISH).endsWith(".apk")) {

                        packageScanResult.name = packageName;
                        packageScanResult.label = file.getPath();
                        scanItems.add(packageScanResult);
                        ++processedCount;
                    }

                } else {

                    // Directories are collected and searched in one pass after the loop, so their
                    // APKs come after all directly named targets.
                    directories.add(file);
                }

            } else {

                // Stage 1 with progress -1 marks enumeration and shows the name currently being
                // resolved.
                publishProgress(1, packageName, -1f, 0);

                // Mark as checked, since we are retrieving this app through package manager
                packageScanResult.checked = true;
                packageScanResult.name = packageName;

                try {

                    PackageInfo appInfo = context.getPackageManager().getPackageInfo(packageName, 0);

                    if (appInfo == null) {

                        packageScanResult.status = -301;

                    } else {

                        // sourceDir is the APK path later hashed and read for entries.
                        packageScanResult.label = appInfo.applicationInfo.sourceDir;
                    }

                } catch (PackageManager.NameNotFoundException ignored) {

                    // A package that can't be found gets -301 but is still queued, so it is
                    // reported with the other pre-failed items.
                    packageScanResult.status = -301;
                }

                scanItems.add(packageScanResult);
                ++processedCount;
            }
        }

        // The list is never empty when passed as null, so a null return here means only that the
        // search saw cancellation.
        List<String> apkFilePaths = findApkFiles(directories.toArray(new File[directories.size()]));
        for (int i = 0; apkFilePaths != null && i < apkFilePaths.size(); ++i) {

            if (isCancelled()) return null;

            String apkFilePath = apkFilePaths.get(i);
            PackageScanResult packageScanResult = new PackageScanResult();
            packageScanResult.checked = false;
            packageScanResult.name = apkFilePath;
            packageScanResult.label = apkFilePath;

            scanItems.add(packageScanResult);
            ++processedCount;
        }

        return scanItems;
    }

    /**
     * Depth-first search with an explicit stack of canonical paths. Canonical paths together with
     * traversedDirectories and the stack check keep a linked folder from being visited twice. The
     * APK paths go into a set, so duplicates collapse and the order of the returned list follows
     * the HashSet, not the disk.
     */
    private List<String> findApkFiles(File[] directories) {

        if (directories == null) return null;

        HashSet<String> apkFilePaths = new HashSet<>();
        HashSet<String> traversedDirectories = new HashSet<>();
        Stack<String> dirsStack = new Stack<>();

        for (File inf : directories) {

            try {

                // A start directory whose canonical path fails is logged and skipped; the others
                // are still searched.
                String startPath = inf.getCanonicalPath();
                dirsStack.add(startPath);

            } catch (IOException e) {

                Logger.logError("ScanSDK - Scanner - GetAPKsFromDir: " + e.toString());
            }
        }

        while (!dirsStack.empty()) {

            if (isCancelled()) return null;
            String topDirPath = dirsStack.pop();
            traversedDirectories.add(topDirPath);

            File topDirRef = new File(topDirPath);
            // Skips entries that vanished after being queued.
            if (!topDirRef.exists()) continue;

            File[] files = topDirRef.listFiles();
            // listFiles returns null for unreadable directories, which are skipped without a
            // result.
            if (files == null) continue;

            for (File file : files) {

                try {

                    String absoluteFilePath = file.getCanonicalPath();

                    // Paths under this prefix are skipped, so neither their files nor their
                    // subfolders are searched.
                    if (absoluteFilePath.startsWith("/storage/emulated/legacy")) continue;
                    publishProgress(1, absoluteFilePath, -1f, 0);
                    File inf = new File(absoluteFilePath);

                    if (isCancelled()) return null;

                    if (inf.exists()) {

                        if (inf.isDirectory()) {

                            // The file is a folder, queue it to be checked
                            if (!traversedDirectories.contains(absoluteFilePath)
                                    && !dirsStack.contains(absoluteFilePath)) {

                                dirsStack.push(absoluteFilePath);
                            }

                        } else {

                            if (inf.getName().toLowerCase(Locale.ENGLISH).endsWith(".apk")) {

                                // Checks existence again just before the path is recorded.
                                if (inf.exists()) {
                                    apkFilePaths.add(absoluteFilePath);
                                }
                            }
                        }
                    }

                } catch (IOException e) {

                    Logger.logError("ScanSDK - Scanner - GetAPKsFromDir: " + e.toString());
                }
            }
        }

        return new ArrayList<>(apkFilePaths);
    }

    // Scan one batch in the cloud; returns null to go on with the next batch
    private ArrayList<ScanResultItem> scanBatch(ArrayList<ScanResultItem> results,
                                                ArrayList<PackageScanResult> currentBatch,
                                                int batchIdx) {

        // prepareFirstRequest returns 0 when it wrote at least one entry, -1 when nothing in the
        // batch needs uploading, or a code for the whole batch (-308 cancelled, -312 write
        // failure).
        int status = prepareFirstRequest(results, currentBatch, requestBuilder, batchIdx);
        // -1 means every item was already settled, so the scan moves on to the next batch.
        if (status == -1) return null;
        if (status != 0) {

            reportRemaining(results, currentBatch, status);
            return results;
        }

        if (isCancelled()) {

            reportRemaining(results, currentBatch, -308);
            return results;
        }

        // Progress in a batch runs 0 to 0.7 while hashing, 0.7 at the first upload, 0.8 to 0.9
        // while building second-stage entries, and 0.9 at the second upload.
        publishProgress(3, null, 0.7f, batchIdx);
        BdCloudComm cloudComms = new BdCloudComm();
        cloudComms.setServer(Nimbus.getServer(context));
        BdCloudCommResponse commResponse;

        commResponse = cloudComms.uploadFile(null, requestBuilder.getMainFile(), "application/x-multi-json");
        // The return value is not used. When the reply fails, handleCloudResponse reports and
        // clears currentBatch, so prepareSecondRequest then finds no items, returns -1, and the
        // scan goes on.
        handleCloudResponse(commResponse, results, currentBatch);

        // Only items the first reply left at status 100 remain in currentBatch here.
        status = prepareSecondRequest(results, currentBatch, requestBuilder, batchIdx);

        if (status == -1) {
            return null;
        } else if (status != 0) {

            reportRemaining(results, currentBatch, status);
            return results;
        }

        publishProgress(3, null, 0.90000004f, batchIdx);

        commResponse = cloudComms.uploadFile(null, requestBuilder.getExtraFile(), "application/x-multi-json");
        // Items settled by the second reply were added to results during parsing, so the method
        // returns null to continue with the next batch.
        handleCloudResponse(commResponse, results, currentBatch);

        return null;
    }

    /**
     * Turns one upload reply into results. A non-200 reply marks every remaining item with the
     * HTTP code itself (e.g. 503), cancellation marks them -308, and a missing or unparseable body
     * marks them -307. It returns null only when parsing succeeded.
     */
    private ArrayList<ScanResultItem> handleCloudResponse(BdCloudCommResponse commResponse,
                                                          ArrayList<ScanResultItem> results,
                                                          ArrayList<PackageScanResult> currentBatch) {

        if (commResponse != null) {

            int httpStatusCode = commResponse.getStatusCode();

            if (HttpURLConnection.HTTP_OK != httpStatusCode) {

                reportRemaining(results, currentBatch, httpStatusCode);
                return results;
            }

            if (isCancelled()) {

                reportRemaining(results, currentBatch, -308);
                return results;
            }

            boolean parseSuccess = parseCloudJson(commResponse.getBody(), results, currentBatch);
            if (!parseSuccess) {

                reportRemaining(results, currentBatch, -307);
                return results;
            }
        } else {

            // So does no response at all.
            reportRemaining(results, currentBatch, -307);
            return results;
        }

        return null;
    }

    /**
     * Hashes each item in the batch and writes a stage 1 entry for it. Items that can't be hashed
     * are settled at once and dropped from the batch, so the batch then holds exactly the items
     * that have entries.
     */
    private int prepareFirstRequest(ArrayList<ScanResultItem> results,
                                    ArrayList<PackageScanResult> currentBatch,
                                    ScanLogWriter requestBuilder,
                                    int batchIdx) {


        int nrOfItems = currentBatch.size();
        int totalCachedReports = 0;

        // 1st request
        for (int i = 0; i < nrOfItems; ++i) {

            // Cancellation mid-batch returns -308, and scanBatch then marks the whole remaining
            // batch as cancelled.
            if (isCancelled()) return -308;

            PackageScanResult packageScanResult = currentBatch.get(i);
            ScanResultItem scanResult = new ScanResultItem();
            scanResult.packageName = packageScanResult.name;
            // Update scanning screen
            publishProgress(2, packageScanResult.name,
                    ((float) i / nrOfItems) * 0.7f, batchIdx);

            packageScanResult.fileMd5 = Digests.fileMd5(packageScanResult.label);

            // A digest error settles the item only for file items. Installed packages (checked
            // true) still go ahead with that value as their hash.
            if (!packageScanResult.checked && packageScanResult.fileMd5.equals("digesterror")) {

                // Retrieve external storage state
                int storageState = ScanUtils.getStorageState();

                // Storage state 3 is reported as -310; any other state as -303.
                if (storageState == 3) {

                    scanResult.result = -310;
                } else {

                    scanResult.result = -303;
                }

                if (Utils.debugMode) {

                    Log.e("LOG_DEV", scanResult.toString());
                }

                packageScanResult.status = scanResult.result;
                results.add(scanResult);
                // Nulling the slot instead of removing it keeps i aligned with nrOfItems during
                // the loop; removeNulls compacts the list afterwards.
                currentBatch.set(i, null);

            } else {

                if (!requestBuilder.writeEntry(1, ReportBuilder.serialize(buildFirstRequestJson(context, packageScanResult)))) {

                    if (Utils.debugMode) {

                        Log.e(logTag, "cache write error on first request");
                    }

                    // A failed write aborts the batch before finishLog, and scanBatch reports
                    // every remaining item with -312.
                    return -312;
                }

                ++totalCachedReports;
            }
        }

        removeNulls(currentBatch);

        if (totalCachedReports > 0) {

            if (!requestBuilder.finishLog(1)) {

                if (Utils.debugMode) {

                    Log.e(logTag, "cache write error on closing first request");
                }

                return -312;
            }

        } else {

            // Zero entries means all items were settled by digest errors, so no upload is made.
            return -1;
        }

        return 0;
    }

    /**
     * Builds the stage 2 entry for each item whose first reply was 100. It returns 0 when entries
     * were written, -1 when none were, -308 on cancellation, or -312 when a write fails.
     */
    private int prepareSecondRequest(ArrayList<ScanResultItem> results,
                                     ArrayList<PackageScanResult> currentBatch,
                                     ScanLogWriter requestBuilder,
                                     int batchIdx) {
        // 2nd request
        int cachedReports = 0;
        for (int i = 0; i < currentBatch.size(); ++i) {

            if (isCancelled()) {

                return -308;
            }

            PackageScanResult scanResultTemp = currentBatch.get(i);

            if (100 == scanResultTemp.status) {

                publishProgress(3, null,
                        i * 0.1f / currentBatch.size() + 0.8f, batchIdx);

                if (addCachedReport(scanResultTemp)) {

                    // The same manifestAndHashes object filled by addCachedReport is serialized as
                    // the entry.
                    if (!requestBuilder.writeEntry(2, ReportBuilder.serialize(scanResultTemp.manifestAndHashes))) {

                        if (Utils.debugMode) {

                            Log.e(logTag, "cache write error on second request");
                        }

                        return -312;
                    }

                    ++cachedReports;

                } else {

                    // When no report can be built the item is settled as -303 and keeps its hash,
                    // so no upload is needed for it.
                    ScanResultItem scanResult = new ScanResultItem();
                    scanResult.packageName = scanResultTemp.name;
                    scanResult.result = -303;
                    scanResult.md5 = scanResultTemp.fileMd5;
                    results.add(scanResult);
                    currentBatch.set(i, null);
                }
            }
        }

        removeNulls(currentBatch);

        // With nothing to send, -1 lets scanBatch move on without a second upload.
        if (cachedReports < 1) {

            return -1;
        }


        if (!requestBuilder.finishLog(2)) {

            if (Utils.debugMode) {

                Log.e(logTag, "cache write error on closing second request");
            }

            return -312;
        }

        return 0;
    }

    /**
     * Builds the stage 1 request: protocol value 200, device hash, file MD5, scan flags and l,
     * which is 0 for installed packages and 1 for file items. Installed packages also carry
     * install source and time. putOpt leaves out null values, and a JSONException leaves whatever
     * keys were set before it.
     */
    private JSONObject buildFirstRequestJson(Context context, PackageScanResult sri) {

        PackageManager pm = context.getPackageManager();
        JSONObject requestHdr = new JSONObject();

        try {

            if (Utils.debugMode) {

                requestHdr.put("_benchmarking", 1);
            }

            requestHdr.put("v", 200);
            requestHdr.put("d", deviceId);
            requestHdr.put("h", sri.fileMd5);
            requestHdr.put("o", scanFlags);

            if (sri.checked) {

                requestHdr.put("l", 0);
                requestHdr.putOpt("is", ReportBuilder.getInstallSource(pm, sri.name));
                requestHdr.putOpt("it", ReportBuilder.getInstallTime(pm, sri.name));

            } else {

                requestHdr.put("l", 1);
            }

            // The entries read from the APK are stored on the item so addCachedReport can send the
            // same "c" value in stage 2.
            sri.entries = ReportBuilder.readEntries(sri.label);
            requestHdr.putOpt("c", sri.entries);

        } catch (JSONException ignored) {
        }

        return requestHdr;
    }

    @SuppressLint("WrongConstant")
    private boolean addCachedReport(PackageScanResult serr) {

        PackageManager pm = context.getPackageManager();
        boolean result = false;

        if (null != serr) {

            try {

                serr.manifestAndHashes = JsonReportFactory.fromApkFile(serr.label, serr.fileMd5, serr.checked);

                if (serr.manifestAndHashes == null && serr.checked) {

                    serr.manifestAndHashes = JsonReportFactory.fromPackageInfo(context.getPackageManager().getPackageInfo(
                            serr.name, PackageManager.GET_PERMISSIONS | PackageManager.GET_ACTIVITIES
                                    | PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES
                                    | PackageManager.GET_PROVIDERS),
                            serr.fileMd5);
                }

                // An installed package needs a non-null label (its sourceDir) for the report to
                // count; file items only need the report itself.
                if (serr.manifestAndHashes != null && (!serr.checked || serr.label != null)) {

                    if (Utils.debugMode) serr.manifestAndHashes.put("_benchmarking", 1);
                    serr.manifestAndHashes.put("d", deviceId);
                    serr.manifestAndHashes.put("v", 200);
                    serr.manifestAndHashes.put("o", scanFlags);

                    if (serr.checked) {
                        serr.manifestAndHashes.putOpt("is", ReportBuilder.getInstallSource(pm, serr.name));
                        serr.manifestAndHashes.putOpt("it", ReportBuilder.getInstallTime(pm, serr.name));
                    }

                    serr.manifestAndHashes.putOpt("c", serr.entries);

                    result = true;
                }

            } catch (JSONException | PackageManager.NameNotFoundException ignored) {
            }
        }

        return result;
    }

    /**
     * Marks every item still in the batch with errorType and its hash, then empties the batch.
     * Null slots are skipped, so items already settled during parsing are not reported twice.
     */
    private static void reportRemaining(ArrayList<ScanResultItem> results, ArrayList<PackageScanResult> currentBatch, int errorType) {

        for (PackageScanResult packageScanResult : currentBatch) {

            if (packageScanResult != null) {

                ScanResultItem scanResult = new ScanResultItem();
                scanResult.packageName = packageScanResult.name;
                scanResult.md5 = packageScanResult.fileMd5;
                scanResult.result = errorType;
                if (Utils.debugMode) {

                    Log.e("LOG_DEV", scanResult.toString());
                }

                results.add(scanResult);
            }
        }

        currentBatch.clear();
    }

    /**
     * Parse JSON result and fill the *result params accordingly.
     *
     * @param jsonReply              The JSON response from the server.
     * @param results                The list of scan results that will be returned
     * @param currentPackageScanList The list of packages of the current
     *                               iteration.
     * @return true when response was successfully parsed. False otherwise.
     */
    private boolean parseCloudJson(String jsonReply, ArrayList<ScanResultItem> results,
                                   ArrayList<PackageScanResult> currentPackageScanList) {

        boolean result = false;

        try {

            // Reply entry i is matched to batch item i by position.
            JSONArray reply = new JSONArray(jsonReply);

            for (int i = 0; i < reply.length(); ++i) {

                JSONObject response = reply.getJSONObject(i);

                int replyStatus = response.getInt("status_code");

                // Items with status 100 stay in the list. 255 (left unresolved) is reported as -307.
                // Every other status is final, goes to the listener at once and leaves the batch.
                if (100 != replyStatus
                        && 255 != replyStatus) {
                    // Set result and add it to the results list
                    ScanResultItem scanResult = new ScanResultItem();

                    // The slot is nulled instead of removed so the indices of later reply entries
                    // still line up; removeNulls compacts the list only after the loop.
                    PackageScanResult psr = currentPackageScanList.set(i, null);
                    scanResult.packageName = psr.name;
                    scanResult.md5 = psr.fileMd5;

                    // The final verdict also goes to the listener right away, before the batch or
                    // the scan finishes.
                    fillResultFromJson(response, scanResult);

                    // Send the result to the client application
                    listener.sendResult(scanResult);

                    if (Utils.debugMode) {

                        Log.e("LOG_DEV", scanResult.toString());
                    }

                    results.add(scanResult);

                } else if (255 == replyStatus) {

                    ScanResultItem sri = new ScanResultItem();
                    PackageScanResult psr = currentPackageScanList.get(i);
                    sri.packageName = psr.name;
                    sri.md5 = psr.fileMd5;
                    sri.result = -307;
                    results.add(sri);
                    currentPackageScanList.set(i, null);

                } else {

                    // The item stays in the batch marked 100, which is the status
                    // prepareSecondRequest selects for the second upload.
                    currentPackageScanList.get(i).status = replyStatus;
                }
            }

            removeNulls(currentPackageScanList);
            result = true;

        } catch (JSONException ignored) {
        }

        return result;
    }

    /**
     * Copies the mapped code into the result. Codes 1, 2, 4 and 8 also take the threat name from
     * "status_message". infected is true only when "snd" equals 1, and a missing "snd" counts as
     * 0.
     */
    private static void fillResultFromJson(JSONObject response, ScanResultItem result) {

        if (result != null && response != null) {

            // Get status error code
            int error = mapStatusCode(response);

            // Set scan result
            switch (error) {
                case 0:
                    result.result = error;
                    break;
                case 1:
                case 2:
                case 4:
                case 8:


                    result.threatName = response.optString("status_message", null);
                    result.result = error;
                    break;
                default:
                    result.result = error;
            }

            // Set infected status
            result.infected = response.optInt("snd", 0) == 1;

        }
    }

    private static int mapStatusCode(JSONObject response) {

        // A reply without a numeric status_code maps to -307 instead of throwing.
        int error = -307;

        try {

            error = ReportBuilder.convertStatusCode(response.getInt("status_code"));

        } catch (JSONException ignored) {
        }

        return error;
    }

    /**
     * Compacts a batch after items were settled by nulling their slots; the remaining items keep
     * their relative order.
     */
    private static void removeNulls(ArrayList<PackageScanResult> currentPackageScanList) {

        for (Iterator<PackageScanResult> iterator = currentPackageScanList.iterator(); iterator.hasNext(); ) {

            PackageScanResult elem = iterator.next();
            if (elem == null) iterator.remove();
        }
    }
}
