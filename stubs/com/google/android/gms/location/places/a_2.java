// Stand-in for Play services' Place (minified a_2: a() = name, b() = address, c() = LatLng).
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public class a_2 {
    private final CharSequence name;
    private final CharSequence address;
    private final LatLng latLng;

    public a_2(CharSequence name, CharSequence address, LatLng latLng) {
        this.name = name;
        this.address = address;
        this.latLng = latLng;
    }

    public CharSequence a() {
        return name;
    }

    public CharSequence b() {
        return address;
    }

    public LatLng c() {
        return latLng;
    }
}
