/*
 * Checks that the accounts screen ends with an ad banner unless the ad-removal product is owned.
 * Each run first takes the home activity through its whole lifecycle, then builds the accounts
 * screen and tests the type of the main layout's last child. Sticky events are removed before each
 * test and the owned set is cleared after it, so one test's purchase state cannot reach the next.
 */
package com.torrira.dashboardcast.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.admarvel.android.ads.AdMarvelView;
import com.android.vending.billing.InAppBillingService;
import com.torrira.dashboardcast.DashboardCastActivity;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.utils.AdsState;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseAdsTest {

    @Before
    public void setUp() {
        // Sticky events left over from an earlier test would otherwise be delivered to this test's
        // screens.
        EventBus.getDefault().removeAllStickyEvents();
    }

    @After
    public void tearDown() {
        // ownedSkus is static, so a product added in one test would still be owned in the next.
        InAppBillingService.ownedSkus.clear();
    }

    /** Starts the app, then opens the accounts screen, which shows a banner while ads are on. */
    private static boolean accountsShowAnAd() {
        Robolectric.buildActivity(DashboardCastActivity.class).setup().pause().stop().destroy();
        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        ViewGroup main = (ViewGroup) accounts.findViewById(R.id.main_layout);
        // When the banner is present it must be the last child of the main layout.
        return main.getChildAt(main.getChildCount() - 1) instanceof AdMarvelView;
    }

    @Test
    public void unpaidShowsTheBanner() {
        assertTrue(accountsShowAnAd());
    }

    @Test
    public void paidShowsNoBanner() {
        // Owning the ad-removal product before the app starts must leave the accounts screen
        // without a banner.
        InAppBillingService.ownedSkus.add(AdsState.REMOVE_ADS_SKU);
        assertFalse(accountsShowAnAd());
    }
}
