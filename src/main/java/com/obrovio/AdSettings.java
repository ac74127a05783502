package com.obrovio;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide SDK settings. The endpoint has no default: nothing is reported until it is set.
 */
public final class AdSettings {
    static AdSettings instance;
    private Context context;
    public String endpoint;
    public boolean disabled = false;
    public boolean reportEnabled = true;
    // 0 turns event sending off
    public int sendMode = 1;
    public long refreshInterval = 24 * 60 * 60 * 1000L;
    public boolean collectLocation = false;
    List<FilterRule> filterRules = new ArrayList<>();

    private AdSettings() {
    }

    public static synchronized AdSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AdSettings();
        }
        // the latest context is kept for reading the stored opt-out flag
        instance.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        return instance;
    }

    /**
     * Reads the stored opt-out flag that EventCollector.setOptOut writes.
     */
    public boolean isOptedOut() {
        TrackerState state = TrackerState.getInstance();
        state.load(context);
        return state.optOut;
    }

    // an opted-out user is not tracked at all
    public boolean isDisabled() {
        return disabled || isOptedOut();
    }
}
