/*
 * Tests the analytics classes against a local AnalyticsServer that queues each JSON body it
 * receives. EventCollector.collect merges three sources: the caller's params, one pair from each
 * filter rule in AdSettings that the TrackerState tag ids match, and params the server sends back,
 * which are fetched again only after the refresh interval. EventSendRunnable and
 * PooledEventSendRunnable post batches of typed events. setUp resets the singletons and cached
 * state these classes share, so no test sees another's settings, rules or tags.
 */
package com.obrovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.AsyncTask;
import org.robolectric.RuntimeEnvironment;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import localservers.AnalyticsServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    Context app;
    AdSettings settings;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Nulling the instance makes getInstance build fresh settings, whose endpoint is then
        // pointed at the local server.
        AdSettings.instance = null;
        settings = AdSettings.getInstance(app);
        settings.endpoint = AnalyticsServer.start() + "/collect";
        // The collector's instance field is private, so reflection clears it; otherwise the
        // collector built in an earlier test would be reused.
        Field collector = EventCollector.class.getDeclaredField("instance");
        collector.setAccessible(true);
        collector.set(null, null);
        TrackerState.getInstance().optOut = false;
        TrackerState.getInstance().tagIds = new ArrayList<Integer>();
        // Zeroing the EnhanceParamCache timestamp keeps a time left by an earlier test from
        // affecting this one.
        EnhanceParamCache.getInstance().timestamp = 0;
        AnalyticsServer.received.clear();
    }

    /**
     * A rule adds its one key/value pair when the tags include any required id and none of the
     * excluded ids; tags 2 and 7 match required 1 and 2, and an empty required list matches any
     * tags.
     */
    static FilterRule rule(List<Integer> required, List<Integer> exclude, String key, String value) {
        FilterRule rule = new FilterRule();
        rule.requiredIds = required;
        rule.excludeIds = exclude;
        KeyValue param = new KeyValue();
        param.key = key;
        param.value = value;
        rule.params = Arrays.asList(param);
        return rule;
    }

    static Map<String, Object> params(Object... pairs) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void collectMergesFilterRuleAndServerSentParams() throws Exception {
        TrackerState.getInstance().tagIds = Arrays.asList(2, 7);
        TrackerState.getInstance().save(app);
        settings.filterRules.add(rule(Arrays.asList(1, 2), Arrays.asList(5), "segment", "rule"));
        settings.filterRules.add(rule(Arrays.asList(9), new ArrayList<Integer>(), "other", "x"));

        Map<String, Object> merged = EventCollector.getInstance(app).collect("open", params("user", "u1", "count", 3));

        assertEquals("u1", merged.get("user"));
        assertEquals(3, merged.get("count"));
        // tier is in neither the caller's params nor any rule, so it comes from the server's
        // answer.
        assertEquals("standard", merged.get("tier"));
        assertEquals("returning", merged.get("segment"));   // the server's value wins over the rule's
        assertFalse(merged.containsKey("other"));
        JSONObject request = AnalyticsServer.received.poll();
        assertEquals("open", request.getString("e"));
        assertEquals(app.getPackageName(), request.getString("p"));
        assertEquals("00000000-0000-0000-0000-000000000000", request.getString("androidadvertisingid"));
        assertFalse(request.has("androidid"));
        assertEquals(2, request.getJSONArray("tp").length());   // String params only: user and the rule's segment
    }

    @Test
    public void rulesExcludeByTagAndServerParamsRefreshOnlyAfterTheInterval() throws Exception {
        TrackerState.getInstance().tagIds = Arrays.asList(2, 5);
        TrackerState.getInstance().save(app);
        settings.filterRules.add(rule(Arrays.asList(1, 2), Arrays.asList(5), "placement", "top"));
        settings.filterRules.add(rule(new ArrayList<Integer>(), new ArrayList<Integer>(), "always", "yes"));
        EventCollector collector = EventCollector.getInstance(app);

        Map<String, Object> first = collector.collect("purchase", null);
        assertFalse(first.containsKey("placement"));
        assertEquals("yes", first.get("always"));
        // purchase gets segment "buyer" where open gets "returning", so the server's params depend
        // on the event name.
        assertEquals("buyer", first.get("segment"));
        assertEquals(1, AnalyticsServer.received.size());

        collector.collect("open", null);   // within the interval: cached params, no request
        assertEquals(1, AnalyticsServer.received.size());
        // A negative interval makes every collect count as past the interval, forcing a new
        // request.
        settings.refreshInterval = -1;
        assertEquals("returning", collector.collect("open", null).get("segment"));
        assertEquals(2, AnalyticsServer.received.size());

        settings.endpoint = "http://127.0.0.1:1/collect";   // nothing listens: cached params still merge
        assertEquals("returning", collector.collect("purchase", null).get("segment"));
    }

    @Test
    public void eventBatchesArePostedAsJson() throws Exception {
        new EventSendRunnable(app, Arrays.asList(EventSendTask.EventType.REQUEST, EventSendTask.EventType.CLICK),
                params("slot", "home", "n", 1), "key-1", 1700, "10.0.0.5").run();
        JSONObject batch = AnalyticsServer.received.poll(10, TimeUnit.SECONDS);
        assertNotNull(batch);
        assertEquals("1.4.4", batch.getString("v"));
        assertEquals(app.getPackageName(), batch.getString("p"));
        assertEquals("10.0.0.5", batch.getString("ip"));
        assertTrue(batch.getBoolean("androidadvertisingidoptout"));
        assertFalse(batch.has("impressions"));
        JSONObject clicks = batch.getJSONObject("clicks");
        assertEquals("key-1", clicks.getString("k"));
        assertEquals(1700, clicks.getLong("ts"));
        JSONArray tp = clicks.getJSONArray("tp");
        // Only String params go into tp, so slot is sent and the integer n is not.
        assertEquals(1, tp.length());
        assertEquals("home", tp.getJSONObject(0).getString("v"));
        assertEquals(clicks.toString(), batch.getJSONObject("requests").toString());

        // An empty param map leaves tp out entirely.
        new PooledEventSendRunnable(app, Arrays.asList(EventSendTask.EventType.IMPRESSION), params(), "key-2", 1800, null).run();
        JSONObject impression = AnalyticsServer.received.poll(10, TimeUnit.SECONDS);
        assertEquals("key-2", impression.getJSONObject("impressions").getString("k"));
        assertFalse(impression.getJSONObject("impressions").has("tp"));
    }

    @Test
    public void optOutAndSendModeZeroSendNothing() throws Exception {
        // While opted out, collect returns null and the runnable sends nothing.
        EventCollector.setOptOut(app, true);
        new EventSendRunnable(app, Arrays.asList(EventSendTask.EventType.CLICK), params(), "key-3", 1, null).run();
        assertNull(EventCollector.getInstance(app).collect("open", null));
        EventCollector.setOptOut(app, false);
        // sendMode 0, and later reportEnabled false, each stop sending; draining the serial
        // executor first means any send queued there would already have reached the server.
        settings.sendMode = 0;
        new EventSendRunnable(app, Arrays.asList(EventSendTask.EventType.CLICK), params(), "key-4", 1, null).run();
        drainSerialExecutor();
        assertTrue(AnalyticsServer.received.isEmpty());

        settings.sendMode = 1;
        settings.reportEnabled = false;
        new EventSendRunnable(app, Arrays.asList(EventSendTask.EventType.CLICK), params(), "key-5", 1, null).run();
        drainSerialExecutor();
        assertTrue(AnalyticsServer.received.isEmpty());
    }

    /**
     * The serial executor runs tasks one at a time in order, so once this no-op has run, every
     * task queued before it has finished; the wait is capped at 10 seconds.
     */
    static void drainSerialExecutor() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }
}
