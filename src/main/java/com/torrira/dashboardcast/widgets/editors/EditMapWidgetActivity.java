/*
 * Lets the user create or edit a map dashboard widget of type none, directions or weather, and
 * keeps each choice in fields and views until the confirm menu item writes them out. onCreate
 * binds the views and asks for fine location permission. It then either fills the controls from
 * the stored MapWidget through populateFields or sets defaults for a new widget. Click, spinner
 * and seek bar callbacks then change which panels are visible, the labels, and the fields
 * defaultLatLng, startLatLng, endLatLng, directionsMode, pathColor and overlayType, while picked
 * places come back through onActivityResult under request codes 101 to 103. On save,
 * onOptionsItemSelected copies the settings for the chosen type into mapWidget, stores it, links
 * it both ways with the base widget saved by the superclass, and finishes.
 */
package com.torrira.dashboardcast.widgets.editors;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.internal.zzaue;
import com.google.android.gms.maps.model.LatLng;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.database.MapWidget;
import com.torrira.dashboardcast.database.MapWidgetDao;

import app.logging.ErrorReporter;

/**
 * The activity is the listener for its own buttons, spinner and sliders, so each callback below
 * picks its branch by comparing the view id.
 */
public class EditMapWidgetActivity extends EditWidgetActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener {

    private Spinner typeSpinner;
    private SwitchCompat trafficSwitch;
    /**
     * Option panels for each map type; onCreate, populateFields and onItemSelected switch them
     * between VISIBLE and GONE so that only the current type's settings show.
     */
    private LinearLayout directionsOptions, defaultOptions, weatherOptions, overlayOptions;
    private LinearLayout defaultLocationButton;
    private TextView defaultLocationStatus;
    private LinearLayout infoPanelButton;
    private SwitchCompat infoPanelSwitch;
    private LinearLayout startLocationButton, endLocationButton, pathColorButton;
    private TextView startLocationStatus, endLocationStatus;
    private View pathColorBox;
    /**
     * Every slider holds a zero-based progress, and each label adds one, so progress 0 reads as 1
     * or 1%, while the stored values keep the raw progress.
     */
    private SeekBar pathWidthSlider, pathOpacitySlider, maxHeightSlider, overlayOpacitySlider;
    private TextView pathWidthValue, pathOpacityValue, maxHeightValue, overlayOpacityValue;
    private ToggleButton walkingModeButton, transitModeButton, drivingModeButton, cyclingModeButton;
    private LinearLayout weatherOverlayTypeButton;
    private TextView weatherOverlayTypeStatus;

    /**
     * Spinner position 0, 1 or 2, matched to the stored map type strings none, directions and
     * weather; the order of R.array.map_widget_type_options has to follow the same order.
     */
    private int mapTypeIndex = 0;
    /**
     * Position 0 to 3 in the weather type dialog, for precipitation, temperature, clouds and
     * windspeed; it is passed back as the preselected item each time the dialog opens.
     */
    private int weatherTypeIndex = 0;
    /**
     * Set from place picker results or parsed from the stored widget; each stays null until one of
     * those happens.
     */
    private LatLng defaultLatLng, startLatLng, endLatLng;
    /**
     * Nothing here changes it; it is written to the widget as the default zoom whenever a default
     * location is saved.
     */
    private int defaultZoom = 2;
    /**
     * Kept in step with which of the four directions toggle buttons is checked; this is the value
     * saved for a directions widget.
     */
    private String directionsMode = "walking";
    /**
     * ARGB route color; a new widget starts with pathColors[0], an edited one with its stored
     * color, and the color dialog callback overwrites it.
     */
    private int pathColor;
    private String overlayType = "precipitation";

    //DB variables
    private MapWidget mapWidget;
    /**
     * Handles the map-specific row, while the generic widget row is held in widget and written by
     * the superclass's saveWidget.
     */
    private MapWidgetDao mapWidgetDao;

    //To change the default list of colors, simply edit this.
    private int[] pathColors = {Color.BLACK, Color.WHITE, 0xFFF44336, 0xFFE91E63, 0xFF9C27B0,
            0xFF3F51B5, 0xFF2196F3, 0xFF00BCD4, 0xFF009688, 0xFF4CAF50, 0xFFFFEB3B, 0xFFFFC107,
            0xFFFF9800, 0xFF795548, 0xFF9E9E9E, 0xFF607D8B }; //Mostly Material Design colors + white and black

    /**
     * The edit flag is read before initLayout so the base layout knows which mode it is in.
     * Listeners for the sliders and buttons are attached only at the end, so populateFields has to
     * set each label itself rather than rely on onProgressChanged.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    protected void onCreate(Bundle savedInstanceState) {

        editing = getIntent().getBooleanExtra("edit", false);
        super.initLayout(savedInstanceState, editing, R.layout.edit_map_widget,
                R.string.map_widget_edit_title);

        //First, we check for the location permission

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ErrorReporter.log("Map widget hasn't been granted location permission, asking now.");
            // Runs when the user has refused before: Retry asks again under request code 1, and
            // the negative button closes the editor without saving anything.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.permission_denied)
                        .setMessage(R.string.maps_location_permission_denied_explanation)
                        .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(EditMapWidgetActivity.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1); //Here, 1 is the request code
                            }
                        })
                        .setNegativeButton(R.string.im_sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ErrorReporter.log("Maps location permission denied after showing rationale.");
                                finish();
                            }
                        })
                        .show();

            } else {
                // The answer arrives later in onRequestPermissionsResult under request code 1; the
                // rest of onCreate runs without waiting for it.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1); //Here, 1 is the request code
            }
        } else {
            ErrorReporter.log("Maps widget has location permissions.");
        }

        titleView.setText(getResources().getString(R.string.map_widget_edit_title));
        nameField.setHint(getResources().getString(R.string.map_widget_name_hint));

        typeSpinner = (Spinner) findViewById(R.id.map_widget_type_choice_spinner);
        trafficSwitch = (SwitchCompat) findViewById(R.id.map_widget_show_traffic_switch);
        defaultOptions = (LinearLayout) findViewById(R.id.map_widget_default_options);
        defaultLocationButton = (LinearLayout) findViewById(R.id.default_location_button);
        defaultLocationStatus = (TextView) findViewById(R.id.default_location_button_status_text);
        directionsOptions = (LinearLayout) findViewById(R.id.map_widget_directions_options);

        infoPanelButton = (LinearLayout) findViewById(R.id.show_info_panel_button);
        infoPanelSwitch = (SwitchCompat) findViewById(R.id.show_info_panel_switch);
        startLocationButton = (LinearLayout) findViewById(R.id.start_location_button);
        startLocationStatus = (TextView) findViewById(R.id.start_location_button_status_text);
        endLocationButton = (LinearLayout) findViewById(R.id.end_location_button);
        endLocationStatus = (TextView) findViewById(R.id.end_location_button_status_text);
        pathColorButton = (LinearLayout) findViewById(R.id.path_color_button);
        pathColorBox = (View) findViewById(R.id.map_widget_path_color_box);
        pathWidthValue = (TextView) findViewById(R.id.map_widget_path_width_value);
        pathWidthSlider = (SeekBar) findViewById(R.id.map_widget_path_width_slider);
        pathOpacityValue = (TextView) findViewById(R.id.map_widget_path_opacity_value);
        pathOpacitySlider = (SeekBar) findViewById(R.id.map_widget_path_opacity_slider);
        walkingModeButton = (ToggleButton) findViewById(R.id.map_widget_directions_mode_walking);
        transitModeButton = (ToggleButton) findViewById(R.id.map_widget_directions_mode_transit);
        drivingModeButton = (ToggleButton) findViewById(R.id.map_widget_directions_mode_driving);
        cyclingModeButton = (ToggleButton) findViewById(R.id.map_widget_directions_mode_cycling);

        weatherOptions = (LinearLayout) findViewById(R.id.map_widget_weather_options);
        weatherOverlayTypeButton = (LinearLayout) findViewById(R.id.weather_overlay_type);
        weatherOverlayTypeStatus = (TextView) findViewById(R.id.weather_overlay_type_status);
        overlayOptions = (LinearLayout) findViewById(R.id.overlay_options);
        overlayOpacityValue = (TextView) findViewById(R.id.overlay_opacity_value);
        overlayOpacitySlider = (SeekBar) findViewById(R.id.overlay_opacity_slider);

        maxHeightValue = (TextView) findViewById(R.id.widget_max_height_value);
        maxHeightSlider = (SeekBar) findViewById(R.id.widget_max_height_seekbar);

        // daoSession comes from the superclass; the map row is loaded and saved only through this
        // DAO.
        mapWidgetDao = daoSession.getMapWidgetDao();

        // The listener is set before the adapter, so when the spinner reports its selection,
        // onItemSelected shows the matching option panels, both for the restored type and for the
        // default position 0.
        typeSpinner.setOnItemSelectedListener(this);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.spinner_closed_row, getResources().getStringArray(R.array.map_widget_type_options));
        adapter.setDropDownViewResource(R.layout.spinner_simple_row);
        typeSpinner.setAdapter(adapter);

        // When editing, the map row is loaded by the widgetId held in the superclass, and
        // populateFields moves its columns into the controls.
        if (editing) {
            this.mapWidget = mapWidgetDao.load(widgetId);
            populateFields();

        } else {
            // A new widget's height is the slider's starting progress plus one, the same offset
            // used when saving; for example, progress 1 gives height 2.
            widget.setType("map");
            widget.setHeight(maxHeightSlider.getProgress() + 1);
            mapWidget = new MapWidget();

            // The spinner starts at position 0, which is type none, so only the default location
            // panel is shown at first.
            defaultOptions.setVisibility(View.VISIBLE);

            //We'll use the first color in the array for the default path color
            pathColor = pathColors[0];
            pathColorBox.setBackgroundColor(pathColor);

            // These defaults match the fallbacks that populateFields uses when a stored widget has
            // no mode or overlay type.
            directionsMode = "walking";
            walkingModeButton.setChecked(true);

            overlayType = "precipitation";
            weatherOverlayTypeStatus.setText(getResources().getString(R.string.map_widget_weather_type_precipitation));

            updateMaxHeightLabel(maxHeightSlider.getProgress());

            // Only the label is set here; the slider's starting progress comes from the layout.
            overlayOpacityValue.setText("75%");

        }

        // Attached after the fields are filled so none of these callbacks fire while the initial
        // state is being set.
        defaultLocationButton.setOnClickListener(this);
        infoPanelButton.setOnClickListener(this);
        startLocationButton.setOnClickListener(this);
        endLocationButton.setOnClickListener(this);
        pathColorButton.setOnClickListener(this);
        pathWidthSlider.setOnSeekBarChangeListener(this);
        pathOpacitySlider.setOnSeekBarChangeListener(this);
        walkingModeButton.setOnClickListener(this);
        transitModeButton.setOnClickListener(this);
        drivingModeButton.setOnClickListener(this);
        cyclingModeButton.setOnClickListener(this);
        weatherOverlayTypeButton.setOnClickListener(this);
        overlayOpacitySlider.setOnSeekBarChangeListener(this);
        maxHeightSlider.setOnSeekBarChangeListener(this);

    }

    /**
     * Turns the stored strings back into spinner and dialog indexes and fills each control. Every
     * optional column is checked for null, so a missing value leaves the layout or onCreate
     * default in place, and super.populateFields runs last to fill the shared fields. A stored map
     * type other than the three known ones leaves mapTypeIndex at 0 and makes no panel visible
     * here.
     */
    @Override
    protected final void populateFields() {
        String storedName = mapWidget.getMapType();
        if (storedName.equals("none")) {
            mapTypeIndex = 0;
            defaultOptions.setVisibility(View.VISIBLE);
        } else if (storedName.equals("directions")) {
            mapTypeIndex = 1;
            directionsOptions.setVisibility(View.VISIBLE);
        } else if (storedName.equals("weather")) {
            mapTypeIndex = 2;
            weatherOptions.setVisibility(View.VISIBLE);
            overlayOptions.setVisibility(View.VISIBLE);
            defaultOptions.setVisibility(View.VISIBLE);
        }

        // getShowTraffic and getShowInfoPanel are passed straight to setChecked, so both must be
        // non-null in a loaded widget.
        trafficSwitch.setChecked(mapWidget.getShowTraffic());
        typeSpinner.setSelection(mapTypeIndex);

        // The status text shows the stored place name first, then "latitude, longitude" when only
        // coordinates exist, and otherwise the section title.
        if (mapWidget.getDefaultLocationName() == null || mapWidget.getDefaultLocationName().isEmpty()) {
            if (mapWidget.getDefaultLatitude() == null || mapWidget.getDefaultLongitude() == null) {
                defaultLocationStatus.setText(getResources().getString(R.string.map_widget_default_options_title));
            } else {
                defaultLocationStatus.setText(mapWidget.getDefaultLatitude() + ", " + mapWidget.getDefaultLongitude());
            }
        } else {
            defaultLocationStatus.setText(mapWidget.getDefaultLocationName());
        }

        // Coordinates are stored as text; Double.parseDouble throws NumberFormatException if
        // either string is not numeric, so both must hold valid numbers.
        if (mapWidget.getDefaultLatitude() != null && mapWidget.getDefaultLongitude() != null) {
            defaultLatLng = new LatLng(Double.parseDouble(mapWidget.getDefaultLatitude()), Double.parseDouble(mapWidget.getDefaultLongitude()));
        }

        if (mapWidget.getStartLocationName() != null) {
            startLocationStatus.setText(mapWidget.getStartLocationName());
        }
        if (mapWidget.getStartLocationLatitude() != null && mapWidget.getStartLocationLongitude() != null) {
            startLatLng = new LatLng(Double.parseDouble(mapWidget.getStartLocationLatitude()), Double.parseDouble(mapWidget.getStartLocationLongitude()));
        }

        if (mapWidget.getEndLocationName() != null) {
            endLocationStatus.setText(mapWidget.getEndLocationName());
        }
        if (mapWidget.getEndLocationLatitude() != null && mapWidget.getEndLocationLongitude() != null) {
            endLatLng = new LatLng(Double.parseDouble(mapWidget.getEndLocationLatitude()), Double.parseDouble(mapWidget.getEndLocationLongitude()));
        }

        // An unknown stored mode checks no button but is still kept in directionsMode and is saved
        // again unchanged.
        if (mapWidget.getDirectionsMode() != null) {
            directionsMode = mapWidget.getDirectionsMode();
            switch (directionsMode) {
                case "walking":
                    walkingModeButton.setChecked(true);
                    break;
                case "transit":
                    transitModeButton.setChecked(true);
                    break;
                case "driving":
                    drivingModeButton.setChecked(true);
                    break;
                case "cycling":
                    cyclingModeButton.setChecked(true);
                    break;
            }
        } else {
            directionsMode = "walking";
            walkingModeButton.setChecked(true);
        }

        infoPanelSwitch.setChecked(mapWidget.getShowInfoPanel());

        // The color is put in pathColor as well as on the preview box, because saving reads the
        // field and not the view.
        if (mapWidget.getPathColor() != null) {
            pathColorBox.setBackgroundColor(mapWidget.getPathColor());
            pathColor = mapWidget.getPathColor();
        }

        // The stored width is the raw slider progress, so a stored 4 sets the slider to 4 and the
        // label to 5.
        if (mapWidget.getPathWidth() != null) {
            pathWidthValue.setText(String.valueOf(mapWidget.getPathWidth() + 1));
            pathWidthSlider.setProgress(mapWidget.getPathWidth());
        }
        // A stored opacity of 74 sets the slider to 74 and shows "75%", the same plus-one rule
        // used in onProgressChanged.
        if (mapWidget.getPathOpacity() != null) {
            pathOpacityValue.setText(mapWidget.getPathOpacity() + 1 + "%");
            pathOpacitySlider.setProgress(mapWidget.getPathOpacity());
        }

        // Along with the label, weatherTypeIndex is restored so the weather type dialog opens on
        // the saved overlay.
        if (mapWidget.getOverlayType() != null) {
            overlayType = mapWidget.getOverlayType();
            if (overlayType.equals("precipitation")) {
                weatherTypeIndex = 0;
                weatherOverlayTypeStatus.setText(getResources().getString(R.string.map_widget_weather_type_precipitation));
            } else if (overlayType.equals("temperature")) {
                weatherTypeIndex = 1;
                weatherOverlayTypeStatus.setText(getResources().getString(R.string.map_widget_weather_type_temperature));
            } else if (overlayType.equals("clouds")) {
                weatherTypeIndex = 2;
                weatherOverlayTypeStatus.setText(getResources().getString(R.string.map_widget_weather_type_clouds));
            } else if (overlayType.equals("windspeed")) {
                weatherTypeIndex = 3;
                weatherOverlayTypeStatus.setText(getResources().getString(R.string.map_widget_weather_type_windspeed));
            }
        } else {
            overlayType = "precipitation";
            weatherOverlayTypeStatus.setText(getResources().getString(R.string.map_widget_weather_type_precipitation));
        }

        // Same plus-one display rule as path opacity; a missing value leaves the slider and the
        // "75%" label from the layout.
        if (mapWidget.getOverlayOpacity() != null) {
            overlayOpacityValue.setText(mapWidget.getOverlayOpacity() + 1 + "%");
            overlayOpacitySlider.setProgress(mapWidget.getOverlayOpacity());
        }

        // Height is stored from 1 and the slider counts from 0; for example, a stored height of 3
        // gives progress 2, which updateMaxHeightLabel shows as the fill text.
        maxHeightSlider.setProgress(widget.getHeight() - 1);
        updateMaxHeightLabel(widget.getHeight() - 1);

        super.populateFields();
    }

    /**
     * Only the confirm item saves; every item, including a confirm that fails validation, still
     * falls through to the superclass handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.confirm_screen:

                ErrorReporter.log("Save widget button pressed");
                ErrorReporter.log("Save map widget start");

                Resources res = getResources();
                // An empty name field makes the widget take the default map widget name from
                // resources.
                String name = (!String.valueOf(nameField.getText()).equals("")) ? String.valueOf(nameField.getText()) : res.getString(R.string.map_widget_default_name);
                String mapType = "";
                // The type is read from the spinner at save time, so it always follows the visible
                // selection.
                mapTypeIndex = typeSpinner.getSelectedItemPosition();
                if (mapTypeIndex == 0) {
                    mapType = "none";
                } else if (mapTypeIndex == 1) {
                    mapType = "directions";
                } else if (mapTypeIndex == 2) {
                    mapType = "weather";
                }

                ErrorReporter.log("Selected map type : " + mapType);

                // The slider's zero-based progress becomes a one-based height; for example,
                // progress 2 saves height 3.
                int widgetHeight = maxHeightSlider.getProgress() + 1;

                widget.setName(name);
                widget.setHeight(widgetHeight);

                mapWidget.setMapType(mapType);
                mapWidget.setShowTraffic(trafficSwitch.isChecked());
                mapWidget.setShowInfoPanel(infoPanelSwitch.isChecked());
                // Stays 0 unless the directions check fails; if it becomes 1, nothing is written
                // and the editor stays open.
                int exit = 0;
                if (mapType.equals("directions")) {

                    // A start or end status that still equals its title string means no place was
                    // picked yet, so both must differ before the route settings are copied.
                    if (!String.valueOf(startLocationStatus.getText()).equals(res.getString(R.string.map_widget_start_location_title)) && !String.valueOf(endLocationStatus.getText()).equals(res.getString(R.string.map_widget_end_location_title))) {
                        mapWidget.setDirectionsMode(directionsMode);
                        mapWidget.setStartLocationName(String.valueOf(startLocationStatus.getText()));
                        mapWidget.setStartLocationLatitude(String.valueOf(startLatLng.latitude));
                        mapWidget.setStartLocationLongitude(String.valueOf(startLatLng.longitude));
                        mapWidget.setEndLocationName(String.valueOf(endLocationStatus.getText()));
                        mapWidget.setEndLocationLatitude(String.valueOf(endLatLng.latitude));
                        mapWidget.setEndLocationLongitude(String.valueOf(endLatLng.longitude));
                        mapWidget.setPathColor(pathColor);
                        mapWidget.setPathWidth(pathWidthSlider.getProgress());
                        mapWidget.setPathOpacity(pathOpacitySlider.getProgress());
                    } else {
                        // When both places are missing, the start error wins, because it is
                        // checked first; the Snackbar is anchored to the type spinner.
                        String error = "";
                        if (startLocationStatus.getText().equals(res.getString(R.string.map_widget_start_location_title))) {
                            error = res.getString(R.string.map_widget_directions_start_empty_error);
                        } else if (endLocationStatus.getText().equals(res.getString(R.string.map_widget_end_location_title))) {
                            error = res.getString(R.string.map_widget_directions_end_empty_error);
                        }
                        Snackbar.make(typeSpinner, error, Snackbar.LENGTH_LONG).show();
                        exit = 1;
                    }
                } else {
                    // Both the weather and none types save a default location, and only weather
                    // adds the overlay type and raw overlay opacity progress.
                    if (mapType.equals("weather")) {
                        mapWidget.setOverlayType(overlayType);
                        mapWidget.setOverlayOpacity(overlayOpacitySlider.getProgress());
                    }

                    // The default location is saved only when its status text differs from the
                    // hint string, and coordinates are added only if a place was picked or loaded.
                    if (!String.valueOf(defaultLocationStatus.getText()).equals(res.getString(R.string.map_widget_default_location_hint))) {
                        mapWidget.setDefaultLocationName(String.valueOf(defaultLocationStatus.getText()));
                        if (defaultLatLng != null) {
                            mapWidget.setDefaultLatitude(String.valueOf(defaultLatLng.latitude));
                            mapWidget.setDefaultLongitude(String.valueOf(defaultLatLng.longitude));
                        }
                        mapWidget.setDefaultZoom(defaultZoom);
                    }
                }
                if (exit == 0) {

                    String toastText = "";

                    // The text shown on finish depends on whether an existing widget was updated
                    // or a new one was created.
                    if (editing) {
                        toastText = res.getString(R.string.widget_update_success);

                    } else {
                        toastText = res.getString(R.string.widget_created_success);
                        zzaue.zzbM(EditMapWidgetActivity.this).zzMw().a("created_widget_map");
                    }
                    // The map row is written first so its id can be put on the base widget.
                    // saveWidget then returns the base widget's id, which goes back into the map
                    // row, so a second write, update, is needed to store that link.
                    Long id = mapWidgetDao.insertOrReplace(mapWidget);
                    widget.setWidgetId(id);

                    Long widgetId = super.saveWidget();

                    mapWidget.setWidgetId(widgetId);
                    mapWidgetDao.update(mapWidget);

                    // Leaves the editor with the success text only after both rows are written.
                    finishWithMessage(toastText);
                }

                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Tapping the info panel row flips the switch, so the whole row acts as the switch's touch
        // target.
        if (v.getId() == R.id.show_info_panel_button) {
            ErrorReporter.log("Map info panel button pressed");
            infoPanelSwitch.toggle();
        } else if (v.getId() == R.id.default_location_button) {
            ErrorReporter.log("Map default location button pressed");
            try {
                // Each place button starts the same builder-made intent with its own request code
                // (101 default, 102 start, 103 end), which onActivityResult uses to decide which
                // label and coordinates to update. If either exception is caught, the stored place
                // stays as it was.
                startActivityForResult(new com.google.android.gms.location.places.ui.PlacePicker.IntentBuilder().build(EditMapWidgetActivity.this), 101);
            } catch (GooglePlayServicesRepairableException exception) {
                GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
                apiAvailability.a(EditMapWidgetActivity.this, apiAvailability.isGooglePlayServicesAvailable(EditMapWidgetActivity.this));
                ErrorReporter.error(exception, null);
            } catch (GooglePlayServicesNotAvailableException exception) {
                Snackbar.make(defaultOptions, R.string.location_place_picker_error, Snackbar.LENGTH_LONG).show();
                ErrorReporter.error(exception, null);
            }
        } else if (v.getId() == R.id.start_location_button) {
            ErrorReporter.log("Map start location button pressed");
            try {
                startActivityForResult(new com.google.android.gms.location.places.ui.PlacePicker.IntentBuilder().build(EditMapWidgetActivity.this), 102);
            } catch (GooglePlayServicesRepairableException exception) {
                GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
                apiAvailability.a(EditMapWidgetActivity.this, apiAvailability.isGooglePlayServicesAvailable(EditMapWidgetActivity.this));
                ErrorReporter.error(exception, null);
            } catch (GooglePlayServicesNotAvailableException exception) {
                Snackbar.make(defaultOptions, R.string.location_place_picker_error, Snackbar.LENGTH_LONG).show();
                ErrorReporter.error(exception, null);
            }
        } else if (v.getId() == R.id.end_location_button) {
            ErrorReporter.log("Map end location button pressed");
            try {
                startActivityForResult(new com.google.android.gms.location.places.ui.PlacePicker.IntentBuilder().build(EditMapWidgetActivity.this), 103);
            } catch (GooglePlayServicesRepairableException exception) {
                GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
                apiAvailability.a(EditMapWidgetActivity.this, apiAvailability.isGooglePlayServicesAvailable(EditMapWidgetActivity.this));
                ErrorReporter.error(exception, null);
            } catch (GooglePlayServicesNotAvailableException exception) {
                Snackbar.make(defaultOptions, R.string.location_place_picker_error, Snackbar.LENGTH_LONG).show();
                ErrorReporter.error(exception, null);
            }
        } else if (v.getId() == R.id.path_color_button) {
            ErrorReporter.log("Path color button pressed");
            // The dialog is built from the pathColors palette and the current pathColor. The
            // callback below is the only path that changes the color: it paints the preview box
            // and stores the value that gets saved.
            it.gmariotti.android.example.colorpicker.calendarstock.ColorPickerDialog colorDialog = it.gmariotti.android.example.colorpicker.calendarstock.ColorPickerDialog.newInstance(R.string.color_picker_default_title, pathColors, pathColor, 4,
                    it.gmariotti.android.example.colorpicker.Utils.isTablet(this) ? 1 : 2);
            colorDialog.setOnColorSelectedListener(new it.gmariotti.android.example.colorpicker.calendarstock.ColorPickerSwatch.OnColorSelectedListener() {
                @Override
                public final void onColorSelected(int color) {
                    pathColorBox.setBackgroundColor(color);
                    pathColor = color;
                }
            });

            colorDialog.show(getFragmentManager(), "pathColor");
        } else if (v.getId() == R.id.map_widget_directions_mode_walking) {
            ErrorReporter.log("Map directions walking button pressed");
            if (!directionsMode.equals("walking")) {
                clearDirectionsModes();
                directionsMode = "walking";
            }
            walkingModeButton.setChecked(true);
        } else if (v.getId() == R.id.map_widget_directions_mode_transit) {
            ErrorReporter.log("Map directions transit button pressed");
            if (!directionsMode.equals("transit")) {
                clearDirectionsModes();
                directionsMode = "transit";
            }
            transitModeButton.setChecked(true);
        } else if (v.getId() == R.id.map_widget_directions_mode_driving) {
            ErrorReporter.log("Map directions driving button pressed");
            if (!directionsMode.equals("driving")) {
                clearDirectionsModes();
                directionsMode = "driving";
            }
            drivingModeButton.setChecked(true);
        } else if (v.getId() == R.id.map_widget_directions_mode_cycling) {
            ErrorReporter.log("Map directions cycling button pressed");
            if (!directionsMode.equals("cycling")) {
                clearDirectionsModes();
                directionsMode = "cycling";
            }
            cyclingModeButton.setChecked(true);
        } else if (v.getId() == R.id.weather_overlay_type) {
            ErrorReporter.log("Map weather type button pressed");

            // The single-choice list has no item listener, so the choice is read only when OK is
            // pressed; Cancel leaves weatherTypeIndex, overlayType and the label unchanged.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.map_type_weather_type_title))
                    .setSingleChoiceItems(R.array.map_widget_weather_type_options, weatherTypeIndex, null)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AlertDialog dialogView = (AlertDialog) dialog;
                            ListView lv = dialogView.getListView();
                            // The label takes the checked item's text, while overlayType comes
                            // from its position. The order of
                            // R.array.map_widget_weather_type_options must therefore match cases 0
                            // to 3; for example, position 2 shows the third item and saves clouds.
                            Object checkedItem = lv.getAdapter().getItem(lv.getCheckedItemPosition());

                            weatherTypeIndex = lv.getCheckedItemPosition();
                            weatherOverlayTypeStatus.setText(String.valueOf(checkedItem));

                            switch (weatherTypeIndex) {
                                case 0:
                                    overlayType = "precipitation";
                                    break;
                                case 1:
                                    overlayType = "temperature";
                                    break;
                                case 2:
                                    overlayType = "clouds";
                                    break;
                                case 3:
                                    overlayType = "windspeed";
                                    break;
                            }

                        }

                    }).setNegativeButton(R.string.cancel, null);
            builder.show();
        }
    }

    /**
     * Keeps mapTypeIndex and the visible option panels in step with the spinner, so what the user
     * sees matches what saving will write.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        if (parent.getId() == R.id.map_widget_type_choice_spinner) {
            mapTypeIndex = position;

            // Directions shows only the route panel, weather shows the default location, weather
            // and overlay panels, and every other position, including 0, shows only the default
            // location panel.
            switch (mapTypeIndex) {
                case 1:
                    directionsOptions.setVisibility(View.VISIBLE);
                    defaultOptions.setVisibility(View.GONE);
                    weatherOptions.setVisibility(View.GONE);
                    overlayOptions.setVisibility(View.GONE);
                    break;
                case 2:
                    directionsOptions.setVisibility(View.GONE);
                    defaultOptions.setVisibility(View.VISIBLE);
                    weatherOptions.setVisibility(View.VISIBLE);
                    overlayOptions.setVisibility(View.VISIBLE);
                    break;
                default:
                    directionsOptions.setVisibility(View.GONE);
                    defaultOptions.setVisibility(View.VISIBLE);
                    weatherOptions.setVisibility(View.GONE);
                    overlayOptions.setVisibility(View.GONE);
                    break;
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Only RESULT_OK is handled, so a cancelled picker keeps the earlier label and coordinates.
     * The request code set in onClick picks whether the place goes to the default, start or end
     * label and coordinate field.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            com.google.android.gms.location.places.Place place = com.google.android.gms.location.places.ui.c_2.getPlace(this, data);

            if (requestCode == 101) {
                defaultLocationStatus.setText(place.getAddress());
                defaultLatLng = place.getLatLng();
            } else if (requestCode == 102) {
                startLocationStatus.setText(place.getAddress());
                startLatLng = place.getLatLng();
            } else if (requestCode == 103) {
                endLocationStatus.setText(place.getAddress());
                endLatLng = place.getLatLng();
            }
        }
    }

    /**
     * Unchecks all four mode buttons so the caller can then check exactly one.
     */
    private void clearDirectionsModes() {
        walkingModeButton.setChecked(false);
        transitModeButton.setChecked(false);
        drivingModeButton.setChecked(false);
        cyclingModeButton.setChecked(false);
    }

    /**
     * Updates only the text beside the slider that moved; the values themselves are read from the
     * sliders at save time. For example, opacity progress 49 shows "50%" and width progress 0
     * shows "1".
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.getId() == R.id.map_widget_path_width_slider) {
            pathWidthValue.setText(String.valueOf(progress + 1));
        } else if (seekBar.getId() == R.id.map_widget_path_opacity_slider) {
            pathOpacityValue.setText(progress + 1 + "%");
        } else if (seekBar.getId() == R.id.widget_max_height_seekbar) {
            updateMaxHeightLabel(progress);
        } else if (seekBar.getId() == R.id.overlay_opacity_slider) {
            overlayOpacityValue.setText(progress + 1 + "%");
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { //Required by the SeekBar.OnSeekBarChangeListener interface
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Shows the one-based height out of three, with the fill text at the top step; progress 0
     * shows "1/3", 1 shows "2/3" and 2 shows the fill string.
     */
    private void updateMaxHeightLabel(int progress) {
        if (progress + 1 == 3) {
            maxHeightValue.setText(getResources().getString(R.string.fill));
        } else {
            maxHeightValue.setText(String.valueOf(progress + 1) + "/3");
        }
    }

    /**
     * Matches the request code 1 used in onCreate; an empty result array or a denial closes the
     * editor without saving.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ErrorReporter.log("Maps widget location permission was granted.");
            } else {
                ErrorReporter.log("Maps widget location permission was denied.");
                finish();
            }
        }
    }
}
