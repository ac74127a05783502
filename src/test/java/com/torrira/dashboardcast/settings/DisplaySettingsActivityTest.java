/*
 * Opens the display settings screen and works its theme, separator and font-size preferences
 * through their change listeners. It then reads the results back from the preferences and from
 * WidgetSettingsCompiler. Choosing the dark preset must write the dark colours that
 * buildThemeSettings reports. Editing a theme detail such as the list separator switches the theme
 * to custom, while a font size change leaves the theme as it was. Choosing light again turns the
 * separator back on and resets the icon colour.
 */
package com.torrira.dashboardcast.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import com.google.gson.JsonObject;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.utils.AdsState;
import com.torrira.dashboardcast.utils.WidgetSettingsCompiler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisplaySettingsActivityTest {

    /** Chooses a value the way the list's dialog does: the listener first, then the stored value. */
    private static void choose(ListPreference pref, String value) {
        // A false return leaves the stored value as it was.
        if (pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value)) {
            pref.setValue(value);
        }
    }

    private static PreferenceFragment open() {
        DisplaySettingsActivity activity = Robolectric.buildActivity(DisplaySettingsActivity.class).setup().get();
        // The settings fragment is looked up by the container it was added to.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_container);
    }

    @Test
    public void darkPresetWritesTheColoursTheCastSettingsRead() {
        PreferenceFragment fragment = open();
        ListPreference theme = (ListPreference) fragment.findPreference("chromecast_theme");
        // With nothing stored yet, the theme shows its Light summary.
        assertEquals("Light", theme.getSummary());

        choose(theme, "dark");
        assertEquals("Dark", theme.getSummary());

        JsonObject settings = WidgetSettingsCompiler.getInstance(fragment.getActivity()).buildThemeSettings();
        assertEquals("dark", settings.get("theme").getAsString());
        // The expected colours go through AdsState.toHexColor, so they are in the same string form
        // the compiler writes.
        assertEquals(AdsState.toHexColor(0xff000000), settings.get("widgetBackgroundColor").getAsString());
        assertEquals(AdsState.toHexColor(0xffefefef), settings.get("primaryTitleFontColor").getAsString());
        assertEquals(AdsState.toHexColor(0xff666666), settings.get("listSeparatorColor").getAsString());
    }

    @Test
    public void editingTheSeparatorMakesTheThemeCustomButTheFontSizeDoesNot() {
        PreferenceFragment fragment = open();
        ListPreference theme = (ListPreference) fragment.findPreference("chromecast_theme");
        choose(theme, "dark");
        SwitchPreference separator = (SwitchPreference) fragment.findPreference("chromecast_theme_show_list_seperator");
        // The listener alone is called with false, and the switch's own state is not set here, yet
        // that is enough to turn the theme to custom.
        separator.getOnPreferenceChangeListener().onPreferenceChange(separator, false);
        assertEquals("custom", theme.getValue());
        assertEquals("Custom", theme.getSummary());

        choose(theme, "light");
        // Choosing the light preset turns the separator switch back on.
        assertTrue(separator.isChecked());
        assertEquals(fragment.getResources().getColor(R.color.theme_icon_color_default),
                PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).getInt("chromecast_theme_icon_color", 0));
        ListPreference fontSize = (ListPreference) fragment.findPreference("chromecast_font_size");
        choose(fontSize, "large");
        // A font size change does not move the theme to custom.
        assertEquals("light", theme.getValue());
        assertEquals("Large", fontSize.getSummary());
    }
}
