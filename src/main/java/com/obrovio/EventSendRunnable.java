/*
 * Runnable that carries one event's key, timestamp, IP, parameters and event types. When run, it
 * starts an EventSendTask with them through execute(), which on current Android queues the task on
 * AsyncTask's serial executor. The context is held weakly, and if it is gone nothing is sent.
 */
package com.obrovio;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public final class EventSendRunnable implements Runnable {
    private final WeakReference<Context> contextRef;
    private final List<EventSendTask.EventType> events;
    private final Map<String, Object> params;
    private final String key;
    private final long timestamp;
    private final String ipAddress;


    public EventSendRunnable(Context context, List<EventSendTask.EventType> events, Map<String,Object> params, String key, int timestamp, String ip) {
        this.contextRef = new WeakReference(context);
        this.events = events;
        this.params = params;
        this.key = key;
        // The int timestamp is widened to long here.
        this.timestamp = timestamp;
       	this.ipAddress = ip;
    }

    @Override
    public final void run() {
        Context context = this.contextRef.get();
        if (context != null) {
            new EventSendTask(context, this.events, this.params, this.key, this.timestamp, this.ipAddress).execute(new Object[0]);
        }
    }
}
