/*
 * Remote control for a map widget shown on the TV, opened from the map card with the map row's id
 * in "extra-map-id". Pan buttons move the receiver's map camera by the chosen step (AdsState's
 * small, medium or large step, in screen pixels) and zoom buttons change its zoom level by one;
 * each tap is sent as an "updatecamera" map message. On resume it asks the receiver for the
 * current camera ("getcamerainfo"). Without a cast connection nothing is sent and a snackbar says
 * so.
 */
package com.torrira.dashboardcast.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.torrira.dashboardcast.DashboardCastApplication;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.database.MapWidget;
import com.torrira.dashboardcast.database.Widget;
import com.torrira.dashboardcast.utils.AdsState;
import com.torrira.dashboardcast.utils.CastManager;

import app.logging.ErrorReporter;

import org.json.JSONException;
import org.json.JSONObject;

public class MapCastControlActivity extends BaseActivity implements View.OnClickListener {

    private long mapId;
    private CastManager castManager;
    private RadioGroup stepChoice;
    private TextView statusText;

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setupActivityWithResId(savedInstanceState, R.layout.map_cast_control_activity, R.string.map_cast_control_title);

        mapId = getIntent().getLongExtra("extra-map-id", -1L);
        castManager = CastManager.getInstance();

        statusText = (TextView) findViewById(R.id.map_control_status_text);
        MapWidget mapWidget = DashboardCastApplication.getDaoSession().getMapWidgetDao().load(mapId);
        if (mapWidget != null && mapWidget.getWidgetId() != null) {
            Widget widget = DashboardCastApplication.getDaoSession().getWidgetDao().load(mapWidget.getWidgetId());
            if (widget != null) {
                statusText.setText(widget.getName());
            }
        }

        stepChoice = (RadioGroup) findViewById(R.id.map_control_step_choice);

        findViewById(R.id.map_control_pan_up).setOnClickListener(this);
        findViewById(R.id.map_control_pan_down).setOnClickListener(this);
        findViewById(R.id.map_control_pan_left).setOnClickListener(this);
        findViewById(R.id.map_control_pan_right).setOnClickListener(this);
        findViewById(R.id.map_control_zoom_in).setOnClickListener(this);
        findViewById(R.id.map_control_zoom_out).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (castManager != null && castManager.isConnected()) {
            castManager.sendMapMessage(AdsState.GET_CAMERA_INFO, mapId, null);
        }
    }

    /**
     * The pan step in pixels for the checked size; medium when none is checked.
     */
    private int panStep() {
        int checked = stepChoice.getCheckedRadioButtonId();
        if (checked == R.id.map_control_step_small) {
            return Integer.parseInt(AdsState.SEEK_STEP_SMALL);
        } else if (checked == R.id.map_control_step_large) {
            return Integer.parseInt(AdsState.SEEK_STEP_LARGE);
        }
        return Integer.parseInt(AdsState.SEEK_STEP_MEDIUM);
    }

    @Override
    public void onClick(View view) {
        ErrorReporter.log("Map control button pressed");
        if (castManager == null || !castManager.isConnected()) {
            Snackbar.make(statusText, R.string.map_status_not_connected, Snackbar.LENGTH_LONG).show();
            return;
        }

        int step = panStep();
        JSONObject camera = new JSONObject();
        try {
            int id = view.getId();
            if (id == R.id.map_control_pan_up) {
                camera.put("panX", 0).put("panY", -step);
            } else if (id == R.id.map_control_pan_down) {
                camera.put("panX", 0).put("panY", step);
            } else if (id == R.id.map_control_pan_left) {
                camera.put("panX", -step).put("panY", 0);
            } else if (id == R.id.map_control_pan_right) {
                camera.put("panX", step).put("panY", 0);
            } else if (id == R.id.map_control_zoom_in) {
                camera.put("zoom", 1);
            } else if (id == R.id.map_control_zoom_out) {
                camera.put("zoom", -1);
            }
        } catch (JSONException e) {
            ErrorReporter.error(e, null);
        }
        castManager.sendMapMessage(AdsState.UPDATE_CAMERA, mapId, camera);
    }
}
