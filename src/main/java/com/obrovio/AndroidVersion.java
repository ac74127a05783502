/*
 * Returns the API level, mapping any release string that contains "1.5" to CUPCAKE and otherwise
 * reading SDK_INT.
 */
package com.obrovio;

import android.os.Build;

public final class AndroidVersion {
    public static int getApiLevel() {
        String mobileOSVersion = Build.VERSION.RELEASE;
        if (mobileOSVersion.contains("1.5")) {
            return Build.VERSION_CODES.CUPCAKE;
        }
        return Build.VERSION.SDK_INT;
    }
}
