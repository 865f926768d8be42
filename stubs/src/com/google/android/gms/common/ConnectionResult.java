/*
 * Stand-in for Google Play services (GCM network manager), which is not served by any registry.
 * Play services are never available here, so the scheduler takes its AlarmManager path.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int API_UNAVAILABLE = 16;
}
