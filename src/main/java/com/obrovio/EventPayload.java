/*
 * Holds the fields of an event payload, with an inner Event type that serializes itself to JSON
 * using short keys. toJson writes the timestamp, banner id, session, placement, page, key and
 * creation time. It adds a "tp" array of name/value objects only when pairs is non-empty.
 * Exceptions from JSONObject.put are rethrown unchecked through rethrow.
 */
package com.obrovio;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class EventPayload {
    String appKey;
    String platform;
    String deviceId;
    String version;
    String userId;
    String sessionId;
    int timeoutMs;
    boolean enabled;
    Event startEvent;
    Event stopEvent;
    Event heartbeatEvent;
    String androidId;
    String advertisingId;
    boolean advertisingIdOptOut;
    String sdkVersion;
    String sdkDate;
    String packageName;
    String ip;
    int wifi;
    Event requests;
    Event impressions;
    Event clicks;

    /**
     * Non-static inner class, so each Event needs an enclosing EventPayload instance to be
     * created.
     */
    final class Event {
        Long timestamp;
        Long bannerId;
        String sessionId;
        private String placementId;
        String page;
        List<EventParam> pairs;
        long createdAt;
        String key;
        String packageName;

        final JSONObject toJson() {
            try {
                JSONObject jsonObject = new JSONObject();
                // JSONObject.put with a null value removes the key, so null Long or String fields
                // are absent from the output instead of written as null.
                jsonObject.put("ts", timestamp);
                jsonObject.put("bid", bannerId);
                jsonObject.put("sid", sessionId);
                jsonObject.put("pid", placementId);
                jsonObject.put("p", page);
                jsonObject.put("k", key);
                jsonObject.put("ct", createdAt);
                if (pairs != null && pairs.size() > 0) {
                    JSONArray jsonArray = new JSONArray();
                    for (EventParam param : pairs) {
                        JSONObject paramJson = new JSONObject();
                        paramJson.put("n", param.name);
                        paramJson.put("v", param.value);
                        jsonArray.put(paramJson);
                    }
                    jsonObject.put("tp", jsonArray);
                }
                return jsonObject;
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        }

        // rethrows a checked exception without wrapping it
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

        final class EventParam {
            String name;
            String value;
        }
    }
}
