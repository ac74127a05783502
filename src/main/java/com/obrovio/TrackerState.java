package com.obrovio;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide opt-out flag and hit tag ids, stored under the "trackerState" key.
 */
final class TrackerState extends CachedPayload {
    private static final TrackerState instance = new TrackerState("trackerState");
    boolean optOut = false;
    List<Integer> tagIds = new ArrayList<>();

    private TrackerState(String cacheKey) {
        super(cacheKey);
    }

    static TrackerState getInstance() {
        return instance;
    }

    @Override
    final void save(Context context) {
        try {
            JSONObject root = new JSONObject();
            root.put("core", new JSONObject(serialize()));
            PrefsCache.get(context).write("trackerState", root.toString());
        } catch (Exception e) {
            ReportSender.logException(e);
            ReportSender.flush();
        }
    }

    @Override
    protected final String serialize() {
        try {
            JSONObject core = new JSONObject();
            core.put("optOut", optOut);
            core.put("tagIds", new JSONArray(tagIds));
            return core.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected final void deserialize(String cached) {
        try {
            JSONObject core = new JSONObject(cached).optJSONObject("core");
            if (core == null) {
                return;
            }
            optOut = core.optBoolean("optOut", optOut);
            JSONArray ids = core.optJSONArray("tagIds");
            if (ids != null) {
                List<Integer> list = new ArrayList<>();
                for (int i = 0; i < ids.length(); i++) {
                    list.add(ids.getInt(i));
                }
                tagIds = list;
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
