// Stand-in for Play services' GoogleApiAvailability (minified c_2: a() = getInstance,
// a(Context) = isGooglePlayServicesAvailable, a(Activity, int) = show the error dialog).
// Services are always available, so there is never a dialog to show.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;

public class c_2 {
    private static final c_2 INSTANCE = new c_2();

    public static c_2 a() {
        return INSTANCE;
    }

    public int a(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public boolean a(Activity activity, int errorCode) {
        return false;
    }
}
