/*
 * Stand-in for Google Play services (GCM network manager), which is not served by any registry.
 * Play services are never available here, so the scheduler takes its AlarmManager path.
 */
package com.google.android.gms.gcm;

import android.content.Context;

public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILURE = 2;

    public static GcmNetworkManager getInstance(Context context) {
        return new GcmNetworkManager();
    }

    public void schedule(Task task) {
        throw new IllegalStateException("Google Play services are not available");
    }

    public void cancelTask(String tag, Class<? extends GcmTaskService> service) {
    }
}
