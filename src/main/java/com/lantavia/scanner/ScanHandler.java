/*
 * Runs on the main looper and turns scan-service messages into ScanManager state changes and
 * listener callbacks, matched to a listener by the bundle's "request_id". Finished messages load
 * the stored results, hand them to the listener and close the request; progress messages update
 * the manager's phase, package and counts, then notify the listener. Per-item verdicts go to the
 * manager, and the clean-up message may start an upload. Unknown codes go to the base Handler.
 */
package com.lantavia.scanner;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bd.android.shared.Utils;

import java.util.ArrayList;
import java.util.Locale;

class ScanHandler extends Handler {
	protected ScanManager scanManager;
	protected Context context;
	protected ScanSettings settings;
	
	ScanHandler(Context context, ScanManager scanManager) {
		super(Looper.getMainLooper());
		
		this.scanManager = scanManager;
		this.context = context;
		this.settings = ScanSettings.getInstance(context);
	}
	
	@Override
	public void handleMessage(Message msg) {
		Bundle data = msg.getData();
		// Bundle.getInt gives 0 when the key is missing, so messages without an id are treated as
		// request 0.
		final int reqId = data.getInt("request_id");
		switch (msg.what) {
		case 4: // scan finished
			Utils.recordMessage(Scanner.isInitialized() ? Scanner.getInstance().getCrashReporter() : null,
					String.format(Locale.ENGLISH,"Scan finish message for req_id %d",reqId));
			// Results are loaded from storage for this request id before its listener is looked
			// up.
			ArrayList<ScanResultItem> scanResults = ScanUtils.loadScanResults(context, reqId);
			ScanResponseListener listener = scanManager.getScanService().getListener(reqId);
			// The manager is told the scan finished even when no listener is registered for the
			// request.
			scanManager.onScanFinished(listener);
			if (listener != null) {
				listener.ResponseScanFinished(scanResults);
				// The request is closed only when a listener was found and has been handed the
				// results.
				scanManager.getScanService().finishRequest(reqId);
			}
			break;
		case 5: // verdict for a single item
			ScanResultItem srResult = (ScanResultItem) data.getSerializable("result");
			if (srResult != null) {
				scanManager.handleCloudItem(srResult);
			}
			break;
		case 6: // clean up
			// Uploads start only when uploads are enabled, Wi-Fi is connected and the battery is
			// above half; otherwise this message does nothing.
			if (settings.getUploadStatus() && ScanUtils.isWifiConnected(context)
					&& ScanUtils.isBatteryAboveHalf(context))
				scanManager.startUpload();
			break;
		case 3: // scan progress
			ScanResponseListener progressListener;
			int scanned_count = data.getInt("SCANNED_COUNT");
			int total_count = data.getInt("TO_SCAN_COUNT");
			int type = data.getInt("action_type");
			String currentPackage = data.getString("package_analyzed");
			int currentProgress = data.getInt("progress");
			progressListener = scanManager.getScanService().getListener(reqId);
			// Once a previous scan duration is known, the service's progress value is replaced by
			// the ticks of this listener's progress timer.
			if (scanManager.getLastScanDuration()>0)
				currentProgress = scanManager.getTimerProgress(progressListener);
			scanManager.scanPhase = type;
			scanManager.setCurrentPackage(currentPackage);
			// Manager state is updated even when no listener exists for the request.
			scanManager.setProgress(scanned_count,total_count);
			Utils.recordMessage(Scanner.isInitialized() ? Scanner.getInstance().getCrashReporter() : null,
					String.format(Locale.ENGLISH,
					"Scan progress message for req_id %d, actionType %d, package %s, progress %d",
					reqId, type, currentPackage, currentProgress));
			// onProgress gets the raw counts, while ResponseScanInProgress gets the progress
			// value, which may come from the timer.
			if (progressListener != null) {
				progressListener.onProgress(scanned_count,total_count);
				progressListener.ResponseScanInProgress(type, currentPackage, currentProgress);
			}
			break;
		default:
			super.handleMessage(msg);
		}
	}
}
