/*
 * Hosts background settings as two tabs, an album collection page and the background preferences
 * page. Tab titles come from a string array, and pages are added in that order. The activity is on
 * the event bus only between onStart and onStop. When a purchase event shows ads are not removed,
 * it creates a banner and adds it to the main layout at most once.
 */
package com.torrira.dashboardcast.settings.background;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.activity.BaseActivity;
import com.torrira.dashboardcast.events.PurchaseEvent;
import com.torrira.dashboardcast.image.collections.AlbumCollectionFragment;
import com.torrira.dashboardcast.utils.AdsState;
import com.torrira.dashboardcast.utils.TabsPagerAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BackgroundSettingsActivity extends BaseActivity {

	private ViewPager viewPager;
	private LinearLayout mainLayout;

	/**
	 * Lint's super-call check is turned off because onCreate hands layout and title setup to
	 * setupActivityWithResId rather than calling super.onCreate itself.
	 */
	@SuppressLint("MissingSuperCall")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setupActivityWithResId(savedInstanceState, R.layout.background_preferences_activity, R.string.background_settings_title);
		this.mainLayout = (LinearLayout) findViewById(R.id.main_layout);
		// Set up tabs
		TabLayout tabs = (TabLayout) findViewById(R.id.background_prefs_tabs);
		viewPager = (ViewPager) findViewById(R.id.background_prefs_pager);

		TabsPagerAdapter pagerAdapter = new TabsPagerAdapter(this, this.getResources().getStringArray(R.array.background_settings_tabs));
		// Add pages
		Bundle collectionsBundle = new Bundle();
		// Each page class goes to the adapter with an argument bundle: a type string for the
		// collection page and an isPreference flag for the preferences page.
		collectionsBundle.putString("album-collections-type-key", "album-collections-type-background");
		pagerAdapter.addPage(AlbumCollectionFragment.class, collectionsBundle);
		Bundle preferencesBundle = new Bundle();
		preferencesBundle.putBoolean("isPreference", true);
		pagerAdapter.addPage(BackgroundPreferencesFragment.class, preferencesBundle);

		// set up view pager
		viewPager.setAdapter(pagerAdapter);

		// Connect tabs to view pager
		tabs.setupWithViewPager(this.viewPager);
	}

	/**
	 * As a sticky subscriber, it gets the latest PurchaseEvent as soon as onStart registers, so
	 * the check runs on each start; the adView null test stops later starts from adding a second
	 * banner.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
	public void onPurchaseEvent(PurchaseEvent event) {
		if (event.getData(AdsState.REMOVE_ADS_SKU) == Boolean.FALSE && this.adView == null) {
			this.showAd();
			// showAd may leave adView null, so the banner is added only if one was actually
			// created.
			if (this.adView != null) {
				this.mainLayout.addView(this.adView);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}
}
