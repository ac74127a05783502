// Stand-in for Play services' GooglePlayServicesRepairableException (minified e).
package com.google.android.gms.common;

public class e extends Exception {
    public e(String message) {
        super(message);
    }
}
