/*
 * Builds the theme and display settings screen from an XML resource and keeps its summaries and
 * color preferences in step with the chosen theme. onCreate loads labels and stored values into
 * static strings, looks up each preference by key, registers this fragment as its change listener,
 * and then shows the current summaries. Picking the light or dark theme writes a full palette into
 * the color pickers through applyThemeColors. Editing any single color or the separator switch
 * relabels the theme as custom instead. The static strings must be loaded before either summary
 * helper runs.
 */
package com.torrira.dashboardcast.settings;

import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.v4.content.ContextCompat;

import com.torrira.dashboardcast.R;

import yuku.ambilwarna.widget.AmbilWarnaPreference;

/**
 * One listener object serves every preference looked up in onCreate, and onPreferenceChange tells
 * them apart by key.
 */
public final class ThemeDisplayPreferencesFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

	private ListPreference fontSizePref;
	private ListPreference themePref;

	private SwitchPreference widgetShadowPref;

	private SwitchPreference listSeparatorSwitchPref;

	/**
	 * Labels and values are static, so all instances share them and every onCreate overwrites
	 * them; each label pairs with the value of the same size or theme.
	 */
	static String fontSizeSmallLabel;
	static String fontSizeMediumLabel;
	static String fontSizeLargeLabel;
	static String fontSizeXLargeLabel;

	static String fontSizeSmallValue;
	static String fontSizeMediumValue;
	static String fontSizeLargeValue;
	static String fontSizeXLargeValue;

	static String themeLightLabel;
	static String themeDarkLabel;
	static String themeCustomLabel;

	static String themeLightValue;
	static String themeDarkValue;
	static String themeCustomValue;

	private AmbilWarnaPreference widgetBackgroundColorPref;
	private AmbilWarnaPreference listSeparatorColorPref;
	private AmbilWarnaPreference iconColorPref;

	private AmbilWarnaPreference primaryTitleFontColorPref;
	private AmbilWarnaPreference secondaryTitleFontColorPref;

	private AmbilWarnaPreference contentFontColorPref;
	private AmbilWarnaPreference secondaryContentFontColorPref;

	private AmbilWarnaPreference positiveFontColorPref;
	private AmbilWarnaPreference negativeFontColorPref;
	private AmbilWarnaPreference errorFontColorPref;

	private AmbilWarnaPreference loadingBackgroundColorPref;
	private AmbilWarnaPreference loadingHighlightColorPref;

	public ThemeDisplayPreferencesFragment() {
		super();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.xml.theme_preferences_display);
		Resources res = this.getResources();

		// Prepare Font Sizes
		fontSizeSmallLabel = res.getString(R.string.chromecast_font_size_small);
		fontSizeMediumLabel = res.getString(R.string.chromecast_font_size_medium);
		fontSizeLargeLabel = res.getString(R.string.chromecast_font_size_large);
		fontSizeXLargeLabel = res.getString(R.string.chromecast_font_size_xlarge);

		// These are the strings the list preferences store; the summary helpers compare stored
		// values against them and show the matching label.
		fontSizeSmallValue = res.getString(R.string.chromecast_font_size_small_val);
		fontSizeMediumValue = res.getString(R.string.chromecast_font_size_medium_val);
		fontSizeLargeValue = res.getString(R.string.chromecast_font_size_large_val);
		fontSizeXLargeValue = res.getString(R.string.chromecast_font_size_xlarge_val);

		// Font Size Preference
		this.fontSizePref = (ListPreference) this.getPreferenceManager().findPreference("chromecast_font_size");
		// getValue can be null when nothing is stored; String.valueOf then gives "null", which
		// matches no size value, so no summary is set.
		fontSizePref.setOnPreferenceChangeListener(this);
		this.updateFontSizeSummary(String.valueOf(fontSizePref.getValue()));

		// The shadow switch gets this listener, but its key is in the exempt list in
		// onPreferenceChange, so toggling it never marks the theme as custom.
		this.widgetShadowPref = (SwitchPreference) this.getPreferenceManager().findPreference("chromecast_widget_shadow");
		widgetShadowPref.setOnPreferenceChangeListener(this);

		// Prepare Themes
		themeLightLabel = res.getString(R.string.chromecast_theme_light);
		themeDarkLabel = res.getString(R.string.chromecast_theme_dark);
		themeCustomLabel = res.getString(R.string.chromecast_theme_custom);
		themeLightValue = res.getString(R.string.chromecast_theme_light_val);
		themeDarkValue = res.getString(R.string.chromecast_theme_dark_val);
		themeCustomValue = res.getString(R.string.chromecast_theme_custom_val);

		// Theme Preference
		this.themePref = (ListPreference) this.getPreferenceManager().findPreference("chromecast_theme");
		themePref.setOnPreferenceChangeListener(this);

		this.widgetBackgroundColorPref = (AmbilWarnaPreference) this.getPreferenceManager().findPreference("chromecast_theme_widget_background_color");
		widgetBackgroundColorPref.setOnPreferenceChangeListener(this);

		this.listSeparatorSwitchPref = (SwitchPreference) this.getPreferenceManager().findPreference("chromecast_theme_show_list_seperator");
		listSeparatorSwitchPref.setOnPreferenceChangeListener(this);

		this.listSeparatorColorPref = (AmbilWarnaPreference) this.getPreferenceManager().findPreference("chromecast_theme_list_separator_color");
		listSeparatorColorPref.setOnPreferenceChangeListener(this);

		this.iconColorPref = (AmbilWarnaPreference) this.getPreferenceManager().findPreference("chromecast_theme_icon_color");
		iconColorPref.setOnPreferenceChangeListener(this);

		this.primaryTitleFontColorPref = (AmbilWarnaPreference) this.getPreferenceManager().findPreference("chromecast_theme_primary_title_font_color");
		primaryTitleFontColorPref.setOnPreferenceChangeListener(this);

		this.secondaryTitleFontColorPref = (AmbilWarnaPreference) this.getPreferenceManager().findPreference("chromecast_theme_secondary_title_font_color");
		secondaryTitleFontColorPref.setOnPreferenceChangeListener(this);

		this.contentFontColorPref = (AmbilWarnaPreference) this.getPreferenceManager().findPreference("chromecast_theme_content_font_color");
		contentFontColorPref.setOnPreferenceChangeListener(this);

		this.secondaryContentFontColorPref = (AmbilWarnaPreference) this.getPreferenceManager().findPreference("chromecast_theme_secondary_content_font_color");
		secondaryContentFontColorPref.setOnPreferenceChangeListener(this);

		this.positiveFontColorPref = (AmbilWarnaPreference) this.getPreferenceManager().findPreference("chromecast_theme_positive_font_color");
		positiveFontColorPref.setOnPreferenceChangeListener(this);

		this.negativeFontColorPref = (AmbilWarnaPreference) this.getPreferenceManager().findPreference("chromecast_theme_negative_font_color");
		negativeFontColorPref.setOnPreferenceChangeListener(this);

		this.errorFontColorPref = (AmbilWarnaPreference) this.getPreferenceManager().findPreference("chromecast_theme_error_font_color");
		errorFontColorPref.setOnPreferenceChangeListener(this);

		this.loadingBackgroundColorPref = (AmbilWarnaPreference) this.getPreferenceManager().findPreference("chromecast_theme_loading_background_color");
		loadingBackgroundColorPref.setOnPreferenceChangeListener(this);

		this.loadingHighlightColorPref = (AmbilWarnaPreference) this.getPreferenceManager().findPreference("chromecast_theme_loading_highlight_color");
		loadingHighlightColorPref.setOnPreferenceChangeListener(this);

		// This runs only after every color preference is looked up, because for light or dark it
		// calls applyThemeColors, which writes to all of them; opening the screen with either of
		// those themes selected therefore resets the pickers to that palette.
		this.updateThemeSummary(String.valueOf(themePref.getValue()));
	}

	/**
	 * Matches the value against the four size values in order and sets the paired label; an
	 * unmatched value leaves the summary untouched. Example: newVal equal to fontSizeLargeValue
	 * makes the summary fontSizeLargeLabel.
	 */
	private void updateFontSizeSummary(String newVal) {
		if (newVal.equals(fontSizeSmallValue)) {
			this.fontSizePref.setSummary(fontSizeSmallLabel);
		} else if (newVal.equals(fontSizeMediumValue)) {
			this.fontSizePref.setSummary(fontSizeMediumLabel);
		} else if (newVal.equals(fontSizeLargeValue)) {
			this.fontSizePref.setSummary(fontSizeLargeLabel);
		} else if (newVal.equals(fontSizeXLargeValue)) {
			this.fontSizePref.setSummary(fontSizeXLargeLabel);
		}
	}

	/**
	 * Light and dark also overwrite every color preference with their palette; custom only changes
	 * the label and keeps whatever colors are stored.
	 */
	private void updateThemeSummary(String newVal) {
		if (newVal.equals(themeLightValue)) {
			this.themePref.setSummary(themeLightLabel);
			applyThemeColors(newVal);
		} else if (newVal.equals(themeDarkValue)) {
			this.themePref.setSummary(themeDarkLabel);
			applyThemeColors(newVal);
		} else if (newVal.equals(themeCustomValue)) {
			this.themePref.setSummary(themeCustomLabel);
		}
	}

	/**
	 * Only called with the light or dark value, so one branch always fills all twelve colors and
	 * the zero starting values are never written.
	 */
	private void applyThemeColors(String themeVal) {
		int widgetBg = 0;
		int listLineCol = 0;
		int iconCol = 0;
		int titlePrimaryTextCol = 0;
		int titleSecondaryTextCol = 0;
		int contentPrimaryTextCol = 0;
		int contentSecondaryTextCol = 0;
		int textPositiveCol = 0;
		int textNegativeCol = 0;
		int textErrorCol = 0;
		int loadingBg = 0;
		int loadingHL = 0;

		if (themeVal.equals(themeLightValue)) {
			// The light palette comes entirely from color resources, resolved through the hosting
			// activity's context.
			widgetBg = ContextCompat.getColor(this.getActivity(), R.color.theme_widget_background_color_default);
			titlePrimaryTextCol = ContextCompat.getColor(this.getActivity(), R.color.theme_primary_title_color_default);
			titleSecondaryTextCol = ContextCompat.getColor(this.getActivity(), R.color.theme_secondary_title_color_default);
			contentPrimaryTextCol = ContextCompat.getColor(this.getActivity(), R.color.theme_primary_content_color_default);
			contentSecondaryTextCol = ContextCompat.getColor(this.getActivity(), R.color.theme_secondary_content_color_default);
			textPositiveCol = ContextCompat.getColor(this.getActivity(), R.color.theme_positive_color_default);
			textNegativeCol = ContextCompat.getColor(this.getActivity(), R.color.theme_negative_color_default);
			textErrorCol = ContextCompat.getColor(this.getActivity(), R.color.theme_error_color_default);
			listLineCol = ContextCompat.getColor(this.getActivity(), R.color.theme_list_separator_color_default);
			iconCol = ContextCompat.getColor(this.getActivity(), R.color.theme_icon_color_default);
			loadingBg = ContextCompat.getColor(this.getActivity(), R.color.theme_loading_background_color_default);
			loadingHL = ContextCompat.getColor(this.getActivity(), R.color.theme_loading_highlight_color_default);
		} else if (themeVal.equals(themeDarkValue)) {
			// The dark palette uses literal color ints, except the loading highlight, which reuses
			// the light resource color.
			widgetBg = 0xff000000;
			titlePrimaryTextCol = 0xffefefef;
			titleSecondaryTextCol = 0xffd9d9d9;
			contentPrimaryTextCol = 0xffefefef;
			contentSecondaryTextCol = 0xffd9d9d9;
			textPositiveCol = 0xff1bdc16;
			textNegativeCol = 0xffff5757;
			textErrorCol = 0xffff5757;
			listLineCol = 0xff666666;
			iconCol = 0xffffffff;
			loadingBg = 0xffffffff;
			loadingHL = ContextCompat.getColor(this.getActivity(), R.color.theme_loading_highlight_color_default);
		}

		// The separator switch is turned on and all color pickers are overwritten, whichever of
		// the two themes was picked.
		this.widgetBackgroundColorPref.forceSetValue(widgetBg);
		this.listSeparatorSwitchPref.setChecked(true);
		this.listSeparatorColorPref.forceSetValue(listLineCol);
		this.iconColorPref.forceSetValue(iconCol);
		this.primaryTitleFontColorPref.forceSetValue(titlePrimaryTextCol);
		this.secondaryTitleFontColorPref.forceSetValue(titleSecondaryTextCol);
		this.contentFontColorPref.forceSetValue(contentPrimaryTextCol);
		this.secondaryContentFontColorPref.forceSetValue(contentSecondaryTextCol);
		this.positiveFontColorPref.forceSetValue(textPositiveCol);
		this.negativeFontColorPref.forceSetValue(textNegativeCol);
		this.errorFontColorPref.forceSetValue(textErrorCol);
		this.loadingBackgroundColorPref.forceSetValue(loadingBg);
		this.loadingHighlightColorPref.forceSetValue(loadingHL);
	}

	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue) {
		// newValue is the value about to be stored, so the summary shows the new choice before it
		// is persisted.
		if (preference.getKey().equals("chromecast_font_size")) {
			this.updateFontSizeSummary(String.valueOf(newValue));
		} else if (preference.getKey().equals("chromecast_theme")) {
			this.updateThemeSummary(String.valueOf(newValue));
		}

		// Keys outside this list, such as the color pickers and the separator switch, are treated
		// as hand edits of the palette, so the theme is relabeled custom.
		String key = preference.getKey();
		if (key.equals("chromecast_theme")
			|| key.equals("chromecast_font_size")
			|| key.equals("chromecast_theme_background_opacity")
			|| key.equals("chromecast_widget_shadow")
			|| key.equals("chromecast_theme_border_radius")) {
			// Do nothing
		} else {
			this.themePref.setSummary(themeCustomLabel);
			// The summary is set directly because updateThemeSummary is not called on this path;
			// setValue stores the value without calling this listener again.
			themePref.setValue(this.getString(R.string.chromecast_theme_custom_val));
		}
		// Returning true lets every change be saved, including the one that caused the relabel.
		return true;
	}
}
