/*
 * A ScanManager variant whose scans run in BDFalxService and which falls back to plain ScanManager
 * scanning when that scanner fails. revertToLegacy records the revert, finishes the pending
 * requests, kills the scanner process and posts a ScanRestartTask to the main-thread handler. That
 * task polls until the process is gone, then builds a legacy ScanManager in legacyDelegate and
 * reissues each saved request to it. startLegacyScan instead runs a list scan with a plain
 * ScanManager and sends each result item back to BDFalxService under the original request id.
 * cancelScan cancels on both this manager and any delegate, then drops the delegate.
 */
package com.lantavia.scanner;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.bd.android.shared.Utils;
import com.lantavia.scanner.server.BDFalxService;
import com.lantavia.scanner.server.ScanRequest;
import com.lantavia.scanner.server.ScanRequestMessage;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class FalxScanner extends ScanManager {

	int scanVersion = 7;
	/**
	 * Null until a ScanRestartTask has run after a revert, and reset to null by cancelScan, so
	 * cancels after that go only to this manager.
	 */
	private ScanManager legacyDelegate = null;
	/**
	 * Bound to the main looper, so the restart task and its 500 ms re-posts run on the main
	 * thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Carries what revertToLegacy captured (the connection map, its request ids, the crashed
	 * request's package list and scan type, and the listener sessions) into the restart that
	 * happens once the killed process has exited.
	 */
	class ScanRestartTask implements Runnable {
		private ConcurrentHashMap<ScanResponseListener, RepeatingTimer> sessions;
		int pid;
		Set<Integer> requestIds;
		ConcurrentHashMap requests;
		int requestId;
		ArrayList<String> packages;
		int scanType;

		ScanRestartTask(int pid, Set<Integer> requestIds, ConcurrentHashMap requests, int requestId, ArrayList<String> packages, int scanType,
						ConcurrentHashMap<ScanResponseListener, RepeatingTimer> sessions) {
			this.pid = pid;
			this.requestIds = requestIds;
			this.requests = requests;
			this.requestId = requestId;
			this.packages = packages;
			this.scanType = scanType;
			this.sessions = sessions;
		}

		/**
		 * Reports dead when no entry returned by getRunningAppProcesses has this pid, so a pid
		 * that is no longer listed counts as dead.
		 */
		boolean isProcessDead(int pid) {
			ActivityManager manager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
			boolean dead = true;
			for (ActivityManager.RunningAppProcessInfo pInfo : manager.getRunningAppProcesses()) {
				if (pInfo.pid == pid) {
					dead = false;
					break;
				}
			}
			return dead;
		}

		@Override
		public void run() {
			// wait until the killed scanner process is gone
			if (!isProcessDead(pid)) {
				// Re-posts itself and returns, so the restart waits in 500 ms steps, with no retry
				// limit, until the process no longer appears.
				handler.postDelayed(this, 500);
				return;
			}
			legacyDelegate = new ScanManager(appContext);
			// The listener sessions are handed to the new manager before any request is reissued.
			legacyDelegate.restoreListeners(sessions);
			legacyDelegate.resetSemaphore();
			for (int id : requestIds) {
				ScanServiceConnection connection = (ScanServiceConnection)requests.get(id);
				ScanResponseListener listener = connection.listener;
				// Only the request that crashed (requestId) uses the caller's packages list; every
				// other request rescans its own ScanRequest targets. For example, with ids {3, 4}
				// and requestId 3, request 3 uses packages and request 4 uses its targets.
				ArrayList<String> packageList = requestId == id ? packages : ((ScanRequest)connection.request).targets;
				// scan type 5 restarts as an installed apps scan
				if (packageList != null && scanType != 5) {
					legacyDelegate.scanList(packageList, listener);
				} else {
					legacyDelegate.startInstalledScan(listener);
				}
			}
			// Runs after the loop because requestIds is this map's key set, so clearing the map
			// empties it too.
			requests.clear();
		}
	}

	FalxScanner(Context context) {
		super(context);
	}

	@Override
	public void cancelScan(ScanResponseListener listener) {
		// The base manager is cancelled first, then any legacy delegate that took over the
		// listener's scan.
		super.cancelScan(listener);
		if (legacyDelegate != null) {
			legacyDelegate.cancelScan(listener);
			legacyDelegate = null;
		}
	}

	@Override
	protected int getDefaultScanType() {
		return scanVersion;
	}

	@Override
	protected ServiceConnector createScanService() {
		// The message handler gets this instance, so replies from BDFalxService reach this
		// manager.
		return new ServiceConnector<>(appContext, new ScanMessageHandler(appContext, this), BDFalxService.class);
	}

	//try to start the scan using the legacy method, in case the falx scanner crashes
	void revertToLegacy(Throwable e, String lastFile, ArrayList<String> packages, int pid, int requestId, int scanType) {
		Utils.recordMessage(Scanner.getInstance().getCrashReporter(), "Reverting scanner...");
		Scanner.getInstance().revertToLegacy(e, lastFile);
		// The id set is a view of this snapshot, and the same map goes to the restart task, which
		// reads each connection's listener and request from it after the requests are finished.
		ConcurrentHashMap connections = getScanService().getConnectionsSnapshot();
		Set<Integer> requestIds = connections.keySet();
		for (int id : requestIds) {
			scanService.finishRequest(id);
		}
		// The restart task waits for this kill to take effect before it reissues any scan.
		android.os.Process.killProcess(pid);

		ScanRestartTask restartTask = new ScanRestartTask(pid, requestIds, connections, requestId, packages, scanType, getListeners());
		handler.post(restartTask);
	}

	/**
	 * Scans the packages outside the Falx process, then reports each result to BDFalxService as if
	 * it came from requestId.
	 */
	void startLegacyScan(ArrayList<String> packages, final int requestId) {
		Utils.recordMessage(Scanner.getInstance().getCrashReporter(), "Starting legacy scan...");
		ScanManager legacyScanner = new ScanManager(appContext);
		legacyScanner.scanList(packages, new ScanResponseListener() {
			@Override
			public void ResponseScanFinished(final ArrayList<ScanResultItem> items) {
				// The service is bound only after the scan finishes, and only to deliver its
				// results.
				appContext.bindService(new Intent(appContext, BDFalxService.class), new ServiceConnection() {

					@Override
					public void onServiceConnected(ComponentName name, IBinder service) {
						Messenger messenger = new Messenger(service);
						for (ScanResultItem item : items) {
							ScanRequestMessage msg = new ScanRequestMessage(requestId, item);
							// 1005 = item completed
							Message m = Message.obtain(null, 1005, 0, 0);
							m.setData(msg.toBundle());
							try {
								messenger.send(m);
							} catch (RemoteException e) {
							}
						}
						// Unbinds once every item has been sent; an item whose send throws
						// RemoteException is skipped and the loop goes on.
						appContext.unbindService(this);
					}

					@Override
					public void onServiceDisconnected(ComponentName name) {
					}
				}, Context.BIND_AUTO_CREATE);
			}

			@Override
			public void ResponseScanInProgress(int type, String packageAnalyzed, int progress) {
			}

			@Override
			public void onProgress(int done, int total) {
			}
		});
	}
}
