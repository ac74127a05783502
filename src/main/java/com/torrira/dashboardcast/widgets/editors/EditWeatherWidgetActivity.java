/*
 * Edits or creates a weather widget: it picks a place, a forecast length, which of seven details
 * to show, and a unit system, then saves both a generic Widget row and a WeatherWidget row.
 * onCreate builds the shared layout through initLayout, then either loads the existing
 * WeatherWidget and fills the fields or starts from defaults. It then asks for fine-location
 * permission. A granted permission leads to startLocationRequest, then LocationReceiver, then
 * GeocodeResultListener, which fills the location unless one is already set. The locationRequested
 * flag is shared across these steps so that only one request runs at a time. Saving on the confirm
 * menu item writes both rows in a fixed order so that each can hold the other's id.
 */
package com.torrira.dashboardcast.widgets.editors;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.internal.zzaue;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.maps.model.LatLng;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.database.WeatherWidget;
import com.torrira.dashboardcast.database.WeatherWidgetDao;

import io.nlopez.smartlocation.activity.providers.ActivityGooglePlayServicesProvider;
import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.OnReverseGeocodingListener;
import io.nlopez.smartlocation.SmartLocation;

import java.util.Arrays;
import java.util.List;

import app.logging.ErrorReporter;

public class EditWeatherWidgetActivity extends EditWidgetActivity implements View.OnClickListener {

    private LinearLayout locationButton;
    private LinearLayout forecastButton;
    private LinearLayout detailsButton;
    private LinearLayout unitsButton;
    TextView locationButtonStatusText;
    private ImageButton locateButton;
    private ProgressBar locationProgress;
    private TextView forecastButtonStatusText;
    private TextView detailsButtonStatusText;
    private TextView unitsButtonStatusText;

    private WeatherWidget weatherWidget;
    private WeatherWidgetDao weatherWidgetDao;
    private boolean locationRequested = false;
    /**
     * Index equals the number of forecast days: slot 0 is the "off" label and slots 1..5 are
     * plural day labels, so a widget with 5 forecast days preselects index 5 in the forecast
     * dialog.
     */
    private CharSequence[] dayOptions = new CharSequence[5 + 1];
    /**
     * One flag per detail, in the order 0 low/high, 1 precipitation, 2 wind, 3 cloud cover, 4
     * humidity, 5 pressure, 6 sunrise/sunset; populateFields and the details OK handler both rely
     * on this order.
     */
    private boolean[] detailFlags = new boolean[7];
    private int selectedDetailCount = 0;

    /**
     * super.onCreate is not called here; initLayout from the base class is called instead, so this
     * annotation silences the lint warning about the missing call.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This must be read before initLayout, which uses it to choose between loading the stored
        // Widget and creating a new one.
        editing = getIntent().getBooleanExtra("edit", false);

        // Must run before any findViewById below and before daoSession is used, because it sets
        // the content view and opens the session.
        super.initLayout(savedInstanceState, editing, R.layout.edit_weather_widget, R.string.weather_widget_edit_title);

        dayOptions[0] = getString(R.string.off);
        for (int i = 1; i <= 5; i++) {
            dayOptions[i] = getResources().getQuantityString(R.plurals.num_days, i, i);
        }

        titleView.setText(getResources().getString(R.string.weather_widget_edit_title));
        nameField.setHint(getResources().getString(R.string.weather_widget_name_hint));

        locationButton = (LinearLayout) findViewById(R.id.location_button);
        locationButtonStatusText = (TextView) findViewById(R.id.location_button_status_text);
        locationProgress = (ProgressBar) findViewById(R.id.location_progress);
        locateButton = (ImageButton) findViewById(R.id.locate_button);
        forecastButton = (LinearLayout) findViewById(R.id.forecast_button);
        forecastButtonStatusText = (TextView) findViewById(R.id.forecast_button_status_text);
        detailsButton = (LinearLayout) findViewById(R.id.details_button);
        detailsButtonStatusText = (TextView) findViewById(R.id.details_button_status_text);
        unitsButton = (LinearLayout) findViewById(R.id.units_button);
        unitsButtonStatusText = (TextView) findViewById(R.id.units_button_status_text);
        locationButton.setOnClickListener(this);
        locateButton.setOnClickListener(this);
        forecastButton.setOnClickListener(this);
        detailsButton.setOnClickListener(this);
        unitsButton.setOnClickListener(this);

        weatherWidgetDao = daoSession.getWeatherWidgetDao();

        if (editing) {
            // widgetId comes from the "widget_id" extra read in initLayout; WeatherWidget rows are
            // keyed by it, while the generic Widget is loaded by editId.
            weatherWidget = weatherWidgetDao.load(widgetId);
            populateFields();
        } else {
            widget.setType("weather");
            widget.setHeight(1);
            // Defaults: metric units, 5 forecast days and all seven details on; the fill and the
            // count of 7 below must stay in step with these seven true arguments.
            weatherWidget = new WeatherWidget(null, null, "metric", null, null, null, 5,
                    true, true, true, true, true, true, true);

            Arrays.fill(detailFlags, true);
            selectedDetailCount = 7;

            forecastButtonStatusText.setText(getResources().getQuantityString(R.plurals.num_days, weatherWidget.getForecastDays(), weatherWidget.getForecastDays()));
        }

        // In both paths selectedDetailCount is ready by now, so the label reads, for example, "7
        // selected" for a new widget.
        detailsButtonStatusText.setText(getResources().getQuantityString(R.plurals.num_selected, selectedDetailCount, selectedDetailCount));

        // Runs on every open, including edits, so a fresh location fix is tried each time;
        // GeocodeResultListener decides whether it overwrites a stored location.
        checkLocationPermission();
    }

    @Override
    protected final void populateFields() {
        // Hides the spinner because the saved location is shown as-is; checkLocationPermission
        // called later in onCreate may show it again.
        locationProgress.setVisibility(View.GONE);
        locationButtonStatusText.setText(weatherWidget.getLocation());
        // A stored value of 0 shows the "off" label instead of a plural, which matches
        // dayOptions[0].
        if (weatherWidget.getForecastDays() > 0) {
            forecastButtonStatusText.setText(getResources().getQuantityString(R.plurals.num_days, weatherWidget.getForecastDays(), weatherWidget.getForecastDays()));
        } else {
            forecastButtonStatusText.setText(R.string.off);
        }
        detailFlags[0] = weatherWidget.getShowDailyLowHigh();
        detailFlags[1] = weatherWidget.getShowPrecipitation();
        detailFlags[2] = weatherWidget.getShowWind();
        detailFlags[3] = weatherWidget.getShowCloudCover();
        detailFlags[4] = weatherWidget.getShowHumidity();
        detailFlags[5] = weatherWidget.getShowPressure();
        detailFlags[6] = weatherWidget.getShowSunriseSunset();
        // Counts the true flags up from the field's current value, which is 0 when this runs from
        // onCreate; for example, flags T,T,F,T,T,F,T give 5.
        for (boolean detail : detailFlags) {
            if (detail)
                selectedDetailCount++;
        }

        // Only the three known strings set a label; any other value leaves the status text as it
        // was.
        String unit = weatherWidget.getUnit();

        if (unit.equals("metric"))
            unitsButtonStatusText.setText(R.string.weather_unit_metric);
        if (unit.equals("imperial"))
            unitsButtonStatusText.setText(R.string.weather_unit_imperial);
        if (unit.equals("british"))
            unitsButtonStatusText.setText(R.string.weather_unit_british);

        // The base implementation fills the shared name field from the generic Widget.
        super.populateFields();
    }

    /**
     * Three outcomes: if the check result equals PERMISSION_GRANTED, the location request starts
     * at once. Otherwise a second check chooses between an explanation dialog, whose Retry makes
     * the same request-code-100 call again and whose other button falls back to manual entry, and
     * a direct call with request code 100, the code that onRequestPermissionsResult handles.
     */
    private void checkLocationPermission() {
        ErrorReporter.log("Starting location client request");

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                ErrorReporter.log("Location permission has been previously denied. Show dialog to make sure they don't want us to be able to access location. ");

                new AlertDialog.Builder(EditWeatherWidgetActivity.this)
                        .setTitle(R.string.permission_denied)
                        .setMessage(R.string.weather_location_permission_denied_explanation)
                        .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(EditWeatherWidgetActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
                            }
                        })
                        .setNegativeButton(R.string.im_sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showLocationFallback();
                            }
                        })
                        .show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
            }
        } else {
            startLocationRequest();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 100 is handled, matching the code used in checkLocationPermission;
        // other codes are ignored.
        switch (requestCode) {
            case 100:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    ErrorReporter.log("Location permission granted. Start location request. ");
                    startLocationRequest();
                } else {
                    // permission denied
                    ErrorReporter.log("Location permission dialog has been denied or user has selected to always deny permission. ");
                    showLocationFallback();
                }
                return;
        }
    }

    /**
     * isLocationEnabled is evaluated first, so its settings dialog can appear even while a request
     * is already in flight. The flag blocks a second request until LocationReceiver or
     * GeocodeResultListener clears it.
     */
    private void startLocationRequest() {
        ErrorReporter.log("Make location client request");

        // If no location services are enabled, showLocationFallback()
        if (isLocationEnabled() && !locationRequested) {
            // Set before the request is issued, so repeated taps on the locate button during the
            // wait do nothing.
            locationRequested = true;
            locationProgress.setVisibility(View.VISIBLE);

            // Single location fix
            SmartLocation.LocationControl request = SmartLocation.with(this).location();
            request.oneFix = true;
            LocationReceiver receiver = new LocationReceiver(this);
            // The exception is thrown before the receiver is passed on, so no callback will arrive
            // and locationRequested stays true.
            if (request.provider == null) {
                throw new RuntimeException("A provider must be initialized");
            }
            request.provider.start(receiver, request.params, request.oneFix);
        }
    }

    /**
     * Returns true if either the GPS or the network provider is enabled; an exception from either
     * query counts as disabled. When both are off it shows a dialog and returns false: OK opens
     * the system location settings and Cancel shows the manual-entry fallback (showLocationFallback).
     */
    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        boolean network_enabled;
        boolean gps_enabled;
        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            ErrorReporter.error(ex, null);
            gps_enabled = false;
        }

        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            ErrorReporter.error(ex, null);
            network_enabled = false;
        }

        if (!gps_enabled && !network_enabled) {
            // dialog
            ErrorReporter.log("Showing location not available");
            AlertDialog.Builder dialog = new AlertDialog.Builder(EditWeatherWidgetActivity.this);
            dialog.setMessage(getString(R.string.dialog_enable_gps))
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                            locationButtonStatusText.setText(R.string.select_location);
                            showLocationFallback();
                        }
                    });
            // The dialog is shown without waiting for a choice; the false return stops
            // startLocationRequest right away, whatever the user picks later.
            dialog.create().show();
            return false;
        } else {
            // all good
            return true;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens the place-picker intent with a filter built from type value 5. The result
            // returns under request code 1, which onActivityResult handles.
            case R.id.location_button:
                try {
                    AutocompleteFilter.Builder filterBuilder = new AutocompleteFilter.Builder();
                    filterBuilder.a = 5;
                    AutocompleteFilter filter = new AutocompleteFilter(1, false,
                            Arrays.asList(new Integer[]{filterBuilder.a}), filterBuilder.b);
                    Intent intent =
                            new com.google.android.gms.location.places.ui.PlaceAutocomplete.IntentBuilder()
                                    .setFilter(filter)
                                    .build(this);
                    startActivityForResult(intent, 1);
                } catch (GooglePlayServicesRepairableException exception) {
                    GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
                    int result = googleAPI.isGooglePlayServicesAvailable(this);
                    googleAPI.a(this, result);
                    ErrorReporter.error(exception, null);
                } catch (GooglePlayServicesNotAvailableException exception) {
                    Snackbar.make(locateButton, R.string.location_autocomplete_error, Snackbar.LENGTH_LONG).show();
                    ErrorReporter.error(exception, null);
                }
                break;
            case R.id.locate_button:
                checkLocationPermission();
                break;
            case R.id.forecast_button:
                // The checked item is the current forecast-day count, which works because
                // dayOptions indexes match day counts. A tap is written to the widget and the
                // label immediately; both buttons have null listeners, so they only close the
                // dialog.
                new AlertDialog.Builder(this, R.style.StyledDialog)
                        .setTitle(R.string.weather_forecast_title)
                        .setSingleChoiceItems(dayOptions, weatherWidget.getForecastDays(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                weatherWidget.setForecastDays(which);
                                forecastButtonStatusText.setText(dayOptions[which]);
                            }
                        })
                        .setPositiveButton(R.string.ok, null)
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                break;
            case R.id.details_button:
                // Taps are collected in this copy and applied only on OK; Cancel leaves the
                // widget's flags unchanged.
                final boolean[] flags = detailFlags.clone();
                new AlertDialog.Builder(this, R.style.StyledDialog)
                        .setTitle(R.string.weather_details_title)
                        .setMultiChoiceItems(R.array.weather_details_options, flags, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                flags[which] = isChecked;
                            }
                        })
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Applies the copy in the fixed index order and recounts from
                                // zero; for example, three unchecked boxes give "4 selected".
                                detailFlags = flags;
                                weatherWidget.setShowDailyLowHigh(detailFlags[0]);
                                weatherWidget.setShowPrecipitation(detailFlags[1]);
                                weatherWidget.setShowWind(detailFlags[2]);
                                weatherWidget.setShowCloudCover(detailFlags[3]);
                                weatherWidget.setShowHumidity(detailFlags[4]);
                                weatherWidget.setShowPressure(detailFlags[5]);
                                weatherWidget.setShowSunriseSunset(detailFlags[6]);
                                selectedDetailCount = 0;
                                for (boolean detail : detailFlags) {
                                    if (detail)
                                        selectedDetailCount++;
                                }
                                detailsButtonStatusText.setText(getResources().getQuantityString(R.plurals.num_selected, selectedDetailCount, selectedDetailCount));
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                break;
            case R.id.units_button:
                // The unit string maps to a list index (metric 0, imperial 1, british 2), and an
                // unknown or unexpected value falls back to 0. R.array.weather_units_options must
                // list its entries in this same order.
                int selectedUnit = 0;
                switch (weatherWidget.getUnit()) {
                    case "metric":
                        selectedUnit = 0;
                        break;
                    case "imperial":
                        selectedUnit = 1;
                        break;
                    case "british":
                        selectedUnit = 2;
                        break;
                    default:
                        selectedUnit = 0;
                }
                // The list has no click listener, so only OK reads the choice, from the dialog's
                // ListView checked position; Cancel changes nothing.
                new AlertDialog.Builder(this, R.style.StyledDialog)
                        .setTitle(R.string.weather_units)
                        .setSingleChoiceItems(R.array.weather_units_options, selectedUnit, null)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ListView lw = ((AlertDialog)dialog).getListView();
                                // The label comes from the adapter entry at the checked position,
                                // so the text shown is the array's own wording rather than the
                                // unit key.
                                Object checkedItem = lw.getAdapter().getItem(lw.getCheckedItemPosition());
                                unitsButtonStatusText.setText(String.valueOf(checkedItem));
                                switch(lw.getCheckedItemPosition()) {
                                    case 0:
                                        weatherWidget.setUnit("metric");
                                        break;
                                    case 1:
                                        weatherWidget.setUnit("imperial");
                                        break;
                                    case 2:
                                        weatherWidget.setUnit("british");
                                        break;
                                    default:
                                        break;
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        switch (requestCode) {
            case 1:
                // The place name becomes both the displayed text and the stored location name. The
                // returned LatLng's coordinates are stored as strings in latitude and longitude.
                if (resultCode == Activity.RESULT_OK) {
                    com.google.android.gms.location.places.Place place = com.google.android.gms.location.places.ui.c_2.getPlace(this, intent);
                    CharSequence placeName = place.getName();
                    LatLng coordinates = place.getLatLng();
                    locationButtonStatusText.setText(placeName);
                    weatherWidget.setLocation(String.valueOf(placeName));
                    weatherWidget.setLatitude(String.valueOf(coordinates.latitude));
                    weatherWidget.setLongitude(String.valueOf(coordinates.longitude));
                } else if (resultCode == 2) {
                    // Autocomplete returned an error status
                    com.google.android.gms.common.internal.Preconditions.checkNotNull(intent, "intent must not be null");
                    com.google.android.gms.common.internal.Preconditions.checkNotNull(this, "context must not be null");
                    Status status = com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer.deserializeFromIntentExtra(intent, "status", Status.CREATOR);
                    ErrorReporter.warn("Error in places autocomplete : " + status.statusMessage);
                    Snackbar.make(locateButton, R.string.location_unavailable, Snackbar.LENGTH_SHORT).show();
                }
                break;
            default:
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.confirm_screen:
                ErrorReporter.log("Save widget button pressed");
                ErrorReporter.log("Save weather widget start");
                // A location is the only required field; without one, the snackbar is shown and
                // the activity stays open.
                if (weatherWidget.getLocation() == null) {
                    Snackbar.make(locationButton, R.string.weather_location_not_entered_error, Snackbar.LENGTH_LONG).show();
                } else {
                    String name = String.valueOf(nameField.getText());
                    widget.setName(name);
                    widget.setHeight(1);

                    String message;
                    if (editing) {
                        // Giving the WeatherWidget the existing widgetId makes insertOrReplace
                        // overwrite that row instead of adding a new one.
                        weatherWidget.setId(widgetId);
                        message = getResources().getString(R.string.widget_update_success);
                    } else {
                        message = getResources().getString(R.string.widget_created_success);
                        zzaue.zzbM(this).zzMw().a("created_widget_weather");
                    }

                    // Order matters. The WeatherWidget row is written first so that its id can be
                    // stored on the generic Widget. saveWidget then returns the Widget's id, which
                    // is put back on the WeatherWidget and persisted with update. If the order
                    // were reversed, one of the two cross-references would be missing.
                    Long weatherWidgetId = weatherWidgetDao.insertOrReplace(weatherWidget);
                    widget.setWidgetId(weatherWidgetId);

                    // Before updating, saveWidget must be invoked to get the id, and then set it
                    // back to WeatherWidget widget and update the WeatherWidgetDao
                    Long savedWidgetId = super.saveWidget();
                    weatherWidget.setWidgetId(savedWidgetId);
                    weatherWidgetDao.update(weatherWidget);

                    finishWithMessage(message);
                }
                break;
            default:
        }

        // Reached for every item, including after a save, so the base class still handles its own
        // menu items.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when permission is refused, location services are off, or the user declines the retry
     * dialog; the status text shows the widget's stored location, or the select prompt when it has
     * none, and manual entry is prompted.
     */
    final void showLocationFallback() {
        locationButtonStatusText.setText(weatherWidget.getLocation() != null ? weatherWidget.getLocation() : getString(R.string.select_location));
        Snackbar.make(locationButtonStatusText, R.string.location_add_manually, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        // Clean up for smart location library
        SmartLocation.with(this).location().provider.stop();
        SmartLocation.with(this).geocoding().provider.stop();
        SmartLocation locationSource;
        ActivityGooglePlayServicesProvider provider;
        SmartLocation.ActivityRecognitionControl recognizer;
        locationSource = SmartLocation.with(this);
        provider = new ActivityGooglePlayServicesProvider();
        recognizer = new SmartLocation.ActivityRecognitionControl(locationSource, provider);
        recognizer.provider.stop();

        super.onDestroy();
    }

    /**
     * Gets the result of the single location request. The context is kept so the geocoding step
     * can be reached through SmartLocation.with(context) from inside the callback.
     */
    private final class LocationReceiver implements OnLocationUpdatedListener {
        private final Context context;

        public LocationReceiver(Context ctx) {
            context = ctx;
        }
        @Override
        public final void onLocationUpdated(final Location location) {
            // A non-null fix is passed on for reverse geocoding with a new GeocodeResultListener;
            // locationRequested stays true until that listener runs.
            if (location != null) {
                // Reverse geocode the received location
                SmartLocation.GeocodingControl request = SmartLocation.with(context).geocoding();
                GeocodeResultListener listener = new GeocodeResultListener();
                request.reverseAdded = true;
                request.provider.addLocation(location);
                if (request.provider == null) {
                    throw new RuntimeException("A provider must be initialized");
                }
                if (request.directAdded) {
                    request.smartLocation.logger.w("Some places were added for geocoding but the listener was not specified!");
                }
                request.provider.start(listener);
            } else {
                // A null fix ends the request, so the flag is cleared here to allow another
                // attempt.
                locationRequested = false;
                Snackbar.make(locateButton, R.string.location_unavailable, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    private final class GeocodeResultListener implements OnReverseGeocodingListener {
        @Override
        public final void onAddressResolved(final List<Address> addresses) {
            // Clearing the flag and hiding the spinner first means that every outcome below ends
            // the request.
            locationRequested = false;
            locationProgress.setVisibility(View.GONE);
            if (addresses != null && addresses.size() > 0) {
                final Address address = addresses.get(0);
                if (address != null) {
                    // The text is built as "locality, admin area", falling back to the country
                    // name when there is no admin area; for example, locality Springfield with
                    // admin area Illinois gives "Springfield, Illinois".
                    final String locationText = address.getLocality() + ", "
                            + (address.getAdminArea() != null ? address.getAdminArea() : address.getCountryName());
                    // If there are no coordinates yet, such as on a new widget, the fix is applied
                    // directly. Otherwise the user is asked through an indefinite snackbar, and
                    // only if the text differs from the stored name, so a saved location is never
                    // replaced silently.
                    if (weatherWidget.getLatitude() == null) {
                        weatherWidget.setLocation(locationText);
                        weatherWidget.setLatitude(String.valueOf(address.getLatitude()));
                        weatherWidget.setLongitude(String.valueOf(address.getLongitude()));
                        locationButtonStatusText.setText(locationText);
                    } else if (!locationText.equals(weatherWidget.getLocation())) {
                        final Snackbar snackbar = Snackbar.make(locationButton, getString(R.string.location_received, locationText), Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction("Set location", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                weatherWidget.setLocation(locationText);
                                weatherWidget.setLatitude(String.valueOf(address.getLatitude()));
                                weatherWidget.setLongitude(String.valueOf(address.getLongitude()));
                                locationButtonStatusText.setText(locationText);
                            }
                        });
                        snackbar.show();
                    }
                } else {
                    // blank location with unavailable snackbar
                    if (weatherWidget.getLocation() == null) {
                        locationButtonStatusText.setText(R.string.select_location);
                        Snackbar.make(locateButton, R.string.location_unavailable, Snackbar.LENGTH_SHORT).show();
                    }
                }
            } else {
                // A null or empty list shows the snackbar but leaves any existing location and
                // status text alone.
                Snackbar.make(locateButton, R.string.location_unavailable, Snackbar.LENGTH_SHORT).show();
            }
        }
    };
}
