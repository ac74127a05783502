package com.torrira.dashboardcast.server;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.f.a.d_2;

public class DashboardServer {
    private static final String tag = DashboardServer.class.getSimpleName();
    private static DashboardServer instance;
    public com.f.a.c.c.a_2 server;
    public d_2 router;
    public boolean running = false;
    public int port = 0;
    public Context context;

    private DashboardServer(Context context) {
        this.context = context;
        this.server = new com.f.a.c.c.a_2();
        router = new d_2();
    }

    public static DashboardServer getInstance(Context context) {
        if (instance == null) {
            instance = new DashboardServer(context);
        }

        return instance;
    }

    public static String getIpAddress2(Context c) {
        WifiManager wm = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
        return ip;
    }

}
