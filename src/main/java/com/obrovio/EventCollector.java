/*
 * Builds the parameter map for a named event by merging caller values, rule-selected extras and
 * server-supplied values. collect loads AdSettings and TrackerState and applies the filter rules
 * against the stored tag ids. When the cached server parameters are older than the refresh
 * interval, it gathers device data into a BaseParam, sends it to the configured endpoint, and
 * stores the parsed reply with a new timestamp. The cached parameters are merged last, so they
 * overwrite caller or rule keys with the same name. Static helpers update the opt-out flag and
 * forward flushes to ReportSender.
 */
package com.obrovio;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 标准sdk入口实现类
 */
public final class EventCollector {
    public static final AtomicLong eventCounter = new AtomicLong(0);
    private static EventCollector instance = null;
    /**
     * Held weakly, so collect returns null once the context has been garbage-collected.
     */
    public final WeakReference<Context> contextRef;

    private EventCollector(Context context) {
        contextRef = new WeakReference<>(context);
    }

    /**
     * Only the first call's context is kept; contexts passed to later calls are ignored.
     */
    public static EventCollector getInstance(Context context) {
        if (instance == null) {
            instance = new EventCollector(context);
        }
        return instance;
    }

    public static void flush() {
        ReportSender.flush();
    }

    /**
     * Performs the same flush as flush and clears nothing itself.
     */
    public static void reset() {
        ReportSender.flush();
    }

    /**
     * 保存退出追踪设置
     *
     * @param context
     * @param optout  退出追踪标志
     */
    public static void setOptOut(Context context, boolean optout) {
        try {
            TrackerState state = TrackerState.getInstance();
            // Loading first means the flag is changed on the stored state before that state is
            // saved back.
            state.load(context);
            state.optOut = optout;
            state.save(context);
        } catch (Exception e) {
            ReportSender.logException(e);
            ReportSender.flush();
        }
    }

    /**
     * A rule matches when the hit tags share at least one id with requiredIds (or requiredIds is
     * empty) and share none with excludeIds. Params from matching rules are merged in rule order,
     * so a later rule overwrites an earlier rule's key. Example: hits {1,5} match a rule with
     * required {5,9} and excluded {7}, but not one with required {2}. Returns null when no rule
     * matches.
     */
    private static Map<String, Object> filterParams(List<FilterRule> filterRules, List<Integer> hitTagIds) {
        Map<String, Object> extraParams = null;
        for (FilterRule rule : filterRules) {
            boolean matchAllRequiredTagIds = true;
            boolean matchNoneExcludeTagIds = true;
            if (rule.requiredIds.size() > 0) {
                Set<Integer> intersect = new HashSet<>(hitTagIds);
                intersect.retainAll(rule.requiredIds);
                if (intersect.isEmpty()) {
                    matchAllRequiredTagIds = false;
                }
            }
            if (rule.excludeIds.size() > 0) {
                Set<Integer> intersect = new HashSet<>(hitTagIds);
                intersect.retainAll(rule.excludeIds);
                if (!intersect.isEmpty()) {
                    matchNoneExcludeTagIds = false;
                }
            }

            if (matchAllRequiredTagIds && matchNoneExcludeTagIds) {
                if (extraParams == null) {
                    extraParams = new HashMap<>();
                }
                for (KeyValue keyValue : rule.params) {
                    extraParams.put(keyValue.key, keyValue.value);
                }
            }
        }
        return extraParams;
    }

    /**
     * 收集事件参数
     *
     * @param eventName  事件名称
     * @param customizer 用户行为数据,可为null
     * @return 合并后的参数;禁用或出错时为null
     */
    public Map<String, Object> collect(String eventName, Map<String, Object> customizer) {
        try {
            //fill parameters
            Context context = contextRef.get();
            // If the context has already been released, collect returns null without logging
            // anything.
            if (context == null) {
                return null;
            }
            AdSettings optionSetting = AdSettings.getInstance(context);
            if (optionSetting.isDisabled()) {
                return null;
            }
            // A null caller map is replaced by an empty one so extras can still be merged into it
            // and returned.
            if (customizer == null) {
                customizer = new HashMap<>();
            }

            TrackerState tagResult = TrackerState.getInstance();
            tagResult.load(context);

            if (optionSetting.filterRules != null && optionSetting.filterRules.size() > 0) {
                Map<String, Object> extraParams = filterParams(optionSetting.filterRules, tagResult.tagIds);
                if (extraParams != null) {
                    customizer.putAll(extraParams);
                }
            }

            EnhanceParamCache paramCache = EnhanceParamCache.getInstance();
            paramCache.load(context);

            long currentTime = System.currentTimeMillis();
            // Refreshes only when the cache is more than refreshInterval milliseconds old; for
            // example, with timestamp 10000 and interval 60000, a call at 70001 refreshes and a
            // call at 70000 does not.
            if ((currentTime - paramCache.timestamp) > optionSetting.refreshInterval) {
                new ReportSender(context);

                BaseParam baseParam = new BaseParam();

                AdIdInfo adIdInfo = AdIdInfo.getInstance(context);
                String advertiserId = adIdInfo.advertisingId;
                boolean isLimitedTracking = adIdInfo.limitAdTracking;
                // A nonempty advertising id is sent together with its limit flag; otherwise
                // ANDROID_ID is sent instead and the flag is left unset.
                if (advertiserId != null && advertiserId.length() > 0) {
                    baseParam.advertisingId = advertiserId;
                    baseParam.limitAdTracking = isLimitedTracking;
                } else {
                    baseParam.androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                }

                baseParam.sdkVersion = "1.4.4";
                baseParam.releaseDate = "2015-09-10";

                baseParam.packageName = context.getPackageName() == null ? "" : context.getPackageName();
                baseParam.eventName = eventName;

                if (optionSetting.collectLocation) {
                    baseParam.locationEnabled = true;
                    LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    Location location = null;
                    // With fine permission the GPS last fix is read; otherwise coarse permission
                    // reads the network provider's last fix; with neither, only locationEnabled is
                    // set.
                    if (ReportSender.hasPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                        location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    } else if (ReportSender.hasPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) || (ReportSender.hasPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION))) {
                        location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                    // getLastKnownLocation returns null when no fix is cached, in which case the
                    // coordinates stay unset.
                    if (location != null) {
                        baseParam.latitude = location.getLatitude();
                        baseParam.longitude = location.getLongitude();
                        baseParam.accuracy = location.getAccuracy();
                        baseParam.altitude = location.getAltitude();
                        baseParam.speed = location.getSpeed();
                        baseParam.locationTime = location.getTime();
                    }
                }

                if (customizer != null && customizer.size() > 0) {
                    List<KeyValue> additionalFields = new ArrayList<>();
                    for (String key : customizer.keySet()) {
                        // Only String values are copied into customParams; other value types are
                        // not sent but are still returned in the map.
                        if (customizer.get(key) instanceof String) {
                            KeyValue keyValue = new KeyValue();
                            keyValue.key = key;
                            keyValue.value = (String) customizer.get(key);
                            additionalFields.add(keyValue);
                        }
                    }
                    if (additionalFields.size() > 0) {
                        baseParam.customParams = additionalFields;
                    }
                }
                String params = baseParam.build(context);
                // Empty or null build output skips both the send and the timestamp update, so the
                // next call tries again.
                if (params != null && params.length() > 0) {
                    String responseText = ReportSender.send(optionSetting.endpoint, params, context, true);
                    if (responseText != null && responseText.length() > 0) {
                        paramCache.parseParams(responseText);
                    }
                    // The timestamp advances even when the response is empty, so an unanswered
                    // send waits a full interval before the next attempt.
                    paramCache.timestamp = currentTime;
                    paramCache.save(context);
                }
            }

            // Server parameters are merged last and overwrite caller or rule keys that have the
            // same name.
            Map<String, Object> extraParams = paramCache.toParamMap();
            if (customizer != null && extraParams != null) {
                customizer.putAll(extraParams);
            }
            return customizer;
        } catch (Exception e) {
            // Any failure is logged and flushed, and collect returns null instead of throwing.
            ReportSender.logException(e);
            ReportSender.flush();
        }
        return null;
    }
}
