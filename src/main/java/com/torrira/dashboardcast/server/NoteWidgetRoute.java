/*
 * Returns one note widget's content as JSON, chosen by the widgetId query value. The id is checked
 * and loaded through the note widget DAO. A Gson serializer writes success, id and content, and
 * that text is parsed again into a JSONObject to send. A bad id, a missing widget and a JSON error
 * each give a 500 reply with a plain-text message.
 */
package com.torrira.dashboardcast.server;

import app.logging.ErrorReporter;

import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.torrira.dashboardcast.DashboardCastApplication;
import com.torrira.dashboardcast.database.NoteWidget;
import com.torrira.dashboardcast.database.NoteWidgetDao;

import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

public final class NoteWidgetRoute implements HttpServerRequestCallback {

    final DashboardServer server;

    public NoteWidgetRoute(DashboardServer server) {
        this.server = server;
    }

    @Override
    public final void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        response.getHeaders().set("Access-Control-Allow-Origin", "https://www.webapp.example");

        String widgetId = request.getQuery().getString("widgetId");
        // Only digits that fit a long are taken as an id; anything else is an invalid id.
        if (widgetId != null && widgetId.matches("[0-9]{1,18}")) {
            NoteWidgetDao noteWidgetDao = DashboardCastApplication.getDaoSession().getNoteWidgetDao();
            // For example, widgetId=42 loads key 42, while "-1" or "abc" fail the pattern and get
            // the invalid id reply.
            NoteWidget noteWidget = noteWidgetDao.load(Long.parseLong(widgetId));
            if (noteWidget != null) {
                // The serializer is registered for NoteWidget, so it alone decides the output, and
                // the class's own fields are not written directly.
                Gson gson = new GsonBuilder().registerTypeAdapter(NoteWidget.class, new JsonSerializer() {
                    @Override
                    public final JsonElement serialize(Object object, Type type, JsonSerializationContext context) {
                        NoteWidget noteWidget = (NoteWidget) object;
                        JsonObject json = new JsonObject();
                        json.addProperty("success", true);
                        json.addProperty("id", noteWidget.getId());
                        json.addProperty("content", noteWidget.getContent());

                        return json;
                    }
                }).create();
                try {
                    // The round trip through text turns Gson's output into the JSONObject type
                    // that response.send takes.
                    JSONObject responseObject = new JSONObject(gson.toJson(noteWidget));
                    response.send(responseObject);
                } catch (JSONException e) {
                    ErrorReporter.error(e, null);
                    response.code(500);
                    response.send("Error 500");
                }
            } else {
                response.code(500);
                response.send("Error : unable to find note widget at specified id");
            }
        } else {
            response.code(500);
            response.send("Error : invalid widget id");
        }
    }
}
