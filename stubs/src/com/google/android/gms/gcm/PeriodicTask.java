/*
 * Stand-in for Google Play services (GCM network manager), which is not served by any registry.
 * Play services are never available here, so the scheduler takes its AlarmManager path.
 */
package com.google.android.gms.gcm;

public class PeriodicTask extends Task {

    public static class Builder extends Task.Builder<Builder> {
        public Builder setPeriod(long seconds) { return this; }
        public Builder setFlex(long seconds) { return this; }
        public PeriodicTask build() { return new PeriodicTask(); }
    }
}
