// Stand-in for Play services' Preconditions (minified c_2: a(Object, String) = checkNotNull).
package com.google.android.gms.common.internal;

public final class c_2 {
    private c_2() {
    }

    public static <T> T a(T reference, Object message) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return reference;
    }
}
