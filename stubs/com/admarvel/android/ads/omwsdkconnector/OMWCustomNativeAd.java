// Stand-in for the AdMarvel SDK's custom native ad, which custom adapters hand back.
package com.admarvel.android.ads.omwsdkconnector;

public class OMWCustomNativeAd {
}
