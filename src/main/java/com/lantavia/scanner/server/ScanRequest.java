package com.lantavia.scanner.server;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * A scan request as the client sends it to a scan service. The cancel message carries only
 * "request_id", so every other key may be absent.
 */
public class ScanRequest extends RequestBase {

    public int scanType;
    public int scanFlags;
    public String token;
    public ArrayList<String> targets;

    public ScanRequest(int scanType, int scanFlags, String token, ArrayList<String> targets) {
        this.requestId = nextRequestId();
        this.scanType = scanType;
        this.scanFlags = scanFlags;
        this.token = token;
        this.targets = targets;
    }

    public ScanRequest(Bundle data) {
        this.requestId = data.getInt("request_id");
        this.scanType = data.getInt("scan_type");
        this.scanFlags = data.getInt("scan_flags");
        this.token = data.getString("token");
        this.targets = data.getStringArrayList("target");
    }

    @Override
    public Bundle toBundle() {
        Bundle ret = new Bundle();
        ret.putInt("request_id", requestId);
        ret.putInt("scan_type", scanType);
        ret.putInt("scan_flags", scanFlags);
        ret.putString("token", token);
        ret.putStringArrayList("target", targets);
        return ret;
    }
}
