// Stand-in for the Smart Location library's OnReverseGeocodingListener (onAddressResolved receives
// the addresses found for a location; unlike the library's, it is not handed the location).
package io.nlopez.smartlocation;

import android.location.Address;

import java.util.List;

public interface OnReverseGeocodingListener {
    void onAddressResolved(List<Address> addresses);
}
