/*
 * Keeps one HTTP server per process, serving four GET routes whose handlers read its shared
 * context. start registers the routes, listens on a system-chosen port and stores that port. The
 * running flag makes a second start return at once until stop clears it. getIpAddress formats the
 * device's Wi-Fi address as dotted text.
 */
package com.torrira.dashboardcast.server;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.http.server.AsyncHttpServer;

public class DashboardServer {
    private static final String tag = DashboardServer.class.getSimpleName();
    private static DashboardServer instance;
    public AsyncHttpServer server;
    public AsyncServer router;
    public boolean running = false;
    public int port = 0;
    public Context context;

    private DashboardServer(Context context) {
        this.context = context;
        this.server = new AsyncHttpServer();
        router = new AsyncServer();
    }

    public static DashboardServer getInstance(Context context) {
        if (instance == null) {
            // The first caller's context is kept, and contexts passed on later calls are ignored.
            instance = new DashboardServer(context);
        }

        return instance;
    }

    /** Serves the TV page's data on a free port, which is kept in port. */
    public void start() {
        if (running) {
            return;
        }
        server.get("/widgets", new WidgetsRoute(this));
        server.get("/backgrounds", new BackgroundsRoute(this));
        server.get("/calendar-events", new CalendarEventsRoute(this));
        server.get("/note", new NoteWidgetRoute(this));
        port = server.listen(router, 0).getLocalPort();
        running = true;
    }

    public void stop() {
        server.stop();
        running = false;
    }

    public static String getIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
    }

}
