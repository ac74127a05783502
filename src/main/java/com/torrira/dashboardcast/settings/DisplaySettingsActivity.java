/*
 * Sets up the display settings layout and places a ThemeDisplayPreferencesFragment in its settings
 * container.
 */
package com.torrira.dashboardcast.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.activity.BaseActivity;

/**
 * Hosts the cast display settings (font size, theme and colours).
 */
public class DisplaySettingsActivity extends BaseActivity {

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setupActivityWithResId(savedInstanceState, R.layout.display_settings_activity, R.string.display_settings_title);
        // The fragment is added only on a fresh start; after a recreation the fragment manager
        // restores the existing fragment, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new ThemeDisplayPreferencesFragment())
                    .commit();
        }
    }
}
