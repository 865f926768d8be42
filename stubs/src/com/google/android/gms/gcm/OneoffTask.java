/*
 * Stand-in for Google Play services (GCM network manager), which is not served by any registry.
 * Play services are never available here, so the scheduler takes its AlarmManager path.
 */
package com.google.android.gms.gcm;

public class OneoffTask extends Task {

    public static class Builder extends Task.Builder<Builder> {
        public Builder setExecutionWindow(long start, long end) { return this; }
        public OneoffTask build() { return new OneoffTask(); }
    }
}
