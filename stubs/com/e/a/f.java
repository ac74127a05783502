// Stand-in for the (minified) AdColony 2 main class: takes the listener and the configuration and
// keeps them (listener, clientOptions, appId, zoneIds); no ads are served.
package com.e.a;

import android.app.Activity;

public class f {
    public static h listener;
    public static String clientOptions;
    public static String appId;
    public static String[] zoneIds;

    public static void a(h l) {
        listener = l;
    }

    public static void a(Activity activity, String options, String id, String[] zones) {
        clientOptions = options;
        appId = id;
        zoneIds = zones;
    }
}
