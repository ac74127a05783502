/*
 * Exercises the audio, map and note widget editors and the rich text editor as Robolectric
 * activities. Each test fills in the form through real views, presses the confirm menu item, and
 * then reads the database rows the editor wrote, or checks that an error text is visible and that
 * nothing was written. The helpers open an activity, change a spinner and confirm, and each idles
 * the main looper afterwards so posted listeners and dialogs have run. Saved rows are checked in
 * both directions: the type-specific row holds the widget row's id, and the widget row holds the
 * type row's id and a type string.
 */
package com.torrira.dashboardcast.widgets.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.location.places.ui.c_2;
import com.torrira.dashboardcast.DashboardCastApplication;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.activity.RichTextEditorActivity;
import com.torrira.dashboardcast.database.AudioWidget;
import com.torrira.dashboardcast.database.DaoSession;
import com.torrira.dashboardcast.database.MapWidget;
import com.torrira.dashboardcast.database.NoteWidget;
import com.torrira.dashboardcast.database.Podcast;
import com.torrira.dashboardcast.database.PodcastEpisode;
import com.torrira.dashboardcast.database.Widget;
import com.torrira.dashboardcast.utils.WidgetSettingsCompiler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EditAudioMapNoteTest {

    /**
     * Session from the application, shared by the editor under test and the assertions.
     */
    private DaoSession session;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Resetting the cached instance makes getInstance rebuild it against this test's
        // application.
        WidgetSettingsCompiler.instance = null;
        WidgetSettingsCompiler.getInstance(app);
        session = DashboardCastApplication.getDaoSession();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Writes the edit flag back onto the intent so it is always present, false for new
        // widgets, before create, start and resume run.
        T activity = Robolectric.buildActivity(type, intent.putExtra("edit", intent.getBooleanExtra("edit", false))).setup().get();
        idle();
        return activity;
    }

    static void select(Activity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        // Idling lets the spinner's selection listener run, since its callback goes through the
        // main looper.
        idle();
    }

    static void confirm(Activity activity) {
        // Presses the editor's confirm action bar item, as a user would.
        shadowOf(activity).clickMenuItem(R.id.confirm_screen);
        idle();
    }

    static boolean shows(View view, String text) {
        // A match needs the exact text and a shown view. contentEquals makes styled text match
        // too, and isShown rejects a TextView that is hidden itself or sits under a hidden parent.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return true;
        }
        // Searches the children depth-first and stops at the first visible match. A view that is
        // neither a TextView match nor a group returns false.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static void pickPlace(Activity activity, int buttonId, String address, double lat, double lng) {
        // The place button starts a picker for a result. The recorded request is answered with
        // RESULT_OK and the intent from c_2.resultIntent for the given address and coordinates.
        activity.findViewById(buttonId).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, c_2.resultIntent("Place", address, lat, lng));
    }

    @Test
    public void audioEditorSavesAStoredPodcastAndEpisode() {
        // Inserted before the editor opens, so its podcast list includes it. The two episodes give
        // the episode spinner something past its first entry.
        Podcast podcast = new Podcast(null, 7L, "Garden Hour", "Plants", "http://feeds.example/garden.xml", null, null);
        session.getPodcastDao().insert(podcast);
        session.getPodcastEpisodeDao().insert(new PodcastEpisode(null, podcast.getId(), "Roses", null, "http://feeds.example/roses.mp3", null, true));
        session.getPodcastEpisodeDao().insert(new PodcastEpisode(null, podcast.getId(), "Tulips", null, "http://feeds.example/tulips.mp3", null, true));

        EditAudioWidgetActivity activity = open(EditAudioWidgetActivity.class, new Intent());
        // Position 1 of the type spinner is the podcast type, which reveals the podcast fields.
        select(activity, R.id.audio_type_choice_spinner, 1);
        assertTrue(activity.findViewById(R.id.audio_podcast_fields).isShown());
        assertEquals("Garden Hour", String.valueOf(((Spinner) activity.findViewById(R.id.podcast_select_spinner)).getSelectedItem()));
        // Position 2 lands on Tulips, the second inserted episode, as the assertion below
        // confirms.
        select(activity, R.id.podcast_episode_select_spinner, 2);
        ((EditText) activity.findViewById(R.id.widget_name)).setText("Garden");
        confirm(activity);

        assertTrue(activity.isFinishing());
        // Only one audio row exists, so the first one loaded is the row just saved.
        AudioWidget audio = session.getAudioWidgetDao().loadAll().get(0);
        Widget widget = session.getWidgetDao().load(audio.getWidgetId());
        assertEquals("podcast", audio.getAudioType());
        assertEquals(podcast.getId(), audio.getPodcastId());
        assertEquals("Tulips", audio.getPodcastEpisode().getTitle());
        assertEquals("audio", widget.getType());
        assertEquals("Garden", widget.getName());
        // The link runs both ways: from audio to widget by widgetId, and from widget back to audio
        // by its own widgetId.
        assertEquals(audio.getId(), widget.getWidgetId());
    }

    @Test
    public void audioEditorRefusesAnEmptyUrlAndThePlaceholderPodcastButTakesASuggestion() {
        EditAudioWidgetActivity activity = open(EditAudioWidgetActivity.class, new Intent());
        // Confirming with the default URL type and no URL is refused with a visible error.
        confirm(activity);
        assertTrue(shows(activity.getWindow().getDecorView(), activity.getString(R.string.audio_url_not_entered_error)));
        select(activity, R.id.audio_type_choice_spinner, 1);
        // With no stored podcast the intro is shown, and confirming is refused with the not-added
        // error.
        assertTrue(activity.findViewById(R.id.podcast_intro).isShown());
        confirm(activity);
        assertTrue(shows(activity.getWindow().getDecorView(), activity.getString(R.string.audio_podcast_not_added_error)));
        // Neither refusal wrote a row.
        assertEquals(0, session.getAudioWidgetDao().count());

        select(activity, R.id.audio_type_choice_spinner, 0);
        activity.findViewById(R.id.audio_custom_url_suggestion_button).performClick();
        idle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the suggestion list fills in the URL checked below.
        shadowOf(dialog).clickOnItem(1);
        confirm(activity);
        AudioWidget audio = session.getAudioWidgetDao().loadAll().get(0);
        assertEquals("url", audio.getAudioType());
        assertEquals("http://www.radiofeeds.co.uk/bbcradio2.pls", audio.getUrl());
        // No name was typed, so the default widget name is saved.
        assertEquals(activity.getString(R.string.audio_widget_default_name), session.getWidgetDao().load(audio.getWidgetId()).getName());
    }

    @Test
    public void mapEditorSavesDirectionsWithTwoPlacesAndAColour() {
        // Granted before the editor opens, so it has location permission from the start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        EditMapWidgetActivity activity = open(EditMapWidgetActivity.class, new Intent());
        // Position 1 is the directions type.
        select(activity, R.id.map_widget_type_choice_spinner, 1);
        assertTrue(activity.findViewById(R.id.map_widget_directions_options).isShown());
        pickPlace(activity, R.id.start_location_button, "1 Station Road", 51.5, -0.12);
        pickPlace(activity, R.id.end_location_button, "9 Harbour Lane", 51.4, -0.2);
        activity.findViewById(R.id.map_widget_directions_mode_driving).performClick();
        activity.findViewById(R.id.path_color_button).performClick();
        idle();
        // Colour swatches are tagged with their ARGB value, so the red one is found by its tag.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(0xFFF44336).performClick();
        idle();
        ((SeekBar) activity.findViewById(R.id.map_widget_path_width_slider)).setProgress(7);
        confirm(activity);

        assertTrue(activity.isFinishing());
        MapWidget map = session.getMapWidgetDao().loadAll().get(0);
        assertEquals("directions", map.getMapType());
        assertEquals("1 Station Road", map.getStartLocationName());
        // Coordinates are saved as strings of the doubles passed to the picker, so 51.5 is saved
        // as "51.5".
        assertEquals("51.5", map.getStartLocationLatitude());
        assertEquals("9 Harbour Lane", map.getEndLocationName());
        assertEquals("-0.2", map.getEndLocationLongitude());
        assertEquals("driving", map.getDirectionsMode());
        // The saved colour keeps its alpha byte.
        assertEquals(Integer.valueOf(0xFFF44336), map.getPathColor());
        assertEquals(Integer.valueOf(7), map.getPathWidth());
        assertEquals("map", session.getWidgetDao().load(map.getWidgetId()).getType());
    }

    @Test
    public void mapDirectionsNeedBothPlacesAndARefusedPermissionClosesTheEditor() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        EditMapWidgetActivity activity = open(EditMapWidgetActivity.class, new Intent());
        select(activity, R.id.map_widget_type_choice_spinner, 1);
        pickPlace(activity, R.id.start_location_button, "1 Station Road", 51.5, -0.12);
        // Only the start place was picked, so confirming leaves the editor open and shows the
        // missing-end error.
        confirm(activity);
        assertFalse(activity.isFinishing());
        assertTrue(shows(activity.getWindow().getDecorView(), activity.getString(R.string.map_widget_directions_end_empty_error)));
        assertEquals(0, session.getMapWidgetDao().count());

        // Denied before a second editor opens; that editor's permission request is then answered
        // by hand.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        EditMapWidgetActivity refused = open(EditMapWidgetActivity.class, new Intent());
        // Request code 1 with result -1, the value of PERMISSION_DENIED, makes the editor finish.
        refused.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{-1});
        assertTrue(refused.isFinishing());
    }

    @Test
    public void mapEditorOpensASavedWeatherMapAndSavesTheChangedOverlay() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Weather map row built with the full constructor; the editor is expected to show its
        // location name and opacity when it opens.
        MapWidget map = new MapWidget(null, null, "weather", true, false, "Harbour", "51.4", "-0.2", 2, null, null, null, null, null, null, null, null, null, null, "clouds", 49);
        session.getMapWidgetDao().insert(map);
        // Each row needs the other's id, and an id exists only after insert, so the map row is
        // updated once the widget row is in.
        Widget widget = new Widget(null, map.getId(), "Rain", "map", 0, 2);
        session.getWidgetDao().insert(widget);
        map.setWidgetId(widget.getId());
        session.getMapWidgetDao().update(map);

        // Edit mode passes the widget row's id as edit_id and the map row's id as widget_id.
        EditMapWidgetActivity activity = open(EditMapWidgetActivity.class, new Intent()
                .putExtra("edit", true).putExtra("edit_id", widget.getId()).putExtra("widget_id", map.getId()));
        assertTrue(activity.findViewById(R.id.map_widget_weather_options).isShown());
        assertEquals("Harbour", ((TextView) activity.findViewById(R.id.default_location_button_status_text)).getText().toString());
        // The stored opacity is shown as a percentage label.
        assertEquals("50%", ((TextView) activity.findViewById(R.id.overlay_opacity_value)).getText().toString());
        activity.findViewById(R.id.weather_overlay_type).performClick();
        idle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the overlay list is temperature. Checking it and pressing OK applies the
        // choice.
        dialog.getListView().setItemChecked(1, true);
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(activity.getString(R.string.map_widget_weather_type_temperature), ((TextView) activity.findViewById(R.id.weather_overlay_type_status)).getText().toString());
        confirm(activity);

        MapWidget saved = session.getMapWidgetDao().load(map.getId());
        assertEquals("temperature", saved.getOverlayType());
        assertEquals("Harbour", saved.getDefaultLocationName());
        // Editing keeps the widget's height of 2.
        assertEquals(Integer.valueOf(2), session.getWidgetDao().load(widget.getId()).getHeight());
        // There is still one map row, so saving an edit updates the row instead of inserting a new
        // one.
        assertEquals(1, session.getMapWidgetDao().count());
    }

    @Test
    public void noteEditorTakesFormattedContentFromTheRichTextEditor() {
        EditNoteWidgetActivity note = open(EditNoteWidgetActivity.class, new Intent());
        // The rich text editor is requested with request code 900.
        note.findViewById(R.id.note_content_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(note).getNextStartedActivityForResult();
        assertEquals(900, request.requestCode);
        assertEquals(RichTextEditorActivity.class.getName(), request.intent.getComponent().getClassName());

        // The editor is built from the recorded request intent, as the system would start it.
        RichTextEditorActivity editor = Robolectric.buildActivity(RichTextEditorActivity.class, request.intent).setup().get();
        idle();
        // The editable text is found by its tag.
        EditText text = (EditText) editor.getWindow().getDecorView().findViewWithTag("icarus-editor");
        text.setText("Buy milk");
        // Characters 4 to 8 of "Buy milk" select "milk", so only that word gets bold and colour.
        text.setSelection(4, 8);
        editor.findViewById(R.id.button_bold).performClick();
        editor.findViewById(R.id.button_font_color).performClick();
        idle();
        // The blue swatch is found by its ARGB tag.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(0xFF2196F3).performClick();
        confirm(editor);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        // Styling comes back as HTML, with the colour written as six hex digits without alpha:
        // 0xFF2196F3 becomes #2196F3.
        assertEquals("Buy <b><span style=\"color: #2196F3\">milk</span></b>", result.getStringExtra("extra-editor-content"));

        // The editor's result is handed back to the note editor under its original request.
        shadowOf(note).receiveResult(request.intent, Activity.RESULT_OK, result);
        ((SeekBar) note.findViewById(R.id.font_size_seekbar)).setProgress(6);
        // Progress 6, set just before, is saved as font size 16.
        confirm(note);
        NoteWidget saved = session.getNoteWidgetDao().loadAll().get(0);
        assertEquals(result.getStringExtra("extra-editor-content"), saved.getContent());
        assertEquals(Integer.valueOf(16), saved.getFontSize());
        assertEquals("note", session.getWidgetDao().load(saved.getWidgetId()).getType());
    }

    @Test
    public void noteFontSizeLabelShowsTheSizeThatIsSaved() {
        EditNoteWidgetActivity note = open(EditNoteWidgetActivity.class, new Intent());
        ((SeekBar) note.findViewById(R.id.font_size_seekbar)).setProgress(5);
        // Progress 5 shows 15, the same value that would be saved.
        assertEquals("15", ((TextView) note.findViewById(R.id.font_size_value)).getText().toString());
    }

    @Test
    public void noteContentIsRequiredAndTheRichTextEditorCancelsOnHome() {
        EditNoteWidgetActivity note = open(EditNoteWidgetActivity.class, new Intent());
        // With no content, confirm is refused: the editor stays open and shows the no-content
        // error.
        confirm(note);
        assertFalse(note.isFinishing());
        assertTrue(shows(note.getWindow().getDecorView(), note.getString(R.string.note_widget_no_content)));
        assertEquals(0, session.getNoteWidgetDao().count());

        RichTextEditorActivity editor = Robolectric.buildActivity(RichTextEditorActivity.class,
                new Intent().putExtra("extra-editor-content", "<i>old</i>")).setup().get();
        EditText text = (EditText) editor.getWindow().getDecorView().findViewWithTag("icarus-editor");
        // Content passed in is shown as its markup text.
        assertEquals("<i>old</i>", text.getText().toString());
        // The home button cancels: the result is RESULT_CANCELED and the editor finishes.
        shadowOf(editor).clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());
    }
}
