package com.bd.android.shared;

import org.json.JSONObject;

/**
 * Feature bits per SDK product, from the SDK's settings JSON: {"features": {"101": 12}} enables
 * bits 4 and 8 of product 101. A product the settings don't list has all its bits on.
 */
public final class SdkFeatures {

    private static final SdkFeatures instance = new SdkFeatures();

    private volatile JSONObject features;

    private SdkFeatures() {
    }

    public static SdkFeatures getInstance() {
        return instance;
    }

    /** The settings JSON the SDK was initialized with; null clears them. */
    public void setSettings(JSONObject settings) {
        features = settings != null ? settings.optJSONObject("features") : null;
    }

    public boolean isFeatureEnabled(int product, int featureMask) {
        JSONObject current = features;
        String key = Integer.toString(product);
        if (current == null || !current.has(key)) {
            return true;
        }
        return (current.optInt(key) & featureMask) == featureMask;
    }
}
