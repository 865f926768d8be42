/*
 * Carries a request id and one scan result through a Bundle, stored under "request_id" and
 * "result" and read back from the same keys.
 */
package com.lantavia.scanner.server;

import android.os.Bundle;

import com.lantavia.scanner.ScanResultItem;

public class ScanRequestMessage extends RequestBase {
	
	public ScanRequestMessage(int requestId, ScanResultItem result) {
		this.requestId = requestId;
		this.result = result;
	}
	
	ScanRequestMessage(Bundle data) {
		this.requestId = data.getInt("request_id");
		// A missing "result" key yields null; the stored result must be Serializable.
		this.result = (ScanResultItem)data.getSerializable("result");
	}
	
	public ScanResultItem result;
	
	@Override
	public Bundle toBundle() {
		Bundle ret = new Bundle();
		ret.putInt("request_id", this.requestId);
		ret.putSerializable("result", this.result);
		return ret;
	}
}
