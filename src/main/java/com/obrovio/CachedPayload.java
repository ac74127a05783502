/*
 * Persists a subclass's state as JSON under a fixed cache key. load feeds the stored text to
 * deserialize, and isStale compares the stored "core" object with serialize() and calls save when
 * they differ. Subclasses supply all three hooks, and errors on either path are logged and flushed
 * rather than thrown.
 */
package com.obrovio;

import android.content.Context;

import org.json.JSONObject;

abstract class CachedPayload {
    private final String cacheKey;

    abstract void save(Context context);

    protected abstract void deserialize(String cached);

    protected abstract String serialize();

    CachedPayload(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    final void load(Context context) {
        try {
            String read = PrefsCache.get(context).read(this.cacheKey);
            // A missing or empty entry leaves the subclass fields at their current values.
            if (read != null && read.length() > 0) {
                deserialize(read);
            }
        } catch (Throwable th) {
            ReportSender.logError(th);
            ReportSender.flush();
        }
    }

    final boolean isStale(Context context) {
        PrefsCache prefsCache = PrefsCache.get(context);
        boolean stale = true;
        try {
            String read = prefsCache.read(this.cacheKey);
            JSONObject core;
            // Stale unless the cached "core" object matches the current serialized state
            if (read != null && read.length() > 0 && (core = new JSONObject(read).getJSONObject("core")) != null
                    && core.toString().equals(serialize())) {
                stale = false;
            } else {
                stale = true;
            }
            if (stale) {
                save(context);
            }
        } catch (Throwable th2) {
            ReportSender.logError(th2);
            ReportSender.flush();
        }
        return stale;
    }
}
