/*
 * Stand-in for Google Play services (GCM network manager), which is not served by any registry.
 * Play services are never available here, so the scheduler takes its AlarmManager path.
 */
package com.google.android.gms.gcm;

public abstract class Task {
    public static final int NETWORK_STATE_CONNECTED = 0;
    public static final int NETWORK_STATE_ANY = 2;

    public abstract static class Builder<B extends Builder<B>> {
        protected String tag;

        @SuppressWarnings("unchecked")
        public B setService(Class<? extends GcmTaskService> service) { return (B) this; }
        @SuppressWarnings("unchecked")
        public B setTag(String tag) { this.tag = tag; return (B) this; }
        @SuppressWarnings("unchecked")
        public B setRequiredNetwork(int state) { return (B) this; }
        @SuppressWarnings("unchecked")
        public B setPersisted(boolean persisted) { return (B) this; }
        @SuppressWarnings("unchecked")
        public B setUpdateCurrent(boolean update) { return (B) this; }
        @SuppressWarnings("unchecked")
        public B setRequiresCharging(boolean charging) { return (B) this; }
    }
}
