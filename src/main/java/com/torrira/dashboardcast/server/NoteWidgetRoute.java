package com.torrira.dashboardcast.server;

import c.a.a_2;

import com.f.a.c.c.b_2;
import com.f.a.c.c.d;
import com.f.a.c.c.g;
import com.google.a.f;
import com.google.a.l;
import com.google.a.o;
import com.google.a.s;
import com.torrira.dashboardcast.DashboardCastApplication;
import com.torrira.dashboardcast.database.NoteWidget;
import com.torrira.dashboardcast.database.NoteWidgetDao;

import org.json.JSONException;
import org.json.JSONObject;

public final class NoteWidgetRoute implements g {

    final DashboardServer server;

    public NoteWidgetRoute(DashboardServer server) {
        this.server = server;
    }

    @Override
    public final void a(b_2 request, d response) {
        response.f().b("Access-Control-Allow-Origin", "https://www.webapp.example");

        String widgetId = request.e().a("widgetId");
        if (widgetId != null && !widgetId.isEmpty()) {
            NoteWidgetDao noteWidgetDao = DashboardCastApplication.getDaoSession().getNoteWidgetDao();
            NoteWidget noteWidget = noteWidgetDao.load(Long.parseLong(widgetId));
            if (noteWidget != null) {
                f gson = new com.google.a.g().a(NoteWidget.class, new s() {
                    @Override
                    public final l a(Object object) {
                        NoteWidget noteWidget = (NoteWidget) object;
                        o json = new o();
                        json.a("success", true);
                        json.a("id", noteWidget.getId());
                        json.a("content", noteWidget.getContent());

                        return json;
                    }
                }).a();
                try {
                    JSONObject responseObject = new JSONObject(gson.a(noteWidget));
                    response.a(responseObject);
                } catch (JSONException e) {
                    a_2.a(e, null);
                    response.c();
                    response.a("Error 500");
                }
            } else {
                response.c();
                response.a("Error : unable to find note widget at specified id");
            }
        } else {
            response.c();
            response.a("Error : invalid widget id");
        }
    }
}
