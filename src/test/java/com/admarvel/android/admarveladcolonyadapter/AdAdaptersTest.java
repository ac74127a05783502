/*
 * Exercises the AdColony setup runnable, the native ad notifier and the generic native adapter
 * bridge under Robolectric. Every test reports through one shared listener that appends to heard,
 * so the assertions read callbacks in the order they arrived. In the bridge tests, the adapter
 * class to load is named inside the ad's XML payload. The nested CustomAdapter answers according
 * to the "answer" parameter of its network data and leaves its instance in a static field so the
 * test can inspect it. Timeouts are driven by advancing the main looper's clock.
 */
package com.admarvel.android.admarveladcolonyadapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.internal.mediation.AdMarvelAdapterListener;
import com.admarvel.android.ads.internal.mediation.omwsdkconnectorbridge.NativeGenericAdapterBridge;
import com.admarvel.android.ads.nativeads.AdMarvelNativeAd;
import com.admarvel.android.ads.omwsdkconnector.OMWCustomNativeAd;
import com.admarvel.android.ads.omwsdkconnector.OMWCustomNativeListener;
import com.e.a.f;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdAdaptersTest {
    Activity activity;
    /**
     * Ads go in as objects, failures as "code reason" strings and clicks as "click " plus the URL,
     * so one list records all three kinds in order.
     */
    final List<Object> heard = new ArrayList<Object>();
    final AdMarvelAdapterListener listener = new AdMarvelAdapterListener() {
        @Override public void onReceiveNativeAd(Object ad) { heard.add(ad); }
        @Override public void onFailedToReceiveAd(int code, AdMarvelUtils.ErrorReason reason) { heard.add(code + " " + reason); }
        @Override public void onClickAd(String url) { heard.add("click " + url); }
    };

    /** A custom native adapter as an ad network ships it; its answer comes from the network data. */
    public static class CustomAdapter {
        /**
         * The test never constructs this adapter itself, so the static field is how it reaches the
         * instance the bridge made; each requestNativeAd call overwrites it.
         */
        static CustomAdapter last;
        Map<String, String> params;
        Map<String, Object> target;
        View registered;
        int clicks;

        public void requestNativeAd(Context context, OMWCustomNativeListener listener, Map<String, String> params, Map<String, Object> target) {
            last = this;
            this.params = params;
            this.target = target;
            // answer=ad replies at once with an ad and answer=fail with failure code 500; any
            // other value replies nothing, which leaves the bridge to time out.
            if ("ad".equals(params.get("answer"))) {
                listener.onNativeAdReceived(new OMWCustomNativeAd());
            } else if ("fail".equals(params.get("answer"))) {
                listener.onNativeAdFailedToReceived(500);
            }
        }

        public void registerView(View view) { registered = view; }

        public void handleClick() { clicks++; }
    }

    @Before
    public void setUp() {
        // The initializer writes static fields that outlive a test, so appId is cleared to keep
        // one test's value from satisfying another's assertion.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        f.appId = null;
    }

    /**
     * className picks the class the bridge loads, and networkData becomes its params after XML
     * entity and URL decoding, e.g. "answer=ad&amp;zone=top%20left" gives answer=ad and zone="top
     * left".
     */
    static AdMarvelNativeAd ad(String className, String networkData, Map<String, Object> target) {
        return new AdMarvelNativeAd("<ad><xhtml><![CDATA[<adapter className=\"" + className + "\" adnetworkData=\""
                + networkData + "\"/>]]></xhtml></ad>", target);
    }

    @Test
    public void colonyInitializerSetsUpAdColonyFromTheConfigString() {
        AdMarvelAdColonyAdapter adapter = new AdMarvelAdColonyAdapter();
        // The config is pipe-separated: a version field, the app id, then one zone id per
        // remaining field, so "9.9|app-1|z1|z2|z3" gives app-1 and the zones z1, z2 and z3.
        new ColonyInitializer(adapter, "9.9|app-1|z1|z2|z3", activity, true).run();

        assertEquals("app-1", f.appId);
        assertArrayEquals(new String[] {"z1", "z2", "z3"}, f.zoneIds);
        assertEquals("version:1.0,store:google", f.clientOptions);   // the app's own version wins
        assertSame(adapter, f.listener);
        assertEquals("z1,z2,z3", AdMarvelAdColonyAdapter.initializedZoneIds);
        // The last constructor argument picks the mode: true here gives test mode, and false in
        // the next test gives live mode.
        assertTrue(AdMarvelAdColonyAdapter.initializedInTestMode);
        assertFalse(AdMarvelAdColonyAdapter.initializedInLiveMode);
        assertFalse(AdMarvelAdColonyAdapter.versionFlagEnabled);
    }

    @Test
    public void versionStoreAndFlagComeFromTheVersionAndShortConfigsAreIgnored() throws Exception {
        // The shadow package manager lets the test change the versionName the initializer reads;
        // the string "null" makes it fall back to the config's "4.0;galaxy", giving version 4.0
        // and store galaxy.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "null";
        new ColonyInitializer(new AdMarvelAdColonyAdapter(), "4.0;galaxy|app-2|z9", activity, false).run();
        assertEquals("version:4.0,store:galaxy", f.clientOptions);
        assertTrue(AdMarvelAdColonyAdapter.initializedInLiveMode);
        assertFalse(AdMarvelAdColonyAdapter.initializedInTestMode);

        // A versionName of "2.3;amazon:YES" supplies version, store and a trailing flag: the
        // ":YES" suffix sets versionFlagEnabled and is left out of the store name.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "2.3;amazon:YES";
        new ColonyInitializer(new AdMarvelAdColonyAdapter(), "1|app-3|z1", activity, false).run();
        assertEquals("version:2.3,store:amazon", f.clientOptions);
        assertTrue(AdMarvelAdColonyAdapter.versionFlagEnabled);

        // With only two fields there is no zone, so this run changes nothing, and appId and the
        // zone ids keep the values from the run before.
        new ColonyInitializer(new AdMarvelAdColonyAdapter(), "1.0|app-4", activity, true).run();
        assertEquals("app-3", f.appId);
        assertEquals("z1", AdMarvelAdColonyAdapter.initializedZoneIds);
    }

    @Test
    public void nativeAdNotifierDeliversTheAdOrFailsWith205() {
        AdMarvelNativeAd ad = new AdMarvelNativeAd("<ad/>", null);
        // The notifier hands the ad on when its flag is true and reports 205 NO_AD_FOUND when it
        // is false; with a null listener it reports nothing, hence two entries.
        new NativeAdNotifier(null, true, listener, ad).run();
        new NativeAdNotifier(null, false, listener, ad).run();
        new NativeAdNotifier(null, true, null, ad).run();
        assertEquals(2, heard.size());
        assertSame(ad, heard.get(0));
        assertEquals("205 NO_AD_FOUND", heard.get(1));
    }

    @Test
    public void bridgeLoadsTheNamedAdapterAndPassesCallbacksOn() {
        Map<String, Object> target = Collections.<String, Object>singletonMap("age", "30");
        AdMarvelNativeAd ad = ad(CustomAdapter.class.getName(), "answer=ad&amp;zone=top%20left", target);
        NativeGenericAdapterBridge bridge = new NativeGenericAdapterBridge(activity, ad, listener);

        assertTrue(bridge.parseAdapterData());
        // CustomAdapter calls the listener from inside requestNativeAd, so the ad is already in
        // heard when requestAd returns.
        bridge.requestAd();
        CustomAdapter adapter = CustomAdapter.last;
        assertEquals("top left", adapter.params.get("zone"));
        assertEquals(target, adapter.target);
        assertTrue(heard.get(0) instanceof OMWCustomNativeAd);

        View view = new View(activity);
        // registerView and handleClick pass through to the adapter, while onNativeAdClicked
        // reports a click with an empty URL and fires the ad's "open" pixel once.
        bridge.registerView(view);
        bridge.handleClick();
        bridge.onNativeAdClicked();
        assertSame(view, adapter.registered);
        assertEquals(1, adapter.clicks);
        assertEquals("click ", heard.get(1));
        assertEquals(Collections.singletonList("open"), ad.firedPixels);
        // Eleven seconds is past the bridge's timeout, which the silent adapter in the next test
        // shows firing between 9 and 11 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));   // answered: the timer stays quiet
        assertEquals(2, heard.size());
    }

    @Test
    public void bridgeRejectsBadPayloadsAndFailsWith205Once() {
        // Parsing fails for an empty class name, for a payload without an xhtml element and for an
        // xhtml element that is never closed.
        assertFalse(new NativeGenericAdapterBridge(activity, ad("", "answer=ad", null), listener).parseAdapterData());
        assertFalse(new NativeGenericAdapterBridge(activity, new AdMarvelNativeAd("<ad><img/></ad>", null), listener).parseAdapterData());
        assertFalse(new NativeGenericAdapterBridge(activity, new AdMarvelNativeAd("<ad><xhtml>", null), listener).parseAdapterData());

        // An unknown class name still parses; the failure shows only at requestAd, as a single 205
        // report.
        NativeGenericAdapterBridge unknown = new NativeGenericAdapterBridge(activity, ad("no.such.Adapter", "a=b", null), listener);
        assertTrue(unknown.parseAdapterData());
        unknown.requestAd();
        unknown.onNativeAdFailedToReceived(1);   // the listener is dropped after the first failure
        assertEquals(Collections.singletonList("205 NO_AD_FOUND"), heard);

        NativeGenericAdapterBridge failing = new NativeGenericAdapterBridge(activity, ad(CustomAdapter.class.getName(), "answer=fail", null), listener);
        failing.parseAdapterData();
        failing.requestAd();
        // A null target reaches the adapter as an empty map.
        assertEquals(Collections.emptyMap(), CustomAdapter.last.target);
        assertEquals(2, heard.size());

        NativeGenericAdapterBridge silent = new NativeGenericAdapterBridge(activity, ad(CustomAdapter.class.getName(), "answer=none", null), listener);
        silent.parseAdapterData();
        silent.requestAd();
        // At nine seconds the timeout has not fired; two seconds later the bridge reports 205 for
        // the adapter that never answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(2, heard.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("205 NO_AD_FOUND", heard.get(2));
        silent.onNativeAdReceived(new OMWCustomNativeAd());   // too late: nobody listens any more
        assertEquals(3, heard.size());
    }
}
