// Stand-in for Play services' GooglePlayServicesNotAvailableException (minified d).
package com.google.android.gms.common;

public class d extends Exception {
    public d(String message) {
        super(message);
    }
}
