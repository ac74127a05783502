/*
 * Runs the cast flow end to end under Robolectric. connect() starts the home screen, taps its Cast
 * button and starts the notification service that the tap requested. The tests read outgoing
 * messages from Cast.sentMessages and push incoming ones through Cast.deliverMessage. During each
 * test the instance is registered on the default EventBus and keeps every Event it receives. setUp
 * and tearDown reset the media route, the sent list and CastManager, so no connection or message
 * carries over between tests.
 */
package com.torrira.dashboardcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.cast.Cast;
import com.torrira.dashboardcast.database.ClockWidget;
import com.torrira.dashboardcast.database.DaoSession;
import com.torrira.dashboardcast.database.Widget;
import com.torrira.dashboardcast.events.Event;
import com.torrira.dashboardcast.server.DashboardServer;
import com.torrira.dashboardcast.utils.CastManager;
import com.torrira.dashboardcast.utils.CastNotificationService;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CastTest {

    /**
     * The first outgoing message must use this namespace, and incoming messages are delivered on
     * it.
     */
    static final String NAMESPACE = "urn:x-cast:com.torrira.dashboardcast";

    /**
     * Filled by onEvent, which EventBus calls only between setUp and tearDown.
     */
    private final List<Event> events = new ArrayList<Event>();

    @Subscribe
    public void onEvent(Event event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        // Unselects any route an earlier test left selected, so the Cast button starts a fresh
        // connection.
        MediaRouter.getInstance(RuntimeEnvironmentHolder.app()).unselect(0);
        Cast.sentMessages.clear();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        CastManager.getInstance().teardown();
    }

    static void idle() {
        // Runs the tasks queued on the main looper, so posted UI work and callbacks finish before
        // the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The home screen with its cast button tapped, and the notification service the system starts. */
    static ServiceController<CastNotificationService> connect() {
        ActivityController<DashboardCastActivity> home = Robolectric.buildActivity(DashboardCastActivity.class).setup();
        idle();
        Button button = null;
        // Looks through the action bar's touchable views for a Button whose text is exactly Cast;
        // if several match, the last one is kept.
        for (View view : home.get().findViewById(R.id.actionBar).getTouchables()) {
            if (view instanceof Button && "Cast".contentEquals(((Button) view).getText())) {
                button = (Button) view;
            }
        }
        assertNotNull("cast button", button);
        button.performClick();
        idle();
        // Robolectric records startService calls instead of running them, so the service is built
        // by hand from the intent the click produced.
        Intent started = shadowOf(RuntimeEnvironmentHolder.app()).getNextStartedService();
        assertNotNull("notification service started", started);
        // Delivers that intent with no flags and start id 1, as a first start would.
        ServiceController<CastNotificationService> service = Robolectric.buildService(CastNotificationService.class, started).create().startCommand(0, 1);
        idle();
        return service;
    }

    public static JSONObject lastSent(String type) throws Exception {
        // Walks backwards so the newest message of the given type is returned, or null if none was
        // sent. Every recorded message must parse as JSON with a type field, or getString throws.
        for (int i = Cast.sentMessages.size() - 1; i >= 0; i--) {
            JSONObject json = new JSONObject(Cast.sentMessages.get(i).message);
            if (type.equals(json.getString("type"))) {
                return json;
            }
        }
        return null;
    }

    @Test
    public void castButtonConnectsLaunchesTheReceiverAndSendsTheSavedWidgets() throws Exception {
        DaoSession session = DashboardCastApplication.getDaoSession();
        ClockWidget clock = new ClockWidget();
        clock.setTimezone("Asia/Tokyo");
        session.getClockWidgetDao().insert(clock);
        Widget widget = new Widget(null, clock.getId(), "Tokyo", "clock", 0, 1);
        session.getWidgetDao().insert(widget);

        connect();
        // the widgets go out once the accounts are compiled, which may take a worker thread
        for (int i = 0; i < 200 && lastSent("widgets") == null; i++) {
            Thread.sleep(10);
            idle();
        }

        assertTrue(CastManager.getInstance().isConnected());
        assertTrue(DashboardServer.getInstance(RuntimeEnvironmentHolder.app()).running);
        JSONObject widgets = lastSent("widgets");
        assertNotNull("widgets sent", widgets);
        assertEquals(NAMESPACE, Cast.sentMessages.get(0).namespace);
        JSONArray list = widgets.getJSONArray("widgets");
        assertEquals(1, list.length());
        assertEquals("Tokyo", list.getJSONObject(0).getString("name"));
        assertEquals("Asia/Tokyo", widgets.getJSONArray("clockWidgets").getJSONObject(0).getString("timezone"));
        // The widgets payload also carries settings, whose serverInfo must report the server as
        // started, in line with the running flag above.
        assertTrue(widgets.getJSONObject("settings").getJSONObject("serverInfo").getBoolean("started"));
        assertNotNull("backgrounds sent", lastSent("backgrounds"));
        // Puts every collected event into the failure message, so a missing cast-connected event
        // shows what arrived instead.
        assertTrue(events.toString(), hasAction("cast-connected"));
    }

    @Test
    public void receiverMessagesReachSubscribersAndTheNotificationFollowsPlayback() throws Exception {
        ServiceController<CastNotificationService> service = connect();

        String playing = "{\"type\":\"media\",\"action\":\"playing\",\"title\":\"Morning news\"}";
        assertTrue(Cast.deliverMessage(NAMESPACE, playing));
        idle();
        Event received = null;
        // Keeps the last cast-message-received event, whose cast-message data must be the raw JSON
        // string exactly as delivered.
        for (Event event : events) {
            if ("cast-message-received".equals(event.getAction())) {
                received = event;
            }
        }
        assertNotNull(received);
        assertEquals(playing, received.getData("cast-message"));
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        // The notification is read again after each media message: playing offers Pause as the
        // first action, and stopped switches it to Play.
        assertEquals("Pause", shown.actions[0].title.toString());

        Cast.deliverMessage(NAMESPACE, "{\"type\":\"media\",\"action\":\"stopped\",\"title\":\"Morning news\"}");
        idle();
        shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Play", shown.actions[0].title.toString());
    }

    private boolean hasAction(String action) {
        for (Event event : events) {
            if (action.equals(event.getAction())) {
                return true;
            }
        }
        return false;
    }
}
