package com.torrira.dashboardcast.server;

import c.a.a_2;

import com.f.a.c.c.b_2;
import com.f.a.c.c.d;
import com.f.a.c.c.g;
import com.torrira.dashboardcast.utils.WidgetSettingsCompiler;

import org.json.JSONException;
import org.json.JSONObject;

public final class WidgetsRoute implements g {
    final DashboardServer server;

    public WidgetsRoute(DashboardServer server) {
        this.server = server;
    }

    @Override
    public final void a(b_2 request, d response) {
        response.f().b("Access-Control-Allow-Origin", "https://www.webapp.example");

        WidgetSettingsCompiler compiler = WidgetSettingsCompiler.instance;
        try {
            JSONObject responseObject = new JSONObject();

            JSONObject widgets = compiler.buildWidgetsJson();
            responseObject.put("success", true);
            responseObject.put("widgets", widgets);

            response.a(responseObject);
        } catch (JSONException e) {
            a_2.a(e, null);
            response.c();
            response.a("Error 500");
        }
    }
}
