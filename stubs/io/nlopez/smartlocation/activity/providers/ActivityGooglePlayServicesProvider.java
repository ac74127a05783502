// Stand-in for the Smart Location library's activity-recognition provider, which needs Play
// services. There is no activity recognition here: stop() has nothing to stop.
package io.nlopez.smartlocation.activity.providers;

public class ActivityGooglePlayServicesProvider {
    public void stop() {
    }
}
