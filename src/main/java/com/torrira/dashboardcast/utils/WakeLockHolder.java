package com.torrira.dashboardcast.utils;

import android.os.PowerManager;

/**
 * Holds the wake lock that AlarmScheduler takes when an alarm fires, until the alarm screen or the
 * next alarm lets it go.
 */
public final class WakeLockHolder {
    public static PowerManager.WakeLock wakeLock;

    /** Releases the lock when one is held; safe to call at any time. */
    public static void release() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
    }
}
