/*
 * Runnable that carries one event's data and, when run, starts an EventSendTask on
 * AsyncTask.THREAD_POOL_EXECUTOR, so several sends can run in parallel instead of waiting in the
 * serial queue. The context is held weakly and nothing happens once it is collected. The int
 * timestamp is widened to long, and params must be non-null because the task's constructor
 * iterates them.
 */
package com.obrovio;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public final class PooledEventSendRunnable implements Runnable {
    private final WeakReference<Context> contextRef;
    private final List<EventSendTask.EventType> events;
    private final Map<String, Object> params;
    private final String key;
    private final long timestamp;
    private final String ipAddress;

    public PooledEventSendRunnable(Context context, List<EventSendTask.EventType> events, Map<String, Object> params, String key, int timestamp, String ip) {
        this.contextRef = new WeakReference(context);
        this.events = events;
        this.params = params;
        this.key = key;
        this.timestamp = timestamp;
        this.ipAddress = ip;
    }

    @Override
    public final void run() {
        Context context = this.contextRef.get();
        if (context != null) {
            new EventSendTask(context, this.events, this.params, this.key, this.timestamp, this.ipAddress).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[0]);
        }
    }
}
