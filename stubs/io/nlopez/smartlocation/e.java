// Stand-in for the Smart Location library's SmartLocation (minified e): a(context) = with,
// a() = location control, b() = geocoding control. It hands on to the platform: one fix comes from
// android.location.LocationManager (GPS when enabled, else the network provider), and reverse
// geocoding runs android.location.Geocoder on a worker thread, answering on the main thread.
// Each control's provider is shared per application context, so a later e.a(context) can stop
// what an earlier one started.
package io.nlopez.smartlocation;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.nlopez.smartlocation.activity.providers.ActivityGooglePlayServicesProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class e {
    private static LocationProvider locationProvider;
    private static GeocodingProvider geocodingProvider;

    private final Context context;
    public final Logger b = new Logger();

    private e(Context context) {
        this.context = context.getApplicationContext();
    }

    public static e a(Context context) {
        return new e(context);
    }

    public d a() {
        synchronized (e.class) {
            if (locationProvider == null || locationProvider.context != context) {
                locationProvider = new LocationProvider(context);
            }
        }
        return new d(locationProvider);
    }

    public c_2 b() {
        synchronized (e.class) {
            if (geocodingProvider == null || geocodingProvider.context != context) {
                geocodingProvider = new GeocodingProvider(context);
            }
        }
        return new c_2(this, geocodingProvider);
    }

    /** Location control: a = request parameters, b = provider, c = one fix only. */
    public static class d {
        public LocationParams a = new LocationParams();
        public LocationProvider b;
        public boolean c;

        d(LocationProvider provider) {
            b = provider;
        }
    }

    /** Geocoding control: a = the library, b = provider, c = places added without a listener, d = once. */
    public static class c_2 {
        public e a;
        public GeocodingProvider b;
        public boolean c;
        public boolean d;

        c_2(e library, GeocodingProvider provider) {
            a = library;
            b = provider;
        }
    }

    /** Activity recognition control: a = its provider (a() = stop). */
    public static class a_2 {
        public ActivityGooglePlayServicesProvider a;

        public a_2(e library, ActivityGooglePlayServicesProvider provider) {
            a = provider;
        }
    }

    public static class LocationParams {
    }

    public static class Logger {
        public void c(String message) {
            Log.w("SmartLocation", message);
        }
    }

    public static class LocationProvider {
        private final Context context;
        private LocationListener listener;

        LocationProvider(Context context) {
            this.context = context;
        }

        /** Starts updates for the listener; with oneFix they stop after the first fix. */
        public void a(final io.nlopez.smartlocation.c_2 callback, LocationParams params, final boolean oneFix) {
            a();
            final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            String provider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (oneFix) {
                        LocationProvider.this.a();
                    }
                    callback.a(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            manager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
        }

        /** Stops the updates. */
        public void a() {
            if (listener != null) {
                ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
                listener = null;
            }
        }
    }

    public static class GeocodingProvider {
        private final Context context;
        private final List<Location> locations = new ArrayList<Location>();
        private volatile boolean stopped;
        public final Geocoder geocoder;

        GeocodingProvider(Context context) {
            this.context = context;
            geocoder = new Geocoder(context);
        }

        /** Adds a location to reverse-geocode. */
        public void a(Location location) {
            locations.add(location);
        }

        /** Reverse-geocodes the added locations; the listener gets one answer per location. */
        public void a(final io.nlopez.smartlocation.d listener) {
            final List<Location> pending = new ArrayList<Location>(locations);
            locations.clear();
            stopped = false;
            final Handler main = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (Location location : pending) {
                        List<Address> found;
                        try {
                            found = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                        } catch (IOException ex) {
                            Log.w("SmartLocation", "Reverse geocoding failed", ex);
                            found = null;
                        }
                        final List<Address> addresses = found;
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!stopped) {
                                    listener.a(addresses);
                                }
                            }
                        });
                    }
                }
            }).start();
        }

        /** Stops: answers not yet delivered are dropped. */
        public void a() {
            stopped = true;
            locations.clear();
        }
    }
}
