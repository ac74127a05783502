package com.torrira.dashboardcast.server;

import c.a.a_2;

import com.f.a.c.c.b_2;
import com.f.a.c.c.d;
import com.f.a.c.c.g;
import com.torrira.dashboardcast.utils.WidgetSettingsCompiler;

import org.json.JSONException;
import org.json.JSONObject;

public final class BackgroundsRoute implements g {
    final DashboardServer server;

    public BackgroundsRoute(DashboardServer server) {
        this.server = server;
    }

    @Override
    public final void a(b_2 request, d response) {
        response.f().b("Access-Control-Allow-Origin", "https://www.webapp.example");

        JSONObject responseObject = new JSONObject();

        WidgetSettingsCompiler compiler = WidgetSettingsCompiler.getInstance(this.server.context);
        JSONObject backgrounds = compiler.buildBackgroundSettings();
        try {
            responseObject.put("success", true);
            responseObject.put("backgrounds", backgrounds);

            response.a(responseObject);
        } catch (JSONException e) {
            a_2.a(e, null);
            response.c();
            response.a("Error 500");
        }
    }
}
