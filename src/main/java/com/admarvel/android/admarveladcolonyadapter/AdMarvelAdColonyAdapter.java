package com.admarvel.android.admarveladcolonyadapter;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.e.a.h;

/**
 * The AdColony adapter's state: how and when AdColony was set up, and the app version it reports.
 */
public class AdMarvelAdColonyAdapter implements h {
    static boolean versionFlagEnabled = false;
    static boolean initializedInTestMode = false;
    static boolean initializedInLiveMode = false;
    static long initTime = 0;
    static String initializedZoneIds = null;

    /**
     * The app's version name, or null when it cannot be read.
     */
    String getClientAppVersion(Activity activity) {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return null;
        }
    }
}
