package com.admarvel.android.ads.internal.mediation.omwsdkconnectorbridge;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the native ad bridges: creates the custom adapter and reads the ad network data.
 */
public abstract class NativeAdapterBase {

    protected abstract Object createCustomAdapter();

    /**
     * Network data reads "key=value&key=value", URL-encoded; a pair without '=' gets an empty value.
     */
    Map<String, String> parseNetworkParams(String networkData) {
        Map<String, String> params = new HashMap<String, String>();
        if (networkData == null) {
            return params;
        }
        for (String pair : networkData.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int equals = pair.indexOf('=');
            if (equals < 0) {
                params.put(Uri.decode(pair), "");
            } else {
                params.put(Uri.decode(pair.substring(0, equals)), Uri.decode(pair.substring(equals + 1)));
            }
        }
        return params;
    }
}
