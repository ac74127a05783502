/*
 * Answers a request with the compiled background settings, wrapped in a JSON object with a success
 * flag. The compiler is fetched with the server's context on each request. A JSON error is
 * reported and turned into a plain-text 500 reply.
 */
package com.torrira.dashboardcast.server;

import app.logging.ErrorReporter;

import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.torrira.dashboardcast.utils.WidgetSettingsCompiler;

import org.json.JSONException;
import org.json.JSONObject;

public final class BackgroundsRoute implements HttpServerRequestCallback {
    final DashboardServer server;

    public BackgroundsRoute(DashboardServer server) {
        this.server = server;
    }

    @Override
    public final void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        // Lets only the single named web origin read this reply from a browser.
        response.getHeaders().set("Access-Control-Allow-Origin", "https://www.webapp.example");

        JSONObject responseObject = new JSONObject();

        WidgetSettingsCompiler compiler = WidgetSettingsCompiler.getInstance(this.server.context);
        JSONObject backgrounds = compiler.buildBackgroundSettings();
        try {
            responseObject.put("success", true);
            responseObject.put("backgrounds", backgrounds);

            response.send(responseObject);
        } catch (JSONException e) {
            ErrorReporter.error(e, null);
            response.code(500);
            response.send("Error 500");
        }
    }
}
