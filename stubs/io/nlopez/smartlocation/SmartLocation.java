// Stand-in for the Smart Location library's SmartLocation: with(context), location() and
// geocoding() give the controls. It hands on to the platform: one fix comes from
// android.location.LocationManager (GPS when enabled, else the network provider), and reverse
// geocoding runs android.location.Geocoder on a worker thread, answering on the main thread.
// Each control's provider is shared per application context, so a later with(context) can stop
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

/**
 * The controls are bare fields, not the library's fluent start, oneFix and stop methods, so
 * callers set them and call the provider themselves. ActivityRecognitionControl keeps only its
 * provider.
 */
public class SmartLocation {
    private static LocationProvider locationProvider;
    private static GeocodingProvider geocodingProvider;

    private final Context context;
    public final Logger logger = new Logger();

    private SmartLocation(Context context) {
        this.context = context.getApplicationContext();
    }

    public static SmartLocation with(Context context) {
        return new SmartLocation(context);
    }

    public LocationControl location() {
        synchronized (SmartLocation.class) {
            if (locationProvider == null || locationProvider.context != context) {
                locationProvider = new LocationProvider(context);
            }
        }
        return new LocationControl(locationProvider);
    }

    public GeocodingControl geocoding() {
        synchronized (SmartLocation.class) {
            if (geocodingProvider == null || geocodingProvider.context != context) {
                geocodingProvider = new GeocodingProvider(context);
            }
        }
        return new GeocodingControl(this, geocodingProvider);
    }

    /** Location control. */
    public static class LocationControl {
        public LocationParams params = new LocationParams();
        public LocationProvider provider;
        public boolean oneFix;

        LocationControl(LocationProvider provider) {
            this.provider = provider;
        }
    }

    /** Geocoding control: directAdded and reverseAdded tell which kind of places were added. */
    public static class GeocodingControl {
        public SmartLocation smartLocation;
        public GeocodingProvider provider;
        public boolean directAdded;
        public boolean reverseAdded;

        GeocodingControl(SmartLocation smartLocation, GeocodingProvider provider) {
            this.smartLocation = smartLocation;
            this.provider = provider;
        }
    }

    /** Activity recognition control. */
    public static class ActivityRecognitionControl {
        public ActivityGooglePlayServicesProvider provider;

        public ActivityRecognitionControl(SmartLocation smartLocation, ActivityGooglePlayServicesProvider provider) {
            this.provider = provider;
        }
    }

    public static class LocationParams {
    }

    public static class Logger {
        public void w(String message) {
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
        public void start(final OnLocationUpdatedListener callback, LocationParams params, final boolean oneFix) {
            stop();
            final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            String provider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (oneFix) {
                        LocationProvider.this.stop();
                    }
                    callback.onLocationUpdated(location);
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
            // Asks for every update with no minimum time or distance. LocationParams is empty here
            // and ignored, where the library's params set accuracy, distance and interval.
            manager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
        }

        /** Stops the updates. */
        public void stop() {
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
        public void addLocation(Location location) {
            locations.add(location);
        }

        /** Reverse-geocodes the added locations; the listener gets one answer per location. */
        public void start(final OnReverseGeocodingListener listener) {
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
                                    listener.onAddressResolved(addresses);
                                }
                            }
                        });
                    }
                }
            }).start();
        }

        /** Stops: answers not yet delivered are dropped. */
        public void stop() {
            stopped = true;
            locations.clear();
        }
    }
}
