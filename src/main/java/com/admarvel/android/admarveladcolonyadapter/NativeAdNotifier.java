/*
 * Reports the result of a native ad request to the mediation listener when run: success hands over
 * the native ad, failure sends error code 205 with its reason from AdMarvelUtils. Each branch logs
 * a line, and with no listener only that line is written.
 */
package com.admarvel.android.admarveladcolonyadapter;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.internal.mediation.AdMarvelAdapterListener;
import com.admarvel.android.ads.internal.util.Logging;
import com.admarvel.android.ads.nativeads.AdMarvelNativeAd;

class NativeAdNotifier implements Runnable {

    final AdMarvelAdColonyAdapter adapter;
    final boolean success;
    final AdMarvelAdapterListener listener;
    final AdMarvelNativeAd nativeAd;

    NativeAdNotifier(AdMarvelAdColonyAdapter adapter, boolean success, AdMarvelAdapterListener listener, AdMarvelNativeAd nativeAd) {
        this.adapter = adapter;
        this.success = success;
        this.listener = listener;
        this.nativeAd = nativeAd;
    }

    @Override
    public void run() {
        if (success && listener != null) {
            listener.onReceiveNativeAd(nativeAd);
            Logging.log("Adcolony SDK : onNativeRequestSucceeded");
        } else if (!success && listener != null) {
            // Every failure maps to the same code, so the cause is not passed on.
            listener.onFailedToReceiveAd(205, AdMarvelUtils.getErrorReason(205));
            Logging.log("Adcolony SDK : onNativeRequestSucceeded - Error Parsing");
        } else {
            Logging.log("Adcolony SDK : onNativeRequestSucceeded No listenr found");
        }
    }
}
