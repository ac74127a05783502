// Stand-in for the Smart Location library's OnLocationUpdatedListener (onLocationUpdated receives
// a fix).
package io.nlopez.smartlocation;

import android.location.Location;

public interface OnLocationUpdatedListener {
    void onLocationUpdated(Location location);
}
