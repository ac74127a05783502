/*
 * Robolectric tests that drive the clock editor through its views, then read back the rows it
 * saved through the application's DAO session. One test builds a new clock from nothing. The other
 * seeds a widget row and a clock row and connects the cast manager to the first media route. It
 * then checks the JSON messages recorded in Cast.sentMessages while editing, and the stored zone
 * after picking Automatic. tearDown drops the cast connection and the selected route after every
 * test, so no test starts connected.
 */
package com.torrira.dashboardcast.widgets.editors;

import static com.torrira.dashboardcast.widgets.editors.EditorTestSupport.confirm;
import static com.torrira.dashboardcast.widgets.editors.EditorTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.media.MediaRouter;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.cast.Cast;
import com.torrira.dashboardcast.DashboardCastApplication;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.database.ClockWidget;
import com.torrira.dashboardcast.database.DaoSession;
import com.torrira.dashboardcast.database.Widget;
import com.torrira.dashboardcast.utils.CastManager;
import com.torrira.dashboardcast.utils.TimeZoneList;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EditClockWidgetActivityTest {

    /**
     * Taken from the application's static getter; the tests read the new widget with
     * loadAll().get(0), so they expect the editor's row to be the first one returned.
     */
    private final DaoSession session = DashboardCastApplication.getDaoSession();

    @After
    public void tearDown() {
        // Undoes the connection that savedClockSendsLiveUpdates opens; unselect(0) then clears the
        // route selected on the shared MediaRouter.
        CastManager.getInstance().teardown();
        MediaRouter.getInstance(RuntimeEnvironment.getApplication()).unselect(0);
    }

    /** Picks the zone with this id in the editor's time zone dialog (row 0 is Automatic). */
    private static void chooseZone(EditClockWidgetActivity editor, String id) {
        // The dialog must be opened first, or getLatestAlertDialog would not return the zone
        // picker.
        editor.findViewById(R.id.timezone_button).performClick();
        List<TimeZoneList.TimeZoneItem> zones = TimeZoneList.getInstance(editor).zones;
        // Dialog rows are shifted by one from the zone list, so index i maps to row i + 1; if
        // "Asia/Tokyo" sat at index 5, row 6 is clicked. With no match row stays 0, which picks
        // Automatic, and with duplicate IDs the last match wins because the loop does not break.
        int row = 0;
        for (int i = 0; i < zones.size(); i++) {
            if (zones.get(i).timeZone.getID().equals(id)) {
                row = i + 1;
            }
        }
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
        // Runs the work the click posted on the main looper, so the status text and any cast
        // message exist before the caller asserts.
        idle();
    }

    /** Name, show-name and time zone are saved on the clock row. */
    @Test
    public void newClockSavesNameFlagAndZone() {
        EditClockWidgetActivity editor = EditorTestSupport.startNew(EditClockWidgetActivity.class);
        ((EditText) editor.findViewById(R.id.widget_name)).setText("Tokyo");
        // One tap is expected to turn show-name on, as asserted below.
        editor.findViewById(R.id.display_widget_name_button).performClick();
        chooseZone(editor, "Asia/Tokyo");
        // Only the end of the status text is checked; any prefix the editor adds in front of the
        // zone ID is ignored.
        assertTrue(((TextView) editor.findViewById(R.id.timezone_button_status_text)).getText().toString().endsWith("Asia/Tokyo"));
        confirm(editor);

        Widget widget = session.getWidgetDao().loadAll().get(0);
        // The widget row's getWidgetId holds the clock row's key, and the clock row's getWidgetId
        // points back to the widget, so the two rows link both ways.
        ClockWidget clock = session.getClockWidgetDao().load(widget.getWidgetId());
        assertEquals("clock", widget.getType());
        assertEquals("Tokyo", widget.getName());
        // A new clock is saved at height 1 without any height control being touched.
        assertEquals(1, (int) widget.getHeight());
        assertEquals("Asia/Tokyo", clock.getTimezone());
        assertTrue(clock.getShowName());
        assertEquals(widget.getId(), clock.getWidgetId());
    }

    /** Editing a saved clock shows its zone, sends each change to the TV, and Automatic stores no zone. */
    @Test
    public void savedClockSendsLiveUpdates() throws Exception {
        ClockWidget clock = new ClockWidget();
        clock.setTimezone("Europe/Paris");
        clock.setShowName(false);
        // The clock row is inserted first so its key can go into the widget row; its own link back
        // to the widget is left unset here.
        long clockId = session.getClockWidgetDao().insert(clock);
        long widgetId = session.getWidgetDao().insert(new Widget(null, clockId, "Paris", "clock", 0, 1));

        // Registering the callback and idling lets the router see its routes; route 0 is then
        // selected, and the connection is checked before editing so a later failure points at the
        // messages, not the link.
        CastManager.getInstance().addCallback();
        idle();
        MediaRouter router = MediaRouter.getInstance(RuntimeEnvironment.getApplication());
        router.selectRoute(router.getRoutes().get(0));
        idle();
        assertTrue(CastManager.getInstance().isConnected());
        // Earlier messages are dropped so the last two entries can only come from the edits below.
        Cast.sentMessages.clear();

        // edit_id receives the widget row key and widget_id the clock row key.
        EditClockWidgetActivity editor = EditorTestSupport.startEdit(EditClockWidgetActivity.class, widgetId, clockId);
        assertTrue(((TextView) editor.findViewById(R.id.timezone_button_status_text)).getText().toString().endsWith("Europe/Paris"));
        // The seeded row has showName false, so this tap turns it on.
        editor.findViewById(R.id.display_widget_name_button).performClick();
        chooseZone(editor, "Asia/Tokyo");
        idle();

        // The title update is expected just before the zone update; it names the clock row key as
        // widgetId and carries the saved name "Paris" with the new flag.
        JSONObject title = new JSONObject(Cast.sentMessages.get(Cast.sentMessages.size() - 2).message);
        JSONObject zone = new JSONObject(Cast.sentMessages.get(Cast.sentMessages.size() - 1).message);
        assertEquals("update-title", title.getString("action"));
        assertEquals(clockId, title.getLong("widgetId"));
        assertTrue(title.getJSONObject("data").getBoolean("showName"));
        assertEquals("Paris", title.getJSONObject("data").getString("name"));
        assertEquals("update-timezone", zone.getString("action"));
        assertEquals("Asia/Tokyo", zone.getJSONObject("data").getString("timezone"));

        editor.findViewById(R.id.timezone_button).performClick();
        // Row 0 is Automatic.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        confirm(editor);
        // Automatic is stored as a null zone, and the single clock row shows the edit updated it
        // rather than adding another.
        assertNull(session.getClockWidgetDao().load(clockId).getTimezone());
        assertEquals(1, session.getClockWidgetDao().loadAll().size());
    }
}
