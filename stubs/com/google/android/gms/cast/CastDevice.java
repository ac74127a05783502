// Stand-in for the Cast SDK's CastDevice: the device read from a media route's extras (the
// MediaRouter stand-in puts its id and name there).
package com.google.android.gms.cast;

import android.os.Bundle;

public class CastDevice {
    private final String deviceId;
    private final String friendlyName;

    private CastDevice(String deviceId, String friendlyName) {
        this.deviceId = deviceId;
        this.friendlyName = friendlyName;
    }

    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null || extras.getString("cast-device-id") == null) {
            return null;
        }
        return new CastDevice(extras.getString("cast-device-id"), extras.getString("cast-device-name"));
    }

    @Override
    public String toString() {
        return "CastDevice{" + deviceId + ", " + friendlyName + "}";
    }
}
