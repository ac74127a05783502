// Stand-in for the AdMarvel SDK's logger: debug lines under the tag "AdMarvel".
package com.admarvel.android.ads.internal.util;

import android.util.Log;

public class Logging {
    public static void log(String message) {
        Log.d("AdMarvel", message);
    }
}
