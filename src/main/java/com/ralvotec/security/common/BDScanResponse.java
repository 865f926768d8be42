package com.ralvotec.security.common;

import com.lantavia.scanner.d_2;
import com.lantavia.scanner.e_2;
import com.lantavia.scanner.i_2;

import java.util.ArrayList;

public class BDScanResponse implements e_2 {

	@Override
	public void a(int percent, int totalSize) {
		// Progress is passed straight to d_2.a with this instance. The other two callbacks are
		// empty.
		d_2.a(this, percent, totalSize);
	}

	@Override
	public void ResponseScanFinished(ArrayList<i_2> SuspectItemList) {
	}

	@Override
	public void ResponseScanInProgress(int currentFile, String currentPackage,
			int progress) {
	}
}
