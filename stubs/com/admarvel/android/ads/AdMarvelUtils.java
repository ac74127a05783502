// Stand-in for the AdMarvel SDK's AdMarvelUtils: the error reason handed to ad listeners.
package com.admarvel.android.ads;

public class AdMarvelUtils {
    public enum ErrorReason {
        NO_AD_FOUND,
        INTERNAL_ERROR
    }

    public static ErrorReason getErrorReason(int code) {
        return code == 205 ? ErrorReason.NO_AD_FOUND : ErrorReason.INTERNAL_ERROR;
    }
}
