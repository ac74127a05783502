// Stand-in for Play services' PlaceAutocomplete/PlacePicker getPlace (minified c_2): reads the
// place from the picker's result intent, as made by resultIntent.
package com.google.android.gms.location.places.ui;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;

public final class c_2 {
    private static final String EXTRA_NAME = "place-name";
    private static final String EXTRA_ADDRESS = "place-address";
    private static final String EXTRA_LATITUDE = "place-latitude";
    private static final String EXTRA_LONGITUDE = "place-longitude";

    private c_2() {
    }

    /** The data intent a picker returns for the given place. */
    public static Intent resultIntent(String name, String address, double latitude, double longitude) {
        return new Intent()
                .putExtra(EXTRA_NAME, name)
                .putExtra(EXTRA_ADDRESS, address)
                .putExtra(EXTRA_LATITUDE, latitude)
                .putExtra(EXTRA_LONGITUDE, longitude);
    }

    public static com.google.android.gms.location.places.Place getPlace(Context context, Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_NAME)) {
            return null;
        }
        LatLng latLng = new LatLng(intent.getDoubleExtra(EXTRA_LATITUDE, 0), intent.getDoubleExtra(EXTRA_LONGITUDE, 0));
        return new com.google.android.gms.location.places.Place(intent.getStringExtra(EXTRA_NAME), intent.getStringExtra(EXTRA_ADDRESS), latLng);
    }
}
