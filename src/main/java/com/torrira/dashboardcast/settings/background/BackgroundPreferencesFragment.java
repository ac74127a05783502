/*
 * Shows a background settings screen whose show-images checkbox gets a summary that follows its
 * state. While resumed, the fragment listens to shared preferences and asks the cast manager to
 * resend backgrounds on each change. The listener is added in onResume and removed in onPause, so
 * changes made while paused send nothing.
 */
package com.torrira.dashboardcast.settings.background;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.utils.CastManager;

public class BackgroundPreferencesFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {

	private CastManager castManager;
	private CheckBoxPreference showImagesPref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.xml.background_preferences_display);
		this.castManager = CastManager.getInstance();
		this.showImagesPref = (CheckBoxPreference) this.getPreferenceManager().findPreference("background_prefs_show_images");
		this.showImagesPref.setOnPreferenceChangeListener(this);
		// Sets the first summary from the stored state; later ones come from onPreferenceChange.
		this.updateShowImagesSummary(this.showImagesPref.isChecked());
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference.getKey().equals("background_prefs_show_images")) {
			// newValue goes through its string form, so anything except a case-insensitive "true",
			// null included, gives the off text.
			this.updateShowImagesSummary(Boolean.parseBoolean(String.valueOf(newValue)));
		}
		return true;
	}

	private void updateShowImagesSummary(boolean newValue) {
		if (newValue) {
			showImagesPref.setSummary(getString(R.string.background_preferences_show_images_description_on));
		} else {
			showImagesPref.setSummary(getString(R.string.background_preferences_show_images_description_off));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		this.getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		// Unregisters before super.onPause, mirroring the registration in onResume.
		this.getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The cast manager is set in onCreate; this guards against getInstance returning null. Every key
		// change triggers a full send, not only changes to the image setting.
		if (this.castManager != null) {
			this.castManager.sendBackgrounds();
		}
	}
}
