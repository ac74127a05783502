package com.torrira.dashboardcast.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v7.media.MediaRouter;

import com.torrira.dashboardcast.DashboardCastApplication;
import com.torrira.dashboardcast.database.NoteWidget;
import com.torrira.dashboardcast.database.Widget;
import com.torrira.dashboardcast.utils.CalendarDataLoader;
import com.torrira.dashboardcast.utils.CastManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DashboardServerTest {

    /** One event instance, as the device calendar would give it. */
    public static class CalendarProvider extends ContentProvider {
        /**
         * Holds the last cursor handed out, so a case can check afterwards that the server closed
         * it.
         */
        static Cursor served;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The columns follow the caller's projection, so the row fits whatever the server asks
            // for. Any column not matched below gets null.
            MatrixCursor cursor = new MatrixCursor(projection);
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : projection) {
                if (CalendarContract.Instances.TITLE.equals(column)) {
                    row.add("Dentist");
                } else if (CalendarContract.Instances.CALENDAR_COLOR.equals(column)) {
                    // 0xFF336699 is negative as a Java int, so this string starts with a minus
                    // sign. The calendar case expects the route to turn it into #336699.
                    row.add(String.valueOf(0xFF336699));
                } else if (CalendarContract.Instances.CALENDAR_ID.equals(column)) {
                    row.add(3);
                } else if (CalendarContract.Instances.BEGIN.equals(column)) {
                    row.add(1000L);
                } else {
                    row.add(null);
                }
            }
            served = cursor;
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private DashboardServer server;

    @Before
    public void connect() {
        // Unselecting first means the selection below starts from no active route.
        MediaRouter.getInstance(RuntimeEnvironment.getApplication()).unselect(0);
        CastManager.getInstance().addCallback();
        CastManager.getInstance().selectRouteById("stand-in-cast-device");
        // Runs the route callbacks posted to the main looper, so the server is up before running
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        server = DashboardServer.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(server.running);
    }

    @After
    public void disconnect() {
        CastManager.getInstance().teardown();
        // Teardown must also have stopped the server.
        assertFalse(server.running);
    }

    private String get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port + path).openConnection();
        connection.setReadTimeout(5000);
        // Responses with code 400 or above carry their body on the error stream; getInputStream
        // would throw for them.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until read returns -1 at the end of the body.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        // The result looks like "200 {...}". Callers drop four characters to reach the body, which
        // assumes a three-digit code.
        return connection.getResponseCode() + " " + out.toString("UTF-8");
    }

    @Test
    public void routesAnswerTheTvPage() throws Exception {
        Widget widget = new Widget(null, 1L, "Notes", "note", 0, 1);
        // The widget is inserted first so its generated id can link the note row.
        DashboardCastApplication.getDaoSession().getWidgetDao().insert(widget);
        NoteWidget note = new NoteWidget(null, widget.getId(), "<b>Milk</b>", 14, 10);
        DashboardCastApplication.getDaoSession().getNoteWidgetDao().insert(note);

        JSONObject widgets = new JSONObject(get("/widgets").substring(4));
        assertTrue(widgets.getBoolean("success"));
        assertEquals("Notes", widgets.getJSONObject("widgets").getJSONArray("widgets").getJSONObject(0).getString("name"));

        JSONObject backgrounds = new JSONObject(get("/backgrounds").substring(4));
        // No background settings are stored in this case, so showImages comes out true by default.
        assertTrue(backgrounds.getJSONObject("backgrounds").getBoolean("showImages"));

        JSONObject content = new JSONObject(get("/note?widgetId=" + note.getId()).substring(4));
        assertEquals("<b>Milk</b>", content.getString("content"));
    }

    @Test
    public void calendarEventsComeFromTheCalendarProvider() throws Exception {
        // The permission must be granted before the request, or the route gets no cursor, as
        // noteRouteRefusesUnknownAndMissingIds shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);

        JSONObject events = new JSONObject(get("/calendar-events").substring(4));
        assertTrue(events.getBoolean("success"));
        JSONObject event = events.getJSONArray("events").getJSONObject(0);
        assertEquals("Dentist", event.getString("title"));
        assertEquals("#336699", event.getString("color"));
        // The calendar id 3 from the provider's row comes out as calendarID.
        assertEquals(3, event.getInt("calendarID"));
        // the server answers one request at a time, so the first one has finished after this one
        get("/note");
        assertTrue(CalendarProvider.served.isClosed());
    }

    @Test
    public void noteRouteRefusesUnknownAndMissingIds() throws Exception {
        // An unknown id and a missing id both give status 500 with a plain-text body, not JSON.
        assertEquals("500 Error : unable to find note widget at specified id", get("/note?widgetId=999"));
        assertEquals("500 Error : invalid widget id", get("/note"));
        // without the calendar permission there is no cursor
        assertEquals(500, new JSONObject(get("/calendar-events").substring(4)).getInt("code"));
    }
}
