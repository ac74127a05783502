// Stand-in for Play services' GoogleApiAvailability (a(Activity, int) = show the error dialog).
// Services are always available, so there is never a dialog to show.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public boolean a(Activity activity, int errorCode) {
        return false;
    }
}
