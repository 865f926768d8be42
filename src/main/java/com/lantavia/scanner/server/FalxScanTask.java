/*
 * Runs one antimalware scan request in the background and returns the results keyed by scanned
 * path. runScan expands the request into package ids, storage paths or explicit paths, and
 * pre-fills a no-verdict entry for each. Package entries go in pendingPackageResults and plain APK
 * files in noVerdictResults. It then extracts and loads the signature database and scans the
 * package entries before the files through the SDK, which calls back onItemStarted, onItemResult,
 * onNeedLegacy and onError on this object. Paths handed to the legacy scanner are awaited on a
 * queue that enqueueResult fills. A stage of 5 set by onError replaces the whole result with a
 * single "error" entry.
 */
package com.lantavia.scanner.server;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.bd.android.shared.Digests;
import com.bd.android.shared.Logger;
import com.bd.android.shared.Utils;
import com.lantavia.antimalware.AntimalwareException;
import com.lantavia.antimalware.BDAVSDK;
import com.lantavia.scanner.BaseScanTask;
import com.lantavia.scanner.ScanResultItem;
import com.lantavia.scanner.Scanner;
import com.lantavia.scanner.ScanUtils;
import com.lantavia.scanner.ScannerHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
class FalxScanTask
	extends BaseScanTask<String, Object, HashMap<String, ScanResultItem>>
	implements ScanCallback {

	/**
	 * Static and mutable; it is copied into both SDK option objects when a scan starts, so a
	 * change affects only scans started afterwards.
	 */
	public static int parserLevel = 4;
	
	/**
	 * Both defaults are replaced in the constructor by subdirectories of the app's files and cache
	 * directories.
	 */
	private String dbDir = "/tmp";
	private String cacheDbDir = "/tmp";
	
	// results keyed by the scanned path
	private LinkedHashMap<String, ScanResultItem> resultMap = null;
	
	private Context context;
	
	int scanFlags;
	/**
	 * Created only inside collectLegacyResults; until then enqueueResult finds it null and records
	 * an exception instead of queueing.
	 */
	private BlockingQueue<ScanResultItem> legacyResultsQueue; 
	private BDFalxService.ResponseSink resultSender;
	/**
	 * Keyed by APK path, or by the fixed placeholder path when none is known; holds
	 * installed-package entries with installer JSON, scanned in stage 3.
	 */
	private HashMap<String, ScanResultItem> pendingPackageResults;
	/**
	 * Keyed by file path, APK files given directly or found in directories; scanned in stage 4
	 * unless the same path is already a package entry.
	 */
	private HashMap<String, ScanResultItem> noVerdictResults;
	/**
	 * Filled by onNeedLegacy during the SDK scans; its size is the number of legacy results
	 * collectLegacyResults waits for.
	 */
	private ArrayList<String> apkPaths;
	
	private BDAVSDK avSdk;
	
	/**
	 * Type codes used by runScan: 3 user packages, 4 storage, 5 both, 1 one package, 2 one file, 6
	 * an explicit list.
	 */
	private int scanType = 3;
	private int requestId;
	
	/**
	 * Maximum progress notifications per second; 5 gives a 200 ms minimum gap, and 0 sends every
	 * update.
	 */
	private int progressRate;
	private long lastProgressTime = 0;
	private long lastNotifyTime = 0;
	
	/**
	 * Set by onItemStarted so reportFailure can hash the file being scanned when a failure
	 * strikes.
	 */
	private String currentApkPath;
	
	private long startTime = 0;
	
	// current scan stage (3: package scan, 4: hash scan); 5 signals an error
	private int stage;
	/**
	 * Set by onError, or by the storage check in runScan, and returned as the only entry when a
	 * scan fails.
	 */
	private ScanResultItem errorResult;
	
	/**
	 * Only copies request settings and prepares folders; all scanning happens in runScan. mkdirs
	 * results are ignored, so existing directories are fine.
	 */
	FalxScanTask(Context context, ScanRequest request,
			BDFalxService.ResponseSink resultSender) {
		this.context = context;
		this.scanFlags = request.scanFlags;
		this.resultSender = resultSender;
		this.pendingPackageResults = new HashMap<String, ScanResultItem>();
		this.noVerdictResults = new HashMap<String, ScanResultItem>();
		this.apkPaths = new ArrayList<String>();
		this.avSdk = new BDAVSDK();
		this.scanType = request.scanType;
		this.requestId = request.requestId;
		this.stage = 0;
		this.errorResult = null;
		this.currentApkPath = null;
		
		this.progressRate = 5;
		this.dbDir = context.getFilesDir().getPath() + "/avdb";
		// getCacheDir returns a File, so its path is used through string concatenation.
		this.cacheDbDir = context.getCacheDir() + "/avdb";
		
		
		// create the folders
		new File(this.dbDir).mkdirs();
		new File(this.cacheDbDir).mkdirs();

	}
	
	/**
	 * Skips every application carrying FLAG_SYSTEM and returns only package names, without paths.
	 */
	private ArrayList<String> getInstalledUserPackages() {
		ArrayList<String> packages = new ArrayList<String>();
		PackageManager pm = context.getPackageManager();
		List<ApplicationInfo> items =
			pm.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo ai : items) {
			if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;
			packages.add(ai.packageName);
		}
		
		return packages;
	}
	
	/**
	 * Plugins must be extracted into dbDir before initialize, which reads the database from there.
	 */
	private void loadDatabase() throws UnsatisfiedLinkError, AntimalwareException {
		this.extractPlugins();
		avSdk.initialize(this.dbDir, this.cacheDbDir);
	}
	

	private void collectLegacyResults() {
		// The queue is created before sendTargets so it already exists when the first legacy
		// results arrive; its capacity equals the number of expected results.
		this.legacyResultsQueue = new ArrayBlockingQueue<ScanResultItem>(this.apkPaths.size());
		
		this.resultSender.sendTargets(this.apkPaths);
		
		int toReceive = this.apkPaths.size();
		int received = 0;
		int polls = 0;
		// Every poll counts, including a 180-second timeout that returns null, so the loop ends
		// after at most apkPaths.size() polls; only the results that arrived count as received.
		while (polls < toReceive) {
			try {
				ScanResultItem item =
					this.legacyResultsQueue.poll(180, TimeUnit.SECONDS);
				polls++;
				if (item != null) {
					received++;
					// Results are matched by packageName against resultMap keys; an item with no
					// matching key still counts as received but changes nothing.
					ScanResultItem toUpdate = this.resultMap.get(item.packageName);
					if (toUpdate != null) {
						// A non-zero result is a detection and keeps its threat name, or a fixed
						// text when none came; zero marks the entry clean.
						if (item.result != 0) {
							if (item.threatName != null) {
								toUpdate.threatName = item.threatName;
							} else {
								toUpdate.threatName = "malformed scan result";
							}
							toUpdate.result = item.result;
						} else {
                            toUpdate.threatName = "clean";
                            toUpdate.result = 0;
						}
					}
				}
			} catch (InterruptedException ex) {
				// keep going, maybe the scan does complete
			}
		}
		
		// A mismatch means some polls timed out; it is only recorded, and those entries keep their
		// earlier values.
		if (received != toReceive) {
			String message = "scan legacy finished after timeout: " +
					"received = " + received + " toReceive = " + toReceive;
			Utils.recordMessage(BDFalxService.getCrashReporter(), message);
		}
	}

	/**
	 * Unzips the plugins zip archive.
	 * Also, extract the signatures to the specified db dir.
	 */
	private void extractPlugins() throws AntimalwareException {
        // Each archive entry is written under dbDir using its name inside the archive, after
        // creating its parent folders.
        InputStream fi = ScannerHelper.openSignatureDatabase(this.context);
        BufferedInputStream bi = new BufferedInputStream(fi);
        ZipInputStream zi = new ZipInputStream(bi);
        FileOutputStream out = null;

        try {
            byte[] buffer = new byte[4096];
            ZipEntry ze;
            while ((ze = zi.getNextEntry()) != null) {
            	String entryName = ze.getName();
            	
            	File f = new File(this.dbDir + "/" + entryName);
            	File parent = f.getParentFile();
            	if (parent != null) {
	            	if (!parent.exists()) {
	            		parent.mkdirs();
	            	}
            	}
            	
            	if (ze.isDirectory()) {
            		if (!f.exists()) {
            			f.mkdirs();
            		}
            		
            		continue;
            	}

            	// An entry whose local copy matches in size and CRC is skipped, so repeated loads
            	// rewrite only changed files.
            	if (!needsExtraction(f, ze)) continue;
            	
                out = new FileOutputStream(this.dbDir + "/" + entryName);
                int len;
                // zi.read reads just the current entry's data and returns -1 at that entry's end.
                while ((len = zi.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                out.close();
            }

        } catch (IOException e) {
        	// Any I/O failure becomes an AntimalwareException with a fixed code, which runScan
        	// passes to reportFailure.
        	throw new AntimalwareException(
					1073741827,
					"Can't extract plugins into database directory: " +
					e.getMessage());
        } finally {
            try {
                zi.close();
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                // Nothing else can be done...
            }
        }
	}
	
	/**
	 * Keyed by the path itself; marking the same path twice replaces the earlier entry.
	 */
	private void markNotScanned(String packageName) {
		ScanResultItem item = new ScanResultItem();
		item.packageName = packageName;
		item.result = -315;
		item.threatName = "not scanned or bad result, so, NO VERDICT";
		this.noVerdictResults.put(packageName, item);
	}
	
	private void markWithPackageInfo(String packageName) {
		ScanResultItem item = new ScanResultItem();
		item.packageName = packageName;
		// An installed package gets the no-verdict code -315; one no longer installed gets -301.
		item.result = 
			ScanUtils.isPackageInstalled(this.context, packageName) ?
			-315 :
			-301;
		item.threatName = "not scanned or bad result, so, NO VERDICT";
		String filePath = ScanUtils.getApkPath(this.context, packageName);
		if (null == filePath) {
			// make it very explicit that this is wrong
			filePath = "/b813613a/bc9a/4e9a/a59d/5d0fc0e1e919" +
					"/99d14751/cf75/4b81/9c18/" +
					"8f52ae1981a2";
		}
		// These options travel with the APK path into the stage-3 SDK call; putOpt silently skips
		// a null installer name.
		item.json = new JSONObject();
		PackageManager pm = this.context.getPackageManager();
		try {
			String installerName =
				ReportBuilder.getInstallerName(pm, packageName);
			item.json.putOpt(
					"is",
					installerName);
			long installTime =
				ReportBuilder.getInstallTime(pm, packageName);
			item.json.putOpt(
					"it",
					installTime);
		} catch (JSONException ex) {}
		// Entries are keyed by file path, not package name, so the SDK's path-based callbacks find
		// them in resultMap.
		this.pendingPackageResults.put(filePath, item);
	}
	
	@Override
	protected HashMap<String, ScanResultItem> runScan(String... params) {
		this.startTime = SystemClock.elapsedRealtime();
	
		// collects the results for all the requested items of the task
		this.resultMap = new LinkedHashMap<String, ScanResultItem>();
		
		// An unknown type fills neither map, so the database still loads but both scan stages are
		// skipped.
		switch(scanType) {
		case 3:
			this.dispatchPackages(getInstalledUserPackages());
			break;
		case 4:
			// A storage state of 3 ends the scan at once with a single -310 error entry, before
			// the database is loaded.
			if (ScanUtils.getStorageState() == 3) {
				this.resultMap.clear();
				this.errorResult = new ScanResultItem();
				this.errorResult.result = -310;
				this.resultMap.put("error", this.errorResult);
				return this.resultMap;
			}
			this.dispatchPackages(Scanner.getStoragePaths());
			break;
		case 5:
			this.dispatchPackages(getInstalledUserPackages());
			this.dispatchPackages(Scanner.getStoragePaths());
			break;
		case 1:
			this.markWithPackageInfo(params[0]);
			break;
		case 2:
			this.markNotScanned(params[0]);
			break;
		case 6:
			this.dispatchPackages(Arrays.asList(params));
			break;
		}
		
		// first, copy any pending results into the outgoing results map
		this.resultMap.putAll(this.pendingPackageResults);
		
		// remove those results from the raw ones so that they are
		// in the apropriate order when copied into the resultMap
		// in a subsequent step
		for (String str : this.pendingPackageResults.keySet()) {
			// A path present in both maps stays only as a package entry, so stage 4 does not scan
			// it a second time.
			this.noVerdictResults.remove(str);
		}
		
		this.resultMap.putAll(this.noVerdictResults);
		
		// Cancellation is checked before the costly database load; returning null makes
		// reportFinished send nothing.
		if (this.isCancelled()) return null;
		
		try {
			// Any load failure is reported with the paths collected so far, and the task returns
			// null.
			this.loadDatabase();
		} catch (UnsatisfiedLinkError ex) {
			this.reportFailure(ex, this.resultMap);
			return null;
		} catch (AntimalwareException ex) {
			this.reportFailure(ex, this.resultMap);
			return null;
		} catch (Throwable ex) {
			this.reportFailure(ex,  this.resultMap);
			return null;
		}
		
		try {
			// used for the hash scans
			JSONObject dirJson = new JSONObject();
			try {
				// d: deviceId
				dirJson.put("scanFlags", scanFlags);
				dirJson.put("parserLevel", parserLevel);
				dirJson.put("d",
						Utils.getDeviceHashLowerCase(context));
				dirJson.put("o", 0);
				// The two option objects differ only in "l": 1 for file scans, 0 for package
				// scans.
				dirJson.put("l", 1);
			} catch (JSONException ex) {}
			// used for the package scans
			JSONObject pubJson = new JSONObject();
			try {
				pubJson.put("scanFlags", scanFlags);
				pubJson.put("parserLevel", parserLevel);
				pubJson.put("d",
						Utils.getDeviceHashLowerCase(context));
				pubJson.put("o", 0);
				pubJson.put("l", 0);
			} catch (JSONException ex) {}
			// this json is used for placeholder objects in the array below
			String nullJsonString = (new JSONObject()).toString();
			
			ScannerHelper.setScannerToUse(this.context, avSdk.getScannerType());
			
			// each stage counts as running until its decrement below; a crash leaves it counted
			ScannerHelper.incrementScanCounter(context, avSdk.getVersion());
			// The stage is set only when there is something to scan; onError may overwrite it with
			// 5 during the call.
			if (this.pendingPackageResults.size() > 0) {
				this.stage = 3;
				String[] pkgPathNames =
					this.pendingPackageResults.keySet().toArray(
							new String[this.pendingPackageResults.size()]);
				
				String[] jsonStrings = new String[pkgPathNames.length];
				// jsonStrings runs parallel to pkgPathNames, so index i holds the options for path
				// i.
				for (int i = 0, n = pkgPathNames.length; i < n; i++) {
					
					ScanResultItem item = this.pendingPackageResults.get(pkgPathNames[i]);
					jsonStrings[i] = null;
					if (item != null && item.json != null) {
						jsonStrings[i] = item.json.toString();
					}
					// fill in the json passed to the SDK 
					// with a placeholder JSON object (ie {})
					// where there is none
					if (jsonStrings[i] == null) {
						jsonStrings[i] = nullJsonString;
					}
				}
				
				this.avSdk.scan(
						pkgPathNames, jsonStrings,
						pubJson.toString(), this);
			}
			
			ScannerHelper.decrementScanCounter(context);
			
			// The error entry takes the package name of whichever pending entry the HashMap
			// iterates first.
			if (this.stage == 5) {
				// something went wrong with that scan
				this.resultMap.clear();
				if (pendingPackageResults.size() > 0) {
					this.errorResult.packageName = pendingPackageResults.values().iterator().next().packageName;
				}
				this.resultMap.put("error", this.errorResult);
				return this.resultMap;
			}
			
			if (this.isCancelled()) return null;
			
			ScannerHelper.setScannerToUse(this.context, avSdk.getScannerType());
			
			// This second increment is balanced by the decrement after the legacy wait or by the
			// one in each catch block.
			ScannerHelper.incrementScanCounter(context, avSdk.getVersion());
			if (this.noVerdictResults.size() > 0) {
				// then issue a call to the av scan
				// do this only if there's anything left to scan
				this.stage = 4;
				
				String[] paths =
					this.noVerdictResults.keySet().toArray(new String[this.noVerdictResults.size()]);
				String[] jsonStrings = new String[paths.length];
	    		// File entries have no per-item options, so every slot gets the placeholder.
	    		for (int i = 0, n = jsonStrings.length; i < n; i++) {
	    			jsonStrings[i] = nullJsonString;
	    		}
	    		this.avSdk.scan(
	    				paths, jsonStrings,
	    				dirJson.toString(), this);
			}
			
            // wait for the results of the legacy scanner
            if (!this.apkPaths.isEmpty()) {
            	// Can block for up to 180 seconds per expected legacy result.
            	this.collectLegacyResults();
           	}
            
            ScannerHelper.decrementScanCounter(context);
            
            if (this.stage == 5) {
            	this.resultMap.clear();
            	this.resultMap.put("error", this.errorResult);
            	return this.resultMap;
            }
		} catch (AntimalwareException ex) {
			this.reportFailure(ex, this.resultMap);
			ScannerHelper.decrementScanCounter(context);
			return null;
		} catch (UnsatisfiedLinkError ex) {
			this.reportFailure(ex, this.resultMap);
			ScannerHelper.decrementScanCounter(context);
			return null;
		}
		
		return this.resultMap;
    }

	/**
	 * @param params - progress type, package name or file path,
	 * 		progress, progress index
	 */
	@Override
	protected void reportProgress(Object... params) {
		if (params == null) return;
		
		if (this.resultSender == null) return;
		
		int progress = (Integer) params[3];
		int max = this.pendingPackageResults.size() +
				this.noVerdictResults.size();
		if (this.progressRate == 0) {
			// progress rate zero means that we should
			// report every time a progress chunk is received
			this.resultSender.onProgress(progress, max);
			
			this.resultSender.ResponseScanInProgress(
					(Integer) params[0],
					(String) params[1],
					(Integer) params[2]);
		} else {
			long now = SystemClock.elapsedRealtime();
			
			long notifyStep = 1000 / this.progressRate;
			if (now - this.lastNotifyTime >= notifyStep) {
				this.resultSender.onProgress(progress, max);
				
				this.resultSender.ResponseScanInProgress(
						(Integer) params[0],
						(String) params[1],
						(Integer) params[2]);
				this.lastNotifyTime = now;
			}
		}
	}
	
	@Override
	protected void reportCancelled() {
	    if (this.resultSender == null) return;

		ArrayList<ScanResultItem> results = new ArrayList<ScanResultItem>();
	    ScanResultItem item = new ScanResultItem();
	    item.result = -308;
	    results.add(item);

	    Utils.recordMessage(
	    		BDFalxService.getCrashReporter(),
	    		String.format(
	    				"Scan cancelled for requestId = %d",
	    				this.requestId));
	    
	    this.resultSender.ResponseScanFinished(results);
	    this.resultSender.notifyStopped();
	}
	
	@SuppressLint("DefaultLocale")
	private Collection<String> collectApks(Collection<File> directories) {
        if(directories == null) {
            return null;
        }
                
        HashSet<String> foundApks = new HashSet<String>();
        HashSet<String> visited = new HashSet<String>();
        Stack<String> dirsToVisit = new Stack<String>();
        
        // add all the paths to the stack
        for(File f : directories) {
            try {
            	dirsToVisit.add(f.getCanonicalPath());
            } catch (IOException ex) {
	            Logger.logError(
	            		"ScanSDK - Scanner - getAPKsFromDir: "
	                    + ex.toString());
            }
        }

        while(false == dirsToVisit.empty()) {
        	if (this.isCancelled()) return null;
        	
            // get the next dir from the stack
            String currentPath = dirsToVisit.pop();

            visited.add(currentPath);

            // scan it
            File currentFile = new File(currentPath);
            
            if(!currentFile.exists()) continue;
            
            String[] filesList = currentFile.list();
            // list returns null for an unreadable folder or for a non-directory, and that path is
            // skipped.
            if (filesList == null) continue;
            
            for(String filePath : filesList) {
                try {
                    if(this.isCancelled()) {
                        return null; // if a cancellation was requested, return
                    }

                    File f = new File(currentPath, filePath);
                    String p = f.getCanonicalPath();

                    // ignore some special symlinks commonly found in android
                    if(p.equals("/storage/emulated/legacy")) {
                        // do nothing
                    } else if(f.exists()) {
                		long now = SystemClock.elapsedRealtime();
                		// Progress is throttled to one message per 300 ms, sharing
                		// lastProgressTime with dispatchPackages.
                		if (now - this.lastProgressTime > 300L) {
                			Utils.recordMessage(
                					BDFalxService.getCrashReporter(),
                					String.format(
                							"FalxScanningThread " +
                							"reqId %d, " +
                							"progressType %d, " +
                							"package %s, progress %d",
                							this.requestId,
                							1,
                							p,
                							-1));
                			this.publishProgress(
                					1,
                					p,
                					-1,
                					0);
                			this.lastProgressTime = now;
                		}

                        if(f.isDirectory()) {
                            // check if it was already visited
                        	if (!visited.contains(p) &&
                        		!dirsToVisit.contains(p)) {
                        		dirsToVisit.push(p);
                        	}
                        } else if(f.getName().toLowerCase(Locale.ENGLISH).endsWith(".apk")) {
                            // is a package file, add it to the list
                        	foundApks.add(p);
                        }
                    }
                } catch (IOException ex) {
		            Logger.logError(
		            		"ScanSDK - Scanner - getAPKsFromDir: "
		                    + ex.toString());
                }
            }
        }
        
        return foundApks;
    }
	
	/**
	 * Hashes the file being scanned when the failure happened, then clears the path so a later
	 * failure does not reuse it. Each entry's packageName goes out as its path name, which for
	 * file entries is the path itself.
	 */
	private void reportFailure(Throwable th,
			LinkedHashMap<String, ScanResultItem> map) {
		String md5 = null;
		if (null != this.currentApkPath) {
			md5 = Digests.fileMd5(this.currentApkPath);
			this.currentApkPath = null;
		}
		ScannerHelper.reportError(this.context, avSdk.getVersion(), th, md5,
				BDFalxService.getCrashReporter());
		ArrayList<String> pathNames = new ArrayList<String>(map.size());
		for (ScanResultItem item : map.values()) {
			pathNames.add(item.packageName);
		}
		this.resultSender.sendError(th, md5, pathNames, this.scanType);
	}
	
	@Override
	protected void reportFinished(HashMap<String, ScanResultItem> result) {
		if (result == null) return;
		
		if (this.resultSender == null) return;

		Utils.recordMessage(BDFalxService.getCrashReporter(), String.format(
				"Scan finished for requestId = %d",
				this.requestId));
		
		this.resultSender.ResponseScanFinished(new ArrayList<ScanResultItem>(result.values()));
		this.resultSender.notifyStopped();
	}
	
	/**
	 * A string containing '/' is a path: an existing .apk file is queued, a directory is walked
	 * later, and anything else is dropped. Other strings are package ids. For example,
	 * "com.example.app" becomes a package entry, while an existing "/sdcard/Download" is walked
	 * for APKs.
	 */
	private void dispatchPackages(Collection<String> packageIds) {
		ArrayList<String> apkPaths = new ArrayList<String>();
		ArrayList<File> dirs = new ArrayList<File>();
		
		for (String packageId : packageIds) {
			// The placeholder contains '/', so a null id goes down the path branch and is dropped
			// unless that path exists.
			if (null == packageId) {
				// make it very explicit that something is wrong with that
				packageId = "/b813613a/bc9a/4e9a/a59d/5d0fc0e1e919" +
						"/99d14751/cf75/4b81/9c18/" +
						"8f52ae1981a2";
			}
			if (-1 != packageId.indexOf('/')) {
				// it's not a package id, it's a path to a file or directory
				File file = new File(packageId);
				if (!file.exists()) continue;
				
				if (file.isFile()) {
					if (file.getName().toLowerCase(Locale.ENGLISH).endsWith(".apk")) {
						apkPaths.add(packageId);
					}
				} else if (file.isDirectory()) {
					dirs.add(file);
				}
				
				continue;
			}
			
			// ok, we have a package id
			long now = SystemClock.elapsedRealtime();
			if (now - this.lastProgressTime > 300L) {
				Utils.recordMessage(
						BDFalxService.getCrashReporter(),
						String.format(
							Locale.ENGLISH, 
							"FalxScanningThread " +
							"reqId %d, " +
							"progressType %d, " +
							"package %s, progress %d",
							this.requestId,
							1,
							packageId,
							-1));
				
				this.publishProgress(
						1, packageId, -1, 0);
				this.lastProgressTime = now;
			}
			
			this.markWithPackageInfo(packageId);
		}
		
		Collection<String> moreApks = this.collectApks(dirs);
		if (moreApks != null) {
			apkPaths.addAll(moreApks);
		}
		
		// APKs from both explicit paths and directory walks end up as no-verdict file entries.
		for (String apkPath : apkPaths) {
			this.markNotScanned(apkPath);
		}
	}
	
	 /**
     * Evaluates if extraction is required based on file size and CRC.
     */
    private boolean needsExtraction(File f, ZipEntry ze) {
        if (!f.exists() || f.length() != ze.getSize()) {
            // Always extract if the file doesn't exist or size mismatches
            return true;
        }

        FileInputStream fin = null;

        // Calculate CRC of the local file
        try {
            CRC32 crc = new CRC32();
            fin = new FileInputStream(f);
            byte[] buf = new byte[4096];
            int n;

            while ((n = fin.read(buf, 0, buf.length)) != -1) {
                crc.update(buf, 0, n);
            }

            return (crc.getValue() != ze.getCrc());
        } catch (FileNotFoundException fnfe) {
            // Extract if file hasn't already been extracted (e.g. database files)
            return true;
        } catch (IOException ioe) {
            // Extract on errors so we have a chance to recover next time
            return true;
        } finally {
            try {
                if (fin != null) {
                    fin.close();
                }
            } catch (IOException ioe) {
                // Do nothing
            }
        }
    }
	
	@Override
	public void onItemStarted(String path, int index) {
		this.currentApkPath = path;
		// the file stage counts on from the package stage
		int done = (this.stage == 4 ? this.pendingPackageResults.size() : 0) + index;
		int max = this.pendingPackageResults.size() + this.noVerdictResults.size();
		this.publishProgress(this.stage, path, done * 100 / Math.max(max, 1), done);
	}

	@Override
	public void onItemResult(String path, int result, String threatName, String md5, boolean upload) {
		ScanResultItem item = this.resultMap.get(path);
		if (item == null) return;
		item.result = result;
		item.threatName = threatName;
		item.md5 = md5;
		item.infected = upload;
		this.resultSender.sendResult(item);
	}

	@Override
	public void onNeedLegacy(String path) {
		this.apkPaths.add(path);
	}

	@Override
	public void onError(int code, String message) {
		this.errorResult = new ScanResultItem();
		this.errorResult.result = code;
		this.errorResult.threatName = message;
		this.stage = 5;
	}

	// receives a result of the legacy scanner
	void enqueueResult(ScanResultItem item) {
		try {
			if (null == legacyResultsQueue) {
				Throwable th = new NullPointerException(
						"mLegacyResultsQueue is null - " +
						"Attempt to invoke interface method " +
						"'void java.util.concurrent.BlockingQueue." +
						"put(java.lang.Object)' on a null object " +
						"reference");
				Utils.recordException(BDFalxService.getCrashReporter(),
						th);
			} else {
				legacyResultsQueue.put(item);
			}
		} catch (InterruptedException ex) {
			return;
		}
	}
}
