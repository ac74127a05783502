/*
 * Shared base for the app's activities. Subclasses call setupActivity from onCreate to set the
 * layout, install the toolbar as the action bar with an up button and title, and find an optional
 * welcome view. It also builds a banner ad view on demand and refreshes it every 30 seconds
 * through a Handler and a Runnable held in static fields. One refresh chain is therefore shared by
 * all instances, and each new showAd or any onDestroy cancels the current one.
 */
package com.torrira.dashboardcast.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.admarvel.android.ads.AdMarvelView;
import com.admarvel.android.ads.AdSize;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.utils.AdsState;

import app.logging.ErrorReporter;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class BaseActivity extends AppCompatActivity {
    protected ActionBar actionBar;
    protected View welcomeView;

    /**
     * Reschedules itself every 30 seconds while its ad view still exists. The view is held weakly
     * so a pending task does not keep a finished activity's view in memory, and once the view is
     * collected the chain stops.
     */
    private static final class AdRefreshTask implements Runnable {
        private final WeakReference<AdMarvelView> adViewRef;
        private final Map<String, Object> adParams;

        protected AdRefreshTask(AdMarvelView adView, Map<String, Object> params) {
            adViewRef = new WeakReference<>(adView);
            adParams = params;
        }

        @Override
        public final void run() {
            AdMarvelView adMarvelView = adViewRef.get();
            if (adMarvelView != null) {
                adMarvelView.requestNewAd(adParams, "YOUR_ADMARVEL_PARTNER_ID", "YOUR_ADMARVEL_SITE_ID");
                adHandler.postDelayed(adRefreshTask, 30000L);
            }
        }
    }

    private Map<String, Object> adParams;
    private static Handler adHandler;
    private static BaseActivity.AdRefreshTask adRefreshTask;
    public AdMarvelView adView;
    public Toolbar toolbar;

    public void setupActivityWithResId(Bundle savedInstanceState, int layoutId, int titleId) {
        setupActivity(savedInstanceState, layoutId, getString(titleId));
    }

    /**
     * Must be called instead of super.onCreate, since it makes that call itself. setContentView
     * has to come before the findViewById calls for the toolbar and welcome view. A null or empty
     * title falls back to the app name.
     */
    public void setupActivity(Bundle savedInstanceState, int layoutId, String title) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        if (title == null || title.equals("")) {
            title = getString(R.string.app_name);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        toolbar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(title);
        }
        // welcomeView stays null when the layout has no welcome_view, which showWelcomeView and
        // hideWelcomeView tolerate.
        welcomeView = findViewById(R.id.welcome_view);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Home finishes the activity and reports it handled; every other item returns false so
        // other handlers can take it.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = false;
        }
        return result;
    }

    public final void showWelcomeView() {
        if (welcomeView != null) {
            welcomeView.setVisibility(View.VISIBLE);
        }
    }

    public final void hideWelcomeView() {
        if (welcomeView != null) {
            welcomeView.setVisibility(View.GONE);
        }
    }

    public final AdMarvelView showAd() {
        AdMarvelView adMarvelView = null;
        // Without a network connection nothing is created and null is returned. The app version
        // goes into the ad request parameters, with "0.0.0" when the package lookup fails.
        if (AdsState.isNetworkConnected(this)) {
            String versionName;
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                versionName = "0.0.0";
                ErrorReporter.error(e, null);
            }

            adMarvelView = new AdMarvelView(this, AdSize.HEIGHT_AUTO);
            adMarvelView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            adParams = new HashMap<>();
            adParams.put("APP_VERSION", versionName);
            adMarvelView.requestNewAd(adParams, "YOUR_ADMARVEL_PARTNER_ID", "YOUR_ADMARVEL_SITE_ID");
            adView = adMarvelView;
            if (adView != null) {
                // Any refresh chain started earlier, by this or another activity, is cancelled
                // before a new one starts, so only one task is pending at a time. The first
                // refresh comes 30000 ms after this initial request.
                if ((adHandler != null) && (adRefreshTask != null)) {
                    adHandler.removeCallbacks(adRefreshTask);
                }
                adHandler = new Handler();
                adRefreshTask = new BaseActivity.AdRefreshTask(adView, adParams);
                adHandler.postDelayed(adRefreshTask, 30000L);
            }
        }
        return adMarvelView;
    }

    @Override
    protected void onDestroy() {
        // Removes the shared static task, so destroying any activity stops the refreshing, even
        // when the ad belongs to another one.
        if ((adHandler != null) && (adRefreshTask != null)) {
            adHandler.removeCallbacks(adRefreshTask);
        }
        super.onDestroy();
    }
}
