package com.bd.android.shared;

import android.content.Context;

/**
 * State of the SDK core for its products (101 is the scanner). A product may run once the SDK has
 * been set up by its own initialize (Scanner.initialize through ScanSetup).
 */
public final class SharedCore {

    public static final int STATUS_OK = 200;
    /** checkStatus before the SDK has been set up. */
    public static final int STATUS_NOT_INITIALIZED = -1001;

    private static final SharedCore instance = new SharedCore();

    private volatile Context context;

    private SharedCore() {
    }

    public static SharedCore getInstance() {
        return instance;
    }

    public static void init(Context context) {
        instance.context = context.getApplicationContext();
    }

    public int checkStatus(int product) {
        return context != null ? STATUS_OK : STATUS_NOT_INITIALIZED;
    }

    /** The client identity the shared layer keeps: the stored device hash. */
    public String getToken() {
        Context ctx = context;
        return ctx != null ? Utils.getDeviceHash(ctx) : null;
    }
}
