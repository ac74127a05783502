/*
 * Robolectric tests for the weather editor. They cover the location taken from a device fix and
 * reverse-geocoded through SmartLocation's geocoder, and the location from the result of a picker
 * the editor starts for a result. They also cover the units and forecast dialogs and the
 * multi-choice details dialog. setUp grants fine-location permission and enables the GPS provider
 * on the shadow LocationManager, so by default the editor can get a fix; one test turns the
 * provider off. Each test ends with a confirm and reads the saved weather row back through the DAO
 * session.
 */
package com.torrira.dashboardcast.widgets.editors;

import static com.torrira.dashboardcast.widgets.editors.EditorTestSupport.confirm;
import static com.torrira.dashboardcast.widgets.editors.EditorTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.google.android.gms.location.places.ui.c_2;
import com.torrira.dashboardcast.DashboardCastApplication;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.database.DaoSession;
import com.torrira.dashboardcast.database.WeatherWidget;
import com.torrira.dashboardcast.database.Widget;

import java.util.Arrays;
import java.util.Locale;

import io.nlopez.smartlocation.SmartLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EditWeatherWidgetActivityTest {

    private final DaoSession session = DashboardCastApplication.getDaoSession();
    /**
     * Kept so tests can toggle the GPS provider and feed it fixes.
     */
    private LocationManager locationManager;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private static TextView text(Activity activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    /** The device fix is reverse-geocoded into the location, and the chosen options are saved. */
    @Test
    public void deviceFixIsGeocodedAndSaved() throws Exception {
        Address address = new Address(Locale.US);
        address.setLocality("Springfield");
        address.setAdminArea("Illinois");
        address.setLatitude(39.8);
        address.setLongitude(-89.6);
        // The shadow geocoder returns this one address for any reverse lookup, and the editor is
        // expected to show it as locality, comma, admin area.
        shadowOf(SmartLocation.with(RuntimeEnvironment.getApplication()).geocoding().provider.geocoder).setFromLocation(Arrays.asList(address));

        EditWeatherWidgetActivity editor = EditorTestSupport.startNew(EditWeatherWidgetActivity.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.8);
        fix.setLongitude(-89.6);
        // After the simulated fix the loop polls up to 200 times with 10 ms sleeps, draining the
        // main looper, until the status text reads "Springfield, Illinois".
        shadowOf(locationManager).simulateLocation(fix);
        for (int i = 0; i < 200 && !"Springfield, Illinois".contentEquals(text(editor, R.id.location_button_status_text).getText()); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("Springfield, Illinois", text(editor, R.id.location_button_status_text).getText().toString());

        editor.findViewById(R.id.units_button).performClick();
        AlertDialog units = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Row 1 is checked and accepted with OK; it is stored as "imperial".
        units.getListView().setItemChecked(1, true);
        units.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        editor.findViewById(R.id.forecast_button).performClick();
        // Row 3 of the forecast dialog is stored as 3 forecast days.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        confirm(editor);

        Widget widget = session.getWidgetDao().loadAll().get(0);
        WeatherWidget weather = session.getWeatherWidgetDao().load(widget.getWidgetId());
        assertEquals("weather", widget.getType());
        assertEquals("Springfield, Illinois", weather.getLocation());
        // Coordinates are stored as strings of the fix's values.
        assertEquals("39.8", weather.getLatitude());
        assertEquals("-89.6", weather.getLongitude());
        assertEquals("imperial", weather.getUnit());
        assertEquals(3, (int) weather.getForecastDays());
        assertEquals(widget.getId(), weather.getWidgetId());
    }

    /** City search answers through the Places picker; a location is required before saving. */
    @Test
    public void citySearchSetsLocationWhichIsRequired() {
        // With the provider off, the editor is expected to show a dialog on start, which the next
        // lines dismiss before confirming.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        EditWeatherWidgetActivity editor = EditorTestSupport.startNew(EditWeatherWidgetActivity.class);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Without a location, confirm saves nothing and leaves the editor open.
        confirm(editor);
        assertTrue(session.getWidgetDao().loadAll().isEmpty());
        assertFalse(editor.isFinishing());

        editor.findViewById(R.id.location_button).performClick();
        // The location button starts an activity for a result; answering it with RESULT_OK
        // supplies "Oslo" as the stored location and its coordinates.
        Intent picker = shadowOf(editor).getNextStartedActivityForResult().intent;
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, c_2.resultIntent("Oslo", "Oslo, Norway", 59.9, 10.7));
        confirm(editor);

        WeatherWidget weather = session.getWeatherWidgetDao().loadAll().get(0);
        assertEquals("Oslo", weather.getLocation());
        assertEquals("59.9", weather.getLatitude());
        assertTrue(editor.isFinishing());
    }

    /** Cancelling the details dialog keeps the flags; OK applies the unchecked box. */
    @Test
    public void detailsDialogAppliesOnlyOnOk() {
        EditWeatherWidgetActivity editor = EditorTestSupport.startNew(EditWeatherWidgetActivity.class);
        editor.findViewById(R.id.details_button).performClick();
        idle();
        AlertDialog details = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Row 0 is toggled and then cancelled; the count stays "7 selected", so the flags change
        // only on OK.
        shadowOf(details).clickOnItem(0);
        details.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("7 selected", text(editor, R.id.details_button_status_text).getText().toString());

        editor.findViewById(R.id.details_button).performClick();
        idle();
        details = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Toggling row 2 and pressing OK gives one fewer, "6 selected".
        shadowOf(details).clickOnItem(2);
        details.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("6 selected", text(editor, R.id.details_button_status_text).getText().toString());

        // A location is needed before saving, so one is supplied through the picker result.
        editor.findViewById(R.id.location_button).performClick();
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                c_2.resultIntent("Oslo", "Oslo", 59.9, 10.7));
        confirm(editor);
        WeatherWidget weather = session.getWeatherWidgetDao().loadAll().get(0);
        // The row toggled before Cancel keeps its flag on, while wind, the row cleared with OK, is
        // stored off.
        assertTrue(weather.getShowDailyLowHigh());
        assertFalse(weather.getShowWind());
    }
}
