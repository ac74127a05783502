/*
 * Answers with the calendar event instances from the calendar data loader as a JSON array. Each
 * cursor row becomes one object holding calendar id, title, start, end, location, all-day flag,
 * duration and a hex color. A null cursor gives a 500 reply whose body is still JSON with success
 * false. A JSON error gives a plain-text 500. A non-null cursor is closed in the finally block on
 * every path.
 */
package com.torrira.dashboardcast.server;

import android.database.Cursor;

import app.logging.ErrorReporter;

import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.torrira.dashboardcast.utils.AdsState;
import com.torrira.dashboardcast.utils.CalendarDataLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CalendarEventsRoute implements HttpServerRequestCallback {

    final DashboardServer server;

    public CalendarEventsRoute(DashboardServer server) {
        this.server = server;
    }

    @Override
    public final void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        response.getHeaders().set("Access-Control-Allow-Origin", "https://www.webapp.example");
        JSONObject responseObject = new JSONObject();

        Cursor cursor = CalendarDataLoader.queryInstances(this.server.context);
        try {
            if (cursor != null) {
                JSONArray array = new JSONArray();
                int calIdCol, titleCol, beginCol, endCol, durationCol, locationCol, allDayCol;

                // Puts the cursor before the first row so the loop's moveToNext starts at row one.
                cursor.moveToPosition(-1);

                while (cursor.moveToNext()) {
                    JSONObject eventObj = new JSONObject();

                    String color = cursor.getString(cursor.getColumnIndex("calendar_color"));
                    // A null or empty color stays 0 before hex conversion. Otherwise the text is
                    // read as a decimal int, so "-16776961" gives -16776961.
                    Integer colorInt = 0;
                    if (color != null && !color.equals("")) {
                        colorInt = Integer.parseInt(color);
                    }
                    String hexColor = AdsState.toHexColor(colorInt);
                    // Column indexes are looked up again on each row, though they stay the same
                    // for one cursor.
                    calIdCol = cursor.getColumnIndex("calendar_id");
                    titleCol = cursor.getColumnIndex("title");
                    beginCol = cursor.getColumnIndex("begin");
                    endCol = cursor.getColumnIndex("end");
                    locationCol = cursor.getColumnIndex("eventLocation");
                    durationCol = cursor.getColumnIndex("duration");
                    allDayCol = cursor.getColumnIndex("allDay");

                    eventObj.put("calendarID", cursor.getInt(calIdCol));
                    eventObj.put("title", cursor.getString(titleCol));
                    // Start and end are sent as the cursor's text form, with no date conversion.
                    eventObj.put("start", cursor.getString(beginCol));
                    eventObj.put("location", cursor.getString(locationCol));

                    eventObj.put("end", cursor.getString(endCol));
                    eventObj.put("allDay", cursor.getString(allDayCol));
                    eventObj.put("duration", cursor.getString(durationCol));
                    eventObj.put("color", hexColor);

                    array.put(eventObj);
                }

                responseObject.put("success", true);
                responseObject.put("events", array);
            } else {
                responseObject.put("success", false);
                responseObject.put("code", 500);

                response.code(500);
            }

            response.send(responseObject);
        } catch (JSONException e) {
            ErrorReporter.error(e, null);
            response.code(500);
            // code() reads back the 500 just set, so the body is "Error 500".
            response.send("Error " + response.code());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
