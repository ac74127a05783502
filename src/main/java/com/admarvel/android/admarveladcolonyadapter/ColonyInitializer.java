/*
 * Splits a pipe-separated configuration, starts the ad SDK with a version/store descriptor, app
 * key and zone list, then records mode, start time and zones in static fields of
 * AdMarvelAdColonyAdapter. The constructor only stores its arguments; all work happens when run is
 * called.
 */
package com.admarvel.android.admarveladcolonyadapter;

import android.app.Activity;

import com.admarvel.android.ads.internal.util.Logging;

class ColonyInitializer implements Runnable {

    final AdMarvelAdColonyAdapter adapter;
    final String config;
    final Activity activity;
    final boolean testMode;

    ColonyInitializer(AdMarvelAdColonyAdapter adapter, String config, Activity activity, boolean testMode) {
        this.adapter = adapter;
        this.config = config;
        this.activity = activity;
        this.testMode = testMode;

    }

    @Override
    public void run() {
        // config layout: appVersion|appId|zoneId[|zoneId...]
        String[] parts = config.split("\\|");
        // With fewer than three fields nothing is initialized and the adapter's static state keeps
        // its earlier values.
        if (parts.length > 2) {

            String appVersion = adapter.getClientAppVersion(activity);
            // The version reported by the adapter is preferred; the config's first field is used
            // only when that is null or the literal text "null".
            if (appVersion == null || "null".equalsIgnoreCase(appVersion)) {
                appVersion = parts[0];
            }
            String appKey = parts[1];
            String zoneId = parts[2];

            // Extra zone fields are joined with commas, so "v|key|z1|z2" gives zoneId "z1,z2".
            if (parts.length > 3) {
                for (int i = 3; i < parts.length; i++) {
                    zoneId += "," + parts[i];
                }
            }
            String[] multiZoneId = zoneId.split(",");
            String[] storeVersions = appVersion.split(":");

            // A ":YES" suffix sets the flag: "1.0;amazon:YES" splits into ["1.0;amazon", "YES"].
            if (storeVersions.length > 1 && storeVersions[1].trim().equalsIgnoreCase("YES")) {
                AdMarvelAdColonyAdapter.versionFlagEnabled = true;
            }

            com.e.a.f.a(adapter);

            // An optional store follows ";", so "1.0;amazon" yields "version:1.0,store:amazon" and
            // plain "1.0" yields "version:1.0,store:google".
            String[] store = storeVersions[0].split(";");
            String storeStr = "google";
            if (store.length != 1) {
                storeStr = store[1];
            }

            String adColonyAppVersion = "version:" + store[0] + ",store:" + storeStr;
            com.e.a.f.a(activity, adColonyAppVersion, appKey, multiZoneId);
            Logging.log("Initializing AdColony: " + adColonyAppVersion + "; appId: " + appKey + "; zoneId: " + zoneId);

            // Exactly one of the two mode flags is true afterwards.
            if (testMode) {
                AdMarvelAdColonyAdapter.initializedInTestMode = true;
                AdMarvelAdColonyAdapter.initializedInLiveMode = false;
            } else {
                AdMarvelAdColonyAdapter.initializedInTestMode = false;
                AdMarvelAdColonyAdapter.initializedInLiveMode = true;
            }

            AdMarvelAdColonyAdapter.initTime = System.currentTimeMillis();
            AdMarvelAdColonyAdapter.initializedZoneIds = zoneId;

        }

    }
}
