/*
 * Builds one event report in the background and posts it. doInBackground checks the opt-out flag,
 * collects device identifiers, package name, network type and IP, and wraps key, timestamp and
 * parameters in a single Event. It attaches that Event under each requested event type, turns the
 * result into JSON and hands it to ReportSender when sending is enabled. The constructor reduces
 * the parameter map to String values before the task runs, and any exception is logged and flushed
 * while the task returns null.
 */
package com.obrovio;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class EventSendTask extends AsyncTask<Object, Object, Object> {
    private final WeakReference<Context> contextRef;
    private final List<EventType> events;
    private final Map<String, String> params;
    private final String key;
    private final long timestamp;
    private final String ipAddress;

    @Override
    protected final Object doInBackground(Object... params) {
        try {
            Context context = this.contextRef.get();
            // Nothing is built or sent when the context was collected or the user opted out.
            if (context != null && !AdSettings.getInstance(context).isOptedOut()) {
                try {
                    Context context2 = this.contextRef.get();
                    if (context2 != null) {
                        // A network type of "wifi" is reported as wifi=1, and any other type as 0.
                        boolean onWifi = ReportSender.getNetworkType(context2).equals("wifi");
                        EventPayload eventPayload = new EventPayload();
                        AdIdInfo adIdInfo = AdIdInfo.getInstance(context2);
                        String advertisingId = adIdInfo.advertisingId;
                        boolean limitAdTracking = adIdInfo.limitAdTracking;
                        // The Android ID is used only when no advertising ID is available;
                        // otherwise the advertising ID and its limit-tracking flag are used.
                        if (advertisingId == null || advertisingId.length() <= 0) {
                            eventPayload.androidId = Settings.Secure.getString(context2.getContentResolver(), "android_id");
                        } else {
                            eventPayload.advertisingId = advertisingId;
                            eventPayload.advertisingIdOptOut = limitAdTracking;
                        }
                        eventPayload.sdkVersion = "1.4.4";
                        eventPayload.sdkDate = "2015-09-10";
                        // A null package name becomes "", which later leads to an empty body and
                        // no send.
                        eventPayload.packageName = context2.getPackageName() == null ? "" : context2.getPackageName();
                        EventPayload.Event event = eventPayload.new Event();
                        // createdAt is the moment of building, while timestamp is the value passed
                        // in by the caller.
                        event.createdAt = System.currentTimeMillis();
                        event.key = this.key;
                        event.timestamp = this.timestamp;
                        event.packageName = context2.getPackageName();
                        if (this.params != null && this.params.size() > 0) {
                            List<EventPayload.Event.EventParam> pairs = new ArrayList<>();
                            for (String name : this.params.keySet()) {
                                String value = this.params.get(name);
                                EventPayload.Event.EventParam eventParam = event.new EventParam();
                                eventParam.name = name;
                                eventParam.value = value;
                                pairs.add(eventParam);
                            }
                            event.pairs = pairs;
                        }
                        eventPayload.ip = this.ipAddress;
                        eventPayload.wifi = onWifi ? 1 : 0;
                        // The same Event object fills each matching slot, so events [REQUEST,
                        // CLICK] put identical data under "requests" and "clicks". Repeats in the
                        // list change nothing, and an empty list sends no event section.
                        for (EventType type : this.events) {
                            if (type.equals(EventType.REQUEST)) {
                                eventPayload.requests = event;
                            } else if (type.equals(EventType.IMPRESSION)) {
                                eventPayload.impressions = event;
                            } else if (type.equals(EventType.CLICK)) {
                                eventPayload.clicks = event;
                            }
                        }
                        String body;
                        // A sendMode of 0 or an empty package name yields an empty body, which
                        // skips sending below.
                        if (AdSettings.getInstance(context2).sendMode == 0) {
                            body = "";
                        } else if (eventPayload.packageName != null && eventPayload.packageName.length() > 0) {
                            JSONObject json = new JSONObject();
                            json.put("androidadvertisingid", eventPayload.advertisingId);
                            json.put("androidadvertisingidoptout", eventPayload.advertisingIdOptOut);
                            json.put("androidid", eventPayload.androidId);
                            json.put("v", eventPayload.sdkVersion);
                            json.put("d", eventPayload.sdkDate);
                            json.put("p", eventPayload.packageName);
                            json.put("wifi", eventPayload.wifi);
                            json.put("ip", eventPayload.ip);
                            if (eventPayload.clicks != null) {
                                json.put("clicks", eventPayload.clicks.toJson());
                            }
                            if (eventPayload.impressions != null) {
                                json.put("impressions", eventPayload.impressions.toJson());
                            }
                            if (eventPayload.requests != null) {
                                json.put("requests", eventPayload.requests.toJson());
                            }
                            body = json.toString();
                        } else {
                            body = "";
                        }
                        if (body != null && body.length() > 0) {
                            new ReportSender(context2);
                            AdSettings instance = AdSettings.getInstance(context2);
                            if (instance.reportEnabled) {
                                // The report is posted only when reporting is enabled, to the
                                // endpoint held in AdSettings.
                                ReportSender.send(instance.endpoint, body, context2, true);
                            }
                        }
                    }
                } catch (Exception e) {
                    ReportSender.logError(e);
                    ReportSender.flush();
                }
            }
        } catch (Exception e2) {
            ReportSender.logError(e2);
            ReportSender.flush();
        }
        return null;
    }

    EventSendTask(Context context, List<EventType> events, Map<String, Object> params, String key, long timestamp, String ipAddress) {
        this.contextRef = new WeakReference(context);
        this.events = events;

        this.params = new HashMap<>();
        // Values that are not Strings are dropped, so {"a":"x","b":5} keeps only "a"; a null map
        // throws NullPointerException here, before the task exists.
        for (String name : params.keySet()) {
            if (params.get(name) instanceof String) {
                this.params.put(name, (String) params.get(name));
            }
        }

        this.key = key;
        this.timestamp = timestamp;
        this.ipAddress = ipAddress;
    }

    public enum EventType {
        REQUEST,
        IMPRESSION,
        CLICK
    }
}
