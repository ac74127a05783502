// Stand-in for the AdMarvel SDK's internal error codes: the same reasons as AdMarvelUtils.
package com.admarvel.android.ads.internal;

import com.admarvel.android.ads.AdMarvelUtils;

public class ErrorCodes {
    public static AdMarvelUtils.ErrorReason getMessage(int code) {
        return AdMarvelUtils.getErrorReason(code);
    }
}
