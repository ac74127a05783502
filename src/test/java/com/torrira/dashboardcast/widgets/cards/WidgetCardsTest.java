/*
 * Drives the audio, map and note dashboard cards, the map control screen and the note editor in a
 * Robolectric activity. Receiver messages are fed in with Cast.deliverMessage, and the tests check
 * what the views show and which JSON messages land in Cast.sentMessages. Each test builds a card
 * from a freshly inserted database row, connects through CastManager, and idles the main looper
 * before it asserts. This test's EventBus subscriber passes cast-message-received events on to the
 * card, so the card field must be set before messages arrive, and setUp and tearDown bracket the
 * registration. connect clears the sent list, so lastSent sees only messages caused by the test's
 * own clicks.
 */
package com.torrira.dashboardcast.widgets.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.cast.Cast;
import com.torrira.dashboardcast.DashboardCastActivity;
import com.torrira.dashboardcast.DashboardCastApplication;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.activity.MapCastControlActivity;
import com.torrira.dashboardcast.activity.RichTextEditorActivity;
import com.torrira.dashboardcast.database.AudioWidget;
import com.torrira.dashboardcast.database.DaoSession;
import com.torrira.dashboardcast.database.MapWidget;
import com.torrira.dashboardcast.database.NoteWidget;
import com.torrira.dashboardcast.database.Widget;
import com.torrira.dashboardcast.events.Event;
import com.torrira.dashboardcast.utils.CastManager;
import com.torrira.dashboardcast.utils.WidgetSettingsCompiler;
import com.torrira.dashboardcast.widgets.editors.EditNoteWidgetActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WidgetCardsTest {

    /**
     * Channel name that every Cast.deliverMessage call in these tests uses for messages from the
     * receiver.
     */
    static final String NAMESPACE = "urn:x-cast:com.torrira.dashboardcast";

    private DaoSession session;
    private Activity host;
    private ViewGroup container;
    /**
     * The card under test. onEvent and text both read it, so each test assigns it before any
     * message arrives or any view is read.
     */
    private WidgetCard card;

    /** Hands receiver messages to the card, as the dashboard does. */
    @Subscribe
    public void onEvent(Event event) throws Exception {
        // Events with other actions are ignored. The payload is the receiver's raw JSON string,
        // parsed here and handed to the card; a null card would throw NullPointerException.
        if ("cast-message-received".equals(event.getAction())) {
            card.onMessage(new JSONObject((String) event.getData("cast-message")));
        }
    }

    @Before
    public void setUp() {
        // Dropping the cached instance makes getInstance rebuild it against this test's
        // application, so nothing carries over from a previous test's application.
        WidgetSettingsCompiler.instance = null;
        WidgetSettingsCompiler.getInstance(RuntimeEnvironment.getApplication());
        // Clears any route left selected, so each test starts disconnected.
        MediaRouter.getInstance(RuntimeEnvironment.getApplication()).unselect(0);
        // Empties the record of sent messages, which lives on a static list shared by all tests.
        Cast.sentMessages.clear();
        session = DashboardCastApplication.getDaoSession();
        // setup runs the dashboard through create, start and resume, giving a live content view
        // that cards can attach to.
        host = Robolectric.buildActivity(DashboardCastActivity.class).setup().get();
        container = (ViewGroup) host.findViewById(android.R.id.content);
        // tearDown must unregister, because the default bus is process-wide and would keep
        // delivering to this instance during later tests.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // Ends the session, so the next test's connect starts from nothing.
        CastManager.getInstance().teardown();
    }

    static void idle() {
        // Runs everything posted to the main looper. Delivered messages and connection callbacks
        // reach the UI this way in these tests.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The router callback is added before the route is selected, so the selection is observed.
     * Idling lets the connection complete. The sent list is then cleared, so messages sent while
     * connecting are not counted as the test's.
     */
    static void connect() {
        CastManager.getInstance().addCallback();
        CastManager.getInstance().selectRouteById("stand-in-cast-device");
        idle();
        assertTrue(CastManager.getInstance().isConnected());
        Cast.sentMessages.clear();
    }

    static JSONObject lastSent() throws Exception {
        // Parses the newest entry. Throws IndexOutOfBoundsException when nothing has been sent
        // since the last clear.
        return new JSONObject(Cast.sentMessages.get(Cast.sentMessages.size() - 1).message);
    }

    private String text(int id) {
        return ((TextView) card.getCardView().findViewById(id)).getText().toString();
    }

    @Test
    public void audioCardShowsPlaybackAndSendsMediaCommands() throws Exception {
        AudioWidget audio = new AudioWidget();
        // Inserting assigns the row id that the card loads by.
        session.getAudioWidgetDao().insert(audio);
        card = new AudioWidgetCard(host, audio.getId(), container);
        container.addView(card.getCardView());
        // With no session, the info line shows the not-connected text.
        assertEquals(host.getString(R.string.media_status_not_connected), text(R.id.audio_widget_media_info));
        connect();

        Cast.deliverMessage(NAMESPACE, "{\"type\":\"media\",\"action\":\"playing\",\"title\":\"Morning news\",\"artist\":\"Radio\"}");
        // Times are in seconds: 65 shows as 01:05, while 3600 is an hour and shows as 01:00:00.
        Cast.deliverMessage(NAMESPACE, "{\"type\":\"media\",\"action\":\"updatetime\",\"currentTime\":65,\"duration\":3600}");
        // Delivered messages wait on the main looper, and nothing on the card changes until it is
        // idled.
        idle();
        // Title and artist are joined with a dash.
        assertEquals("Morning news - Radio", text(R.id.audio_widget_media_info));
        assertEquals("01:05 / 01:00:00", text(R.id.audio_widget_media_time));
        assertTrue(card.getCardView().findViewById(R.id.audio_widget_play_button).isShown());

        // Because playback was reported as playing, the play button sends pause.
        card.getCardView().findViewById(R.id.audio_widget_play_button).performClick();
        assertEquals("pause", lastSent().getString("command"));
        card.getCardView().findViewById(R.id.audio_widget_next_button).performClick();
        assertEquals("next", lastSent().getString("command"));

        // Error code 2 is shown as the network error text, and the playback controls are hidden.
        Cast.deliverMessage(NAMESPACE, "{\"type\":\"media\",\"action\":\"error\",\"errorCode\":2}");
        idle();
        assertEquals(host.getString(R.string.media_error_network), text(R.id.audio_widget_error));
        assertEquals(View.GONE, card.getCardView().findViewById(R.id.audio_widget_controls).getVisibility());
        // Disconnecting restores the not-connected text without any message from the receiver.
        card.onDisconnect();
        assertEquals(host.getString(R.string.media_status_not_connected), text(R.id.audio_widget_media_info));
    }

    @Test
    public void mapCardShowsTheRouteAndItsControlScreenMovesTheCamera() throws Exception {
        MapWidget map = new MapWidget();
        map.setMapType("directions");
        map.setStartLocationName("1 Station Road");
        map.setEndLocationName("9 Harbour Lane");
        map.setDirectionsMode("cycling");
        session.getMapWidgetDao().insert(map);
        card = new MapWidgetCard(host, map.getId(), container);
        container.addView(card.getCardView());
        assertEquals("9 Harbour Lane", text(R.id.map_widget_destination_info));
        connect();

        // This message carries the next id, so the card must ignore it. The error view staying
        // gone below shows that messages are filtered by widgetId.
        Cast.deliverMessage(NAMESPACE, "{\"type\":\"map\",\"widgetId\":" + (map.getId() + 1) + ",\"action\":\"error\",\"error\":\"Other map\"}");
        Cast.deliverMessage(NAMESPACE, "{\"type\":\"map\",\"widgetId\":" + map.getId() + ",\"action\":\"loaded\",\"mapType\":\"directions\","
                + "\"directions\":{\"routeInfo\":\"Via the park\",\"departTime\":\"8:00\",\"arrivalTime\":\"8:25\",\"travelDuration\":\"25 min\",\"distance\":\"6 km\"}}");
        idle();
        // Duration and distance are joined by a dash, and route, departure and arrival are placed
        // on separate lines.
        assertEquals("25 min - 6 km", text(R.id.map_widget_travel_time_info));
        assertEquals("Via the park\n8:00\n8:25", text(R.id.map_widget_travel_route_info));
        assertEquals(View.GONE, card.getCardView().findViewById(R.id.map_widget_error).getVisibility());

        card.getCardView().findViewById(R.id.open_map_cast_control).performClick();
        // Robolectric records the intent instead of launching it, so the control screen is built
        // by hand from that intent.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(MapCastControlActivity.class.getName(), started.getComponent().getClassName());
        MapCastControlActivity control = Robolectric.buildActivity(MapCastControlActivity.class, started).setup().get();
        // Opening the control screen asks the receiver for the current camera, addressed to this
        // map's widgetId.
        JSONObject ask = lastSent();
        assertEquals("getcamerainfo", ask.getString("action"));
        assertEquals((long) map.getId(), ask.getLong("widgetId"));

        control.findViewById(R.id.map_control_zoom_in).performClick();
        assertEquals("updatecamera", lastSent().getString("action"));
        // One zoom-in press is sent as a zoom change of 1.
        assertEquals(1, lastSent().getJSONObject("data").getInt("zoom"));
        ((RadioButton) control.findViewById(R.id.map_control_step_large)).setChecked(true);
        control.findViewById(R.id.map_control_pan_left).performClick();
        // With the large step chosen, panning left is sent as -500 on the x axis.
        assertEquals(-500, lastSent().getJSONObject("data").getInt("panX"));

        // After the session ends, control clicks must send nothing. The count is taken after
        // idling and compared with the count after the click.
        CastManager.getInstance().teardown();
        idle();
        int sent = Cast.sentMessages.size();
        control.findViewById(R.id.map_control_pan_up).performClick();
        assertEquals(sent, Cast.sentMessages.size());
    }

    @Test
    public void noteCardShowsEditWhenLoadedAndOpensTheEditorWithRequest900() throws Exception {
        // The content is stored as HTML markup.
        NoteWidget note = new NoteWidget(null, null, "<b>Hello</b>", 14, 10);
        session.getNoteWidgetDao().insert(note);
        card = new NoteWidgetCard(host, note.getId(), container);
        container.addView(card.getCardView());
        View edit = card.getCardView().findViewById(R.id.open_note_content_editor);
        // The loaded message is built by hand instead of delivered, so no connection is needed for
        // the edit button to appear.
        card.onMessage(new JSONObject().put("type", "note").put("widgetId", note.getId()).put("action", "loaded"));
        assertEquals(View.VISIBLE, edit.getVisibility());

        edit.performClick();
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        // The card starts the editor for a result on the host activity, so the host's result
        // handling receives the reply.
        assertEquals(900, request.requestCode);
        assertEquals(RichTextEditorActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals("<b>Hello</b>", request.intent.getStringExtra("extra-editor-content"));
        assertEquals((long) note.getId(), request.intent.getLongExtra("extra-widget-id", -1));

        // the home screen saves what the editor returns and tells the TV
        connect();
        // Connecting first lets the host's result handler send the update. The result carries the
        // widget id that is used to find the row.
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("extra-editor-content", "<i>Bye</i>").putExtra("extra-widget-id", (long) note.getId()));
        assertEquals("<i>Bye</i>", session.getNoteWidgetDao().load(note.getId()).getContent());
        boolean told = false;
        // The update need not be the newest message, so the whole list is searched.
        for (Cast.SentMessage sent : Cast.sentMessages) {
            told |= sent.message.contains("\"update-content\"");
        }
        assertTrue(told);

        card.onDisconnect();
        // Disconnecting hides the edit button again.
        assertEquals(View.GONE, edit.getVisibility());
    }

    @Test
    public void noteEditorTellsTheTvAboutChangesToASavedNote() throws Exception {
        NoteWidget note = new NoteWidget(null, null, "Old", 14, 10);
        session.getNoteWidgetDao().insert(note);
        // Widget row pointing at the note. Its id is passed as edit_id and the note's id as
        // widget_id.
        Widget widget = new Widget(null, note.getId(), "Shopping", "note", 0, 1);
        session.getWidgetDao().insert(widget);
        connect();

        EditNoteWidgetActivity editor = Robolectric.buildActivity(EditNoteWidgetActivity.class, new Intent()
                .putExtra("edit", true).putExtra("edit_id", widget.getId()).putExtra("widget_id", note.getId())).setup().get();
        SeekBar fontSize = (SeekBar) editor.findViewById(R.id.font_size_seekbar);
        // The update is sent from onStopTrackingTouch, which is called directly because no real
        // drag happens. Progress 8 goes out as font size 18.
        fontSize.setProgress(8);
        ((SeekBar.OnSeekBarChangeListener) editor).onStopTrackingTouch(fontSize);
        JSONObject update = lastSent();
        assertEquals("note", update.getString("widgetType"));
        assertEquals((long) note.getId(), update.getLong("widgetId"));
        assertEquals("update-font-size", update.getString("action"));
        assertEquals(18, update.getJSONObject("data").getInt("fontSize"));

        editor.findViewById(R.id.note_content_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        // This result carries only content, yet the editor still sends update-content for the
        // saved note.
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("extra-editor-content", "New"));
        assertEquals("update-content", lastSent().getString("action"));
    }
}
