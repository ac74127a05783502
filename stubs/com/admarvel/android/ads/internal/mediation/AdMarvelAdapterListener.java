// Stand-in for the AdMarvel SDK's mediation listener: what an adapter reports back to the SDK.
package com.admarvel.android.ads.internal.mediation;

import com.admarvel.android.ads.AdMarvelUtils;

public interface AdMarvelAdapterListener {
    void onReceiveNativeAd(Object nativeAd);

    void onFailedToReceiveAd(int code, AdMarvelUtils.ErrorReason reason);

    void onClickAd(String url);
}
