package com.obrovio;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The request for the server-sent params: device ids, SDK version, app, event, location and the
 * caller's String params.
 */
final class BaseParam {
    String advertisingId;
    boolean limitAdTracking;
    String androidId;
    String sdkVersion;
    String releaseDate;
    String packageName;
    String eventName;
    boolean locationEnabled;
    double latitude;
    double longitude;
    float accuracy;
    double altitude;
    float speed;
    long locationTime;
    List<KeyValue> customParams;

    // same identifier keys as the event batches; a null id is left out
    String build(Context context) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("androidadvertisingid", advertisingId);
        if (advertisingId != null) {
            json.put("androidadvertisingidoptout", limitAdTracking);
        }
        json.put("androidid", androidId);
        json.put("v", sdkVersion);
        json.put("d", releaseDate);
        json.put("p", packageName);
        json.put("e", eventName);
        json.put("wifi", "wifi".equals(ReportSender.getNetworkType(context)) ? 1 : 0);
        if (locationEnabled && locationTime > 0) {
            JSONObject location = new JSONObject();
            location.put("lat", latitude);
            location.put("lng", longitude);
            location.put("acc", accuracy);
            location.put("alt", altitude);
            location.put("spd", speed);
            location.put("t", locationTime);
            json.put("loc", location);
        }
        if (customParams != null) {
            JSONArray tp = new JSONArray();
            for (KeyValue keyValue : customParams) {
                tp.put(new JSONObject().put("n", keyValue.key).put("v", keyValue.value));
            }
            json.put("tp", tp);
        }
        return json.toString();
    }
}
