// Stand-in for the AdMarvel SDK's listener that custom native adapters report to.
package com.admarvel.android.ads.omwsdkconnector;

public interface OMWCustomNativeListener {
    void onNativeAdClicked();

    void onNativeAdFailedToReceived(int code);

    void onNativeAdReceived(OMWCustomNativeAd nativeAd);
}
