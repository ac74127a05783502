// Stand-in for the AdMarvel SDK's native ad: the ad response XML, the request's target params,
// and the tracking pixels fired (recorded in firedPixels, nothing is sent).
package com.admarvel.android.ads.nativeads;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdMarvelNativeAd {
    private final String xml;
    private final Map<String, Object> targetParams;
    public final List<String> firedPixels = new ArrayList<String>();

    public AdMarvelNativeAd(String xml, Map<String, Object> targetParams) {
        this.xml = xml;
        this.targetParams = targetParams;
    }

    public String getXml() {
        return xml;
    }

    public Map<String, Object> getTargetParams() {
        return targetParams;
    }

    public void firePixelOfCustomAdEvents(String event, Context context, Object extra) {
        firedPixels.add(event);
    }
}
