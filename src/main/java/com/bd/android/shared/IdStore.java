package com.bd.android.shared;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the device id that Utils.getDeviceHash computes, so that it stays the same across starts.
 */
final class IdStore {

    private static final String PREFS = "bd.device";
    private static final String KEY_ID = "device_id";

    private static IdStore instance;

    private final SharedPreferences prefs;

    private IdStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Utils calls this before its own null check: a null context gives null.
     */
    static synchronized IdStore getInstance(Context context) {
        if (context == null) {
            return null;
        }
        if (instance == null) {
            instance = new IdStore(context);
        }
        return instance;
    }

    String getStoredId() {
        return prefs.getString(KEY_ID, null);
    }

    void setStoredId(String id) {
        prefs.edit().putString(KEY_ID, id).apply();
    }
}
