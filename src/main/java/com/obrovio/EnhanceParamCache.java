/*
 * Singleton cache of name/value parameters plus a timestamp, stored through CachedPayload under
 * "enhanceParamRequest". serialize produces the "core" JSON, save wraps it as {"core": ...} and
 * writes it, and deserialize reads the same shape back, so all three must agree on the
 * "timestamp", "tp", "n" and "v" keys. parseParams fills the list from a top-level "tp" array
 * instead, and toParamMap exposes the list as a map.
 */
package com.obrovio;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class EnhanceParamCache extends CachedPayload {
    private static final EnhanceParamCache instance = new EnhanceParamCache("enhanceParamRequest");
    private List<Param> params = new ArrayList();
    /**
     * Set directly by package code; written as "timestamp" and required when reading back.
     */
    long timestamp = 0;

    private EnhanceParamCache(String cacheKey) {
        super(cacheKey);
    }

    static EnhanceParamCache getInstance() {
        return instance;
    }

    @Override
    public final void save(Context context) {
        try {
            String extra;
            JSONObject jSONObject = new JSONObject();
            String core = serialize();
            if (core != null && core.length() > 0) {
                // Wrapping under "core" gives the stored text the shape that isStale and
                // deserialize read.
                jSONObject.put("core", new JSONObject(core));
            }
            extra = "";
            if (extra.length() > 0) {
                jSONObject.put("extra", new JSONObject(extra));
            }
            PrefsCache prefsCache = PrefsCache.get(context);
            try {
                prefsCache.write("enhanceParamRequest", jSONObject.toString());
            } catch (Throwable th2) {
                ReportSender.logError(th2);
                ReportSender.flush();
            }
        } catch (Throwable th) {
            // JSON errors while building escape as unchecked; a failure of the write itself is
            // only logged above.
            throw rethrowUnchecked(th);
        }
    }

    @Override
    protected final String serialize() {
        try {
            JSONObject jSONObject = new JSONObject();
            // Example: timestamp 42 with one param named n1 with value v1 gives a core holding
            // timestamp 42 and "tp":[{"n":"n1","v":"v1"}]; with no params "tp" is left out.
            jSONObject.put("timestamp", this.timestamp);
            if (this.params != null && this.params.size() > 0) {
                JSONArray jSONArray = new JSONArray();
                for (Param param : this.params) {
                    JSONObject jSONObject2 = new JSONObject();
                    jSONObject2.put("n", param.name);
                    jSONObject2.put("v", param.value);
                    jSONArray.put(jSONObject2);
                }
                jSONObject.put("tp", jSONArray);
            }
            return jSONObject.toString();
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    protected final void parseParams(String response) {
        try {
            if (response != null && response.length() > 0) {
                JSONObject root = new JSONObject(response);
                // A null, absent or empty "tp" keeps the previous list. A non-empty one replaces
                // the list wholesale, and an entry missing "n" or "v" throws after the
                // replacement, leaving the list partly filled.
                if (!root.isNull("tp")) {
                    JSONArray jSONArray = root.getJSONArray("tp");
                    if (jSONArray != null && jSONArray.length() > 0) {
                        this.params = new ArrayList();
                        for (int i = 0; i < jSONArray.length(); i++) {
                            JSONObject jSONObject = jSONArray.getJSONObject(i);
                            Param param = new Param();
                            param.name = jSONObject.getString("n");
                            param.value = jSONObject.getString("v");
                            this.params.add(param);
                        }
                    }
                }
            }
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    @Override
    protected final void deserialize(String cached) {
        try {
            if (cached != null && cached.length() > 0) {
                JSONObject root = new JSONObject(cached);
                if (!root.isNull("core")) {
                    JSONObject jSONObject = root.getJSONObject("core");
                    // getLong throws when "timestamp" is missing; rethrowUnchecked passes that to
                    // the caller, where load logs it.
                    this.timestamp = jSONObject.getLong("timestamp");
                    if (!jSONObject.isNull("tp")) {
                        JSONArray jSONArray = jSONObject.getJSONArray("tp");
                        if (jSONArray != null && jSONArray.length() > 0) {
                            this.params = new ArrayList();
                            for (int i = 0; i < jSONArray.length(); i++) {
                                jSONObject = jSONArray.getJSONObject(i);
                                Param param = new Param();
                                param.name = jSONObject.getString("n");
                                param.value = jSONObject.getString("v");
                                this.params.add(param);
                            }
                        }
                    }
                }
            }
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    public final Map<String, Object> toParamMap() {
        // Returns null, not an empty map, when there are no params; a repeated name keeps the
        // value of its last entry.
        if (this.params == null || this.params.size() <= 0) {
            return null;
        }
        HashMap hashMap = new HashMap();
        for (Param param : this.params) {
            hashMap.put(param.name, param.value);
        }
        return hashMap;
    }

    // Rethrows any throwable, checked or not, without declaring it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Inner, non-static class, so instances are created from within EnhanceParamCache instance
     * methods.
     */
    public final class Param {
        String name;
        String value;
    }
}
