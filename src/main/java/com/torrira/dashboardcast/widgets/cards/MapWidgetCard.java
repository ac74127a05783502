/*
 * Drives the map widget's card. The constructor loads the map widget record, fills the route
 * fields when the record's map type is "directions", and hides the travel info otherwise.
 * onMessage accepts only "map" messages for this card's widget id and switches the card among
 * loading, loaded-with-travel-info and error states; onDisconnect returns it to not connected. The
 * open-control button carries the widget id in its tag so onClick can start the control activity
 * for that map.
 */
package com.torrira.dashboardcast.widgets.cards;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrira.dashboardcast.DashboardCastApplication;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.activity.MapCastControlActivity;
import com.torrira.dashboardcast.database.MapWidget;

import app.logging.ErrorReporter;

import org.apache.commons.lang3.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class MapWidgetCard extends WidgetCard implements View.OnClickListener {

    /**
     * Loaded once in the constructor. Its map type, directions mode and location names are read
     * without null checks, so a record must exist for the widget id.
     */
    private MapWidget mapWidget = null;

    private ProgressBar loadingBar;

    private TextView statusText;

    private Button openControlButton;

    private LinearLayout travelInfoContainer;

    private TextView startLocationText;

    private TextView destinationText;

    private TextView travelTimeText;

    private TextView travelRouteText;

    private ImageView travelModeIcon;

    private TextView travelWarningText;

    private TextView errorText;

    public MapWidgetCard(Activity activity, long widgetId, ViewGroup containerLayout) {
        super(activity, widgetId, containerLayout, R.layout.map_widget_element_layout);

        mapWidget = DashboardCastApplication.getDaoSession().getMapWidgetDao().load(widgetId);

        loadingBar = (ProgressBar) cardView.findViewById(R.id.map_widget_loading);

        statusText = (TextView) cardView.findViewById(R.id.map_widget_status_text);
        statusText.setText(R.string.map_status_not_connected);

        openControlButton = (Button) cardView.findViewById(R.id.open_map_cast_control);
        // onClick reads this tag back and casts it to Long.
        openControlButton.setTag(mapWidget.getId());
        openControlButton.setOnClickListener(this);


        travelInfoContainer = (LinearLayout) cardView.findViewById(R.id.map_widget_travel_info_container);

        startLocationText = (TextView) cardView.findViewById(R.id.map_widget_start_location_info);
        destinationText = (TextView) cardView.findViewById(R.id.map_widget_destination_info);
        travelTimeText = (TextView) cardView.findViewById(R.id.map_widget_travel_time_info);
        travelRouteText = (TextView) cardView.findViewById(R.id.map_widget_travel_route_info);

        travelModeIcon = (ImageView) cardView.findViewById(R.id.map_widget_travel_mode_info);
        travelWarningText = (TextView) cardView.findViewById(R.id.map_widget_travel_warning);

        errorText = (TextView) cardView.findViewById(R.id.map_widget_error);

        // The record's stored map type decides whether the route fields are filled at all.
        if(mapWidget.getMapType().equals("directions")) {
            updateRouteDetails();
        }
        else {
            travelInfoContainer.setVisibility(View.GONE);
        }
    }


    /**
     * Messages need "type", "widgetId" and "action". If any is missing, the JSONException is
     * caught and reported and the card is left unchanged.
     */
    @Override
    public final void onMessage(JSONObject message) {

        try {
            if(!message.getString("type").equals("map"))
                return;

            long widgetId = message.getLong("widgetId");

            if(getWidgetId() != widgetId)
                return;

            String action = message.getString("action");

            if(action.equals("loading")) {
                showMapLoading(message);
            }
            else if(action.equals("updateinfo") || action.equals("loaded")) {

                // The message's mapType, read as "" when absent, decides only whether travel
                // details are parsed. Whether the container is shown is decided later from the
                // stored record.
                String mapType = message.optString("mapType");

                if(mapType.equals("directions")) {

                    try {
                        // getJSONObject and getString throw if "directions", "departTime",
                        // "travelDuration" or "distance" is missing. The inner catch reports it
                        // and skips the rest of the travel update, while the status and loading
                        // views below still change.
                        JSONObject travelInfo = message.getJSONObject("directions");

                        String routeInfo = "";
                        routeInfo = routeInfo + travelInfo.optString("routeInfo");

                        // Builds the route text line by line. For example, routeInfo "via A1",
                        // departTime "08:00" and arrivalTime "08:45" give "via A1\n08:00\n08:45".
                        // An empty routeInfo and empty departTime give "\n08:45".
                        String startTime = travelInfo.getString("departTime");

                        if(!StringUtils.isEmpty(startTime)) {

                            String separator = "";
                            if(!routeInfo.isEmpty()) {
                                separator = "\n";
                            }
                            routeInfo = routeInfo + separator + travelInfo.optString("departTime");
                        }

                        routeInfo = routeInfo + "\n" + travelInfo.optString("arrivalTime");

                        // Joins duration and distance, so "25 min" and "12 km" become "25 min - 12
                        // km".
                        String travelTime = travelInfo.getString("travelDuration") + " - " + travelInfo.getString("distance");

                        travelTimeText.setText(travelTime);
                        travelRouteText.setText(routeInfo);

                        String travelWarnings = travelInfo.optString("warnings");

                        // Warnings are optional, and the warning text is shown only when
                        // non-empty.
                        if(!StringUtils.isEmpty(travelWarnings)) {
                            travelWarningText.setText(travelWarnings);
                            travelWarningText.setVisibility(View.VISIBLE);
                        }
                        else {
                            travelWarningText.setVisibility(View.GONE);
                        }

                    }
                    catch (JSONException e) {
                        ErrorReporter.error(e, null);
                    }
                }
                else {
                    travelInfoContainer.setVisibility(View.GONE);
                }

                statusText.setVisibility(View.GONE);
                errorText.setVisibility(View.GONE);

                // Runs after the else branch above, so a record of type "directions" shows the
                // container again even when the message's mapType differs. The static route fields
                // are then refreshed from the record.
                if(mapWidget.getMapType().equals("directions")) {
                    travelInfoContainer.setVisibility(View.VISIBLE);
                    updateRouteDetails();
                }

                loadingBar.setVisibility(View.GONE);
                openControlButton.setVisibility(View.VISIBLE);

                if(action.equals("loaded")) {
                    loadingBar.setVisibility(View.GONE);
                }
            }
            else if(action.equals("error")) {  // If error occurred

                // An error message with no "error" text, or an empty one, changes nothing on the
                // card.
                String errorMessage = message.optString("error");

                if(!StringUtils.isEmpty(errorMessage)) {

                    statusText.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.GONE);
                    travelInfoContainer.setVisibility(View.GONE);
                    travelWarningText.setVisibility(View.GONE);
                    openControlButton.setVisibility(View.VISIBLE);

                    errorText.setText(errorMessage);
                    errorText.setVisibility(View.VISIBLE);
                }
            }
        }
        catch (JSONException e) {
            ErrorReporter.error(e, null);
        }

    }


    /**
     * Hides every other part of the card, including the control button, so it cannot be used while
     * the map loads.
     */
    private void showMapLoading(JSONObject message) {

        statusText.setText(R.string.map_status_loading);
        statusText.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.GONE);
        travelInfoContainer.setVisibility(View.GONE);
        travelWarningText.setVisibility(View.GONE);
        openControlButton.setVisibility(View.GONE);
    }


    /**
     * Reads the stored record, not the message. A directions mode other than the four handled
     * leaves the icon as it was, and the mode must be non-null because equals is called on it.
     */
    private void updateRouteDetails() {

        startLocationText.setText(mapWidget.getStartLocationName());
        destinationText.setText(mapWidget.getEndLocationName());

        String travelMode = mapWidget.getDirectionsMode();
        if(travelMode.equals("walking")) {
            travelModeIcon.setImageResource(R.drawable.ic_maps_directions_walk);
        }
        else if(travelMode.equals("transit")) {
            travelModeIcon.setImageResource(R.drawable.ic_maps_directions_transit);
        }
        else if(travelMode.equals("driving")) {
            travelModeIcon.setImageResource(R.drawable.ic_maps_directions_driving);
        }
        else if(travelMode.equals("cycling")) {
            travelModeIcon.setImageResource(R.drawable.ic_maps_directions_cycling);
        }

    }


    /**
     * Shows only the not-connected status and hides the control button until a later message
     * brings it back.
     */
    @Override
    public final void onDisconnect() {

        statusText.setText(R.string.map_status_not_connected);
        statusText.setVisibility(View.VISIBLE);

        loadingBar.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);

        travelInfoContainer.setVisibility(View.GONE);
        travelWarningText.setVisibility(View.GONE);
        openControlButton.setVisibility(View.GONE);
    }


    /**
     * Starts the control activity with the map id from the button's tag as "extra-map-id".
     */
    @Override
    public final void onClick(View view) {
        if(view.getId() == R.id.open_map_cast_control) {
            ErrorReporter.log("Map control button pressed");

            Intent castControlIntent = new Intent(activity, MapCastControlActivity.class);
            castControlIntent.putExtra("extra-map-id", ((Long) view.getTag()).longValue());
            activity.startActivity(castControlIntent);
        }
    }

}
