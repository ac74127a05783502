// Stand-in for the Smart Location library's OnLocationUpdatedListener (minified c_2: a(Location)
// receives a fix).
package io.nlopez.smartlocation;

import android.location.Location;

public interface c_2 {
    void a(Location location);
}
