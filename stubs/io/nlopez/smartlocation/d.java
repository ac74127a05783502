// Stand-in for the Smart Location library's OnReverseGeocodingListener (minified d: a(addresses)
// receives the addresses found for a location).
package io.nlopez.smartlocation;

import android.location.Address;

import java.util.List;

public interface d {
    void a(List<Address> addresses);
}
