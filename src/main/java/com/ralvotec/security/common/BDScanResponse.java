package com.ralvotec.security.common;

import android.content.Context;

import com.lantavia.scanner.ScanResponseListener;
import com.lantavia.scanner.ScanResultItem;
import com.lantavia.scanner.ScanUtils;
import com.ralvotec.security.dao.ThreatDao;
import com.ralvotec.security.malware.ThreatLevel;
import com.ralvotec.security.model.ScanResult;
import com.ralvotec.security.model.ScannerState;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * The app's scan listener: keeps the verdicts of a finished scan in the malware repository and
 * sets the scanner state from what it then holds. The Protection screen extends it to show the
 * scan; the daily scan uses it as it is.
 */
public class BDScanResponse implements ScanResponseListener {

	/** The answer to a cancelled scan: one item without a target. */
	public static final int RESULT_CANCELLED = -308;

	private final Context context;

	public BDScanResponse(Context context) {
		this.context = context.getApplicationContext();
	}

	@Override
	public void onProgress(int percent, int totalSize) {
		ScanUtils.notifyScanState(this, percent, totalSize);
	}

	/**
	 * Each scanned target replaces what was kept for it: a threat (1 malware, 2/4/8 the lesser
	 * classes) is stored, a target without a verdict is stored as CLEAN, which the state reads as
	 * caution; so are dropped the kept entries of apps and files that are gone. An answer without
	 * any target (cancelled, or the scan refused) keeps everything as it was.
	 */
	@Override
	public void ResponseScanFinished(ArrayList<ScanResultItem> SuspectItemList) {
		HashSet<String> scanned = new HashSet<String>();
		ArrayList<ScanResult> found = new ArrayList<ScanResult>();
		for (ScanResultItem item : SuspectItemList) {
			if (item.packageName == null)
				continue;
			scanned.add(item.packageName);
			if (item.result != 0)
				found.add(toScanResult(item));
		}
		if (scanned.isEmpty())
			return;
		ThreatDao threats = ThreatDao.getInstance();
		for (ScanResult kept : threats.getThreats(context)) {
			String name = kept.getPackageName();
			if (scanned.contains(name) || !(ScanUtils.isPackageInstalled(context, name) || new File(name).exists()))
				threats.removeThreat(context, name);
		}
		threats.addThreats(context, found);
		applyScannerState(threats.getThreats(context), context);
	}

	@Override
	public void ResponseScanInProgress(int currentFile, String currentPackage,
			int progress) {
	}

	private static ScanResult toScanResult(ScanResultItem item) {
		ScanResult result = new ScanResult();
		result.setPackageName(item.packageName);
		result.setPackagePath(item.md5 == null ? "" : item.md5);
		result.setMalwareName(item.threatName == null ? "" : item.threatName);
		result.setThreatLevel(item.result == 1 ? ThreatLevel.INFECTED : item.result > 0 ? ThreatLevel.TRACKWARE : ThreatLevel.CLEAN);
		return result;
	}

	/**
	 * No threats gives SUCCESS and clears stored threats. Any TRACKWARE or INFECTED result gives
	 * INFECTED, otherwise CAUTION. Levels without a case count like CLEAN; a null level throws in
	 * the switch.
	 */
	public static void applyScannerState(ArrayList<ScanResult> allThreats, Context context)
	{
		if(allThreats.size() == 0)
		{
			SITGlobalSettings.setScannerState(context, ScannerState.SUCCESS);
			allThreats.clear();
			ThreatDao.getInstance().clearThreats(context);
		}
		else
		{
			boolean hasInfected = false;
			
			for(ScanResult result : allThreats)
			{
				ThreatLevel level = result.getThreatLevel();
				
				switch(level)
				{
					case CLEAN:
						break;
					case TRACKWARE:
					case INFECTED:
						hasInfected = true;
						break;
				}
				
				if(hasInfected)
					break;
			}
			
			if(hasInfected)
				SITGlobalSettings.setScannerState(context, ScannerState.INFECTED);
			else
				SITGlobalSettings.setScannerState(context, ScannerState.CAUTION);
		}
	}
}
